/*
 * Walks the weather details screen in one session: paging between cities, removing one, adding one
 * through the city search screen, and switching to Celsius. Saved cities and a located position
 * are set before the dashboard starts, so the pages list the saved cities first, then the located
 * city. Adding a city and changing units each finish the details activity; the test then reopens
 * it from the intent it started and looks up its pages again. Menu items are chosen by the ids
 * below, through the options panel.
 */
package com.evtelor.spark.weather;

import static com.evtelor.spark.weather.WeatherScreens.pageCities;
import static com.evtelor.spark.weather.WeatherScreens.settle;
import static com.evtelor.spark.weather.WeatherScreens.shownCity;
import static com.evtelor.spark.weather.WeatherScreens.swipe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.evtelor.spark.AppHost;
import com.evtelor.spark.Dashboard;
import com.evtelor.spark.R;
import com.evtelor.spark.modules.weather.AddCityActivity;
import com.evtelor.spark.modules.weather.WeatherDetailsActivity;
import com.evtelor.spark.ui.SwipeIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WeatherDetailsTest {

	/**
	 * Options menu item ids as the details activity registers them; menu and clickMenuItem both
	 * take these.
	 */
	private static final int ADD_CITY = 0, REMOVE_CITY = 1, SETTINGS = 2;

	@Test
	public void pagesThroughCitiesAddsAndRemovesCitiesAndSwitchesUnits() throws Exception {
		WeatherScreens.savedCities("Z10001", "New York", "USA", "C60876", "London", "United Kingdom");
		// The located city is added after the saved ones, as the page list shows.
		WeatherScreens.locateAt(37.77, -122.42); // the user is in San Francisco
		Dashboard dashboard = AppHost.dashboard();
		settle();
		((ViewAnimator) dashboard.findViewById(R.id.weatherSwipeViewAnimator)).getCurrentView().performClick();
		// Clicking the dashboard weather tile starts the details activity, which is built here
		// from the recorded intent.
		WeatherDetailsActivity details = open(shadowOf(dashboard).getNextStartedActivity());
		ViewAnimator pages = pages(details);
		assertEquals(Arrays.asList("New York", "London", "San Francisco"), pageCities(pages));
		assertEquals("New York", shownCity(pages));
		assertEquals("48°F", text(pages, R.id.CurrentTempTextView));
		assertEquals("62%", text(pages, R.id.HumidityValueTextView));
		assertTrue(AppHost.screenText(pages.getCurrentView()).contains("Humidity\n62%\nFeels Like\n"));
		// Three pages with the first one shown: segment 0 of 3.
		assertIndicator(details, 3, 0);

		swipe(details.findViewById(R.id.gestureOverlayView), true);
		assertEquals("London", shownCity(pages));
		assertIndicator(details, 3, 1);
		// Swiping with false goes back and wraps: from London, page 1, to New York, page 0, then
		// to San Francisco, page 2.
		swipe(details.findViewById(R.id.gestureOverlayView), false);
		swipe(details.findViewById(R.id.gestureOverlayView), false);
		assertEquals("San Francisco", shownCity(pages));
		assertIndicator(details, 3, 2);

		// The city of the current location can't be removed: the menu won't take Remove, and its
		// confirmation refuses with a toast
		assertFalse(menu(details, REMOVE_CITY));
		shadowOf(details).clickMenuItem(REMOVE_CITY);
		confirm((AlertDialog) AppHost.shownDialog());
		assertEquals(details.getString(R.string.L_weather_Not_allowed_to_remove_roaming_city), ShadowToast.getTextOfLatestToast());
		assertEquals(3, pages.getChildCount());

		// Remove London: the page before it is shown
		swipe(details.findViewById(R.id.gestureOverlayView), false);
		assertTrue(menu(details, REMOVE_CITY));
		AlertDialog removal = (AlertDialog) AppHost.shownDialog();
		assertEquals(details.getString(R.string.L_weather_You_are_about_to_remove_the_city__) + "London",
				shadowOf(removal).getMessage().toString());
		confirm(removal);
		// Removing page 1 leaves two pages and shows the one before it, New York, at segment 0 of
		// 2.
		assertEquals(Arrays.asList("New York", "San Francisco"), pageCities(pages));
		assertEquals("New York", shownCity(pages));
		assertIndicator(details, 2, 0);

		// Add Madrid: two searches, the pick, then its weather
		assertTrue(menu(details, ADD_CITY));
		Intent pick = shadowOf(details).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		AddCityActivity addCity = Robolectric.buildActivity(AddCityActivity.class, pick).setup().get();
		assertEquals("Add City", addCity.getTitle().toString());
		ListView matches = (ListView) addCity.findViewById(R.id.CityListView);
		// The second search must replace the first search's matches, leaving only the Madrid
		// match.
		search(addCity, "lon");
		assertEquals("London, United Kingdom", matches.getAdapter().getItem(0).toString());
		search(addCity, "mad");
		assertEquals(1, matches.getAdapter().getCount());
		assertEquals("Madrid, Spain", matches.getAdapter().getItem(0).toString());
		matches.performItemClick(null, 0, matches.getAdapter().getItemId(0));
		assertTrue(addCity.isFinishing());
		// Passes the picker's result back to the details activity, which then fetches Madrid's
		// weather behind a progress dialog.
		shadowOf(details).receiveResult(pick, shadowOf(addCity).getResultCode(), shadowOf(addCity).getResultIntent());
		ProgressDialog waiting = (ProgressDialog) AppHost.shownDialog();
		assertEquals(details.getString(R.string.L_weather_awaiting_weather_for_) + "Madrid", shadowOf(waiting).getMessage().toString());
		// Once the weather arrives the details activity finishes and restarts itself, so it is
		// reopened from the intent it started.
		assertTrue(AppHost.idleUntil(details::isFinishing, 30000));
		details = open(shadowOf(details).getNextStartedActivity());
		pages = pages(details);
		assertEquals(Arrays.asList("New York", "San Francisco", "Madrid"), pageCities(pages));
		assertEquals("Madrid", shownCity(pages));
		assertEquals("75°F", text(pages, R.id.CurrentTempTextView));
		// The added city goes last and is shown: segment 2 of 3.
		assertIndicator(details, 3, 2);

		// Settings: Celsius
		assertTrue(menu(details, SETTINGS));
		AlertDialog units = (AlertDialog) AppHost.shownDialog();
		// Fahrenheit is at position 0 and checked; choosing position 1 selects Celsius and
		// restarts the details activity.
		assertEquals(0, units.getListView().getCheckedItemPosition());
		shadowOf(units).clickOnItem(1);
		assertTrue(details.isFinishing());
		details = open(shadowOf(details).getNextStartedActivity());
		pages = pages(details);
		assertEquals("Madrid", shownCity(pages));
		// The same Madrid page, which showed 75°F before, must now read 23°C, and the high
		// temperature also changes to Celsius.
		assertEquals("23°C", text(pages, R.id.CurrentTempTextView));
		assertEquals("26°", text(pages, R.id.HighTempTextView));
	}

	private static WeatherDetailsActivity open(Intent intent) {
		return Robolectric.buildActivity(WeatherDetailsActivity.class, intent).setup().get();
	}

	private static ViewAnimator pages(Activity details) {
		return (ViewAnimator) details.findViewById(R.id.weatherDetailsViewAnimator);
	}

	private static String text(ViewAnimator pages, int id) {
		return ((TextView) pages.getCurrentView().findViewById(id)).getText().toString();
	}

	private static void assertIndicator(Activity details, int segments, int current) {
		SwipeIndicator indicator = (SwipeIndicator) details.findViewById(R.id.weatherSwipeIndicator);
		assertEquals(segments, indicator.getNumSegments());
		assertEquals(current, indicator.getCurrentSegment());
	}

	private static void confirm(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the main looper's pending work so the dialog's effects, such as the toast or the
		// page removal, can be checked at once.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** The options menu opened and the item chosen; false when the menu won't take it. */
	private static boolean menu(Activity activity, int item) {
		// Returns whether the activity accepted the item; the looper is then idled so any dialog
		// or activity start it causes is in place.
		boolean taken = activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, item, 0);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return taken;
	}

	/** Types the text, presses Search and waits for the matches; the list is told at once that it was emptied. */
	private static void search(AddCityActivity addCity, String text) throws Exception {
		ListView matches = (ListView) addCity.findViewById(R.id.CityListView);
		((EditText) addCity.findViewById(R.id.CitySearchEditText)).setText(text);
		addCity.findViewById(R.id.CitySearchButton).performClick();
		// The first search finds no adapter yet, so the check applies only from the second search
		// on.
		if (matches.getAdapter() != null)
			assertEquals(matches.getAdapter().getCount(), matches.getCount());
		// Waits for the progress dialog to close and for matches to fill the list.
		assertTrue(AppHost.idleUntil(() -> AppHost.shownDialog() == null && matches.getCount() > 0, 30000));
	}
}
