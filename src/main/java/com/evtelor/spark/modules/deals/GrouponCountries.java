package com.evtelor.spark.modules.deals;

import com.evtelor.spark.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GrouponCountries
	{
	private static final String TAG = "Deals";
	protected static GrouponCountries mInstance;

	// This may not need to be saved for each session.
	private ArrayList<DealModel.DealCountry> mCountryList = new ArrayList<DealModel.DealCountry>();

	/**
	 * Singleton construction.
	 */
	public static synchronized GrouponCountries getInstance()
		{
		if (mInstance == null)
			{
			mInstance = new GrouponCountries();
			}

		return mInstance;
		}

	private GrouponCountries()
		{
		}

	/**
	 * Returns the live list, cleared and refilled by inflateFromJSON. There are no listeners, so
	 * callers re-read it after inflating.
	 */
	public ArrayList<DealModel.DealCountry> getList()
		{
		return mCountryList;
		}

	/**
	 * Jsonified Country Example
	 * 
	 * [
	 * { "name": "United States", "id": "US" },
	 * { "name": "United Arab Emirates", "id": "AE" },
	 * { "name": "United Kingdom", "id": "GB" },
	 * { "name": "Turkey", "id": "TR" },
	 * { "name": "Switzerland", "id": "CH" },
	 * { "name": "Qatar", "id": "QA" },
	 * { "name": "Kuwait", "id": "KW" },
	 * { "name": "Israel", "id": "IL" },
	 * { "name": "Ireland", "id": "IE" },
	 * { "name": "Canada", "id": "CA" }
	 * ]
	 */
	public boolean inflateFromJSON(String jsonString)
		{
		try
			{
			String inputString;
			
			// A payload wrapped in parentheses loses its first and last characters: "([...])"
			// becomes "[...]". An empty string makes charAt throw, which returns false.
			if ( jsonString.charAt(0) == '(' )
				inputString = jsonString.substring(1, jsonString.length()-1);
			else 
				inputString = jsonString;
			
			JSONTokener jsonTokener = new JSONTokener(inputString);

			JSONArray countries = (JSONArray) jsonTokener.nextValue();

			// Cleared before filling, so a failure partway leaves a partial list.
			mCountryList.clear();

			for (int i = 0; i < countries.length(); i++)
				{
				JSONObject country = countries.getJSONObject(i);

				// A missing key throws and aborts the whole parse rather than skipping the entry.
				// Empty names or ids are dropped by the length check below.
				String countryName = country.getString("name");
				String countryID = country.getString("id");

				if (countryName != null && countryID != null && countryName.length() > 0 && countryID.length() > 0)
					{
					mCountryList.add(new DealModel.DealCountry(countryName, countryID));
					}
				}

			return true;
			}
		catch (Throwable t)
			{
			Log.error(TAG, "GrouponCountries( jsonString ) failed.", t);
			return false;
			}
		}
	}
