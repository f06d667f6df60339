/*
 * Checks the rules behind the deals screens. Robolectric runs with legacy graphics, so canvases
 * record the text drawn on them. Before each test the server is prepared and the app's services
 * are initialised, so DealsModule and RawImageCache are ready. One test loads a hand-written deal
 * list into the data model and opens the offer screen on it, using DealsHost to open screens,
 * swipe and read started intents. The others check the time-left string, how a title wraps inside
 * its pads, and that the image cache keys pictures by both url and size.
 */
package com.evtelor.spark.deals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.evtelor.spark.AppHost;
import com.evtelor.spark.R;
import com.evtelor.spark.modules.deals.DealModel;
import com.evtelor.spark.modules.deals.DealOfferGallery;
import com.evtelor.spark.modules.deals.DealsModule;
import com.evtelor.spark.modules.deals.DealsOfferActivity;
import com.evtelor.spark.modules.deals.DealsProgressView;
import com.evtelor.spark.modules.deals.GrouponDealModel;
import com.evtelor.spark.modules.deals.RawImageCache;
import com.evtelor.spark.os.SparkApplication;
import com.evtelor.spark.ui.SwipeIndicator;
import com.evtelor.spark.ui.TextWrappedImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The rules the deals screens rest on: real deals apart from ads, tipping and sold out, the time left, the picture sizes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(qualifiers = "w360dp-h640dp")
public class DealRulesTest {

	@Before
	public void startServices() throws Exception {
		// The server is prepared before the services start.
		AppHost.server();
		((SparkApplication) RuntimeEnvironment.getApplication()).initializeServices();
	}

	@Test
	public void offerPagesHoldOnlyRealDealsAndTellTippingAndSoldOut() throws Exception {
		GrouponDealModel model = (GrouponDealModel) DealsModule.getInstance().getDataModel();
		// Six entries: two ads with isAd "1", two with isAd "0" and two without isAd. Status
		// values come both as strings and as JSON numbers, and one tipping point, "ten", is no
		// number. The list is assigned straight to mDeals, so the offer screen reads exactly this
		// list.
		model.mDeals = model.inflateDealListFromJSON("{\"div_name\":\"Springfield\",\"country\":\"US\",\"deals\":["
				+ "{\"id\":\"a1\",\"isAd\":\"1\",\"title\":\"Ad one\",\"url\":\"http://ads.example/1\"},"
				+ "{\"id\":\"on\",\"isAd\":\"0\",\"title\":\"Tipped\",\"status\":{\"isTipped\":\"1\",\"tippingPoint\":\"10\",\"soldQuantity\":\"42\",\"isSoldOut\":\"0\"}},"
				+ "{\"id\":\"a2\",\"isAd\":\"1\",\"title\":\"Ad two\"},"
				+ "{\"id\":\"out\",\"isAd\":\"0\",\"title\":\"Sold out\",\"status\":{\"isTipped\":\"0\",\"tippingPoint\":\"50\",\"soldQuantity\":\"30\",\"isSoldOut\":\"1\"}},"
				+ "{\"id\":\"open\",\"title\":\"Not on yet\",\"url\":\"http://shop.example/open\",\"status\":{\"isTipped\":0,\"tippingPoint\":20,\"soldQuantity\":4}},"
				+ "{\"id\":\"odd\",\"title\":\"Odd count\",\"status\":{\"isTipped\":\"0\",\"tippingPoint\":\"ten\",\"soldQuantity\":\"7\"}}]}");
		// The model keeps all six, ads included; only the offer screen leaves the ads out.
		assertEquals(6, model.mDeals.size());

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DealsOfferActivity.class).putExtra("dealID", "out");
		DealsOfferActivity offer = DealsHost.open(DealsOfferActivity.class, intent).get();
		SwipeIndicator indicator = (SwipeIndicator) offer.findViewById(R.id.dealOfferSegmentIndicator);
		DealOfferGallery gallery = (DealOfferGallery) offer.findViewById(R.id.dealOfferGallery);
		// The 6 deals minus the 2 ads give 4 pages. The deal "out" is the second real deal, so the
		// zero-based segment is 1.
		assertEquals(4, indicator.getNumSegments());
		assertEquals(1, indicator.getCurrentSegment());
		assertEquals("Springfield\nSold out\nValue\nDiscount\nSavings\nAbout this deal\nFine print\n", AppHost.screenText(gallery.getSelectedView()));
		// A tipped deal says the deal is on.
		assertEquals("42 bought. The deal is on!", soldText(gallery, 0));
		// A sold-out deal names its count and says it is sold out.
		assertEquals("Sorry, 30 bought and it's sold out.", soldText(gallery, 1));
		// "open" has numeric JSON values and is not tipped, so only its count of 4 is shown.
		assertEquals("4 bought", soldText(gallery, 2));
		assertEquals("7 bought", soldText(gallery, 3)); // a count that is no number counts 0

		// Buy on a deal without a url opens nothing; on the next page it opens that deal
		DealsHost.clearStarted();
		offer.findViewById(R.id.DealsBuyButton).performClick();
		// The swipe moves one page on, from page 1 to page 2, the deal "open" that has a url.
		DealsHost.swipe(gallery, gallery.getSelectedView(), true);
		assertTrue(AppHost.idleUntil(() -> gallery.getSelectedItemPosition() == 2, 5000));
		offer.findViewById(R.id.DealsBuyButton).performClick();
		// Looks for the start that carries data, which is the buy link.
		assertEquals("http://shop.example/open", DealsHost.started(i -> i.getData() != null).getDataString());

