/*
 * Holds the process-wide list of deal cities and tells registered listeners each time a new list
 * is parsed. inflateCitiesFromJSON replaces the list from a JSON array of objects and then calls
 * notifyListeners. getList returns the live list itself, so callers see later refills and clears.
 */
package com.evtelor.spark.modules.deals;

import com.evtelor.spark.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GrouponCities
	{
	private static final String TAG = "Deals";
	protected static GrouponCities mInstance;
	/**
	 * Guarded by its own lock in add, remove and notify; addListener keeps any listener from being
	 * held twice.
	 */
	private ArrayList<Listener> mListeners = new ArrayList<Listener>();
	
	// This may not need to be saved for each session.
	private ArrayList<DealModel.DealLocation> mCityList = new ArrayList<DealModel.DealLocation>();

	public final void addListener(Listener listener)
		{
		synchronized (mListeners)
			{
			if (!mListeners.contains(listener))
				{
				mListeners.add(listener);
				}
			}
		}
	
	public final void removeListener(Listener listener)
		{
		synchronized (mListeners)
			{
			mListeners.remove(listener);
			}
		}
	
	protected void notifyListeners()
		{
		synchronized (mListeners)
			{
			for (Listener l : mListeners)
				{
				// Listeners run while the lock is held, in registration order, on the thread that
				// called inflateCitiesFromJSON.
				l.onModelStateUpdated(this);
				}
			}
		}

	/**
	 * Singleton construction.
	 */
	private GrouponCities()
		{
		}

	public static synchronized GrouponCities getInstance()
		{
		if ( mInstance == null )
			{
			mInstance = new GrouponCities();
			}
	
		return mInstance;
		}

	public ArrayList<DealModel.DealLocation> getList()
		{
		return mCityList;
		}

	/**
	 * JSON Example
	 * [{"name":"Ara","id":3161,"cc":"TR"},
	 * {"name":"Nidyad","id":3100,"cc":"TR"},
	 * {"name":"Ankara","id":3139,"cc":"TR"},
	 * {"name":"Ozalp","id":3111,"cc":"TR"},
	 * {"name":"Ayvali","id":3125,"cc":"TR"},
	 * {"name":"Inegol","id":3103,"cc":"TR"},
	 * {"name":"Elmadag","id":3106,"cc":"TR"},
	 * {"name":"Ceyhan","id":3146,"cc":"TR"},
	 * {"name":"Tufanbeyli","id":3153,"cc":"TR"},
	 */
	public boolean inflateCitiesFromJSON( String jsonString )
		{
		try 
			{
			JSONTokener jsonTokener = new JSONTokener(jsonString);
		
			JSONArray divisions = (JSONArray)jsonTokener.nextValue();
		
			// Cleared before the loop, so if parsing fails midway the list keeps only the cities
			// added so far, and no listener is notified.
			mCityList.clear();
		
			for ( int i = 0; i<divisions.length(); i++ )
				{
				JSONObject divObj = divisions.getJSONObject(i);
				// Entries lacking an id or a name are skipped without any log.
				if ( divObj.has("id") && divObj.has("name"))
					{
					DealModel.DealLocation dl = new DealModel.DealLocation();
					dl.divName = divObj.getString("name");
					// getString turns a numeric id such as 3161 into the string "3161".
					dl.div = divObj.getString("id");
					// A missing country code defaults to "US".
					dl.cc = (divObj.has("cc")) ? divObj.getString("cc") : "US";
					mCityList.add(dl);					
					}
				}
		
			notifyListeners();
			
			return true;
			} 
		catch (Throwable t)
			{
			Log.error(TAG, "GrouponCities::inflateCitiesFromJSON() failed.", t);
			return false;
			}
		}
	
	 /**
	  * The basic callback interface used to receive updates 
	  * when any part of the model state has changed.
	  * 
	  */	
	public interface Listener
		{
		/**
		 * Invoked when information has been updated
		 */
		public void onModelStateUpdated(GrouponCities model);
		}
	}
