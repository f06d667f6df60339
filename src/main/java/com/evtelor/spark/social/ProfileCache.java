/*
 * Keeps a map from profile IDs to Profile objects. When created, it loads the map from a
 * profiles.dat file in a named folder under the cache root, and saveToDisk writes the whole map
 * back. Subclasses in this package read and fill the map directly and call saveToDisk after each
 * change.
 */
package com.evtelor.spark.social;

import com.evtelor.spark.os.Cache;
import com.evtelor.spark.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/***********************************************************************
 * Code common to all profile caches
 **********************************************************************/
public abstract class ProfileCache
{
	private final static String TAG="social.ProfileCache"; 
	
	/**
	 * Stays null if loading the cache file failed, which is why readers test it for null.
	 */
	HashMap<String, Profile> profiles;
	File pCache;
	
	ProfileCache(String folderName) {

		try {
			File cacheRoot  = Cache.getCacheRoot();
			File folder = new File(cacheRoot, folderName);
			if (!folder.exists()) {
				// Creates a single folder level only, so it relies on the cache root already
				// existing.
				folder.mkdir();
			}
			pCache = new File(folder, "profiles.dat");
			if (pCache.exists()) {
				try (FileInputStream fis = new FileInputStream(pCache);
						ObjectInputStream ois = new ObjectInputStream(fis)) {
				// Unchecked cast: the file must hold the HashMap that saveToDisk wrote.
				profiles = (HashMap<String, Profile>)ois.readObject();
				Log.debug(TAG, "ProfileCache, cache file loaded, " + profiles.size());				
				}
			} else {
				Log.debug(TAG, "ProfileCache, cache file[" + pCache.getAbsolutePath() + "] does not exist");
				profiles = new HashMap<String, Profile>();
			}			
		} catch (Throwable t) {
			Log.error(TAG, "Error loading profile cache[" + folderName + "]", t);
		}

	}

	
	public boolean hasProfile(String id) {
		Log.debug(TAG, "hasProfile(" + id + ") returning " + (profiles!=null && profiles.containsKey(id)));
		return(profiles!=null && profiles.containsKey(id));
	}
	
	boolean saveToDisk() {
		boolean saved;
		try {
			// The old file is removed first and the whole map is written again, so every save
			// costs a full serialization.
			if (pCache.exists()) {
				pCache.delete();
			}
			FileOutputStream fos = new FileOutputStream(pCache);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			Log.debug(TAG, "Serializing out profiles data to cache[" + pCache.getAbsolutePath() + "]..");
			oos.writeObject(profiles);
			oos.close();
			Log.debug(TAG, "pCache now exists: " + pCache.exists());
			saved = true;
		} catch (Throwable t) {
			Log.error(TAG, "Error saving profile cache", t);
			saved = false;
		}
		return(saved);		
	}
}
