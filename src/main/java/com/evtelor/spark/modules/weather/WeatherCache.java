/*
 * Keeps a list of City objects as one Java-serialized file named "data" in a "weather" folder
 * under the app cache root, through a singleton created on first use. writeToCache replaces the
 * file and reports success. readFromCache returns the stored list, or null when the file is absent
 * or cannot be read. Errors on both paths are logged rather than thrown.
 */
package com.evtelor.spark.modules.weather;

import com.evtelor.spark.modules.weather.WeatherBugCities.City;
import com.evtelor.spark.os.Cache;
import com.evtelor.spark.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class WeatherCache {
	protected final static String TAG = "Weather";

	private File mCacheDir;
	
	private static final String sCacheDir = "weather";
	
	private static WeatherCache sInstance = null;
	
	private WeatherCache()
	{
		try {
			File cacheDirectory = Cache.getCacheRoot();
			mCacheDir = new File(cacheDirectory, sCacheDir);
			// The mkdirs result is not checked, so a failed creation only shows up later as a
			// failed write.
			if (!mCacheDir.exists()) {
				mCacheDir.mkdirs();
			}
		}
		catch (Throwable t)
		{
			Log.error(TAG, "Error instantiating weather cache: " + sCacheDir, t);
		}
	}
	
	public static WeatherCache getInstance()
	{
		if (sInstance == null)
		{
			sInstance = new WeatherCache();
		}
		return sInstance;
	}
	
	public boolean writeToCache( ArrayList<City> weatherList )
	{
		boolean succeeded = false;
		try
		{
			File cache = new File(mCacheDir, "data");	    
			if (cache.exists()) cache.delete();
		    FileOutputStream fos = new FileOutputStream(cache);
		    ObjectOutputStream oos = new ObjectOutputStream(fos); 

		    // The whole list is written as one object, and each City's forecastList is included
		    // because Forecast is Serializable too.
		    oos.writeObject(weatherList);
		    oos.flush();
		    oos.close();
		    // True is returned only once the stream has been flushed and closed without error.
		    succeeded = true;
		}
		catch (Throwable t)
		{
			Log.error(TAG, "writeToCache() failed", t);
		}
		return succeeded;
	}

	@SuppressWarnings("unchecked")
	public ArrayList<City> readFromCache()
	{
		ArrayList<City> weatherList = null;
		Log.debug(TAG, "in readFromCache()");
	    
		try
		{
			File cache = new File(mCacheDir, "data");
			if (cache.exists())
			{
				FileInputStream fis = new FileInputStream(cache);	    
				ObjectInputStream ois = new ObjectInputStream(fis);
			    // A file holding some other type fails the cast, and the catch below turns that
			    // into a null return.
			    weatherList = (ArrayList<City>)ois.readObject();
			    ois.close();
			}
		}
		catch (Throwable t)
		{
			Log.error(TAG, "readFromCache() error", t);
		}
		return weatherList;
	}	
}
