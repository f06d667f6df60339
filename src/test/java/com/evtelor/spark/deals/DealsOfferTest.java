/*
 * Opens the offer screen from the tile on sf1 and walks it in one sequence. It swipes the gallery,
 * reads the kayak deal's page, and taps Buy and the text-message share. Next it opens the detail
 * screen, then signs in and checks that both screens show the social share once resumed. The
 * controllers for both screens are kept so they can be paused, stopped and brought back in the
 * order a user leaving and returning would cause. The qualifier fixes the screen at 360 by 640 dp,
 * so the gallery's width, and with it each swipe's length, is the same on every run.
 */
package com.evtelor.spark.deals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ViewFlipper;

import com.evtelor.spark.AppHost;
import com.evtelor.spark.Dashboard;
import com.evtelor.spark.R;
import com.evtelor.spark.modules.deals.DealOfferGallery;
import com.evtelor.spark.modules.deals.DealsModuleView;
import com.evtelor.spark.modules.deals.DealsOfferActivity;
import com.evtelor.spark.modules.deals.DealsOfferDetailActivity;
import com.evtelor.spark.modules.deals.DealsProgressView;
import com.evtelor.spark.ui.SocialSharingActivity;
import com.evtelor.spark.ui.SwipeIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.regex.Pattern;

/**
 * The offer screen opened from the tile: its pages, Buy, the text share, the detail screen, and the
 * social share once the user has signed in to Facebook.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class DealsOfferTest {

	@Test
	public void offerScreenPagesBuysTextsAndShares() throws Exception {
		DealsModuleView tile = DealsHost.sanFranciscoTile();
		Dashboard dashboard = Dashboard.getInstance();
		ViewFlipper flipper = DealsHost.flipper(tile);

		DealsHost.clearStarted();
		DealsHost.flipTo(flipper, "sf1");
		tile.performClick();
		ActivityController<DealsOfferActivity> offerScreen = DealsHost.open(DealsOfferActivity.class, DealsHost.started(DealsOfferActivity.class));
		DealsOfferActivity offer = offerScreen.get();
		SwipeIndicator indicator = (SwipeIndicator) offer.findViewById(R.id.dealOfferSegmentIndicator);
		DealOfferGallery gallery = (DealOfferGallery) offer.findViewById(R.id.dealOfferGallery);
		// Three segments for the three San Francisco deals; ad1 is not a page. The screen opened
		// on sf1, so it starts at segment 0.
		assertEquals(3, indicator.getNumSegments());
		assertEquals(0, indicator.getCurrentSegment());

		// Drags that start over the deal's about list page on, back and on again
		for (boolean left : new boolean[] { true, false, true }) {
			// Left pages on to 1 and right pages back to 0; the sequence true, false, true ends on
			// page 1.
			int to = left ? 1 : 0;
			// Each drag begins in the middle of the deal's bullet list, so the gallery must page
			// even when the touch starts inside that list.
			DealsHost.swipe(gallery, gallery.getSelectedView().findViewById(R.id.DealBulletsListView), left);
			assertTrue(AppHost.idleUntil(() -> gallery.getSelectedItemPosition() == to && indicator.getCurrentSegment() == to, 5000));
		}
		// The next page: the kayak tour, three days from the start of today (UTC)
		View page = gallery.getSelectedView();
		String text = AppHost.screenText(page);
		// Each label must be followed by a newline, so a match inside a longer line does not
		// count; label and value sit on separate lines, as in "Value\n$80".
		for (String shown : new String[] { "San Francisco", "Kayak tour of the bay", "Value\n$80", "Discount\n63%", "Savings\n$50", "About this deal", "Guide included", "Fine print", "Book 48 hours ahead." })
			assertTrue(shown + " in\n" + text, text.contains(shown + "\n"));
		// The deal ends three days after the start of today in UTC, so the remaining time depends
		// on the hour the test runs. Exactly at midnight it shows "3d left"; any later it shows
		// "2d" with optional hours and minutes.
		assertTrue(text, Pattern.compile("(?m)^(2d (\\d+h )?(\\d+m )?|3d )left$").matcher(text).find());
		DealsProgressView sold = (DealsProgressView) page.findViewById(R.id.DealProgressView);
		assertEquals(20, sold.getMaximumValue());
		// The progress view shows 4 sold out of a maximum of 20.
		assertEquals(4, sold.getCurrentValue());

		// Cleared first, so the first intent with data found below is the one Buy started.
		DealsHost.clearStarted();
		offer.findViewById(R.id.DealsBuyButton).performClick();
		assertEquals("http://shop.example/sf2", DealsHost.started(i -> i.getData() != null).getDataString());

		offer.findViewById(R.id.DealsSMSActionButton).performClick();
		assertNotNull(AppHost.shownDialog());
		// The test waits for the dialog to close before it looks for the SMS intent.
		assertTrue(AppHost.idleUntil(() -> AppHost.shownDialog() == null, 30000));
		Intent sms = DealsHost.started(i -> "vnd.android-dir/mms-sms".equals(i.getType()));
		// Only the prefix is fixed: the message text, the stub's base URL and "u/". What follows
		// may vary.
		assertTrue(sms.getStringExtra("sms_body"), sms.getStringExtra("sms_body").startsWith("Check out this deal: " + AppHost.server().getBaseUrl() + "u/"));

		// No social share before a sign-in
		assertEquals(View.INVISIBLE, offer.findViewById(R.id.SocialSharingLayout).getVisibility());
		page.findViewById(R.id.ExpandDealImageButton).performClick();
		ActivityController<DealsOfferDetailActivity> detailScreen = DealsHost.open(DealsOfferDetailActivity.class, DealsHost.started(DealsOfferDetailActivity.class));
		DealsOfferDetailActivity detail = detailScreen.get();
		// Reading from the decor view covers all text on the detail screen, not one page.
		String details = AppHost.screenText(detail.getWindow().getDecorView());
		assertTrue(details, details.contains("Kayak tour of the bay\n") && details.contains("More about this deal\n") && details.contains("Two hours with a guide, gear included.\n"));
		assertEquals(View.INVISIBLE, detail.findViewById(R.id.SocialSharingLayout).getVisibility());

		// The user goes home, signs in to Facebook and comes back to the deal
		offerScreen.pause().stop();
		// Both screens are stopped before the sign-in on the dashboard, as when the user goes
		// home.
		detailScreen.pause().stop();
		DealsHost.signInToFacebook(dashboard, "ann@example.com", "ann-pass");
		detailScreen.restart().start().resume();
		// Checked after resume, so the visibility must be updated when the screen comes back, not
		// only when it is created.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.SocialSharingLayout).getVisibility());
		detail.findViewById(R.id.DealsSocialActionButton).performClick();
		Intent share = DealsHost.started(SocialSharingActivity.class);
		assertEquals("Kayak tour of the bay", share.getStringExtra("title"));
		// The shared url is the one Buy opened.
		assertEquals("http://shop.example/sf2", share.getStringExtra("url"));

		// The detail screen is destroyed before the offer screen resumes, as when back is pressed
		// on it.
		detailScreen.pause().stop().destroy();
		offerScreen.restart().start().resume();
		assertEquals(View.VISIBLE, offer.findViewById(R.id.SocialSharingLayout).getVisibility());
		offer.findViewById(R.id.DealsSocialActionButton).performClick();
		share = DealsHost.started(SocialSharingActivity.class);
		assertEquals("http://shop.example/sf2", share.getStringExtra("url"));
	}
}
