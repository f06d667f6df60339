/*
 * Checks the details screen as the home-screen widget opens it, with no extras. One full run
 * stores the cities and locates the device, then a fresh process starts the activity, which must
 * list all three cities and start on the last one, the location city, with the swipe indicator
 * matching.
 */
package com.evtelor.spark.weather;

import static com.evtelor.spark.weather.WeatherScreens.pageCities;
import static com.evtelor.spark.weather.WeatherScreens.shownCity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.evtelor.spark.AppHost;
import com.evtelor.spark.R;
import com.evtelor.spark.modules.weather.WeatherDetailsActivity;
import com.evtelor.spark.modules.weather.WeatherModule;
import com.evtelor.spark.ui.SwipeIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WeatherWidgetDetailsTest {

	@Test
	public void widgetOpensDetailsOnAllCitiesShowingTheLast() throws Exception {
		// The first process serves only to store the two saved cities and fetch London as the
		// location city.
		WeatherScreens.savedCities("Z10001", "New York", "USA", "C61692", "Madrid", "Spain");
		WeatherScreens.locateAt(51.51, -0.13);
		AppHost.dashboard();
		WeatherScreens.settle();
		// The home-screen widget's city and weather buttons start the details with no extras, here
		// in a later process whose dashboard built no tiles
		AppHost.newProcess(WeatherModule.class);
		Intent widget = new Intent(RuntimeEnvironment.getApplication(), WeatherDetailsActivity.class);
		WeatherDetailsActivity details = Robolectric.buildActivity(WeatherDetailsActivity.class, widget).setup().get();
		ViewAnimator pages = (ViewAnimator) details.findViewById(R.id.weatherDetailsViewAnimator);
		// The saved cities keep their order, and the location city comes last.
		assertEquals(Arrays.asList("New York", "Madrid", "London"), pageCities(pages));
		assertEquals("London", shownCity(pages));
		SwipeIndicator indicator = (SwipeIndicator) details.findViewById(R.id.weatherSwipeIndicator);
		assertEquals(3, indicator.getNumSegments());
		// Segments count from 0, so segment 2 is the third page, London.
		assertEquals(2, indicator.getCurrentSegment());
		// The forecast rows name their days
		for (int day : new int[] { R.id.Day1Day, R.id.Day2Day, R.id.Day3Day, R.id.Day4Day, R.id.Day5Day })
			assertTrue(((TextView) pages.getCurrentView().findViewById(day)).getText().toString().matches("[A-Z][a-z][a-z]"));
	}
}
