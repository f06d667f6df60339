package com.evtelor.spark.modules.weather;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.evtelor.spark.DataModel;
import com.evtelor.spark.os.LBS;
import com.evtelor.spark.os.SparkApplication;
import com.evtelor.spark.os.Telephony;
import com.evtelor.spark.util.ContentManager;
import com.evtelor.spark.util.ContentUpdateEvent;
import com.evtelor.spark.util.ContentUpdateListener;
import com.evtelor.spark.util.Log;
import com.evtelor.spark.util.PreferencesManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Lazily created singleton that listens for location fixes and turns them into city and weather
 * requests. Fetched weather is held in mWeatherDataModel, whose city list every request sends.
 */
public class WeatherModule extends com.evtelor.spark.Module implements LocationListener {
    public static final String TAG = "Weather";

    public static final String FEED = "mt.feed.example";

    public static final String URI_WEATHER = "weatherbug/Getweather";
    public static final String URI_GET_CITY = "weatherbug/Getcity";
    public static final String URI_LOCATIONS = "weatherbug/Getlocations";
    public static final String URI_CITYLIST_CHANGE = "weather/CitylistChange";

    public static final String METRIC_PREF = "weather.metrics";
    public static final String CITIES_PREF = "weather.cities";

    // these numbers are used to index into the string array below
    public static final int FAHRENHEIT = 0; // temperature metric units (Metric or English)
    public static final int CENTIGRADE = 1;

    // string representations of metric units
    public static final String FAHRENHEIT_STR = "F";
    public static final String CENTIGRADE_STR = "C";

    // corresponds to the metric units above
    public static final String [] sUnits = {FAHRENHEIT_STR, CENTIGRADE_STR};

    // this holds the preference for the metric units ( 0-F, 1-C )
    private static int sUnitsIndex = FAHRENHEIT;

    // update frequencies in minutes
    private static final int UPDATE_FREQUENCY_MINUTES = 20;
    private static final int DEPLOYMENT_UPDATE_FREQUENCY = UPDATE_FREQUENCY_MINUTES;
    private static final int DEBUG_UPDATE_FREQUENCY = 1;

    /**
     * Volatile with a synchronized getInstance, so every thread sees the one instance once it is
     * built.
     */
    private static volatile WeatherModule instance;

    // a helper to the local language for week day names
    private InternationalizedDay mL10day;
    /**
     * Makes the day-name helper on first use, so screens opened before any dashboard view (from
     * the widget) also name their days.
     */
    public String getL10Day(String dayIndex) {
        if( mL10day == null )
            mL10day = new InternationalizedDay(SparkApplication.getInstance());
        return mL10day.getDayName(dayIndex);
    }

    public WeatherModuleView mWeatherModuleView;

    private ContentManager mContentManager;
    private PreferencesManager mPreferencesManager;

    public  WeatherDataModel mWeatherDataModel;
    private GetCityContentUpdateListener mGetCityUpdateListener;
    WeatherContentUpdateListener mWeatherUpdateListener;

    /**
     * Synchronized so registration can happen from any thread. Being a set, a listener registered
     * twice is notified once, in no fixed order.
     */
    private Set<ContentUpdateListener> contentListenersSet = Collections.synchronizedSet( new HashSet<ContentUpdateListener>() );

    protected int mMobileCountryCode; // mobile country code used to pick a default city
    boolean mHaveData;

    public static synchronized WeatherModule getInstance() {
        if (instance == null) {
            instance = new WeatherModule();
        }
        return instance;
    }

