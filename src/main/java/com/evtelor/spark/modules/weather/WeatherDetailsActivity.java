/*
 * Shows one full weather page per city in a ViewAnimator, moved through by swipe gestures, with a
 * segment indicator marking the current page. The city list comes from the launching intent's
 * comma-separated codes or, when those are absent, from WeatherModule's data model, and each page
 * is filled from that model's city record and forecast list. mViewNumber is one index used for the
 * model's cities, the city-name list and the animator's pages, so removing and swiping each move
 * it and then refresh the indicator and the menu. The options menu adds a city through
 * AddCityActivity, removes the current one after confirmation, or changes temperature units. After
 * a unit change, or when a model update arrives while the adding-city progress dialog is up, the
 * activity finishes and starts a new copy of itself so every page is rebuilt. Lifecycle callbacks
 * forward to the ad handler and record the time spent between resume and pause.
 */
package com.evtelor.spark.modules.weather;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.evtelor.spark.DataModelListener;
import com.evtelor.spark.R;
import com.evtelor.spark.ads.SparkAdHandler;
import com.evtelor.spark.ui.SwipeGestures;
import com.evtelor.spark.ui.SwipeIndicator;
import com.evtelor.spark.util.AnalyticManager;
import com.evtelor.spark.util.Log;
import com.evtelor.spark.util.PreferencesManager;

import java.util.ArrayList;

/**
 * WeatherDetailsActivity displays full weather details for the requested cities.
 * 
 */
