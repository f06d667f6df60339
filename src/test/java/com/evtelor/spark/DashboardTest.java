/*
 * Checks that a first run from the launcher, followed by the chooser's default OK, leaves the
 * dashboard with all its module tiles.
 */
package com.evtelor.spark;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

	@Test
	public void startsFromLauncherAndBuildsModuleTiles() throws Exception {
		// AppHost.dashboard() already waits for the container to have children, so the count is
		// taken after the tiles are built.
		Dashboard dashboard = AppHost.dashboard();
		ViewGroup tiles = (ViewGroup) dashboard.findViewById(R.id.dashboard_module_views);
		// Seven modules, all enabled by the chooser's default choice, and the spacer
		assertEquals(8, tiles.getChildCount());
	}
}
