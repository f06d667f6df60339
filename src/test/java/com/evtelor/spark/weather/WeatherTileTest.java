/*
 * Runs the dashboard tile end to end against the served data. Two saved cities and a London fix
 * give three panels, and swipes move between them with wrap-around. Running UpdateService's next
 * scheduled refresh brings the tile back to the first city, and a tap opens the details on the
 * city shown.
 */
package com.evtelor.spark.weather;

import static com.evtelor.spark.weather.WeatherScreens.drawnText;
import static com.evtelor.spark.weather.WeatherScreens.settle;
import static com.evtelor.spark.weather.WeatherScreens.swipe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ViewAnimator;

import com.evtelor.spark.AppHost;
import com.evtelor.spark.Dashboard;
import com.evtelor.spark.R;
import com.evtelor.spark.modules.weather.WeatherDetailsActivity;
import com.evtelor.spark.modules.weather.WeatherModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WeatherTileTest {

	@Test
	public void showsEachCitySwipesAddsTheLocationCityRefreshesAndOpensTheShownCity() throws Exception {
		WeatherScreens.savedCities("Z10001", "New York", "USA", "C61692", "Madrid", "Spain");
		WeatherScreens.locateAt(51.51, -0.13); // the user is in London
		Dashboard dashboard = AppHost.dashboard();
		settle();
		ViewAnimator panels = (ViewAnimator) dashboard.findViewById(R.id.weatherSwipeViewAnimator);
		// A panel a city: name, current temperature, today's high and low, then the next days
		assertEquals(3, panels.getChildCount());
		// Day names are matched as any three word characters because they follow the date the test
		// runs on; the numbers are the served weather.
		assertTrue(drawnText(panels.getChildAt(0)).matches("New York 48°F 52° 40° \\w{3} 55° 42° \\w{3} 50° 38° .*"));
		assertTrue(drawnText(panels.getChildAt(1)).matches("Madrid 75°F 79° 57° \\w{3} 81° 58° .*"));
		assertTrue(drawnText(panels.getChildAt(2)).matches("London 54°F 56° 46° \\w{3} 55° 45° .*"));

		View overlay = dashboard.findViewById(R.id.gestureOverlayView);
		swipe(overlay, false);
		// A leftward swipe from the first panel lands on the last one.
		assertEquals(2, panels.getDisplayedChild());
		swipe(overlay, true);
		swipe(overlay, true);
		// Two rightward swipes from the last panel go from 2 to 0 to 1.
		assertEquals(1, panels.getDisplayedChild());

		// UpdateService ran the module at once and runs it again 20 minutes later: that run, now
		RunnableScheduledFuture<?> next = WeatherScreens.scheduledRun(WeatherModule.getInstance());
		// The delay is checked to be above 15 minutes rather than exactly 20, since time passes
		// between scheduling and this check.
		assertTrue(next.getDelay(TimeUnit.SECONDS) > 15 * 60 && next.getDelay(TimeUnit.SECONDS) <= 20 * 60);
		next.run();
		settle();
		// After the refresh, the tile must show the first city again.
		assertEquals(0, panels.getDisplayedChild());

		panels.getCurrentView().performClick();
		Intent started = shadowOf(dashboard).getNextStartedActivity();
		WeatherDetailsActivity details = Robolectric.buildActivity(WeatherDetailsActivity.class, started).setup().get();
		// The tap started the details activity, which is built here from that intent and must open
		// on New York.
		assertEquals("New York", WeatherScreens.shownCity((ViewAnimator) details.findViewById(R.id.weatherDetailsViewAnimator)));
	}
}
