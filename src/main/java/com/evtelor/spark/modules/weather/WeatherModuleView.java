/*
 * Shows the weather module on the dashboard as a ViewAnimator holding one panel per city that has
 * a forecast, which the user flips through by swiping. Construction inflates the layout, fills the
 * panels if the model is already loaded, hooks a gesture overlay to a swipe listener and adds the
 * result to the module's content layout. refresh rebuilds the panels whenever the model has
 * cities, and a tap on the icon or the module opens the details activity. mViewNumber is the
 * shared position: rebuilds reset it, swipes move it and the details launch passes it on.
 */
package com.evtelor.spark.modules.weather;

import android.content.Context;
import android.content.Intent;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewAnimator;

import com.evtelor.spark.ModuleView;
import com.evtelor.spark.R;
import com.evtelor.spark.ui.SwipeGestures;
import com.evtelor.spark.util.Log;

import java.util.ArrayList;

public class WeatherModuleView extends ModuleView {
    private ViewAnimator mViewAnimator;
    private View mModuleView;
    /**
     * Index of the animator child on screen; it counts only cities that got a panel.
     */
    private int mViewNumber;
    /**
     * vibrate checks this for null before use.
     */
    private Vibrator mVibrator = null;

    public View getEncapsulatedView() {
        return mModuleView;
    }

    public WeatherModuleView(Context context, com.evtelor.spark.Module module) {
        super(context, module);
        mModuleIcon.setImageResource(R.drawable.weather_button);

        WeatherDataModel weatherDataModel = (WeatherDataModel)module.getDataModel();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mVibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        mModuleView = inflater.inflate(R.layout.weather_module_layout,  null);
        mViewAnimator = (ViewAnimator)mModuleView.findViewById(R.id.weatherSwipeViewAnimator);

        // If the model is not loaded yet, the animator stays empty until refresh rebuilds it.
        if (weatherDataModel.isLoaded()) {
            displayWeatherUpdate();
        }

        // hook up swipe feature
        GestureOverlayView gestureOverlay = (GestureOverlayView)mModuleView.findViewById(R.id.gestureOverlayView);
        // Strokes are not drawn; the overlay is used only to capture gestures for recognition.
        gestureOverlay.setGestureVisible(false);
        SwipeGestures.attachGestureListenerToView(context,
                                                  new WeatherOnGesturePerformedListener(mViewAnimator),
                                                  gestureOverlay);

        // Index 0 places the weather layout first in the content layout.
        mContentLayout.addView(mModuleView, 0);
    }

