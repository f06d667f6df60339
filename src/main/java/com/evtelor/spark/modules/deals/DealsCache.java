/*
 * Stores and loads Java-serialized objects as files in a deals folder under the app's cache root,
 * through one lazily created instance. writeToCache replaces any existing file of the given name,
 * and readFromCache deserializes it back. Both report failure instead of throwing: false from a
 * write, null from a read.
 */
package com.evtelor.spark.modules.deals;

import com.evtelor.spark.os.Cache;
import com.evtelor.spark.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class DealsCache {
	private static final String TAG = "Deals";
	private static final String sCacheDir = "deals";
	
	private static DealsCache sInstance = null;
	
	private File mCacheDir;
	
	private DealsCache() {
		try {
			File cacheRoot = Cache.getCacheRoot();
			mCacheDir = new File(cacheRoot, sCacheDir);
			if (!mCacheDir.exists()) {
				mCacheDir.mkdirs();
			}
		} catch (Throwable t) {
			Log.error(TAG, "Error instantiating deal model cache: " + sCacheDir, t);
		}
	}
	
	public static DealsCache getInstance() {
		if (null == sInstance) {
			sInstance = new DealsCache();
		}
		
		return sInstance;
	}
	
	/**
	 * The object and everything it references must be Serializable; otherwise writeObject throws,
	 * the error is logged and false is returned.
	 */
	public boolean writeToCache(Object object, String objectFilename) {
		try {
			File cacheFile = new File(mCacheDir, objectFilename);
			if (cacheFile.exists()) {
				cacheFile.delete();
			}

			FileOutputStream fos = new FileOutputStream(cacheFile);
			ObjectOutputStream oos = new ObjectOutputStream(fos);

			oos.writeObject(object);
			oos.flush();
			oos.close();

			Log.debug(TAG, "+ wrote deal model cache");
			return true;
		} catch (Throwable t) {
			Log.error(TAG, "writeToCache() failed", t);
			return false;
		}
	}
	
	/**
	 * Returns null both when no file exists and when reading or deserializing fails, so callers
	 * cannot tell the two cases apart.
	 */
	public Object readFromCache(String objectFilename) {
		Log.debug(TAG, "in readFromCache()");
		try {
			File cacheFile = new File(mCacheDir, objectFilename);

			if (cacheFile.exists()) {
				FileInputStream fis = new FileInputStream(cacheFile);
				ObjectInputStream ois = new ObjectInputStream(fis);

				Object object = ois.readObject();
				ois.close();
				Log.debug(TAG, "- read image from cache = " + object.toString());
				return object;
			}
		} catch (Throwable t) {
			Log.error(TAG, "readFromCache() error", t);
		}
		return null;
	}
}
