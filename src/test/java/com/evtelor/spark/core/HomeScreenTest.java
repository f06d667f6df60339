/*
 * Follows the dashboard's tiles from the first-run chooser through later module switches, then
 * checks that a tile's "ago" label changes over time. Tiles are read by class name with ModuleView
 * stripped, and the trailing plain View spacer is checked and left out. A module is switched by
 * writing its enabled flag straight into SPARK_PREFERENCES, followed by a 200 ms idle for the
 * dashboard to react.
 */
package com.evtelor.spark.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evtelor.spark.AppHost;
import com.evtelor.spark.Dashboard;
import com.evtelor.spark.ModuleView;
import com.evtelor.spark.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The dashboard's tiles: the first-run chooser's choice, modules switched later, their "ago" labels. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

	@Test
	public void tilesFollowTheChooserAndTheModuleSwitchesAndTheirLabelsRefresh() throws Exception {
		AppHost.server();
		Dashboard dashboard = AppHost.launch().get();
		assertTrue(AppHost.idleUntil(() -> AppHost.shownDialog() != null, 30000));
		// The user leaves Facebook checked, unchecks Twitter and presses OK
		AlertDialog chooser = (AlertDialog) AppHost.shownDialog();
		ListView socials = chooser.getListView();
		// Row 1 is the second social choice; clicking it toggles its check off and leaves row 0
		// checked.
		socials.performItemClick(socials.getChildAt(1), 1, socials.getItemIdAtPosition(1));
		chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ViewGroup tiles = (ViewGroup) dashboard.findViewById(R.id.dashboard_module_views);
		assertTrue(AppHost.idleUntil(() -> AppHost.shownDialog() == null && tiles.getChildCount() > 0, 60000));
		// The default tiles appear, plus a tile for only the one social module left checked.
		assertEquals(Arrays.asList("Weather", "Shortcuts", "Headlines", "Deals", "Social", "Facebook"), tileNames(tiles));

		// Modules switched later (their "<class>_enabled" preference) add or remove their tile in place
		setEnabled(dashboard, "com.evtelor.spark.modules.twitter.TwitterModule", true);
		setEnabled(dashboard, "com.evtelor.spark.modules.headlines.HeadlinesModule", false);
		// A module switched on gets its tile at the end, and a module switched off leaves without
		// the others moving.
		assertEquals(Arrays.asList("Weather", "Shortcuts", "Deals", "Social", "Facebook", "Twitter"), tileNames(tiles));
		setEnabled(dashboard, "com.evtelor.spark.modules.headlines.HeadlinesModule", true);
		// Switched back on, Headlines returns to its old third place rather than the end.
		assertEquals(Arrays.asList("Weather", "Shortcuts", "Headlines", "Deals", "Social", "Facebook", "Twitter"), tileNames(tiles));

		// A tile's "ago" label counts on while the dashboard stays shown
		assertTrue(AppHost.idleUntil(() -> labelled(tiles) != null, 60000));
		ModuleView tile = labelled(tiles);
		String before = label(tile);
		// A real 1.1 s wait lets more than a second of wall-clock time pass. The 30 s idleFor then
		// runs anything posted on the looper in that span.
		AppHost.idleUntil(() -> false, 1100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertNotEquals(before, label(tile));
	}

	/** The first tile whose label tells how many seconds ago it was updated. */
	private static ModuleView labelled(ViewGroup tiles) {
		// Stops before the last child, the spacer, which is not a ModuleView and would fail the
		// cast.
		for (int i = 0; i < tiles.getChildCount() - 1; i++)
			if (label((ModuleView) tiles.getChildAt(i)).endsWith("seconds ago"))
				return (ModuleView) tiles.getChildAt(i);
		return null;
	}

	private static void setEnabled(Dashboard dashboard, String module, boolean enabled) throws Exception {
		dashboard.getSharedPreferences("SPARK_PREFERENCES", Context.MODE_PRIVATE).edit()
				.putBoolean(module + "_enabled", enabled).commit();
		// commit() writes synchronously, and the short idle lets the dashboard's response on the
		// main looper run.
		AppHost.idleUntil(() -> false, 200);
	}

	/** The modules whose tiles are shown, in screen order; the blank spacer ends the list. */
	private static List<String> tileNames(ViewGroup tiles) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < tiles.getChildCount() - 1; i++)
			names.add(tiles.getChildAt(i).getClass().getSimpleName().replace("ModuleView", ""));
		// The spacer must be exactly android.view.View, not a subclass, or the assertion fails.
		assertEquals(View.class, tiles.getChildAt(tiles.getChildCount() - 1).getClass());
		return names;
	}

	/** The tile's last-updated label, in the column ModuleView lays its content in. */
	private static String label(ModuleView tile) {
		// Expects the tile's first child to be a ViewGroup; any other layout fails the cast.
		ViewGroup column = (ViewGroup) tile.getChildAt(0);
		for (int i = 0; i < column.getChildCount(); i++)
			if (column.getChildAt(i) instanceof TextView && column.getChildAt(i).getVisibility() == View.VISIBLE) {
				String text = ((TextView) column.getChildAt(i)).getText().toString();
				// Only visible TextViews ending in " ago" count. A tile without one gives the
				// empty string, so labelled() skips it.
				if (text.endsWith(" ago"))
					return text;
			}
		return "";
	}
}
