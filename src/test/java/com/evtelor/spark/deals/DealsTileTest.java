/*
 * Starts the dashboard with a New York fix and checks that the tile flips through ny1 and ad1 with
 * their pictures. It checks that tapping the deal starts the offer screen with that deal's id, and
 * that tapping the ad starts a view intent on the ad's URL. It then moves the fix and calls
 * update() directly rather than letting four hours pass.
 */
package com.evtelor.spark.deals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ViewFlipper;

import com.evtelor.spark.AppHost;
import com.evtelor.spark.Dashboard;
import com.evtelor.spark.modules.deals.DealsModule;
import com.evtelor.spark.modules.deals.DealsModuleView;
import com.evtelor.spark.modules.deals.DealsOfferActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The deals tile: the deals where the user is, with their pictures, a tap on one, and the four-hourly refresh. */
@RunWith(RobolectricTestRunner.class)
public class DealsTileTest {

	@Test
	public void tileShowsTheDealsWhereTheUserIsAndOpensThem() throws Exception {
		DealsHost.fixAt(40.75, -73.99); // New York
		Dashboard dashboard = AppHost.dashboard();
		DealsModuleView tile = DealsHost.tile(dashboard);
		ViewFlipper flipper = DealsHost.flipper(tile);
		assertTrue(AppHost.idleUntil(() -> DealsHost.showsWithImages(flipper, Arrays.asList("ny1", "ad1")), 30000));
		// The flipper must already be flipping on its own once the deals have arrived.
		assertTrue(flipper.isFlipping());

		DealsHost.clearStarted();
		DealsHost.flipTo(flipper, "ny1");
		tile.performClick();
		assertEquals("ny1", DealsHost.started(DealsOfferActivity.class).getStringExtra("dealID"));

		DealsHost.flipTo(flipper, "ad1");
		tile.performClick();
		// The ad opens as an ACTION_VIEW with data, not as an offer screen.
		Intent ad = DealsHost.started(i -> Intent.ACTION_VIEW.equals(i.getAction()) && i.getData() != null);
		assertEquals("http://ads.example/deals", ad.getDataString());

		// The refresh every four hours asks for the location again: the user is now in San Francisco,
		// and the New York deal leaves the tile
		DealsHost.fixAt(37.77, -122.42);
		// Calling update() directly stands for the four-hourly timer.
		DealsModule.getInstance().update();
		assertTrue(AppHost.idleUntil(() -> DealsHost.showsWithImages(flipper, Arrays.asList("sf1", "sf2", "sf3", "ad1")), 30000));
	}
}
