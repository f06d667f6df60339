package com.evtelor.spark;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start: launches Dashboard in its host as Android would, shows the first-run chooser, presses
 * its OK as a user would, and shows the built dashboard. Prints each screen's text and writes a
 * screenshot of each under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Dashboard dashboard = AppHost.launch().get();
		int width = dashboard.getResources().getDisplayMetrics().widthPixels;

		AppHost.idleUntil(() -> AppHost.shownDialog() != null, 30000);
		Dialog chooser = AppHost.shownDialog();
		show("chooser", chooser.getWindow().getDecorView(), width);

		((AlertDialog) chooser).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ViewGroup tiles = (ViewGroup) dashboard.findViewById(R.id.dashboard_module_views);
		AppHost.idleUntil(() -> AppHost.shownDialog() == null && tiles.getChildCount() > 0, 60000);
		AppHost.idleUntil(() -> false, 3000);
		System.out.println("Tiles: " + (tiles.getChildCount() - 1));
		show("dashboard", dashboard.getWindow().getDecorView(), width);
	}

	private static void show(String name, View root, int width) throws Exception {
		File file = new File("target/start-" + name + ".png");
		AppHost.screenshot(root, width, file);
		System.out.println("=== " + name + " (" + file + ")\n" + AppHost.screenText(root));
	}
}
