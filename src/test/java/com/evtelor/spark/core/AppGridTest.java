/*
 * Exercises the app grid with installs made during the test. It covers the shortcuts strip, the
 * grid opened from the tray icon, taps that launch apps or open promoted links, the Hide and Show
 * settings screens, and an uninstall. One grid controller is kept throughout. Each settings screen
 * is built from the intent its menu item starts, and back() tears it down and resumes the grid.
 * Every read first idles the main looper 100 ms, so pending list updates are laid out.
 */
package com.evtelor.spark.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;

import com.evtelor.spark.AppHost;
import com.evtelor.spark.Dashboard;
import com.evtelor.spark.R;
import com.evtelor.spark.appgrid.AppGridActivity;
import com.evtelor.spark.appgrid.AppGridSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The app grid opened from the tray, its Hide / Show screens, and apps installed or removed meanwhile. */
@RunWith(RobolectricTestRunner.class)
public class AppGridTest {

	@Test
	public void gridListsLaunchesHidesAndShowsTheInstalledApps() throws Exception {
		Dashboard dashboard = AppHost.dashboard();
		Phone.install("com.example.mail", "Mail", "com.example.camera", "Camera", "org.other.game", "Game");
		// Of the three installed apps the strip shows only Mail and Camera; Game is not among the
		// shortcuts.
		assertEquals("Mail\nCamera\n", strip(dashboard));

		Phone.forgetStarted();
		// A press followed by a release makes a full tap on the tray icon.
		Phone.press(dashboard.findViewById(R.id.phonetop_tray_appgrid_icon));
		Phone.release(dashboard.findViewById(R.id.phonetop_tray_appgrid_icon));
		ActivityController<AppGridActivity> grid = Robolectric.buildActivity(AppGridActivity.class, Phone.started()).setup();
		AdapterView<?> apps = (AdapterView<?>) grid.get().findViewById(R.id.app_grid);
		// The promoted entries first, then the apps by name (less this one)
		assertEquals("Vringo\nLookout\nCamera\nGame\nMail\n", shown(apps));
		// A tapped app starts its Main activity, here org.other.game.Main for the Game package.
		tap(apps, "Game");
		assertEquals("org.other.game.Main", Phone.started().getComponent().getClassName());
		tap(apps, "Vringo");
		// A promoted entry opens a URL from the app's resources rather than an app.
		assertEquals(Uri.parse(grid.get().getString(R.string.vringo_url)), Phone.started().getData());

		// Installed, a promoted app leaves its promoted entry for its own
		Phone.install("com.lookout", "Lookout");
		// Once installed, the promoted app sorts by name between Game and Mail, and only the other
		// promoted entry stays on top.
		assertEquals("Vringo\nCamera\nGame\nLookout\nMail\n", shown(apps));
		tap(apps, "Lookout");
		assertEquals("com.lookout.Main", Phone.started().getComponent().getClassName());

		// Hide: the switches hide apps; hidden, the promoted app's entry comes back
		ActivityController<AppGridSettings> hide = settings(grid, AppGridActivity.APP_GRID_MENU_HIDE);
		// The Hide screen lists only installed apps by name, without the promoted entries.
		assertEquals("Camera\nGame\nLookout\nMail\n", shown(hide.get().getListView()));
		flip(hide, "Game");
		flip(hide, "Lookout");
		back(hide, grid);
		// Hidden apps drop out of the grid, and with its app hidden the promoted entry returns to
		// the top and opens its URL again.
		assertEquals("Vringo\nLookout\nCamera\nMail\n", shown(apps));
		tap(apps, "Lookout");
		assertEquals(Uri.parse(grid.get().getString(R.string.lookout_url)), Phone.started().getData());

		// Show: the hidden apps, whose switches show them again
		ActivityController<AppGridSettings> show = settings(grid, AppGridActivity.APP_GRID_MENU_SHOW);
		// The Show screen lists only the hidden apps.
		assertEquals("Game\nLookout\n", shown(show.get().getListView()));
		flip(show, "Game");
		back(show, grid);
		assertEquals("Vringo\nLookout\nCamera\nGame\nMail\n", shown(apps));

		// Removed, an app leaves the grid and the shortcuts strip, which keeps the rest of its choice
		Phone.uninstall("com.example.mail");
		// The removed app leaves the grid, and the other entries keep their order.
		assertEquals("Vringo\nLookout\nCamera\nGame\n", shown(apps));
		assertEquals("Camera\n", strip(dashboard));
	}

	/** The shortcuts tile's strip. */
	private static String strip(Dashboard dashboard) {
		settle();
		return AppHost.screenText(dashboard.findViewById(R.id.shortcuts_gallery));
	}

	/** The names the list or grid shows, laid out as the screen is drawn. */
	private static String shown(AdapterView<?> list) {
		settle();
		return AppHost.screenText(list);
	}

	private static void settle() {
		// idleFor advances the looper clock by 100 ms and runs the delayed messages that fall due
		// in that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private static View item(AdapterView<?> list, String name) {
		// Only laid-out children are searched, so a name scrolled off screen fails as not shown.
		settle();
		for (int i = 0; i < list.getChildCount(); i++)
			if (AppHost.screenText(list.getChildAt(i)).equals(name + "\n"))
				return list.getChildAt(i);
		throw new AssertionError(name + " not shown");
	}

	private static void tap(AdapterView<?> apps, String name) {
		View item = item(apps, name);
		// The position comes from the view itself, so it stays right however the list is ordered.
		int position = apps.getPositionForView(item);
		assertTrue(apps.performItemClick(item, position, apps.getItemIdAtPosition(position)));
	}

	/** The Hide or Show menu item opens the grid's settings in that mode. */
	private static ActivityController<AppGridSettings> settings(ActivityController<AppGridActivity> grid, int mode) {
		Phone.menu(grid.get(), mode);
		Intent intent = Phone.started();
		assertEquals(AppGridSettings.class.getName(), intent.getComponent().getClassName());
		// The grid is paused while the new screen covers it, and back() resumes it.
		grid.pause();
		return Robolectric.buildActivity(AppGridSettings.class, intent).setup();
	}

	private static void flip(ActivityController<AppGridSettings> settings, String name) {
		// Clicks the row's own switch; performClick returns true only if a click listener ran, so
		// the assertion also requires one.
		assertTrue(item(settings.get().getListView(), name).findViewById(R.id.wdgts_switch).performClick());
	}

	private static void back(ActivityController<AppGridSettings> settings, ActivityController<AppGridActivity> grid) {
		settings.pause().stop().destroy();
		grid.resume();
	}
}
