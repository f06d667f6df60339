/*
 * Checks that each tray button on the dashboard shows its glow while pressed and starts its screen
 * on release, and that the options menu items and the SEARCH key start their screens. The browser
 * is registered before the dashboard is built, and forgetStarted discards any starts made while
 * building it, so each Phone.started() returns the start caused by the step just before it.
 */
package com.evtelor.spark.core;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.evtelor.spark.AppHost;
import com.evtelor.spark.Dashboard;
import com.evtelor.spark.R;
import com.evtelor.spark.appgrid.AppGridActivity;
import com.evtelor.spark.settings.SettingsPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The dashboard's tray, options menu and SEARCH key. */
@RunWith(RobolectricTestRunner.class)
public class TrayTest {

	@Test
	public void trayMenuAndKeysOpenTheirScreens() throws Exception {
		Phone.installBrowser("com.example.browser");
		Dashboard dashboard = AppHost.dashboard();
		Phone.forgetStarted();

		tray(dashboard, R.id.phonetop_tray_call_icon, R.id.phonetop_tray_glow_call);
		assertEquals(Intent.ACTION_DIAL, Phone.started().getAction());
		tray(dashboard, R.id.phonetop_tray_appgrid_icon, R.id.phonetop_tray_glow_appgrid);
		assertEquals(AppGridActivity.class.getName(), Phone.started().getComponent().getClassName());
		tray(dashboard, R.id.phonetop_tray_web_icon, R.id.phonetop_tray_glow_web);
		// The browser's component comes from its fake entry: the package plus ".Main".
		assertEquals("com.example.browser.Main", Phone.started().getComponent().getClassName());

		Phone.menu(dashboard, R.id.MainMenuSparkId);
		assertEquals(SettingsPrefs.class.getName(), Phone.started().getComponent().getClassName());
		Phone.menu(dashboard, R.id.MainMenuWallpaperId);
		assertEquals(Intent.ACTION_SET_WALLPAPER, Phone.started().getAction());
		Phone.menu(dashboard, R.id.MainMenuSearchId);
		// The menu's search item and the SEARCH key below start the same global search action.
		assertEquals("android.search.action.GLOBAL_SEARCH", Phone.started().getAction());
		Phone.menu(dashboard, R.id.MainMenuSettingsId);
		assertEquals("android.settings.SETTINGS", Phone.started().getAction());
		Phone.key(dashboard, KeyEvent.KEYCODE_SEARCH);
		assertEquals("android.search.action.GLOBAL_SEARCH", Phone.started().getAction());
	}

	/** The button's glow shows while it is pressed; letting go runs the button. */
	private static void tray(Dashboard dashboard, int button, int glow) {
		// The press is a single ACTION_DOWN at (1,1); the glow must show before the release.
		Phone.press(dashboard.findViewById(button));
		assertEquals(View.VISIBLE, dashboard.findViewById(glow).getVisibility());
		Phone.release(dashboard.findViewById(button));
		// After release the glow is INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, dashboard.findViewById(glow).getVisibility());
	}
}
