/*
 * Static helpers shared by the deals tests. They set the emulated GPS fix, find the deals tile and
 * its flipper inside the dashboard, read which deals the tile shows, and drive swipes and taps.
 * They also pull screens started since the last look from Robolectric's queue of started
 * activities. Tests follow one pattern: a tap queues an intent, started() takes it, open() builds
 * the screen, pick() taps a row, and returnResult() hands the finished screen's result to its
 * caller. started() consumes intents as it scans, so non-matching intents skipped on the way are
 * gone for later calls; clearStarted() empties the queue before a step whose intent must be found.
 */
package com.evtelor.spark.deals;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.evtelor.spark.AppHost;
import com.evtelor.spark.Dashboard;
import com.evtelor.spark.R;
import com.evtelor.spark.modules.deals.DealsModuleView;
import com.evtelor.spark.modules.facebook.FacebookModuleView;
import com.evtelor.spark.social.FacebookAPI;
import com.evtelor.spark.ui.TextWrappedImageView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** The deals area's part of the host: location fixes, the deals tile, started screens and their results. */
final class DealsHost {

	/**
	 * Only static helpers; never instantiated.
	 */
	private DealsHost() {
	}

	/** A fresh fix from the GPS provider, as the device would have it when the app asks. */
	static void fixAt(double lat, double lon) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		loc.setTime(System.currentTimeMillis());
		// The shadow only stores the fix; the app sees it when it next asks the location manager
		// for the GPS provider's last location.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);
	}

	/**
	 * Depth-first search that tests the view itself before its children, so the first match in
	 * child order wins. It returns null when nothing in the tree is of type c.
	 */
	static <T extends View> T find(View v, Class<T> c) {
		if (c.isInstance(v))
			return c.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), c);
				if (found != null)
					return found;
			}
		return null;
	}

	static DealsModuleView tile(Dashboard dashboard) {
		// Only the first DealsModuleView under the dashboard's module container is returned.
		return find(dashboard.findViewById(R.id.dashboard_module_views), DealsModuleView.class);
	}

	static ViewFlipper flipper(DealsModuleView tile) {
		return (ViewFlipper) tile.findViewById(R.id.dealsViewFlipper);
	}

	/** The dashboard's deals tile once a fix in San Francisco has brought its deals with their pictures. */
	static DealsModuleView sanFranciscoTile() throws Exception {
		fixAt(37.77, -122.42);
		DealsModuleView tile = tile(AppHost.dashboard());
		ViewFlipper flipper = flipper(tile);
		// Throwing here stops a test at setup with a clear message, instead of letting it fail
		// later on views that never filled.
		if (!AppHost.idleUntil(() -> showsWithImages(flipper, java.util.Arrays.asList("sf1", "sf2", "sf3", "ad1")), 30000))
			throw new AssertionError("no San Francisco deals on the tile");
		return tile;
	}

	/**
	 * Looks only at direct children of the tile, not deeper, and returns null if no ImageButton is
	 * among them.
	 */
	static ImageButton icon(DealsModuleView tile) {
		for (int i = 0; i < tile.getChildCount(); i++)
			if (tile.getChildAt(i) instanceof ImageButton)
				return (ImageButton) tile.getChildAt(i);
		return null;
	}

	/** The deal ids of the tile's views, in flipper order. */
	static List<String> dealIds(ViewFlipper flipper) {
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < flipper.getChildCount(); i++)
			ids.add((String) flipper.getChildAt(i).getTag());
		return ids;
	}

	/** Whether the tile shows these deals and no others, each with its picture beside the title. */
	static boolean showsWithImages(ViewFlipper flipper, List<String> ids) {
		List<String> shown = dealIds(flipper);
		// Order is ignored: shown [ad1, ny1] matches [ny1, ad1]. Any extra or missing deal fails
		// the size or containment check.
		if (shown.size() != ids.size() || !shown.containsAll(ids))
			return false;
		for (int i = 0; i < flipper.getChildCount(); i++) {
			TextWrappedImageView v = (TextWrappedImageView) flipper.getChildAt(i).findViewById(R.id.textWrappedImageView);
			// Every child must have its image loaded and placed at the "TR" location; one child
			// without its picture makes the whole check false, so tests keep waiting.
			if (v.getImage() == null || !"TR".equals(v.getImageLocation()))
				return false;
		}
		return true;
	}

	/** Shows the tile's view of the deal, as the flipper does in its turn. */
	static void flipTo(ViewFlipper flipper, String id) {
		// The index comes from dealIds, so it follows the flipper's child order.
		flipper.setDisplayedChild(dealIds(flipper).indexOf(id));
	}

	/** A finger drawn across the view from edge to edge (to the left to page on), starting level with the middle of from. */
	static void swipe(View view, View from, boolean left) {
		int[] at = new int[2], fromAt = new int[2];
		view.getLocationInWindow(at);
		from.getLocationInWindow(fromAt);
		long t = SystemClock.uptimeMillis();
		// The y coordinate is measured inside view: the offset from view's window top to from's
		// top, plus half of from's height.
		float y = fromAt[1] - at[1] + from.getHeight() / 2f;
		// The swipe starts 10 px inside one edge and travels width minus 20. For example, width
		// 360 to the left gives x0 350 and dx -340, ending at x 10.
		int w = view.getWidth(), x0 = left ? w - 10 : 10, dx = left ? -(w - 20) : w - 20;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
		for (int i = 1; i <= 10; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30 * i, MotionEvent.ACTION_MOVE, x0 + i * dx / 10f, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 330, MotionEvent.ACTION_UP, x0 + dx, y, 0));
	}

	/** Drops the screens started so far. */
	static void clearStarted() {
		// The empty loop body is intended: each call removes one intent until the queue returns
		// null.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null)
			;
	}

	/** The first screen started since the last look that matches. */
	static Intent started(Predicate<Intent> match) {
		Intent i;
		// Intents that do not match are consumed, so a later call cannot find them.
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
			if (match.test(i))
				return i;
		throw new AssertionError("no such screen started");
	}

	static Intent started(Class<? extends Activity> screen) {
		// Implicit intents such as ACTION_VIEW have no component and are skipped, not matched.
		return started(i -> i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName()));
	}

	static <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
		// setup() takes the screen through create, start and resume, so its views exist and it is
		// visible when returned.
		return Robolectric.buildActivity(screen, intent).setup();
	}

	/** Waits for the list the screen fills from the server, then taps the row showing text. */
	static void pick(ListView list, String text) throws Exception {
		// Any row count above zero ends the wait. Items are then compared to text by equals, so
		// the adapter's items must be the shown strings.
		if (!AppHost.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 30000))
			throw new AssertionError("no list");
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (text.equals(list.getAdapter().getItem(i))) {
				// Builds a row view and passes its position and id to the list's click, as a tap
				// on that row would.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
				return;
			}
		throw new AssertionError("no row " + text);
	}

	/** Android hands the finished screen's result back to the screen that started it. */
	static void returnResult(Activity caller, Intent started, Activity finished) {
		// A screen that did not finish has not produced a result, so passing it on would test
		// nothing.
		if (!finished.isFinishing())
			throw new AssertionError(finished + " did not finish");
		// Robolectric delivers the result to the caller's onActivityResult, matching the request
		// by the started intent.
		shadowOf(caller).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	/** Signs in to Facebook as a user does: the Facebook tile's login dialog, against the stub's users. */
	static void signInToFacebook(Dashboard dashboard, String email, String password) throws Exception {
		// A tap on the Facebook tile brings up the login dialog that the next wait looks for.
		find(dashboard.findViewById(R.id.dashboard_module_views), FacebookModuleView.class).performClick();
		if (!AppHost.idleUntil(() -> AppHost.shownDialog() != null, 10000))
			throw new AssertionError("no login dialog");
		Dialog login = AppHost.shownDialog();
		((EditText) login.findViewById(R.id.social_username_text)).setText(email);
		((EditText) login.findViewById(R.id.social_password_text)).setText(password);
		login.findViewById(R.id.social_login).performClick();
		// The sign-in counts only once FacebookAPI reports it is authenticated; seeing the dialog
		// close is not enough.
		if (!AppHost.idleUntil(() -> FacebookAPI.getInstance().isAuthenticated(), 30000))
			throw new AssertionError("not signed in");
	}
}
