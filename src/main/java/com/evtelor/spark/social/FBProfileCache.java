/*
 * Keeps one shared profile cache under the "facebook" name, storing FBProfile entries keyed by uid
 * and writing them to disk with the parent's saveToDisk after each save.
 */
package com.evtelor.spark.social;

import com.evtelor.spark.util.Log;

public class FBProfileCache extends ProfileCache{
	private static final String TAG = "social.FBProfileCache";
	
	private static FBProfileCache instance = null;
	
	private FBProfileCache(){
		super("facebook");
	}
	public static FBProfileCache getInstance(){
		if(instance==null)
			instance = new FBProfileCache();
		return instance;
	}
	
	public FBProfile getProfile(String uid){
		FBProfile profile = null;
		// Returns null when the inherited profile store is absent or has no entry for the uid.
		if(profiles!=null) 
			if(profiles.containsKey(uid))
				profile = (FBProfile)profiles.get(uid);
		return profile;
	}

	public boolean saveProfile(FBProfile profile){
		boolean success = false;
		try{
			profiles.put(profile.uid, profile);	
			success = saveToDisk();
		} catch(Throwable t){
			Log.error(TAG, "Error saving FB profile", t);
		}
		return success;
	}
	public boolean saveProfiles(FBProfile[] profiles){
		boolean success = false;
		try{
			// Every profile is put before a single disk write; if one throws, for example on a
			// null element, false is returned but entries already put stay in memory.
			for(int i=0; i<profiles.length; i++)
				this.profiles.put(profiles[i].uid, profiles[i]);
			Log.debug(TAG,"Saving fb profiles, total size: "+this.profiles.size());
			success = saveToDisk();
		} catch(Throwable t){
			Log.error(TAG, "Error saving FB profile", t);
		}
		return success;
	}
}
