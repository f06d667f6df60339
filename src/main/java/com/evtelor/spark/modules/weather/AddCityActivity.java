/*
 * Lets the user search for a city by text, shows the matches in a single-choice list, and adds the
 * tapped city to the weather data model before finishing with RESULT_OK. The search button sends
 * the typed text to ContentManager along with mLocationsUpdateListener. That listener's callback
 * parses the returned bytes with WeatherBugCityChoices, replaces mCitySelectionList, and posts a
 * LocationListUpdater to the UI thread to rebind the list. The listener is created and registered
 * in onStart and unregistered in onStop, so a search click relies on onStart having already set
 * that field.
 */
package com.evtelor.spark.modules.weather;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.evtelor.spark.R;
import com.evtelor.spark.modules.weather.WeatherBugCities.City;
import com.evtelor.spark.util.ContentManager;
import com.evtelor.spark.util.ContentUpdateEvent;
import com.evtelor.spark.util.ContentUpdateListener;
import com.evtelor.spark.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AddCityActivity extends Activity {
	private static String TAG = "Weather";
    private EditText mCitySearchEditText;
    private Button mCitySearchButton;
    /**
     * Backs the visible list, so a clicked row ID indexes straight into it; the content callback
     * replaces this reference with a freshly parsed list rather than filling it.
     */
    private ArrayList<City> mCitySelectionList = new ArrayList<City>();
    private ListView mCityListView;
    private ProgressDialog mProgressDialog;
    private boolean mIsStopped = true;
    private LocationsContentUpdateListener mLocationsUpdateListener;
    private InputMethodManager mInputMethodManager;
    private Vibrator mVibrator = null;
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weather_add_city_layout);

	    mInputMethodManager =
	    	(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);

		mCitySearchEditText = (EditText)findViewById(R.id.CitySearchEditText);
        mCitySearchButton = (Button)findViewById(R.id.CitySearchButton);
        // The dialog is shown by each search click and dismissed by the content callback once the
        // matches are parsed.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle(getResources().getString(R.string.L_weather_Requesting_Cities));
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(getResources().getString(R.string.L_weather_Please_wait));
        
        mCitySearchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// request matching cities from managed content
				mProgressDialog.show();
				// Emptying the list and notifying the adapter blanks the old results while the
				// request is pending; the adapter is null until the first results have been bound.
				mCitySelectionList.clear();
				if (mCityListView.getAdapter() != null) ((ArrayAdapter<?>)mCityListView.getAdapter()).notifyDataSetChanged();
				vibrate(25);
				String inputText = mCitySearchEditText.getText().toString();
				Map<String,Object> requestParameters = new HashMap<String, Object>();
                requestParameters.put("search", inputText);
                requestParameters.put("n", new Integer(50));
                Log.debug(TAG, "AddCityActivity requesting content uri = weatherbug/Getlocations search = " + inputText);
                // The matches do not come back as a return value but later, through
                // mLocationsUpdateListener.onContentUpdate.
                ContentManager.getInstance().getContent(mLocationsUpdateListener,
                		WeatherModule.URI_LOCATIONS, requestParameters);
                
                // HIDE_NOT_ALWAYS hides the keyboard unless the user opened it explicitly, which
                // leaves the results list uncovered.
                mInputMethodManager.hideSoftInputFromWindow(mCitySearchEditText.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
			}});
        
        mCityListView = (ListView)findViewById(R.id.CityListView);
		mCityListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mCityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view,
					int viewPos, long rowID) {
				Log.debug(TAG, "entered AddCityActivity::onItemClick(): viewPos: "
						+ viewPos + " rowId: " + rowID);
				// ArrayAdapter reports each item's position as its row ID, so the row ID is a
				// valid index into the current list.
				WeatherBugCities.City city = mCitySelectionList.get((int)rowID);
                Log.debug(TAG, "AddCityActivity::onItemClick(): city=" + city.city);
                // The city is added to the model here, so the caller only gets the city name back
                // in the result extra.
                WeatherModule.getInstance().mWeatherDataModel.addCity(city);

				Intent result = new Intent("android.intent.action.ANSWER", null);
		        result.putExtra("addCityCityName", city.city);
		        setResult(RESULT_OK, result);
                AddCityActivity.this.finish();
			}});
	}	  

	// on old platforms, forward the hardware back key to onBackPressed()
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR)
		{
		    // Key auto-repeats are ignored, so holding back calls onBackPressed only once.
		    if ((keyCode == KeyEvent.KEYCODE_BACK) &&
			    (event.getRepeatCount() == 0))
		    {
		    	this.onBackPressed();
		    }
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public void onBackPressed()
	{
	  finish();
	  setResult(RESULT_CANCELED, new Intent());  
	}
	
    @Override
    public void onStart()
	{
		super.onStart();
		mIsStopped = false;		
		// Each start makes a new listener, and onStop unregisters that same instance.
		mLocationsUpdateListener = new LocationsContentUpdateListener(this);
		WeatherModule.getInstance().registerContentUpdateListener(
				mLocationsUpdateListener);
	}

	@Override
    public void onStop()
    {
    	mIsStopped = true;
    	WeatherModule.getInstance().unRegisterContentUpdateListener(
				mLocationsUpdateListener);
    	super.onStop();
    }

    
    // passed as Runnable to runOnUiThread to update mCityListView with retrieved list of cities
	// is passed into ArrayAdapter instance and handed off to ListView
	public class LocationListUpdater implements Runnable
	{
		private Activity mActivity;
		private ArrayList<City> mCityList;
		private ListView mCityListView;
		
		public LocationListUpdater(Activity activity, ArrayList<City> cityList,
				ListView cityListView)
		{
			mActivity = activity;
			mCityList = cityList;
			mCityListView = cityListView;
		}

		/**
		 * A new ArrayAdapter is bound on each update, and each row shows City.toString(), e.g.
		 * "Paris, France", or "San Francisco, CA, USA" when a state is set.
		 */
		public void run()
		{
			// define the ArrayAdapter to hold cities retrieved through weatherbug API content manager
			mCityListView.setAdapter(new ArrayAdapter<City>(mActivity, R.layout.add_city_list_item_layout,
					R.id.addCityListItemTextView, mCityList)); 
			mCityListView.postInvalidate();
		}
	}

	
    // receive location updates through Content Manager callback
    public class LocationsContentUpdateListener implements ContentUpdateListener
    {
    	Activity mActivity;
    	
    	public LocationsContentUpdateListener(Activity parent)
    	{
    		mActivity = parent;
    	}
    	
		public void onContentUpdate(ContentUpdateEvent contentUpdateEvent)
		{
			// The listener registered with WeatherModule can receive other URIs; only location
			// results are handled.
			if (contentUpdateEvent.uri.equals(WeatherModule.URI_LOCATIONS))
			{
				Log.debug(TAG, "--- Location Update Received ---");
				try
		        {
			        // The payload is raw bytes under OPAQUE_DATA_ARG and is decoded with the
			        // platform default charset.
			        byte[] rawData = (byte[])contentUpdateEvent.content.get(
			        		ContentManager.OPAQUE_DATA_ARG);

			        String jsonString = new String(rawData);
			        // This writes the outer activity's field, so later row clicks index into this
			        // new list.
			        mCitySelectionList = WeatherBugCityChoices.inflateCityChoicesFromJSON(jsonString);
			        mActivity.runOnUiThread(new LocationListUpdater(mActivity,
			        		mCitySelectionList, mCityListView));
			        mProgressDialog.dismiss();
		        }
		        catch (RuntimeException rex)
		        {
		        	// Unchecked exceptions pass through unchanged and checked ones are wrapped.
		        	// Either way the failure reaches the caller of onContentUpdate with the
		        	// progress dialog still showing.
		        	throw rex;
		        }
		        catch (Exception ex)
		        {
		        	throw new RuntimeException(ex);
		        }
			}
		}
    }
    
    /**
     * The vibrator service is looked up on first use and reused afterwards.
     */
    private final void vibrate(long duration)
    {
    	if (mVibrator == null)
    	{
    		mVibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
    	}
    	mVibrator.vibrate(duration);
    }
}
