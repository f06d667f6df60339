/*
 * Test screen for the weather module layout: its action button opens WeatherDetailsActivity with a
 * fixed sample wind, and spinner selections push a condition code into three condition views.
 */
package com.evtelor.spark.modules.weather;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;

import com.evtelor.spark.R;

public class WeatherConditionViewActivity extends Activity implements AdapterView.OnItemSelectedListener {
    
    Button mDetailsButton;
    /**
     * Holds the activity for the anonymous click listener, where this refers to the listener
     * instead.
     */
    WeatherConditionViewActivity mThis;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.weather_module_layout);
        mThis = this;
        mDetailsButton = (Button) findViewById(R.id.actionButton);
        mDetailsButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent myIntent = new Intent(Intent.ACTION_VIEW);
                // Sample values go under the keys direction and speed; request code 0 is used, and
                // this class has no onActivityResult override.
                myIntent.putExtra("direction", "NE");
                myIntent.putExtra("speed", 23);
                myIntent.setClass(mThis, WeatherDetailsActivity.class);
                startActivityForResult(myIntent, 0);
            }
            
        });
    }

    Spinner mSpinner;
    Button mTestButton;
    WeatherConditionView mWeatherConditionViewBig;
    WeatherConditionView mWeatherConditionViewSmall1;
    WeatherConditionView mWeatherConditionViewSmall2;

    int[] mWeatherConditionCode;

    public void onNothingSelected(AdapterView<?> parent) {
        // Do nothing.
    }

    /**
     * Uses the spinner position as an index into mWeatherConditionCode, so the array needs an
     * entry for every spinner item; the same code goes to all three views.
     */
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        mWeatherConditionViewBig.setWeatherConditionCode(mWeatherConditionCode[pos]);
        mWeatherConditionViewSmall1.setWeatherConditionCode(mWeatherConditionCode[pos]);
        mWeatherConditionViewSmall2.setWeatherConditionCode(mWeatherConditionCode[pos]);
    }

}
