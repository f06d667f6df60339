/*
 * Drives the deals tile through a country-then-city pick twice: once from the tile's icon on the
 * dashboard, and once from the offer screen's menu. Each time it checks that the flipper ends up
 * holding only the chosen city's deals. Every picker is built from the intent the previous screen
 * queued, and its result is handed back to the screen that started it. So the steps must run in
 * this order: started, open, pick, returnResult. The test begins from the San Francisco deals that
 * DealsHost.sanFranciscoTile waits for.
 */
package com.evtelor.spark.deals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.evtelor.spark.AppHost;
import com.evtelor.spark.Dashboard;
import com.evtelor.spark.modules.deals.DealsAddCityActivity;
import com.evtelor.spark.modules.deals.DealsModuleView;
import com.evtelor.spark.modules.deals.DealsOfferActivity;
import com.evtelor.spark.modules.deals.DealsPickCountryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.util.Arrays;

/** Picking a country and a city, from the tile's icon and from the offer screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class DealsCityTest {

	@Test
	public void pickedCityDealsReplaceTheTiles() throws Exception {
		DealsModuleView tile = DealsHost.sanFranciscoTile();
		Dashboard dashboard = Dashboard.getInstance();
		ViewFlipper flipper = DealsHost.flipper(tile);

		// A first picker the user leaves with back is not told of the country picked later
		DealsHost.clearStarted();
		DealsHost.icon(tile).performClick();
		// The controller is kept so the abandoned picker's result code can still be read after the
		// second picker has chosen.
		ActivityController<DealsPickCountryActivity> left = DealsHost.open(DealsPickCountryActivity.class, DealsHost.started(DealsPickCountryActivity.class));
		left.get().onBackPressed();
		left.pause().stop().destroy();

		// Typing narrows the countries; the row tapped is the country picked
		DealsHost.icon(tile).performClick();
		Intent countries = DealsHost.started(DealsPickCountryActivity.class);
		DealsPickCountryActivity countryPicker = DealsHost.open(DealsPickCountryActivity.class, countries).get();
		ListView list = countryPicker.getListView();
		// The count of 2 is the unfiltered country list the stub serves; the filter below is only
		// applied once that list has arrived.
		assertTrue(AppHost.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 30000));
		list.setFilterText("United K");
		// Both countries begin with "United", so one row left means the filter matched past that
		// shared prefix. "United K" keeps United Kingdom and drops United States.
		assertTrue(AppHost.idleUntil(() -> list.getAdapter().getCount() == 1, 5000));
		DealsHost.pick(list, "United Kingdom");
		// The picker left with back still holds RESULT_CANCELED after the other picker's choice,
		// so that choice never reached it.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(left.get()).getResultCode());
		// The result goes to the dashboard because the tile's icon started the picker from there;
		// the country choice then starts the city picker that started() picks up next.
		DealsHost.returnResult(dashboard, countries, countryPicker);
		Intent cities = DealsHost.started(DealsAddCityActivity.class);
		DealsAddCityActivity cityPicker = DealsHost.open(DealsAddCityActivity.class, cities).get();
		DealsHost.pick(cityPicker.getListView(), "London");
		DealsHost.returnResult(dashboard, cities, cityPicker);
		// showsWithImages needs exactly these ids, so the San Francisco deals must be gone while
		// ad1 stays.
		assertTrue(AppHost.idleUntil(() -> DealsHost.showsWithImages(flipper, Arrays.asList("ld1", "ad1")), 30000));

		// Change city from the offer screen's menu: the screen closes on the new city's deals
		DealsHost.flipTo(flipper, "ld1");
		tile.performClick();
		DealsOfferActivity offer = DealsHost.open(DealsOfferActivity.class, DealsHost.started(DealsOfferActivity.class)).get();
		RoboMenu menu = new RoboMenu(offer);
		offer.onCreateOptionsMenu(menu);
		MenuItem changeCity = menu.getItem(0);
		assertTrue("Change city".equals(changeCity.getTitle().toString()));
		// From here on, results go to the offer screen rather than the dashboard, because the
		// offer screen started the pickers.
		offer.onOptionsItemSelected(changeCity);
		countries = DealsHost.started(DealsPickCountryActivity.class);
		countryPicker = DealsHost.open(DealsPickCountryActivity.class, countries).get();
		DealsHost.pick(countryPicker.getListView(), "United States");
		DealsHost.returnResult(offer, countries, countryPicker);
		cities = DealsHost.started(DealsAddCityActivity.class);
		cityPicker = DealsHost.open(DealsAddCityActivity.class, cities).get();
		DealsHost.pick(cityPicker.getListView(), "New York");
		DealsHost.returnResult(offer, cities, cityPicker);
		// Receiving the new city makes the offer screen finish, and the tile then reloads with the
		// New York deals.
		assertTrue(offer.isFinishing());
		assertTrue(AppHost.idleUntil(() -> DealsHost.showsWithImages(flipper, Arrays.asList("ny1", "ad1")), 30000));
	}
}
