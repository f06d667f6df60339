/*
 * Maps the English day abbreviations "Sun" through "Sat" to localized names, read once from string
 * resources when the object is built; getDayName looks one up.
 */
package com.evtelor.spark.modules.weather;

import android.content.Context;

import com.evtelor.spark.R;

import java.util.HashMap;
import java.util.Map;

public class InternationalizedDay
{
	private Map<String, String> mDayMap;
	  
	public InternationalizedDay(Context context)
	{
		mDayMap = new HashMap<String, String>();
		mDayMap.put("Sun", context.getString(R.string.L_weather_Sun));
		mDayMap.put("Mon", context.getString(R.string.L_weather_Mon));
		mDayMap.put("Tue", context.getString(R.string.L_weather_Tue));
		mDayMap.put("Wed", context.getString(R.string.L_weather_Wed));
		mDayMap.put("Thu", context.getString(R.string.L_weather_Thu));
		mDayMap.put("Fri", context.getString(R.string.L_weather_Fri));
		mDayMap.put("Sat", context.getString(R.string.L_weather_Sat));
	}

	public String getDayName(String abbreviation)
	{
		// Lookup is exact and case-sensitive: "mon", "Monday" or null all return null.
		return mDayMap.get(abbreviation);
	}
	
}