    /**
     * Rebuilds one dashboard view per city that has a forecast.
     * Call only from the main UI thread.
     */
    protected void displayWeatherUpdate() {
        // Density turns the 111 dp panel height into pixels, e.g. 1.5 gives (int)166.5 = 166 px.
        final float scale = mViewAnimator.getContext().getResources().getDisplayMetrics().density;
        // Old panels are dropped first, so repeated refreshes do not stack duplicates.
        mViewAnimator.removeAllViews();
        // A copy: ContentManager's thread adds cities to the model's list while this runs.
        ArrayList<WeatherBugCities.City> cityList = new ArrayList<WeatherBugCities.City>(((WeatherDataModel)mModel).mCitiesList);
        for(WeatherBugCities.City city : cityList) {
            // A city with no forecast gets no panel, so there can be fewer children than cities.
            if (city.forecastList.size() > 0) {
                Log.debug(TAG, "creating dashboard view for "+city.city+" "+city.currentTemp+" "+city.hiTemp+" "+city.loTemp);
                WeatherDashboardView weatherDashboardView = new WeatherDashboardView(mViewAnimator.getContext(), city, 15.0f, 16.0f, 11.0f, 11.0f, 12.0f);
                mViewAnimator.addView(weatherDashboardView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, (int)(111 * scale)));
            } else {
                Log.debug(TAG, "skipping dashboard view for "+city.city+" "+city.currentTemp+" "+city.hiTemp+" "+city.loTemp);
            }
        }
        mViewAnimator.requestLayout();
        // Each rebuild returns to the first panel and resets the shared index to match.
        mViewAnimator.setDisplayedChild(0);
        mViewNumber = 0;
    }

    public void launchDetailsActivity(Context context) {
        WeatherDataModel wdm = (WeatherDataModel)mModel;
        // With no cities, nothing happens: no vibration and no activity.
        if (wdm.mCitiesList.size() > 0) {
            vibrate(25);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            String cityCodes = new String();
            // Codes are joined with commas and no trailing comma, e.g. A, B, C gives "A,B,C".
            for (int i=0; i<wdm.mCitiesList.size(); i++) {
                cityCodes += wdm.getCity(i).weatherBugCityCode;
                // suppress comma if at end of the list
                if ((i + 1) < wdm.mCitiesList.size()) {
                    cityCodes += ",";
                }
            }
            intent.putExtra("cityCodes", cityCodes);
            intent.putExtra("viewNumber", mViewNumber);
            intent.setClass(context, WeatherDetailsActivity.class);
            context.startActivity(intent);
        }
    }

    /**
     * Tap anywhere to view weather details activity.
     */
    @Override
    public void onIconClick() {
        launchDetailsActivity(getContext());
    }

    @Override
    public void onModuleClick() {
        launchDetailsActivity(getContext());
    }

    @Override
    protected void refresh() {
        try {
            if(mModel != null) {
                // An empty list skips the rebuild, so the panels on screen and the last-updated
                // time stay as they were.
                if (((WeatherDataModel)mModel).mCitiesList.size() > 0) {
                    displayWeatherUpdate();
                    refreshLastUpdated();
                }
            }
        } catch(Throwable t) {
            // Any failure while rebuilding is logged here instead of leaving refresh.
            Log.error(TAG, "Error in WeatherModuleView", t);
        }
    }

    // vibrates for the given time if a vibrator is available
    public final void vibrate(long milliseconds) {
        if (mVibrator != null) {
            mVibrator.vibrate(milliseconds);
        }
    }

    private class WeatherOnGesturePerformedListener implements GestureOverlayView.OnGesturePerformedListener {

        private ViewAnimator mViewAnimator;

        public WeatherOnGesturePerformedListener(ViewAnimator viewAnimator) {
            mViewAnimator = viewAnimator;
        }

        @Override
        public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
            Log.debug(TAG, "- DASHBOARD animator child count = "+mViewAnimator.getChildCount()+" current view number = "+mViewNumber );
            ArrayList<Prediction> predictions = SwipeGestures.getLibrary().recognize(gesture);

            // We want at least one prediction
            if (predictions.size() > 0) {
                Prediction prediction = predictions.get(0);

                // We want at least some confidence in the result
                if (prediction.score > 1.0) {
                    String action = prediction.name;
                    if ("swipe left".equals(action)) {
                        // A left swipe wraps backwards: at 0 with 3 panels the index becomes 2.
                        if (mViewNumber == 0) {
                            mViewNumber = mViewAnimator.getChildCount()-1;
                        } else {
                            mViewNumber--;
                        }
                        // With no children the index has no panel to show, so the animator is left
                        // alone.
                        if(mViewAnimator.getChildCount() > 0) {
                            mViewAnimator.setDisplayedChild(mViewNumber % mViewAnimator.getChildCount());
                        }
                    } else if ("swipe right".equals(action)) {
                        if (mViewAnimator.getChildCount() > 0) {
                            // A right swipe wraps forwards: at 2 with 3 panels, (2+1) % 3 = 0.
                            mViewNumber = (mViewNumber+1) % mViewAnimator.getChildCount();
                        }
                        mViewAnimator.setDisplayedChild(mViewNumber);
                    }
                }
            }
        }
    }
}