    private WeatherModule() {
        mContentManager = ContentManager.getInstance();
        mPreferencesManager = PreferencesManager.getInstance();

        mHaveData = false;

        mMobileCountryCode = 0;

        // Any Throwable below is only logged. A non-numeric METRIC_PREF makes parseInt throw,
        // which skips city loading and the location request.
        try {
            // Built before the city listener, which keeps a reference to this same model.
            mWeatherDataModel = new WeatherDataModel();
            mGetCityUpdateListener = new GetCityContentUpdateListener(mWeatherDataModel);
            mWeatherUpdateListener = new WeatherContentUpdateListener();

            // see if there's a preference for C or F
            String metricPref = mPreferencesManager.getPreference(METRIC_PREF);
            if (metricPref != null) {
                int metricPrefVal = Integer.parseInt(metricPref);
                // Applied before any data is loaded, so the first display already uses the stored
                // units.
                setTemperatureUnits(metricPrefVal);
            }

            // try the cache first, then the city preferences, and finally
            // a default city for the mobile country code
            if (mWeatherDataModel.loadFromCache()) {
                requestWeatherUpdates( mWeatherDataModel.mCitiesList);
                Log.debug(TAG, "WeatherModule(): using cached cities");
            } else {
                // try to add user's preferred cities first
                String citiesPref = mPreferencesManager.getPreference(CITIES_PREF);
                if ((citiesPref != null) && (citiesPref.length() > 0)){
                    mWeatherDataModel.mCitiesList = WeatherBugCities.inflateCityListFromJSON(citiesPref);
                    Log.debug(TAG, "WeatherModule(): using city preferences");
                } else {
                    // no cities in preferences, no cities in cache, add a 'home' city based on MCC
                    String countryCode = Telephony.getCountryCode();
                    // Codes shorter than three characters are not parsed and fall back to the
                    // fixed code below.
                    if ((countryCode != null) && (countryCode.length() >= 3)){
                        mMobileCountryCode = Integer.parseInt(countryCode);
                        Log.debug(TAG, "WeatherModule(): using city associated with country-code "+mMobileCountryCode);
                    }
                    else {
                        mMobileCountryCode = 316; // San Francisco
                        Log.debug(TAG, "WeatherModule(): using fallback city San Francisco");
                    }
                    mWeatherDataModel.addRoamingCity(WeatherBugCities.getWeatherBugCity(mMobileCountryCode));
                }
                requestWeatherUpdates(mWeatherDataModel.mCitiesList);
            }

            // This module is the LocationListener. A fix leads to onLocationChanged, which asks
            // for the city at that position.
            LBS.getLocation(this, null);
        } catch(Throwable e) {
            Log.error(TAG, "WeatherModule contructor failed.", e);
        }

    }

    @Override
    public DataModel getDataModel() {
        return mWeatherDataModel;
    }

    /**
     * Each call builds a new view, which replaces mWeatherModuleView. The day-name helper is made
     * by getL10Day on first use.
     */
    @Override
    protected View generateDashboardView(LayoutInflater inflater) {
        Log.debug(TAG, "entered generateDashboardView()");
        Context context = inflater.getContext();
        mWeatherModuleView = new WeatherModuleView(context, this);
        return mWeatherModuleView;
    }

    /**
     * Called frequently to update full module contents. Should be extended by subclass
     * to refresh data and document when the last refresh happened, where appropriate.
     */
    @Override
    public void update() {
        super.update();
        // The weather request below uses the current list. If the location lookup later changes
        // the roaming city, a second weather request follows.
        LBS.getLocation(this, null);
        requestWeatherUpdates(mWeatherDataModel.mCitiesList);
    }

    /**
     * The update interval in minutes, the same for every mode.
     */
    @Override
    public int getUpdateFrequency(int aMode) {
        // aMode is ignored, so every mode refreshes every 20 minutes.
        return DEPLOYMENT_UPDATE_FREQUENCY;
    }

    //
    // content listener accommodation methods
    //
    public void registerContentUpdateListener(ContentUpdateListener aContentUpdateListener) {
        contentListenersSet.add(aContentUpdateListener);
    }

    public void unRegisterContentUpdateListener(ContentUpdateListener aContentUpdateListener) {
        contentListenersSet.remove(aContentUpdateListener);
    }

    protected void notifyContentUpdateListeners(ContentUpdateEvent aContentUpdateEvent) {
        Log.debug(TAG, "notifyContentUpdateListeners: "+aContentUpdateEvent+" listners count="+contentListenersSet.size());
        synchronized (contentListenersSet) {
        for (ContentUpdateListener listener : contentListenersSet) {
            Log.debug(TAG, "notifyContentUpdateListeners: " +" event="+aContentUpdateEvent+" listener="+listener);
            // Each listener's failure is logged and caught, so the remaining listeners are still
            // notified.
            try {
                listener.onContentUpdate(aContentUpdateEvent);
            } catch(Throwable t) {
                Log.error(TAG, "notifyContentUpdateListeners", t);
            }
        }
        }
    }

    //
    // End of content listener accommodation methods
    //
    // Beginning of metric accommodation methods
    //
    public static final void setTemperatureUnits(int aUnitsIndex) {
        // Any value other than 0 or 1 selects Fahrenheit.
        if((aUnitsIndex == FAHRENHEIT) || (aUnitsIndex == CENTIGRADE)) {
            sUnitsIndex = aUnitsIndex;
        } else {
            sUnitsIndex = FAHRENHEIT;
        }
    }

    public static final int getTemperatureUnits() {
        return sUnitsIndex;
    }

    // returns the metric units string (C, F, etc..)
    public static final String getTemperatureUnitsString() {
        // Indexes sUnits, so sUnitsIndex must stay 0 or 1; setTemperatureUnits ensures this.
        return sUnits[sUnitsIndex];
    }

