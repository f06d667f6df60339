/*
 * Drives the dashboard's headlines ticker through AppHost and the Headlines helpers, and checks in
 * one ordered test its text, its image sizes, its flip timing, the icon's synopsis launch and the
 * refresh schedule. Every step shares one dashboard and the main looper's virtual clock. The flip
 * checks therefore rely on the clock not having moved since the dashboard was built, and the icon
 * click relies on the flip having reached child 1. The refresh checks read the schedule back from
 * UpdateService's log through nextRefreshMs, so they see only what was last logged.
 */
package com.evtelor.spark.headlines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.ListPreference;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewAnimator;
import android.widget.ViewFlipper;

import com.evtelor.spark.AppHost;
import com.evtelor.spark.Dashboard;
import com.evtelor.spark.R;
import com.evtelor.spark.modules.headlines.NewsSynopsisActivity;
import com.evtelor.spark.settings.SettingsPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowViewGroup;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The headlines tile (H1, H3, H5, H6): each channel's top headline with its thumbnail and the first
 * channel's logo, a flip every 10 s, the icon opening the synopsis of the channel shown, and the
 * refresh interval taken from the preference and rebound when it changes. Runs at mdpi, one of the
 * three densities the image sizes exist for.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "mdpi", shadows = HeadlinesTileTest.RealViewAnimator.class)
public class HeadlinesTileTest {

	/**
	 * Lets ViewAnimator run its own code, as on Android: Robolectric's shadow divides by the child
	 * count on each flip, so the deals tile's flipper, empty until a location is known, would throw
	 * as soon as the clock moves.
	 */
	@Implements(ViewAnimator.class)
	public static class RealViewAnimator extends ShadowViewGroup {
	}

	/**
	 * One minute in milliseconds, the unit nextRefreshMs returns; 30 * MINUTE is 1800000 ms.
	 */
	private static final long MINUTE = 60000;

	@Test
	public void tileShowsTopHeadlinesFlipsOpensShownChannelAndRefreshesOnPreference() throws Exception {
		Dashboard dashboard = AppHost.dashboard();
		ViewFlipper ticker = Headlines.ticker(dashboard);

		// headline 0 of each channel is the newest, the last of the stub's oldest-first list
		assertEquals("A new app made signing up easier.", Headlines.item(ticker, 0).getText().toString());
		assertEquals("Widgets now update on their own.", Headlines.item(ticker, 1).getText().toString());
		// thumbnails and logo at the mdpi sizes asked of imagecache/getimage
		Drawable thumb = Headlines.item(ticker, 0).getCompoundDrawables()[0];
		// The expected 80 here and 32 for the logo hold only under the mdpi qualifier set in
		// @Config.
		assertEquals(80, thumb.getIntrinsicWidth());
		ImageView logo = (ImageView) Headlines.tile(ticker).findViewById(R.id.channel_logo);
		assertEquals(32, logo.getDrawable().getIntrinsicWidth());

		// flips every 10 s while shown
		assertEquals(0, ticker.getDisplayedChild());
		// The paused looper runs only what falls due within the 9000 ms advanced, so the 10 s flip
		// has not fired yet; the next 1000 ms reaches 10000 ms exactly and fires it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9000));
		assertEquals(0, ticker.getDisplayedChild());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(1, ticker.getDisplayedChild());

		// the icon opens the synopsis of the channel shown, at its top headline
		Headlines.icon(ticker).performClick();
		// getNextStartedActivity pops the recorded intent, so each launch must be read once and in
		// order.
		Intent synopsis = shadowOf(dashboard).getNextStartedActivity();
		assertEquals(NewsSynopsisActivity.class.getName(), synopsis.getComponent().getClassName());
		// With no headlineId extra, the synopsis opens at the channel's top headline, which the
		// next two assertions confirm.
		assertNull(synopsis.getStringExtra("headlineId"));
		// Robolectric only records the start, so the intent is replayed into a freshly built
		// activity.
		Activity screen = Robolectric.buildActivity(NewsSynopsisActivity.class, synopsis).setup().get();
		assertEquals("Technology", ((TextView) screen.findViewById(R.id.channel_heading_text)).getText().toString());
		assertEquals("Home screens get smarter", Headlines.selectedTitle(screen));

		// refreshes on the preference's interval (30 min by default), rebound at once when it changes
		long next = nextRefreshMs();
		// The bound is a range because the logged delay may be less than the full interval; -1,
		// meaning no matching log line, fails with the value shown in the message.
		assertTrue(next + " ms", next > 20 * MINUTE && next <= 30 * MINUTE);
		// The settings intent sits in the dashboard's started-activity queue and must be popped
		// before SettingsPrefs is built from it.
		shadowOf(dashboard).clickMenuItem(R.id.MainMenuSparkId);
		Intent settings = shadowOf(dashboard).getNextStartedActivity();
		assertEquals(SettingsPrefs.class.getName(), settings.getComponent().getClassName());
		SettingsPrefs prefs = Robolectric.buildActivity(SettingsPrefs.class, settings).setup().get();
		((ListPreference) prefs.findPreference(prefs.getString(R.string.SettingsRoamingHeadlinesLimitKey))).setValue("15");
		// No idling happens between setValue and this read, so the new schedule must already be
		// logged when setValue returns.
		next = nextRefreshMs();
		assertTrue(next + " ms", next > 10 * MINUTE && next <= 15 * MINUTE);
	}

	/** The delay of the latest scheduling of the headlines update, as UpdateService logs it. */
	private static long nextRefreshMs() {
		// The greedy .* pieces accept any text around the module name; only the digits before "
		// milliseconds" are captured.
		Pattern p = Pattern.compile("Scheduling Updateable .*HeadlinesModule.* in (\\d+) milliseconds");
		long ms = -1;
		// Every item is scanned and ms is overwritten on each match, so the last logged schedule
		// wins; logs of 1800000 and then 900000 return 900000.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("spark.UpdateService")) {
			Matcher m = p.matcher(item.msg);
			if (m.find())
				ms = Long.parseLong(m.group(1));
		}
		// Stays -1 when no line matched.
		return ms;
	}
}