public class WeatherDetailsActivity extends Activity implements GestureOverlayView.OnGesturePerformedListener, 
                                                                DataModelListener
{
    /**
     * Tag passed to every Log call in this activity.
     */
    private static String TAG = "Weather.Details";  
    
    /**
     * Request code given to startActivityForResult for AddCityActivity and matched again in
     * onActivityResult.
     */
    public static final int REQUEST_ADD_CITY = 0;

    /*
     * MENU
     */
    private static final int MENU_ADD_CITY = 0;
    /**
     * Besides being the item id, this value is used as a position by onPrepareOptionsMenu's
     * menu.getItem, which matches only because the remove item is the second one added in
     * onCreateOptionsMenu.
     */
    private static final int MENU_REMOVE_CITY = 1;
    private static final int MENU_SETTINGS = 2;
    /**
     * Ids handed to showDialog and switched on in onCreateDialog; they share values with the menu
     * ids but are a separate numbering.
     */
    private static final int DIALOG_REMOVE_CITY = 1;
    private static final int DIALOG_SETTINGS = 2;

    /**
     * Holds one inflated page per city that was built successfully, in the order of the city
     * codes.
     */
    private ViewAnimator mViewAnimator;
    private SwipeIndicator mSwipeIndicator;
    /**
     * Index of the page on screen; the remove handlers use it both as the model's city position
     * and as the position in mCityNames and the animator.
     */
    private int mViewNumber;
    
    /**
     * Stays null until a city is added; onModelUpdate restarts the activity only while this dialog
     * exists and is showing.
     */
    private ProgressDialog mProgressDialog;
    /**
     * AlertDialog's constructors are protected, so this empty subclass lets onCreate create the
     * remove dialog directly instead of through a Builder.
     */
    public class RemoveCityAlertDialog extends AlertDialog {
        public RemoveCityAlertDialog(Context context) {
            super(context);
        }
    }
    
    /**
     * Created once in onCreate; each time it is shown, the menu handler sets its message to name
     * the current city.
     */
    AlertDialog mRemoveCityAlertDialog;
    
    // vibrator to give haptic feedback
    private Vibrator mVibrator = null;

    /*
     * MEMBER VALUES
     */
    
    protected String mRemoveCityName;
    
    /**
     * City names in page order, used to build the removal prompt; filled by buildCityDetailView
     * and shortened together with the animator on removal.
     */
    private ArrayList<String> mCityNames = new ArrayList<String>(0);
    
    // kept so the listeners can restart this activity
    private Activity mThisActivity = this;
    
    
    
    /**
     * Builds every city page, chooses the start page, hooks up gesture handling and the swipe
     * indicator, and prepares the remove-city dialog. With the "cityCodes" extra the start page is
     * the "viewNumber" extra, defaulting to 0; without it the codes come from the model and the
     * last city is shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.weather_details_layout);
        

        Log.debug(TAG, "entered WeatherDetailsActivity::onCreate()");
        
        /* get our view animator */
        mViewAnimator = (ViewAnimator) findViewById(R.id.weatherDetailsViewAnimator);

        /* get the extras/info from the intent - the view number and city codes */
        mViewNumber = getIntent().getIntExtra("viewNumber", 0);
        // Codes are split on commas with no trimming, so "a,b,c" gives three pages.
        String cityCodes = getIntent().getStringExtra("cityCodes");
        String[] codes;
        if (cityCodes != null) {
            codes = cityCodes.split(",");
        } else {
            // get the data from the model instead of the intent
            codes = WeatherModule.getInstance().mWeatherDataModel.getCityCodes();
            // For example, a model holding 4 city codes starts on page 3.
            mViewNumber = codes.length - 1;  // position this on the last one
        }
                
        // Cleared here because buildCityDetailView appends one name for each page it builds.
        mCityNames.clear();
        for (int i = 0; i < codes.length; i++) {
            View v = this.buildCityDetailView(codes[i]); 
            // A null view is skipped, so the animator can end up with fewer pages than there were
            // codes.
            if (v != null) mViewAnimator.addView(v);
        }

        /* set the correct start view */
        mViewAnimator.setDisplayedChild(mViewNumber);

        /* set up an overlay to capture gestures */        
        GestureOverlayView g = (GestureOverlayView) findViewById(R.id.gestureOverlayView);
        // hide the swipes - we will visually update ourselves
        g.setGestureVisible(false);
        // The activity implements OnGesturePerformedListener, and recognized strokes are handled
        // in onGesturePerformed.
        SwipeGestures.attachGestureListenerToView(this, this, g);
        
        /* set the swipe indicator */
        mSwipeIndicator = (SwipeIndicator) findViewById(R.id.weatherSwipeIndicator);
        // One segment per page actually built, not per code received.
        mSwipeIndicator.setNumSegments(mViewAnimator.getChildCount());
        mSwipeIndicator.setCurrentSegment(mViewNumber);
        
        /* build the remove city dialog with its title and yes/no buttons */
        mRemoveCityAlertDialog = new RemoveCityAlertDialog(this);
        // The dialog is built once here and reused; only its message changes between showings.
        mRemoveCityAlertDialog
                .setTitle(getString(R.string.L_weather_Remove_City));

        mRemoveCityAlertDialog.setTitle(getString(R.string.L_weather_Remove_City));
        mRemoveCityAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                                    getString(R.string.L_weather_Remove_City),
        new DialogInterface.OnClickListener() {
    
            // Confirms removal of the city on the current page; the roaming (current-location)
            // city is refused.
            public void onClick(DialogInterface dialog, int which) {
                // haptic feedback
                vibrate(25);
    
                // should we allow the city to be removed?
                WeatherBugCities.City city = 
                    WeatherModule.getInstance().mWeatherDataModel.getCity(mViewNumber);
                // The model's city at mViewNumber is assumed to match the page on screen.
                if (!city.isCurrentLocation) {
                    // remove the city from the model and the animator
                    WeatherModule.getInstance().mWeatherDataModel.removeCity(mViewNumber);
                    // Removing the same index from the model, the name list and the animator keeps
                    // the three aligned.
                    mCityNames.remove(mViewNumber);
                    mViewAnimator.removeViewAt(mViewNumber);
                    
                    // force a redraw of the view
                    mViewAnimator.postInvalidate();
                    
                    // adjust the swipe indicator
                    mSwipeIndicator.setNumSegments(mViewAnimator.getChildCount());
                    
                    // adjust the selected view
                    mViewNumber = mViewNumber < 1 ? mViewAnimator.getChildCount() - 1 : mViewNumber - 1;
                    // The step above selects the previous page, or wraps to the last one when the
                    // first was removed: removing page 0 of 3 leaves 2 pages and selects page 1,
                    // while removing page 2 of 3 selects page 1.
                    mViewAnimator.setDisplayedChild(mViewNumber);
                    mSwipeIndicator.setCurrentSegment(mViewNumber);
                    // Makes onPrepareOptionsMenu run again, so the remove item is re-enabled or
                    // disabled for the new page count and current city.
                    invalidateOptionsMenu();
                    
                    // ask for updates
                    WeatherModule.getInstance().requestWeatherUpdates();
                } else {
                    // This is a second pulse after the one at the top of onClick, so a refusal is
                    // felt as two short vibrations.
                    vibrate(25);

                    // can't remove the roaming city
                    Toast toast = Toast.makeText(mViewAnimator.getContext(),
                                                 getString(R.string.L_weather_Not_allowed_to_remove_roaming_city), 
                                                 Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }

                // Dismissed in both branches, so a refused removal also closes the prompt.
                dialog.dismiss();
            }
        });

        // Cancel only vibrates and closes the dialog; the model and pages are left unchanged.
        mRemoveCityAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, 
            getString(R.string.L_weather_Cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // haptic feedback
                    vibrate(25);
                    dialog.dismiss();
                }
            });
    }


    /**
     * Time this activity was last resumed, used to record the time spent here
     */
    private long timeStarted;

    /**
     * Notify the ad handler that we are entering the activity
     */
    @Override
    protected void onStart() {
        // The ad handler call is wrapped so that any Throwable it raises is logged rather than
        // ending the lifecycle callback.
        super.onStart();
        try{
            SparkAdHandler.getInstance().onStart(this);
        }
        catch(Throwable t){
            Log.error(TAG, "Error in onStart", t);
        }
    }

    /**
     * Shows the current page again and starts the timer that onPause reads.
     */
    @Override
    protected void onResume() {   	
        super.onResume();
        try{
            Log.debug(TAG, "mViewAnimator.getChildCount() = " + mViewAnimator.getChildCount() + " mViewNumber = " + mViewNumber);
            // Re-applies the saved index, so a page chosen before the activity was paused is still
            // the one shown.
            mViewAnimator.setDisplayedChild(mViewNumber);
            // ask for update view
            mViewAnimator.invalidate(); 
            // track how much time is spent here
            timeStarted = System.currentTimeMillis();
            SparkAdHandler.getInstance().onResume(this);
        }
        catch(Throwable t){
            Log.error(TAG, "Error in onResume", t);
        }
    }

    /**
     *  Record the time spent in this activity
     */
    @Override
    protected void onPause() {      
        super.onPause();
        try{
            // Milliseconds since the last onResume; resumed at 1000 and paused at 4500 records
            // "3500".
            long timeSpent = System.currentTimeMillis() - timeStarted;
            AnalyticManager.getInstance().record("weather", "timespent", Long.toString(timeSpent), true);

            // Called after the time is recorded, so an analytics failure skips this call and goes
            // straight to the catch below.
            SparkAdHandler.getInstance().onPause(this);
        }
        catch(Throwable t){
            Log.error(TAG, "Error in onPause", t);
        }
    }


    /**
     *  Notify the ad handler that we are leaving the activity
     */
    @Override
    protected void onStop() {       
        // Mirrors onStart: the ad handler is told the activity is leaving, and any error is
        // logged.
        super.onStop();
        try{
            SparkAdHandler.getInstance().onStop(this);
        }
        catch(Throwable t){
            Log.error(TAG, "Error in onStop", t);
        }
    }

        
    /**
     * Inflates one city page and fills it from the model's record for the given code. Returns null
     * for a null or empty code, or when anything in the body throws; onCreate skips null pages.
     */
    protected View buildCityDetailView(String code) {
    	
    	/* nothing to build without a city code */
        if (code == null || code.length() == 0) {
        	return null;
        }
        
        LayoutInflater inflater = null;
    	View v = null;
    	
        try {
        	
            Log.debug(TAG, "buildCityDetailView() for " + code);
            
            inflater = 
                (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflated without a parent; the page gets its layout parameters when onCreate adds it
            // to the animator.
            v = inflater.inflate(R.layout.weather_city_details_layout,
                        null);
            
	        /* look up the city data for this code */
	        WeatherBugCities.City city = WeatherModule.getInstance().mWeatherDataModel.getCity(code);
	        
	        // Each widget is looked up inside the inflated page rather than in the activity's own
	        // layout, because every city has its own copy of these views.
	        WeatherConditionView weatherCondView;
	        TextView cityTextView;
	        TextView weatherTextView;
	        TextView currentTempTextView;
	        TextView highTempTextView;
	        TextView lowTempTextView;
	        TextView humidityValueTextView;
	        TextView feelsLikeValueTextView;
	        TextView dewPointValueTextView;
	        WeatherCompassView weatherCompassView;
	        TextView day1dayTextView;
	        WeatherConditionView day1WeatherCondView;
	        TextView day1HighTempTextView;
	        TextView day1LowTempTextView;
	        TextView day2dayTextView;
	        WeatherConditionView day2WeatherCondView;
	        TextView day2HighTempTextView;
	        TextView day2LowTempTextView;
	        TextView day3dayTextView;
	        WeatherConditionView day3WeatherCondView;
	        TextView day3HighTempTextView;
	        TextView day3LowTempTextView;
	        TextView day4dayTextView;
	        WeatherConditionView day4WeatherCondView;
	        TextView day4HighTempTextView;
	        TextView day4LowTempTextView;
	        TextView day5dayTextView;
	        WeatherConditionView day5WeatherCondView;
	        TextView day5HighTempTextView;
	        TextView day5LowTempTextView;
	
	        // A widget missing from the layout leaves its variable null, and using it later throws
	        // into the catch below, so the whole page is dropped.
	        weatherCondView = (WeatherConditionView) v.findViewById(R.id.CurrentWeatherConditionView);
	        
	        /* load the label view objects */
	        cityTextView = (TextView) v.findViewById(R.id.CityTextView);
	        weatherTextView = (TextView) v.findViewById(R.id.WeatherTextView);
	        currentTempTextView = (TextView) v.findViewById(R.id.CurrentTempTextView);
	        highTempTextView = (TextView) v.findViewById(R.id.HighTempTextView);
	        lowTempTextView = (TextView) v.findViewById(R.id.LowTempTextView);
	        humidityValueTextView = (TextView) v.findViewById(R.id.HumidityValueTextView);
	        feelsLikeValueTextView = (TextView) v.findViewById(R.id.FeelsLikeValueTextView);
	        dewPointValueTextView = (TextView) v.findViewById(R.id.DewPointValueTextView);
	        weatherCompassView = (WeatherCompassView) v.findViewById(R.id.CompassView);
        
	        // load up the forecast view objects
	        day1dayTextView = (TextView) v.findViewById(R.id.Day1Day);
	        day1WeatherCondView = (WeatherConditionView) v.findViewById(R.id.WeatherConditionViewDay1);
			day1HighTempTextView = (TextView) v.findViewById(R.id.Day1HighTemp);
			day1LowTempTextView = (TextView) v.findViewById(R.id.Day1LowTemp);
			day2dayTextView = (TextView) v.findViewById(R.id.Day2Day);
	        day2WeatherCondView = (WeatherConditionView) v.findViewById(R.id.WeatherConditionViewDay2);
			day2HighTempTextView = (TextView) v.findViewById(R.id.Day2HighTemp);
			day2LowTempTextView = (TextView) v.findViewById(R.id.Day2LowTemp);
			day3dayTextView = (TextView) v.findViewById(R.id.Day3Day);
	        day3WeatherCondView = (WeatherConditionView) v.findViewById(R.id.WeatherConditionViewDay3);
			day3HighTempTextView = (TextView) v.findViewById(R.id.Day3HighTemp);
			day3LowTempTextView = (TextView) v.findViewById(R.id.Day3LowTemp);
			day4dayTextView = (TextView) v.findViewById(R.id.Day4Day);
	        day4WeatherCondView = (WeatherConditionView) v.findViewById(R.id.WeatherConditionViewDay4);
			day4HighTempTextView = (TextView) v.findViewById(R.id.Day4HighTemp);
			day4LowTempTextView = (TextView) v.findViewById(R.id.Day4LowTemp);
			day5dayTextView = (TextView) v.findViewById(R.id.Day5Day);
	        day5WeatherCondView = (WeatherConditionView) v.findViewById(R.id.WeatherConditionViewDay5);
			day5HighTempTextView = (TextView) v.findViewById(R.id.Day5HighTemp);
			day5LowTempTextView = (TextView) v.findViewById(R.id.Day5LowTemp);
			        
			// The condition code drives both the icon here and the text description below.
			weatherCondView.setWeatherConditionCode(city.condition);
	        cityTextView.setText(city.city);
	
	        // remember the city name for the remove city dialog
	        mCityNames.add(city.city != null ? new String(city.city) : "wb error");

	        // The description is looked up from the condition code with the application context.
	        weatherTextView.setText(WeatherDescriptions.mapWeatherConditionCodeToDescription(city.condition, getApplicationContext()));
	        // Only the current temperature carries the units string; the high, low, feels-like and
	        // dew point values are shown as converted numbers alone.
	        currentTempTextView.setText(WeatherModule.getTemperature(city.currentTemp) + 
                                        WeatherModule.getTemperatureUnitsString());
	        highTempTextView.setText(WeatherModule.getTemperature(city.hiTemp));
	        lowTempTextView.setText(WeatherModule.getTemperature(city.loTemp));
	        // Humidity is shown as a plain integer with a percent sign, for example 65 becomes
	        // "65%".
	        humidityValueTextView.setText(Integer.toString(city.humidity) + "%");
	        feelsLikeValueTextView.setText(WeatherModule.getTemperature(city.currentFeelsLike));
	        dewPointValueTextView.setText(WeatherModule.getTemperature(city.currentDewPoint));

	        // Wind direction and speed are handed together to the compass widget.
	        weatherCompassView.setCompass(city.currentWindDirection, city.currentWindSpeed);
			        
	        // Entry 0 of forecastList is never shown here. Row N is filled from entry N when
	        // numForecastDays >= N, that is, when the list has at least N + 1 entries. Example: 6
	        // entries give numForecastDays 5, which fills rows 1 to 5.
	        int numForecastDays = city.forecastList.size()-1;
	        
			// A list with 2 entries gives numForecastDays 1, so only row 1 is filled and rows 2 to
			// 5 keep their layout defaults.
			if (numForecastDays >= 1) {
				day1dayTextView.setText(WeatherModule.getInstance().getL10Day(city.forecastList.get(1).day));
				day1HighTempTextView.setText(WeatherModule.getTemperature(city.forecastList.get(1).high));
				day1LowTempTextView.setText(WeatherModule.getTemperature(city.forecastList.get(1).low));
				day1WeatherCondView.setWeatherConditionCode(city.forecastList.get(1).condition);
			}
			
			if (numForecastDays >= 2) {
				day2dayTextView.setText(WeatherModule.getInstance().getL10Day(city.forecastList.get(2).day));
				day2HighTempTextView.setText(WeatherModule.getTemperature(city.forecastList.get(2).high));
				day2LowTempTextView.setText(WeatherModule.getTemperature(city.forecastList.get(2).low));
				day2WeatherCondView.setWeatherConditionCode(city.forecastList.get(2).condition);
			}

			if (numForecastDays >= 3) {
				day3dayTextView.setText(WeatherModule.getInstance().getL10Day(city.forecastList.get(3).day));
				day3HighTempTextView.setText(WeatherModule.getTemperature(city.forecastList.get(3).high));
				day3LowTempTextView.setText(WeatherModule.getTemperature(city.forecastList.get(3).low));
				day3WeatherCondView.setWeatherConditionCode(city.forecastList.get(3).condition);
			}
			
			if (numForecastDays >= 4) {
				// Rows 4 and 5 are filled only when their day label is found in the page, so a
				// layout without those rows still builds.
				if (day4dayTextView != null) {
					day4dayTextView.setText(WeatherModule.getInstance().getL10Day(city.forecastList.get(4).day));
					day4HighTempTextView.setText(WeatherModule.getTemperature(city.forecastList.get(4).high));
					day4LowTempTextView.setText(WeatherModule.getTemperature(city.forecastList.get(4).low));
					day4WeatherCondView.setWeatherConditionCode(city.forecastList.get(4).condition);
				}
			}

			if (numForecastDays >= 5) {
				if (day5dayTextView != null) {
					day5dayTextView.setText(WeatherModule.getInstance().getL10Day(city.forecastList.get(5).day));       
					day5HighTempTextView.setText(WeatherModule.getTemperature(city.forecastList.get(5).high));
					day5LowTempTextView.setText(WeatherModule.getTemperature(city.forecastList.get(5).low));
					day5WeatherCondView.setWeatherConditionCode(city.forecastList.get(5).condition);
				}
			}
        } catch(Throwable t) {

            // Any failure while building the page is logged, and the page is then discarded by
            // returning null.
            Log.error(TAG, t);
            v = null;
        }
        
        return v;
    }

	/**
	 * Turns a recognized swipe into a page change with wrap-around in both directions. After any
	 * gesture whose top prediction scores above 1.0, the indicator and menu are refreshed.
	 */
	public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
		Log.debug(TAG, "* DETAILS animator child count = "  + mViewAnimator.getChildCount() + " current view number = " + mViewNumber);
		
        java.util.ArrayList<Prediction> predictions = SwipeGestures.getLibrary().recognize(
                gesture);
        // Only the best prediction counts, and only when its score is above 1.0; weaker or
        // unrecognized strokes change nothing.
        if (predictions.size() > 0 && predictions.get(0).score > 1.0) {
            String action = predictions.get(0).name;
            
            if ("swipe left".equals(action)) {
                // Moves back one page, wrapping from the first to the last: with 3 pages, page 0
                // becomes 2.
                mViewNumber = mViewNumber == 0 ? mViewAnimator.getChildCount() - 1 : mViewNumber - 1;
                // guard against an empty animator
                if (mViewAnimator.getChildCount() > 0) {
                	// The modulo keeps the index within the page count when setting the displayed
                	// child.
                	mViewAnimator.setDisplayedChild(mViewNumber % mViewAnimator.getChildCount());
                }
            } else if ("swipe right".equals(action) && mViewAnimator.getChildCount() > 0) {
                // guard against an empty animator
                mViewNumber = (mViewNumber + 1) % mViewAnimator.getChildCount();
                // Moves forward one page with wrap-around: with 3 pages, page 2 becomes 0.
                mViewAnimator.setDisplayedChild(mViewNumber);
            } 

            // Runs for any prediction that passed the score check, including names other than the
            // two swipes, in which case the index is unchanged.
            mSwipeIndicator.setCurrentSegment(mViewNumber);
            // The action bar keeps its menu prepared, so it is asked to prepare it for this city
            invalidateOptionsMenu();

            Log.debug(TAG, "current view set to " + mViewNumber);
        }
	}

    /**
     * Adds the three items in a fixed order: add, remove, settings. The remove item starts enabled
     * only when more than one page exists; onPrepareOptionsMenu narrows this further.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        boolean enableRemove = mViewAnimator.getChildCount() > 1;
    	
        menu.add(0, MENU_ADD_CITY, 0, getString(R.string.L_weather_Add_City)).setIcon(R.drawable.icons_add);
        menu.add(0, MENU_REMOVE_CITY, 0, getString(R.string.L_weather_Remove_City)).setIcon(R.drawable.icons_remove).setEnabled(enableRemove);
        menu.add(0, MENU_SETTINGS, 0, getString(R.string.L_weather_Settings)).setIcon(R.drawable.icons_settings);
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // getItem takes a position, and the remove item is at position 1 because it was added
        // second.
        MenuItem removeMenuItem = menu.getItem(MENU_REMOVE_CITY);

        // we can only remove cities if there is something to remove
        if (mViewAnimator.getChildCount() > 1 && 					// we have multiple city views
        		!WeatherModule.getInstance().mWeatherDataModel.getCity(mViewNumber).isCurrentLocation) { // this one is not the roaming city   		
    		// Enabled only with at least two pages and when the current city is not the roaming
    		// one, so the last remaining city and the current-location city cannot be removed.
    		removeMenuItem.setEnabled(true);
    	} else {
    		removeMenuItem.setEnabled(false); // this menu item is visible but not selectable
    	}

        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids not listed here fall through the switch with no action.
        switch(item.getItemId()) {
            case MENU_ADD_CITY:
            {            	// bring up the city selection view
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_PICK);
				intent.setClass(this, AddCityActivity.class);
				this.startActivityForResult(intent, WeatherDetailsActivity.REQUEST_ADD_CITY);
	            break;
            }

            case MENU_REMOVE_CITY:
            {            	// put up an "are you sure" dialog
                // The prompt names the current page's city, read from mCityNames at the same index
                // the removal will use.
                mRemoveCityAlertDialog.setMessage(
                        getString(R.string.L_weather_You_are_about_to_remove_the_city__) 
                        + mCityNames.get(mViewNumber));
                mRemoveCityAlertDialog.show();
                break;
            }

            case MENU_SETTINGS:
            {
            	// put up the settings options
            	showDialog(DIALOG_SETTINGS);
            	
            	// The settings dialog itself is created by onCreateDialog.
            	break;
            }
        }

        // Reports every selection as handled, including ids not in the switch.
        return true;
    }
    
    /**
     * Builds the managed dialogs requested through showDialog. The Activity caches a dialog per id
     * after the first call, so values read here, such as the stored unit choice, are read once per
     * activity instance.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        LayoutInflater inflater = 
            (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Any other id leaves the builder untouched and returns an empty dialog.
        switch(id) {
        // Same removal rules as the dialog built in onCreate, but this version has no vibration on
        // confirm and no menu refresh.
        case DIALOG_REMOVE_CITY:
        	builder.setTitle(getString(R.string.L_weather_Remove_City));
        	builder.setPositiveButton(getString(R.string.L_weather_Remove_City), new DialogInterface.OnClickListener() {
            
    			public void onClick(DialogInterface dialog, int which) {
                	WeatherBugCities.City city = 
		                    WeatherModule.getInstance().mWeatherDataModel.
		                                       getCity(mViewNumber);
    				
                	// should we allow the city to be removed?
                	if (!city.isCurrentLocation) {
                		// remove the city from the model and the animator
                		WeatherModule.getInstance().mWeatherDataModel.removeCity(mViewNumber);
                		mCityNames.remove(mViewNumber);
                		mViewAnimator.removeViewAt(mViewNumber);
                		
                		// force a redraw of the view
                		mViewAnimator.postInvalidate();
                		
                		// adjust the swipe indicator
                		mSwipeIndicator.setNumSegments(mViewAnimator.getChildCount());
                		
                		// adjust the selected view
                		mViewNumber = mViewNumber < 1 ? mViewAnimator.getChildCount() - 1 : mViewNumber - 1;
                		mViewAnimator.setDisplayedChild(mViewNumber);
                        mSwipeIndicator.setCurrentSegment(mViewNumber);
                        
                        // ask for updates
                        WeatherModule.getInstance().requestWeatherUpdates();
                	} else {
                        // Refused removal: one vibration, then a centered toast.
                        vibrate(25);
                        
                        // can't remove the roaming city
		                Toast toast = Toast.makeText(inflater.getContext(),
		                		             getString(R.string.L_weather_Not_allowed_to_remove_roaming_city), 
		                		             Toast.LENGTH_SHORT);
		                toast.setGravity(Gravity.CENTER, 0, 0);
		                toast.show();
                	}

                    dialog.dismiss();
    			}
    		});

        	builder.setNegativeButton(getString(R.string.L_weather_Cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
        			}
        		});
        	
        	break;
        	
        // Offers the temperature unit choices as a single-choice list with the stored choice
        // selected.
        case DIALOG_SETTINGS:
        	builder.setTitle(getString(R.string.L_weather_Settings));
            
        	String metricsPref = PreferencesManager.getInstance().getPreference(WeatherModule.METRIC_PREF);
            
        	// Defaults to the first choice, index 0, when no preference is stored or it is empty.
        	int selectedUnits = 0;
        	
        	if (metricsPref != null && metricsPref.length() > 0) {
        		selectedUnits = Integer.parseInt(metricsPref);
        	}
        	
        	// The stored preference is the index of the selected entry in WeatherModule.sUnits.
        	builder.setSingleChoiceItems(WeatherModule.sUnits, selectedUnits,
                new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	// The chosen index is saved as text, so a later parseInt in this method
	                	// reads back the same choice.
	                	PreferencesManager.getInstance().setPreference(WeatherModule.METRIC_PREF, Integer.toString(which));
						WeatherModule.setTemperatureUnits(which);
						dialog.dismiss();
						// The new Intent carries no extras, so the restarted activity takes its
						// codes from the model and opens on the last city.
						mThisActivity.finish();
					    mThisActivity.startActivity(new Intent(mThisActivity, mThisActivity.getClass()));
	                }
            });

        	builder.setNegativeButton(getString(R.string.L_weather_Cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
        	    }
        	});
        	
        	break;
        }
        
        return builder.create();    
    }

	/**
	 * Handles a successful AddCityActivity result by asking for fresh weather, saving the city
	 * list and showing a progress dialog until the model reports back. Results other than
	 * RESULT_OK are ignored.
	 */
	protected void onActivityResult(int requestCode, 
									int resultCode, 
									Intent resultIntent)
	{
		// A cancelled pick returns without touching the model or showing any dialog.
		if (resultCode == RESULT_OK) {			
			switch (requestCode) {
			case REQUEST_ADD_CITY:
				// The city name is only used in the progress message.
				String cityName = resultIntent.getStringExtra("addCityCityName");
				// Added before the request, so no reply can pass unseen; onModelUpdate acts on the
				// UI thread, after the dialog below is shown, and triggers the restart.
				WeatherModule.getInstance().mWeatherDataModel.addListener(this);
				// ask for fresh weather
				WeatherModule.getInstance().requestWeatherUpdates();
				
		    	// persist the city list so it survives a restart
		    	String encodedCityList = WeatherModule.getInstance().mWeatherDataModel.convertCitiesToJSONPreference().toString();
		    	// The model's city list is written as JSON text under CITIES_PREF.
		    	PreferencesManager.getInstance().setPreference(WeatherModule.CITIES_PREF, encodedCityList);

                // A showing dialog here is what onModelUpdate checks before restarting the
                // activity.
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setTitle(getString(R.string.L_weather_adding_city));

                mProgressDialog.setIndeterminate(true);
                mProgressDialog.setMessage(getString(R.string.L_weather_awaiting_weather_for_) + cityName);
                mProgressDialog.show();
		    	break;
			}
		}
	}
	
	/**
	 * Vibrates for the given milliseconds, fetching the system Vibrator on first use and reusing
	 * it afterwards.
	 */
	private final void vibrate(long ms) {
		if (mVibrator == null) mVibrator =  
            (Vibrator) getSystemService(VIBRATOR_SERVICE);

		// Every caller in this activity passes 25 ms.
		mVibrator.vibrate(ms);
	}

	
	/* *****************************************
	 * 
	 * DataModelListener implementations 
	 * 
	 * 
	 */
	public void onModelUpdate() {
		// Model updates only matter while the adding-city dialog is up. Finishing and starting a
		// fresh instance rebuilds every page from the model, including the added city. Updates
		// arrive on ContentManager's thread, so the UI work runs on the UI thread.
		runOnUiThread(new Runnable() {
			// Ignores updates when no adding-city dialog exists or it has already closed.
			public void run() {
				// The checks stop a second update from restarting the activity again.
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					// restart the activity so the added city is shown
					mProgressDialog.dismiss();
					mThisActivity.finish();
					mThisActivity.startActivity(new Intent(mThisActivity, mThisActivity.getClass()));
				}
			}
		});
	}	
}
