/*
 * Checks that the news list, news synopsis and weather details screens each request and show one
 * ad for their site id, counted through analytics log lines. After the dashboard is built, the
 * headline flipper is awaited until its current view carries a tag. Taps on a headline, on the
 * headlines tile's icon and on the weather tile each yield an intent, which banner() runs as a
 * full activity. The last part opens the list, opens a story over it and counts requests over 16
 * s.
 */
package com.evtelor.spark.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.evtelor.spark.AppHost;
import com.evtelor.spark.Dashboard;
import com.evtelor.spark.R;
import com.evtelor.spark.modules.headlines.NewsListActivity;
import com.evtelor.spark.modules.headlines.NewsSynopsisActivity;
import com.evtelor.spark.modules.weather.WeatherDetailsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The ad banner of the news list, the news synopsis and the weather details. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

	@Test
	public void newsAndWeatherScreensShowTheBannerAndCountIt() throws Exception {
		Dashboard dashboard = AppHost.dashboard();
		ViewGroup tiles = (ViewGroup) dashboard.findViewById(R.id.dashboard_module_views);
		ViewFlipper headlines = (ViewFlipper) dashboard.findViewById(R.id.news_heading_items);
		assertTrue(AppHost.idleUntil(() -> headlines.getCurrentView() != null && headlines.getCurrentView().getTag() != null, 60000));
		// Clears earlier start records, so each Phone.started() below returns the intent of the
		// tap just made.
		Phone.forgetStarted();

		// A headline opens the news list, the tile's icon the synopsis, the weather tile its details
		headlines.getCurrentView().performClick();
		Intent list = Phone.started();
		banner(NewsListActivity.class, list, "9110");
		// Child 2 is the headlines tile and child 0 the weather tile, in the order the chooser's
		// default choice gives.
		icon((ViewGroup) tiles.getChildAt(2)).performClick();
		Intent synopsis = Phone.started();
		banner(NewsSynopsisActivity.class, synopsis, "9110");
		tiles.getChildAt(0).performClick();
		banner(WeatherDetailsActivity.class, Phone.started(), "9796");

		// On from the news list to a story within the 15 s refresh: one refresh runs, and its first
		// tick asks for no ad, so each screen's own request is all in the first 16 s
		int requested = events("adrequested (9110)");
		// The list is set up and paused, then the synopsis is set up, and only then is the list
		// stopped, the order Android uses when one activity covers another.
		ActivityController<NewsListActivity> first = Robolectric.buildActivity(NewsListActivity.class, list).setup();
		first.pause();
		Robolectric.buildActivity(NewsSynopsisActivity.class, synopsis).setup();
		first.stop();
		AppHost.idleUntil(() -> false, 16000);
		// Two requests are expected: one from the list's setup and one from the synopsis's.
		assertEquals(requested + 2, events("adrequested (9110)"));
	}

	/** The screen shows the stand-in's banner for its site, requested and shown once each. */
	private static <T extends Activity> void banner(Class<T> screen, Intent intent, String siteId) throws Exception {
		// Confirms that the tap started the expected screen before anything is counted.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// Counts are taken before setup, so events from earlier screens are excluded.
		int requested = events("adrequested (" + siteId + ")");
		int shown = events("adshown (" + siteId + ")");
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		// Half a second of looper and service time lets the ad request and the display finish.
		AppHost.idleUntil(() -> false, 500);
		assertEquals("Ad " + siteId, ((TextView) controller.get().findViewById(R.id.ad)).getText().toString());
		assertEquals(requested + 1, events("adrequested (" + siteId + ")"));
		assertEquals(shown + 1, events("adshown (" + siteId + ")"));
		// Pause, stop and destroy run in order, as leaving the screen would.
		controller.pause().stop().destroy();
	}

	/** The ads events the app recorded for its analytics. */
	private static int events(String event) {
		int n = 0;
		// Messages must match this exact form, so any change to the logged format makes every
		// count zero.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("spark.AnalyticMgr"))
			if (item.msg.equals("Analytic recorded[ads, " + event + ", 1"))
				n++;
		return n;
	}

	private static View icon(ViewGroup tile) {
		// Returns the tile's first direct ImageButton child; nested views are not searched.
		for (int i = 0; i < tile.getChildCount(); i++)
			if (tile.getChildAt(i) instanceof ImageButton)
				return tile.getChildAt(i);
		throw new AssertionError("no icon");
	}
}
