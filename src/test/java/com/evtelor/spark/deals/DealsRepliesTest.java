/*
 * After the San Francisco deals are shown, feeds the deals model a run of crafted replies straight
 * through onContentUpdate. These are an empty division, a malformed body, an error body, an HTTP
 * 500 and a network error. The test then checks that the model still holds the same list object
 * and the US country. It also checks that the offer screen opened on sf3 still pages over three
 * deals under the right city. reply() and asked() build events shaped as ContentManager hands
 * them, for the same coordinates as the fix.
 */
package com.evtelor.spark.deals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.widget.TextView;
import android.widget.ViewFlipper;

import com.evtelor.spark.Dashboard;
import com.evtelor.spark.R;
import com.evtelor.spark.modules.deals.DealModel;
import com.evtelor.spark.modules.deals.DealsModule;
import com.evtelor.spark.modules.deals.DealsModuleView;
import com.evtelor.spark.modules.deals.DealsOfferActivity;
import com.evtelor.spark.modules.deals.GrouponDealModel;
import com.evtelor.spark.ui.SwipeIndicator;
import com.evtelor.spark.util.ContentUpdateEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** Later deals replies that bring no deals, or fail, keep the deals shown on the tile and the offer screen. */
@RunWith(RobolectricTestRunner.class)
public class DealsRepliesTest {

	@Test
	public void emptyAndFailedRepliesKeepTheDeals() throws Exception {
		DealsModuleView tile = DealsHost.sanFranciscoTile();
		Dashboard dashboard = Dashboard.getInstance();
		ViewFlipper flipper = DealsHost.flipper(tile);
		GrouponDealModel model = (GrouponDealModel) DealsModule.getInstance().getDataModel();
		// The list reference is kept so the check below can compare identity.
		ArrayList<DealModel.Deal> shown = model.mDeals;

		// The server's answers to a deals request, as ContentManager hands them to the model: a
		// division without deals leaves the shown deals under their own city
		model.onContentUpdate(reply(200, "{\"div_name\":\"Dublin\",\"country\":\"IE\",\"deals\":[]}"));
		// The body is wrapped in parentheses, and its deals are a number and a string rather than
		// deal objects.
		model.onContentUpdate(reply(200, "({\"div_name\":\"San Francisco\",\"deals\":[3, \"x\"]})"));
		model.onContentUpdate(reply(200, "{\"error\":\"busy\"}"));
		model.onContentUpdate(reply(500, "{\"error\":\"down\"}"));
		model.onContentUpdate(new ContentUpdateEvent("groupon/Getdeals", new HashMap<String, Object>(), asked(), ContentUpdateEvent.STATUS_NETWORKERROR));
		// assertSame, not assertEquals: even a rebuilt list with equal content would fail.
		assertSame(shown, model.mDeals);
		// The country stays US even though the Dublin reply named IE.
		assertEquals("US", model.mMyLocation.cc);

		DealsHost.clearStarted();
		DealsHost.flipTo(flipper, "sf3");
		tile.performClick();
		DealsOfferActivity offer = DealsHost.open(DealsOfferActivity.class, DealsHost.started(DealsOfferActivity.class)).get();
		SwipeIndicator indicator = (SwipeIndicator) offer.findViewById(R.id.dealOfferSegmentIndicator);
		assertEquals(3, indicator.getNumSegments());
		// sf3 is the third of the three pages, so segment 2.
		assertEquals(2, indicator.getCurrentSegment());
		assertEquals("San Francisco", ((TextView) offer.findViewById(R.id.dealOfferGallery).findViewById(R.id.CityTextView)).getText().toString());
	}

	private static ContentUpdateEvent reply(int status, String body) {
		Map<String, Object> content = new HashMap<String, Object>();
		// The body is ASCII, so the default charset gives the same bytes as UTF-8.
		content.put("OPAQUE_DATA_ARG", body.getBytes());
		return new ContentUpdateEvent("groupon/Getdeals", content, asked(), status);
	}

	private static Map<String, Object> asked() {
		Map<String, Object> asked = new HashMap<String, Object>();
		// The same coordinates as the San Francisco fix, so the replies answer the request the
		// tile made.
		asked.put("lat", 37.77);
		asked.put("lng", -122.42);
		return asked;
	}
}
