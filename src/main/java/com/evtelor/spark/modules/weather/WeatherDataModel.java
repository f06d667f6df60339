/*
 * Keeps the in-memory list of cities with their current weather and forecast, and notifies model
 * listeners when it changes. The list is filled from weather-feed JSON, from stored preferences,
 * from the cache, or with a city derived from the device location. updateFromJSON merges entries
 * by city code and then writes the whole list to the WeatherCache singleton, and loadFromCache and
 * saveToCache exchange the list with that singleton too. The lookup, removal and code-listing
 * methods assume one of these paths has already created the list.
 */
package com.evtelor.spark.modules.weather;

import com.evtelor.spark.DataModel;
import com.evtelor.spark.modules.weather.WeatherBugCities.City;
import com.evtelor.spark.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class WeatherDataModel extends DataModel {

    private static final String TAG = "Weather";
    public ArrayList<City> mCitiesList;
    /**
     * Set by a non-empty update, a roaming-city update or a cache load; nothing here resets it to
     * false.
     */
    private boolean mIsLoaded;

    public boolean isLoaded() {
        return mIsLoaded;
    }

    /**
     * Merges a feed payload keyed by city code into the list: existing cities are found by code
     * and updated in place, and unknown codes are appended. It always returns true. Any failure,
     * including a null or empty string at charAt, is caught and logged; cities already processed
     * keep their updates, but listener notification and the cache write are skipped.
     */
    public boolean updateFromJSON(String jsonFromWeatherBug) {
        try {
            mCitiesList = mCitiesList == null ? new ArrayList<City>() : mCitiesList;
            // Strips a wrapping pair of parentheses, so ({...}) becomes {...}; the last character
            // is dropped on the assumption that it is the closing one.
            if (jsonFromWeatherBug.charAt(0) == '(')
                jsonFromWeatherBug = jsonFromWeatherBug.substring(1, jsonFromWeatherBug.length() - 1);
            JSONTokener weatherTokenizer = new JSONTokener(jsonFromWeatherBug);
            JSONObject weatherData = (JSONObject) weatherTokenizer.nextValue();
            JSONArray weatherBugCityCodes = weatherData.names();

            // The count of top-level keys, matching the length of the names() array used to index
            // codes.
            int numUpdatedCities = weatherData.length();
            Log.debug(TAG, numUpdatedCities + " cities in weather update");

            for (int cityCounter = 0; cityCounter < numUpdatedCities; cityCounter++) {
                String weatherBugCityCode = weatherBugCityCodes.getString(cityCounter);
                City city = findCityByWeatherbugCityCode(mCitiesList, weatherBugCityCode);
                // New codes are appended before the current-conditions check below, so a city
                // lacking current data still stays in the list with only its code set.
                if (city == null) {
                    city = new City();
                    mCitiesList.add(city);
                }
                city = (city == null) ? new City() : city;
                city.weatherBugCityCode = weatherBugCityCode;
                JSONObject cityWeatherConditions = (JSONObject) weatherData.get(weatherBugCityCode);
                JSONObject currentWeatherConditions = cityWeatherConditions.optJSONObject("current");
                if (city != null && currentWeatherConditions != null) {
                    // getInt and getString throw when a field is missing, which aborts the whole
                    // update through the outer catch rather than skipping just this city.
                    city.currentTemp     = currentWeatherConditions.getInt("temp");
                    city.condition       = currentWeatherConditions.getInt("icon");
                    city.currentDewPoint = currentWeatherConditions.getInt("dewpoint");
                    city.currentFeelsLike = currentWeatherConditions.getInt("feelslike");
                    city.humidity        = currentWeatherConditions.getInt("humidity");
                    city.currentWindSpeed = currentWeatherConditions.getInt("wind-speed");
                    city.currentWindDirection = currentWeatherConditions.getString("wind-direction");
                    JSONArray jsonForecast = cityWeatherConditions.getJSONArray("forecast");
                    // Forecasts are replaced on each update, not merged.
                    city.forecastList.clear();
                    for (int forecastCounter = 0; 
                        jsonForecast != null && forecastCounter < jsonForecast.length(); 
                        forecastCounter++) {
                        City.Forecast f = new City.Forecast();
                        JSONObject forecast = jsonForecast.getJSONObject(forecastCounter);
                        f.day = new String(forecast.getString("dayname"));
                        f.high = forecast.getInt("high");
                        f.low = forecast.getInt("low");
                        f.condition = forecast.getInt("icon");
                        city.forecastList.add(f);
                        // The first forecast entry supplies the city's high and low.
                        if (forecastCounter == 0) {
                            city.hiTemp = f.high;
                            city.loTemp = f.low;
                        }
                    }
                    Log.debug(TAG, "added weather for " + city.city);
                } else {
                    Log.warn(TAG, "updateFromJSON() no city, or current conditions " + jsonFromWeatherBug);
                }
            }
            // An empty object leaves the loaded flag unchanged but still notifies listeners and
            // rewrites the cache.
            if (numUpdatedCities > 0) {
                mIsLoaded = true;
            }
            notifyModelListeners();
            WeatherCache.getInstance().writeToCache(mCitiesList);
            Log.debug(TAG, "leaving updateFromJSON() mCitiesList length= " + mCitiesList.size());
        } catch (Throwable e) {
            Log.error(TAG, "error parsing weather update ", e);
        }

        return true;
    }

    /**
     * Replaces the list wholesale from stored JSON without setting the loaded flag or notifying
     * listeners; null input returns false and leaves the list as it was.
     */
    public boolean initializeFromPreferences(String jsonFromPreferences) {
        if (jsonFromPreferences == null) {
            return false;
        }

        mCitiesList = WeatherBugCities.inflateCityListFromJSON(jsonFromPreferences);
        return true;
    }
    
    /**
     * Puts the location-derived city into the list, replacing the one entry flagged as current
     * location or appending if none is flagged. The input must be non-empty, since the '(' check
     * runs outside the try. Returns the parsed city, or null when the flagged entry already has
     * its code.
     */
    public City updateRoamingCity(String roamingCityJSON) {
        City roamingCity = null;
        if (roamingCityJSON.charAt(0) == '(')
            roamingCityJSON = roamingCityJSON.substring(1, roamingCityJSON.length() - 1);
        JSONTokener weatherTokenizer = new JSONTokener(roamingCityJSON);
        
        try {
            Log.debug(TAG, "resetting mCitiesList from lat/lon derived city");
            JSONObject jsonRoamingCity = (JSONObject) weatherTokenizer.nextValue();
            roamingCity = WeatherBugCities.inflateCityFromJSON(jsonRoamingCity);
            roamingCity.isCurrentLocation = true;
            boolean matched = false;
            mCitiesList = mCitiesList == null ? new ArrayList<City>() : mCitiesList;
            for (int i = 0; i < mCitiesList.size(); i++) {
                City city = mCitiesList.get(i);
                if (city.isCurrentLocation) {
                    matched = true;
                    if (!city.weatherBugCityCode.equals(roamingCity.weatherBugCityCode)) {
                        // Remove and re-insert at the same index, so the roaming city keeps the
                        // flagged entry's position.
                        mCitiesList.remove(i);
                        mCitiesList.add(i, roamingCity);
                    } else {
                        roamingCity = null;
                    }
                    break;
                }
            }
            if (!matched) {
                mCitiesList.add(roamingCity);
            }
            // Also reached when the flagged city already had this code, so listeners are notified
            // even when the list is unchanged.
            mIsLoaded = true;
            notifyModelListeners();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return roamingCity;
    }
    
    public final JSONArray convertCitiesToJSONPreference() {
        return WeatherBugCities.serializeCityListToJSON(mCitiesList, true);
    }

    /**
     * Linear search returning the first city whose code equals the argument, or null; every city
     * in cityList must have a non-null code.
     */
    public final City findCityByWeatherbugCityCode(ArrayList<City> cityList, String weatherBugCityCode) {
        for (City city : cityList) {
            if (city.weatherBugCityCode.equals(weatherBugCityCode)) {
                return city;
            }
        }

        return null;
    }

    /**
     * Returns a new City constructed from the first matching entry rather than the entry itself,
     * or null when no code matches.
     */
    public City getCity(String weatherBugCityCode) {
        for (int i = 0; i < mCitiesList.size(); i++) {
            City c = mCitiesList.get(i);
            if (c.weatherBugCityCode.equals(weatherBugCityCode)) {
                return new City(c);
            }
        }
        return null;
    }

    /**
     * Out-of-range indices, including -1, return null instead of throwing.
     */
    public City getCity(int cityIndex) {
        if (cityIndex > -1 && cityIndex < mCitiesList.size()) {
            return new City(mCitiesList.get(cityIndex));
        } else {
            return null;
        }
    }

    /**
     * Out-of-range indices are ignored.
     */
    public void removeCity(int cityIndex) {
        if (cityIndex > -1 && cityIndex < mCitiesList.size()) {
            mCitiesList.remove(cityIndex);
        }
    }

    /**
     * Removes every entry with the code; i-- makes the loop recheck the slot the next element
     * shifted into, so codes A, B, B, C with B removed end as A, C.
     */
    public void removeCity(String weatherBugCityCode) {
        for (int i = 0; i < mCitiesList.size(); i++) {
            City c = mCitiesList.get(i);
            if (c.weatherBugCityCode.equals(weatherBugCityCode)) {
                mCitiesList.remove(i--);
            }
        }
    }

    public void addCity(City city) {
        mCitiesList = mCitiesList == null ? new ArrayList<City>() : mCitiesList;
        mCitiesList.add(city);
    }

    /**
     * Flags the city and appends it; unlike updateRoamingCity, it does not replace an entry
     * already flagged as the current location.
     */
    public void addRoamingCity(City city) {
        city.isCurrentLocation = true;
        addCity(city);
    }

    /**
     * Codes are returned in list order.
     */
    public String[] getCityCodes() {
        int numCities = mCitiesList.size();
        String [] cityCodes = new String[numCities];
        int cityIndex = 0;
        for (City city : mCitiesList) {
            cityCodes[cityIndex++] = city.weatherBugCityCode;
        }
        return cityCodes;
    }
    
    @Override
    public DataModel clone() {
        return null;
    }

    /**
     * A null read means no cached list; the current list and flag then stay untouched and false is
     * returned.
     */
    @Override
    public boolean loadFromCache() {
        ArrayList<City> cachedCityList = WeatherCache.getInstance().readFromCache();
        if (cachedCityList != null) {
            mCitiesList = cachedCityList;
            mIsLoaded = true;
            notifyModelListeners();
            return true;
        }
        return false;
    }

    @Override
    public boolean saveToCache() {
        return WeatherCache.getInstance().writeToCache(mCitiesList);
    }

    /**
     * Logs one debug line per city with its index, code, name and country; a null or empty list
     * logs nothing.
     */
    public void logCityListSummary(String label) {
        if (mCitiesList != null && mCitiesList.size() >= 1) {
            int cityCount = 0;
            for (City city : mCitiesList) {
                Log.debug(TAG, label + ": mCitiesList[" + cityCount++ + "] = "
                        + city.weatherBugCityCode + " " + city.city + " " + city.country);
            }
        }
    }
}