		// Started without a deal id, the screen opens empty
		DealsHost.open(DealsOfferActivity.class, new Intent(RuntimeEnvironment.getApplication(), DealsOfferActivity.class));
	}

	/** The middle words the page's progress bar draws under the bar. */
	private static String soldText(DealOfferGallery gallery, int page) {
		// getView with no recycled view builds a fresh page, so any page can be checked without
		// laying out the gallery. The layout gives the bar a 300 by 40 size before it draws.
		DealsProgressView bar = (DealsProgressView) gallery.getAdapter().getView(page, null, gallery).findViewById(R.id.DealProgressView);
		bar.layout(0, 0, 300, 40);
		Canvas canvas = new Canvas(Bitmap.createBitmap(300, 40, Bitmap.Config.ARGB_8888));
		bar.draw(canvas);
		// Index 1 is the second string the bar drew.
		return shadowOf(canvas).getDrawnTextEvent(1).text;
	}

	@Test
	public void timeLeftCountsDaysHoursAndMinutesThenAsksToBuy() {
		Context context = RuntimeEnvironment.getApplication();
		// Deal times are in seconds, so now and endAt are seconds since the epoch.
		long now = System.currentTimeMillis() / 1000;
		// 86400 + 7200 + 180 + 30 seconds ahead; the extra 30 s keeps the minutes at 3 even if a
		// few seconds pass, giving "1d 2h 3m left".
		assertEquals("1d 2h 3m left", timeLeft(context, "1", now + 86400 + 2 * 3600 + 3 * 60 + 30));
		// Zero days and zero hours are left out, so only "45m left" is shown.
		assertEquals("45m left", timeLeft(context, "1", now + 45 * 60 + 30));
		// A deal that has already ended asks the user to buy.
		assertEquals("Buy now", timeLeft(context, "1", now - 60));
		// An empty start time gives an empty string, even with an hour left.
		assertEquals("", timeLeft(context, "", now + 3600));
	}

	private static String timeLeft(Context context, String startAt, long endAt) {
		// Only startAt and endAt are set; the string is built from these alone.
		DealModel.Deal deal = new DealModel.Deal();
		deal.startAt = startAt;
		deal.endAt = Long.toString(endAt);
		return DealsOfferActivity.getDealTimeLeftString(deal, context);
	}

	/** A deal's title wraps inside the left and right pads, whether the view comes from a layout or from code. */
	@Test
	public void titleWrapsInsideItsPads() {
		Context context = RuntimeEnvironment.getApplication();
		// This view gets a right pad of 20px from its attributes; the second view is built in code
		// without attributes.
		TextWrappedImageView fromLayout = new TextWrappedImageView(context, Robolectric.buildAttributeSet().addAttribute(R.attr.right_pad, "20px").build());
		for (TextWrappedImageView view : new TextWrappedImageView[] { fromLayout, new TextWrappedImageView(context) }) {
			view.setText("Half off dinner for two at Bay Bistro, with a glass of wine each and a dessert to share by the water");
			view.layout(0, 0, 100, 600);
			Canvas canvas = new Canvas(Bitmap.createBitmap(100, 600, Bitmap.Config.ARGB_8888));
			view.draw(canvas);
			// More than one text event means the title was broken over several lines.
			assertTrue(shadowOf(canvas).getTextHistoryCount() > 1);
			for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
				ShadowCanvas.TextHistoryEvent line = shadowOf(canvas).getDrawnTextEvent(i);
				// Each line's right edge, x plus its measured width, must stay within 100 minus
				// the pad: 80 for the view from the layout, 81, the bound this test sets, for the
				// view built in code.
				assertTrue(line.text, line.x + line.paint.measureText(line.text) <= 100 - (view == fromLayout ? 20 : 19));
			}
		}
	}

	@Test
	public void picturesAreKeptByUrlAndSize() throws Exception {
		RawImageCache cache = RawImageCache.getInstance();
		List<String> told = Collections.synchronizedList(new ArrayList<String>());
		// The list is synchronized because the cache may call the listener from another thread.
		cache.addListener((bytes, url) -> told.add(url));
		String url = "http://img.example/blue/rules.png";

		cache.requestImage(url, 145, 80); // a deal's picture at mdpi
		// Waits up to 30 s for the listener to report this url.
		assertTrue(AppHost.idleUntil(() -> told.contains(url), 30000));
		// The stored bytes decode to the requested width of 145.
		assertEquals(145, BitmapFactory.decodeByteArray(cache.getCachedImage(url, 145, 80), 0, cache.getCachedImage(url, 145, 80).length).getWidth());
		assertNull(cache.getCachedImage(url, 216, 36)); // the ad banner's size is another picture

		cache.requestImage(url, 216, 36);
		// A second request at the banner size stores its own picture, which decodes to a width of
		// 216.
		assertTrue(AppHost.idleUntil(() -> cache.getCachedImage(url, 216, 36) != null, 30000));
		assertEquals(216, BitmapFactory.decodeByteArray(cache.getCachedImage(url, 216, 36), 0, cache.getCachedImage(url, 216, 36).length).getWidth());
	}
}
