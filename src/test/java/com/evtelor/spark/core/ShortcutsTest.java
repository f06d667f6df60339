/*
 * Exercises the Shortcuts tile on the dashboard against fake installed apps. It covers the default
 * strip, a tap that launches an app, and the shortcuts settings screen changing the chosen set,
 * which is saved to the shared preferences file. The settings screen is opened from the tile's
 * icon and closed with BACK followed by pause, stop and destroy; the strip is then read again.
 * strip() first runs the main looper for 100 ms, so reloads posted by broadcasts or by the
 * settings screen are applied before the text is read.
 */
package com.evtelor.spark.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.evtelor.spark.AppHost;
import com.evtelor.spark.Dashboard;
import com.evtelor.spark.ModuleView;
import com.evtelor.spark.R;
import com.evtelor.spark.modules.shortcuts.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The Shortcuts tile: its strip, its settings opened from its icon, and the choice it keeps. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutsTest {

	@Test
	public void stripShowsTheChosenAppsAndTheSettingsChooseThem() throws Exception {
		Dashboard dashboard = AppHost.dashboard();
		// The messaging handler is registered before install, so the defaults can put it first.
		Phone.messagingApp("com.example.sms");
		// Game is installed but not among the defaults, so it only appears once chosen.
		Phone.install("com.example.sms", "Messages", "com.example.mail", "Mail", "com.example.camera", "Camera", "org.other.game", "Game");
		// The defaults: the text-message app, then the mail, ..., camera, ... apps; kept as "activity:package,"
		assertEquals("Messages\nMail\nCamera\n", strip(dashboard));
		assertEquals("com.example.sms.Main:com.example.sms,com.example.mail.Main:com.example.mail,"
				+ "com.example.camera.Main:com.example.camera,", saved(dashboard));

		AdapterView<?> gallery = (AdapterView<?>) dashboard.findViewById(R.id.shortcuts_gallery);
		Phone.forgetStarted();
		// Position 2 is Camera, the third app in the strip.
		gallery.performItemClick(gallery.getChildAt(2), 2, gallery.getItemIdAtPosition(2));
		assertEquals("com.example.camera.Main", Phone.started().getComponent().getClassName());

		// Select none, then Game alone; BACK keeps the choice
		ActivityController<SettingsActivity> settings = openSettings(dashboard);
		// The settings list is ordered by label, unlike the strip, and only the three default apps
		// are checked.
		assertEquals("Camera Mail Messages ", checked(settings));
		settings.get().findViewById(R.id.SettingsShortcutsSelNoneBtn).performClick();
		assertEquals("", checked(settings));
		box(settings, "Game").performClick();
		back(settings);
		assertEquals("Game\n", strip(dashboard));
		assertEquals("org.other.game.Main:org.other.game,", saved(dashboard));

		settings = openSettings(dashboard);
		assertEquals("Game ", checked(settings));
		settings.get().findViewById(R.id.SettingsShortcutsSelAllBtn).performClick();
		back(settings);
		// After Select all, the strip follows the settings list's alphabetical order.
		assertEquals("Camera\nGame\nMail\nMessages\n", strip(dashboard));

		// Nothing chosen is kept as nothing, and the next load falls back to the defaults
		settings = openSettings(dashboard);
		settings.get().findViewById(R.id.SettingsShortcutsSelNoneBtn).performClick();
		back(settings);
		assertEquals("", strip(dashboard));
		// An empty string is stored rather than the key being removed.
		assertEquals("", saved(dashboard));
		// The package-removed broadcast makes the tile load again; with nothing saved it falls
		// back to the defaults.
		Phone.uninstall("org.other.game");
		assertEquals("Messages\nMail\nCamera\n", strip(dashboard));
	}

	private static String strip(Dashboard dashboard) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return AppHost.screenText(dashboard.findViewById(R.id.shortcuts_gallery));
	}

	private static String saved(Dashboard dashboard) {
		return dashboard.getSharedPreferences("SPARK_PREFERENCES", Context.MODE_PRIVATE)
				.getString(dashboard.getString(R.string.SettingsShortcutsEnabledAppsKey), null);
	}

	/** The tile's icon opens the shortcuts settings. */
	private static ActivityController<SettingsActivity> openSettings(Dashboard dashboard) {
		View tile = dashboard.findViewById(R.id.shortcuts_gallery);
		// Climbs the parents until it reaches the ModuleView that holds the gallery.
		while (!(tile instanceof ModuleView))
			tile = (View) tile.getParent();
		ImageButton icon = null;
		// Only the tile's direct children are searched, and the last ImageButton found wins.
		for (int i = 0; i < ((ViewGroup) tile).getChildCount(); i++)
			if (((ViewGroup) tile).getChildAt(i) instanceof ImageButton)
				icon = (ImageButton) ((ViewGroup) tile).getChildAt(i);
		Phone.forgetStarted();
		// performClick returns true only when a click listener ran.
		assertTrue(icon.performClick());
		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, Phone.started()).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return settings;
	}

	private static void back(ActivityController<SettingsActivity> settings) {
		Phone.key(settings.get(), KeyEvent.KEYCODE_BACK);
		// BACK alone does not run the lifecycle here, so the controller drives pause, stop and
		// destroy; any saving done in those callbacks then happens before the strip is checked.
		settings.pause().stop().destroy();
	}

	private static CheckBox box(ActivityController<SettingsActivity> settings, String name) {
		ListView rows = settings.get().getListView();
		// Only rows currently laid out as children are searched, so an unlisted name fails with an
		// AssertionError.
		for (int i = 0; i < rows.getChildCount(); i++)
			if (((TextView) rows.getChildAt(i).findViewById(R.id.shortcut_name)).getText().toString().equals(name))
				return (CheckBox) rows.getChildAt(i).findViewById(R.id.show_app);
		throw new AssertionError(name + " not listed");
	}

	/** The names of the checked apps, in list order. */
	private static String checked(ActivityController<SettingsActivity> settings) {
		StringBuilder names = new StringBuilder();
		ListView rows = settings.get().getListView();
		for (int i = 0; i < rows.getChildCount(); i++)
			if (((CheckBox) rows.getChildAt(i).findViewById(R.id.show_app)).isChecked())
				names.append(((TextView) rows.getChildAt(i).findViewById(R.id.shortcut_name)).getText()).append(' ');
		return names.toString();
	}
}
