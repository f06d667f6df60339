/*
 * Walks through the first launch and records it. It brings up the back end, gives the location
 * service a last-known GPS fix and launches Dashboard, then captures the chooser. It presses OK,
 * waits for the tiles and captures the dashboard. Each capture goes through show(), which renders
 * the view at the configured screen size and prints its visible text. Nothing is asserted, so a
 * wait that times out just lets the run go on.
 */
package com.evtelor.spark;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/**
 * The start: launches Dashboard in its host as Android would, shows the first-run chooser, presses
 * its OK as a user would, and shows the built dashboard. Prints each screen's text and writes a
 * screenshot of each under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1400dp-mdpi")
public class Start {

	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		AppHost.server();
		// The device knows where it is: a GPS fix in San Francisco
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(37.77);
		here.setLongitude(-122.42);
		here.setTime(System.currentTimeMillis());
		// The fix is set before the launch, so it is already there from the app's first moment.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		Dashboard dashboard = AppHost.launch().get();
		DisplayMetrics screen = dashboard.getResources().getDisplayMetrics();

		AppHost.idleUntil(() -> AppHost.shownDialog() != null, 30000);
		Dialog chooser = AppHost.shownDialog();
		// The decor view is captured so the picture includes the dialog's title and buttons; false
		// sizes it to its content.
		show("chooser", chooser.getWindow().getDecorView(), screen, false);

		((AlertDialog) chooser).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ViewGroup tiles = (ViewGroup) dashboard.findViewById(R.id.dashboard_module_views);
		AppHost.idleUntil(() -> AppHost.shownDialog() == null && tiles.getChildCount() > 0, 60000);
		// A condition that is never true makes this a plain 3 s wait, so the tiles fill in before
		// the capture.
		AppHost.idleUntil(() -> false, 3000);
		// One is subtracted for the trailing spacer view that follows the module tiles.
		System.out.println("Tiles: " + (tiles.getChildCount() - 1));
		show("dashboard", dashboard.getWindow().getDecorView(), screen, true);
	}

	private static void show(String name, View root, DisplayMetrics screen, boolean window) throws Exception {
		File file = new File("target/start-" + name + ".png");
		// At mdpi one dp is one pixel, so the 360dp by 1400dp qualifiers give the pixel size used
		// here.
		AppHost.screenshot(root, screen.widthPixels, screen.heightPixels, window, file);
		System.out.println("=== " + name + " (" + file + ")\n" + AppHost.screenText(root));
	}
}
