/*
 * Keeps saved social accounts through SocialHost, makes a launcher activity in com.twitter.android
 * known to the package manager, then builds the dashboard. It walks both tiles, both lists and the
 * Facebook refresh setting in that order. All steps share one dashboard and the application's
 * started-activity and started-service queues. Each click is therefore followed by reading exactly
 * the intent it produced, and open and browsed pop those queues. Waits on network-fed content go
 * through AppHost.idleUntil with generous limits.
 */
package com.evtelor.spark.social;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.ListView;

import com.evtelor.spark.AppHost;
import com.evtelor.spark.Dashboard;
import com.evtelor.spark.R;
import com.evtelor.spark.modules.facebook.FacebookListActivity;
import com.evtelor.spark.modules.facebook.FacebookModule;
import com.evtelor.spark.modules.facebook.FacebookModuleView;
import com.evtelor.spark.modules.twitter.TwitterListActivity;
import com.evtelor.spark.modules.twitter.TwitterModuleView;
import com.evtelor.spark.os.UpdateService;
import com.evtelor.spark.settings.SettingsPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The Facebook and Twitter feeds of a user signed in earlier: the tiles, the lists, a tap on a post, the refresh setting. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedTest {

	@Test
	public void tilesAndListsShowTheFeedsRefreshAndOpenLinks() throws Exception {
		// Accounts are kept before the dashboard is built, so the tiles load these feeds from the
		// start.
		SocialHost.keepFacebook("ann@example.com", "ann-pass");
		SocialHost.keepTwitter("annlee", "ann-tw");
		// An activity with a launcher filter in com.twitter.android makes that app appear
		// installed; the tweet without a link relies on this to open it.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(
				new ComponentName("com.twitter.android", "com.twitter.android.StartActivity"));
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(
				new ComponentName("com.twitter.android", "com.twitter.android.StartActivity"), launcherFilter());
		Dashboard dashboard = AppHost.dashboard();
		// Android tells the running app of the install
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, android.net.Uri.parse("package:com.twitter.android")));

		// The newest post of each feed, with its author's name and avatar
		FacebookModuleView fb = SocialHost.tile(dashboard, FacebookModuleView.class);
		TwitterModuleView tw = SocialHost.tile(dashboard, TwitterModuleView.class);
		// One poll covers both tiles' text and avatars, for up to 30000 ms; avatars are compared
		// by identity with SocialHost's drawables.
		assertTrue(AppHost.idleUntil(() -> SocialHost.text(fb).startsWith("Ann Lee Reading http://news.example/top1 now\n")
				&& SocialHost.avatar(fb) == SocialHost.RED
				&& SocialHost.text(tw).startsWith("bopark Rain again\n") && SocialHost.text(tw).contains("days ago via web")
				&& SocialHost.avatar(tw) == SocialHost.BLUE, 30000));

		// The Facebook list: a post's link opens in the browser, a post without one opens the site
		fb.performClick();
		Activity fbList = open(dashboard, FacebookListActivity.class);
		ListView rows = ((FacebookListActivity) fbList).getListView();
		// Four rows before the friend's post; the refresh below must make five.
		assertEquals(4, rows.getCount());
		// getChildAt counts laid-out rows, so these indexes work only because open showed and laid
		// out the list.
		rows.getChildAt(0).findViewById(R.id.social_text).performClick();
		assertEquals("http://news.example/top1", browsed());
		rows.getChildAt(1).findViewById(R.id.social_text).performClick();
		assertEquals("http://m.facebook.com", browsed());

		// A friend posts; a refresh while the list is open shows it there
		SocialHost.ask("facebook2/Setstatus", "session_key",
				SocialHost.facebookSession("bo@example.com", "bo-pass").getString("session_key"), "message", "Home again");
		// update is called directly rather than waiting for the schedule, and the open list must
		// show the new post as row 0.
		FacebookModule.getInstance().update();
		assertTrue(AppHost.idleUntil(() -> rows.getCount() == 5 && SocialHost.text(rows.getChildAt(0)).startsWith("Bo Park Home again"), 20000));

		// The Twitter list: a tweet's link opens in the browser, a tweet without one opens the Twitter app
		tw.performClick();
		Activity twList = open(dashboard, TwitterListActivity.class);
		ListView tweets = ((TwitterListActivity) twList).getListView();
		assertEquals(4, tweets.getCount());
		// Row 2 holds a tweet with a link, and row 0 one without.
		tweets.getChildAt(2).findViewById(R.id.social_text).performClick();
		assertEquals("http://cafe.example", browsed());
		tweets.getChildAt(0).findViewById(R.id.social_text).performClick();
		Intent app = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("com.twitter.android", app.getComponent().getPackageName());

		// Settings: a new refresh period for Facebook is read and the module asks to be scheduled anew
		SettingsPrefs settings = Robolectric.buildActivity(SettingsPrefs.class).setup().get();
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null);
		SocialHost.tapSetting(settings, R.string.SettingsRoamingFacebookLimitKey);
		AlertDialog periods = (AlertDialog) AppHost.shownDialog();
		// Picks item 0 of the periods dialog, whose value is the 15 asserted below.
		periods.getListView().performItemClick(null, 0, 0);
		// The list closes itself through a post on its decor view, which is left waiting here
		periods.dismiss();
		// Idling runs the close posted by the list, so no dialog remains shown.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(AppHost.shownDialog());
		// The new period is read back from the module, and a service start to UpdateService must
		// follow it.
		assertEquals(15, FacebookModule.getInstance().getUpdateFrequency(0));
		assertEquals(UpdateService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
	}

	/**
	 * ACTION_MAIN with CATEGORY_LAUNCHER, the filter a launchable app's start activity declares.
	 */
	private static android.content.IntentFilter launcherFilter() {
		android.content.IntentFilter f = new android.content.IntentFilter(Intent.ACTION_MAIN);
		f.addCategory(Intent.CATEGORY_LAUNCHER);
		return f;
	}

	/** Starts the activity the dashboard asked for, as Android would, and lays it out. */
	private static Activity open(Dashboard dashboard, Class<? extends Activity> cls) throws Exception {
		Intent started = shadowOf(dashboard).getNextStartedActivity();
		assertEquals(cls.getName(), started.getComponent().getClassName());
		// visible() attaches the window so the ListView lays out its rows, and idling lets posted
		// work finish before the children are read.
		Activity a = Robolectric.buildActivity(cls, started).setup().visible().get();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return a;
	}

	/** The address of the page the app last asked the browser to show. */
	private static String browsed() {
		// Pops the next started activity from the application's queue, so two calls read two
		// different launches.
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		return i.getDataString();
	}
}
