/*
 * Checks the settings screen's module checkboxes against the dashboard. The chooser leaves one
 * social module out, the boxes mirror that, and ticking boxes removes or adds tiles.
 * openSettings() opens the settings activity from the dashboard's menu and stops the dashboard.
 * back() presses back on settings, then restarts and resumes the dashboard. A checkbox's key is
 * its module's class name under com.evtelor.spark.modules followed by _enabled.
 */
package com.evtelor.spark.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.preference.CheckBoxPreference;
import android.view.ViewGroup;

import com.evtelor.spark.AppHost;
import com.evtelor.spark.Dashboard;
import com.evtelor.spark.ModuleView;
import com.evtelor.spark.R;
import com.evtelor.spark.settings.SettingsPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The dashboard's module switches in the settings screen take tiles out and put them back in their place. */
@RunWith(RobolectricTestRunner.class)
public class ModuleSwitchTest {

	@Test
	public void settingsSwitchTilesOffAndOnInTheirPlace() throws Exception {
		AppHost.server();
		ActivityController<Dashboard> home = AppHost.launch();
		Dashboard dashboard = home.get();
		assertTrue(AppHost.idleUntil(() -> AppHost.shownDialog() != null, 30000));
		// The first-run chooser: the user leaves Twitter out
		AlertDialog chooser = (AlertDialog) AppHost.shownDialog();
		// Row 1, the second entry in the chooser's list, is toggled off; the id passed is simply
		// 1.
		chooser.getListView().performItemClick(chooser.getListView().getChildAt(1), 1, 1);
		chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ViewGroup tiles = (ViewGroup) dashboard.findViewById(R.id.dashboard_module_views);
		assertTrue(AppHost.idleUntil(() -> AppHost.shownDialog() == null && tiles.getChildCount() > 0, 60000));
		// Each name is followed by a space, so the expected string ends with one.
		assertEquals("Weather Shortcuts Headlines Deals Social Facebook ", tiles(tiles));

		// The boxes show the chooser's choice; Deals goes off and Twitter on
		SettingsPrefs settings = openSettings(home);
		assertTrue(box(settings, "facebook.FacebookModule").isChecked());
		assertFalse(box(settings, "twitter.TwitterModule").isChecked());
		click(settings, "deals.DealsModule");
		click(settings, "twitter.TwitterModule");
		assertFalse(box(settings, "deals.DealsModule").isChecked());
		back(home, settings);
		// The module turned on is added after the existing tiles.
		assertEquals("Weather Shortcuts Headlines Social Facebook Twitter ", tiles(tiles));

		// Deals comes back between Headlines and Social
		settings = openSettings(home);
		click(settings, "deals.DealsModule");
		back(home, settings);
		// Turned on again, Deals returns to its old spot rather than going last.
		assertEquals("Weather Shortcuts Headlines Deals Social Facebook Twitter ", tiles(tiles));
	}

	private static SettingsPrefs openSettings(ActivityController<Dashboard> home) {
		Phone.forgetStarted();
		Phone.menu(home.get(), R.id.MainMenuSparkId);
		// The dashboard is paused and stopped while the settings screen covers it.
		home.pause().stop();
		return Robolectric.buildActivity(SettingsPrefs.class, Phone.started()).setup().get();
	}

	private static void back(ActivityController<Dashboard> home, SettingsPrefs settings) throws Exception {
		settings.onBackPressed();
		// Restart, start and resume replay the return to the dashboard, and the 300 ms idle lets
		// the tile changes apply.
		home.restart().start().resume();
		AppHost.idleUntil(() -> false, 300);
	}

	private static CheckBoxPreference box(SettingsPrefs settings, String module) {
		return (CheckBoxPreference) settings.findPreference("com.evtelor.spark.modules." + module + "_enabled");
	}

	/** Taps the module's row in the list, as a user does. */
	private static void click(SettingsPrefs settings, String module) throws Exception {
		AppHost.tapSetting(settings, "com.evtelor.spark.modules." + module + "_enabled");
		AppHost.idleUntil(() -> false, 100);
	}

	/** The tiles' module names, top to bottom. */
	private static String tiles(ViewGroup tiles) {
		StringBuilder names = new StringBuilder();
		// Only ModuleView children are named, so the spacer is skipped wherever it sits.
		for (int i = 0; i < tiles.getChildCount(); i++)
			if (tiles.getChildAt(i) instanceof ModuleView)
				names.append(tiles.getChildAt(i).getClass().getSimpleName().replace("ModuleView", "")).append(' ');
		return names.toString();
	}
}