    /**
     * aDegrees is always Fahrenheit. Centigrade results are truncated toward zero, e.g. 50 gives
     * 10, 33 gives 0 (0.55) and 0 gives -17 (-17.7).
     */
    public static final String getTemperature(int aDegrees) {
        if (sUnitsIndex == FAHRENHEIT) {
            return Integer.toString( aDegrees) +"\u00B0";
        } else {
            // convert from fahrenheit to centigrade
            return Integer.toString( (int)(((aDegrees - 32.0f) / 9.0f) * 5.0f))+"\u00B0";
        }
    }

    //
    // End of metric accommodation methods
    //

    // LocationListener interface method
    @Override
    public void onLocationChanged(Location location) {
        Log.debug(TAG, "onLocationChanged()");

        // A null fix is ignored and no city lookup is made.
        if (location != null) {
            double lat = location.getLatitude();
            double lon = location.getLongitude();

            Log.debug(TAG, "onLocationChanged(): requesting weather for lat: "+lat+" long: "+lon);

            // request city name based on location
            Map<String, Object> requestParameters = new HashMap<String, Object>();
            requestParameters.put("lat", lat);
            requestParameters.put("lon", lon);

            mWeatherDataModel.logCityListSummary("onLocationChanged()");
            mContentManager.getContent(mGetCityUpdateListener, URI_GET_CITY, requestParameters);
        }
    }

    // LocationListener interface method
    @Override
    public void onProviderDisabled(String provider) {
        Log.debug(TAG, "onProviderDisabled()");
    }

    // LocationListener interface method
    @Override
    public void onProviderEnabled(String provider) {
        Log.debug(TAG, "onProviderEnabled()");
    }

    // LocationListener interface method
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.debug(TAG, "onStatusChanged()");
    }

    /**
     * Handles the city lookup result for the current location.
     */
    protected class GetCityContentUpdateListener implements ContentUpdateListener {

        private WeatherDataModel mWeatherDataModel;

        public GetCityContentUpdateListener(WeatherDataModel aWeatherDataModel) {
            mWeatherDataModel = aWeatherDataModel;
        }

        @Override
        public void onContentUpdate(ContentUpdateEvent aContentUpdateEvent) {

            // Any 2xx or 3xx status counts as success. Other statuses are dropped without a log
            // entry.
            if((aContentUpdateEvent.status >= 200) && (aContentUpdateEvent.status < 400)) {

                Log.debug( TAG, "*** Get city update received ***");

                byte[] data = ((byte[]) aContentUpdateEvent.content.get(ContentManager.OPAQUE_DATA_ARG));

                // Decoded with the platform default charset.
                String jsonData = new String( data);

                // if the roaming city was updated, fetch weather for the city list again
                mWeatherDataModel.logCityListSummary("GetCityContentUpdateListener::onContentUpdate()");
                // Weather is fetched again only when updateRoamingCity returns non-null, so an
                // unchanged city costs no extra request.
                if (mWeatherDataModel.updateRoamingCity(jsonData) != null) {
                    requestWeatherUpdates(mWeatherDataModel.mCitiesList);
                }
            }
        }
    }

    /**
     * Fetches updated weather for the module's own city list.
     */
    protected void requestWeatherUpdates() {
        requestWeatherUpdates(mWeatherDataModel.mCitiesList);
    }

    /**
     * This is a helper method to fetch updated weather for the passed city list
     *
     * @param aCitiesList
     */
    protected void requestWeatherUpdates(ArrayList<WeatherBugCities.City> aCitiesList) {

        Map<String, Object> requestParameters = new HashMap<String, Object>();
        String requestCities = new String();

        // Construct the comma separated city list
        requestParameters.clear();
        for(int i=0; i<aCitiesList.size(); i++) {
            if( i < aCitiesList.size()-1) {
                requestCities += aCitiesList.get(i).weatherBugCityCode + ",";
            } else {
                requestCities += aCitiesList.get(i).weatherBugCityCode;
            }

        }

        mWeatherDataModel.logCityListSummary("requestWeatherUpdates()");
        requestParameters.put("citycode", requestCities);
        mContentManager.getContent(mWeatherUpdateListener, URI_WEATHER, requestParameters);
    }

    protected class WeatherContentUpdateListener implements ContentUpdateListener {

        @Override
        public void onContentUpdate(ContentUpdateEvent aContentUpdateEvent) {

            // Same success range as the city lookup. Failed responses leave the model unchanged.
            if((aContentUpdateEvent.status >= 200) && (aContentUpdateEvent.status < 400)) {

                Log.debug( TAG, "*** Weather update received ***");

                byte[] data = ((byte[]) aContentUpdateEvent.content.get(ContentManager.OPAQUE_DATA_ARG));

                String jsonData = new String( data);

                // populate the cities list from the result
                mWeatherDataModel.updateFromJSON(jsonData);
            }
        }
    }
}
