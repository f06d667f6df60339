/*
 * Provides one shared cache of Twitter profiles kept in the twitter folder. It looks profiles up
 * by uid, and each save updates the map and rewrites the file.
 */
package com.evtelor.spark.social;

import com.evtelor.spark.util.Log;

/**
 * Holds and manages the Twitter profiles cache, providing profiles on demand
 */
public class TWProfileCache extends ProfileCache
{
	private final static String TAG="social.TWProfileCache"; 

	private static TWProfileCache instance;

	private TWProfileCache() {
		super("twitter");
	}

	public static TWProfileCache getInstance() {
		if (instance == null) {
			instance = new TWProfileCache();
		}
		return (instance);
	}

	/**
	 * Return profile if found in cache, null otherwise
	 */
	public TWProfile getProfile(String id) {
		TWProfile profile=null;
		// Returns null both for an unknown id and when the cache file could not be loaded.
		if (profiles!=null && profiles.containsKey(id)) {
			profile = (TWProfile)profiles.get(id);
		}
		return(profile);
	}

	/**
	 * Update profile cache
	 */
	public boolean saveProfile(TWProfile profile) {
		boolean saved;
		try {
			// Keyed by uid, so saving a profile whose uid is already cached replaces that entry,
			// and every call rewrites the whole file.
			profiles.put(profile.uid, profile);
			saved = saveToDisk();
		} catch (Throwable t) {
			Log.error(TAG, "Error saving TW profile", t);
			saved = false;
		}
		return(saved);
	}

	/**
	 * Add profiles to cache
	 */
	public boolean saveProfiles(TWProfile[] profiles) {
		boolean saved;
		try {
			// All profiles are added before a single disk write. A null array or element throws,
			// is logged and returns false, and any entries added before it stay in memory.
			for (int i=0; i<profiles.length; i++) {
				this.profiles.put(profiles[i].uid, profiles[i]);
			}
			Log.debug(TAG, "Saving tw profiles, total size: " + this.profiles.size());
			saved = saveToDisk();
		} catch (Throwable t) {
			Log.error(TAG, "Error saving TW profile", t);
			saved = false;
		}
		return(saved);
	}
}
