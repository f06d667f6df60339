package com.evtelor.spark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

	@Test
	public void startsFromLauncherAndBuildsModuleTiles() throws Exception {
		Dashboard dashboard = AppHost.launch().get();
		assertTrue(AppHost.idleUntil(() -> AppHost.shownDialog() != null, 30000));
		((AlertDialog) AppHost.shownDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		ViewGroup tiles = (ViewGroup) dashboard.findViewById(R.id.dashboard_module_views);
		assertTrue(AppHost.idleUntil(() -> AppHost.shownDialog() == null && tiles.getChildCount() > 0, 60000));
		// Seven modules, all enabled by the chooser's default choice, and the spacer
		assertEquals(8, tiles.getChildCount());
	}
}
