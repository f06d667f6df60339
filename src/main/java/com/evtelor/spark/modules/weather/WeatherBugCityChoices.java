/*
 * Turns a location-search response into a list of City objects sorted by name. The response is a
 * JSON object, optionally wrapped in parentheses, whose keys are city codes and whose values hold
 * city, country and optional state. Each value is built by WeatherBugCities.inflateCityFromJSON,
 * and the key then sets the city code.
 */
package com.evtelor.spark.modules.weather;

import com.evtelor.spark.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONObject;
import org.json.JSONTokener;

public class WeatherBugCityChoices
{
	private static final String TAG = "Weather";

	private WeatherBugCityChoices() {}
	
    public static ArrayList<WeatherBugCities.City> inflateCityChoicesFromJSON(String jsonString)
    {
    	ArrayList<WeatherBugCities.City> citySelectionList = new ArrayList<WeatherBugCities.City>();
    	try
    	{
    		// strip the enclosing parentheses if present
    		String s = jsonString;
    		// An empty string throws here and ends in the catch below with an empty list. For
    		// "({...})", the first and last characters are dropped, leaving "{...}".
    		if (jsonString.charAt(0) == '(')
    		{
    			s = jsonString.substring(1, jsonString.length()-1);
    		}
    		JSONTokener jsonTokener = new JSONTokener(s);
    		JSONObject cities = (JSONObject)jsonTokener.nextValue();
    		Iterator<String> keysIterator = cities.keys();
    		JSONObject jsonCityObject;
    		String wbCode;
    		while (keysIterator.hasNext())
    		{
    			wbCode = keysIterator.next();
    			jsonCityObject = cities.getJSONObject(wbCode);
    			WeatherBugCities.City cityObj =
    				WeatherBugCities.inflateCityFromJSON(jsonCityObject);
    			// The key wins even if the value carried its own cityCode, and it fills the code
    			// when that field is absent.
    			cityObj.weatherBugCityCode = wbCode;
    			citySelectionList.add(cityObj);
    		}

    		// City.compareTo orders by city name ignoring case.
    		Collections.sort(citySelectionList);
    	}
    	catch (Throwable t)
    	{
    		// Any failure is logged, not thrown, and the list as built so far is returned.
    		Log.error(TAG, "error inflating WeatherBugCity selection list",t);
    	}
        return citySelectionList;
    }
        
}
