/*
 * Follows the news list from three entry points: the dashboard ticker, the home-screen widget, and
 * a new process before HeadlinesModule updates. Each is checked against the same two channel
 * galleries. The galleries and channel helpers read the list's view tree: one child of
 * news_list_format per channel, each holding a gallery whose parent also holds the channel
 * heading. Every launch is popped from the starting component's recorded intents and rebuilt with
 * Robolectric, so the order of clicks and getNextStartedActivity calls must match.
 */
package com.evtelor.spark.headlines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.evtelor.spark.AppHost;
import com.evtelor.spark.Dashboard;
import com.evtelor.spark.R;
import com.evtelor.spark.appwid.SparkAppWidgetProvider;
import com.evtelor.spark.modules.headlines.HeadlinesModule;
import com.evtelor.spark.modules.headlines.NewsListActivity;
import com.evtelor.spark.modules.headlines.NewsSynopsisActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/**
 * The news list (H2, H7, H8): a tap on the ticker opens every channel's headlines in galleries, a
 * tap on a headline opens the synopsis at it, and the home-screen widget's headline opens the same
 * list without handing it the channels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewsListTest {

	@Test
	public void tickerAndWidgetOpenTheListAndAHeadlineOpensItsSynopsis() throws Exception {
		Dashboard dashboard = AppHost.dashboard();
		ViewFlipper ticker = Headlines.ticker(dashboard);

		// a tap on the ticker: every channel, each gallery at its newest headline with its thumbnail
		ticker.getCurrentView().performClick();
		// The tap is only recorded on the dashboard's shadow, and the list is then built from that
		// intent, so it carries whatever extras the ticker added.
		Intent started = shadowOf(dashboard).getNextStartedActivity();
		assertEquals(NewsListActivity.class.getName(), started.getComponent().getClassName());
		Activity list = Robolectric.buildActivity(NewsListActivity.class, started).setup().get();
		List<Gallery> galleries = galleries(list);
		// Two channels, in the order their rows sit in news_list_format.
		assertEquals(2, galleries.size());
		assertEquals("Top Stories\nA new app made signing up easier.", channel(galleries.get(0)));
		assertEquals("Technology\nWidgets now update on their own.", channel(galleries.get(1)));
		// getSelectedView is the gallery's current item, so the thumbnail checked belongs to the
		// newest headline.
		assertNotNull(((ImageView) galleries.get(0).getSelectedView().findViewById(R.id.news_list_headline_image)).getDrawable());

		// swipe to the next headline of the first channel and tap it: the synopsis opens at it
		Gallery top = galleries.get(0);
		// One past the newest headline. setSelection only requests a layout, so the looper is
		// idled before getSelectedView is read.
		top.setSelection(top.getSelectedItemPosition() + 1);
		shadowOf(Looper.getMainLooper()).idle();
		// performItemClick goes through the gallery's item-click listener, the same path a tap
		// takes, with the item's view, position and id.
		top.performItemClick(top.getSelectedView(), top.getSelectedItemPosition(), top.getSelectedItemId());
		Intent synopsis = shadowOf(list).getNextStartedActivity();
		assertEquals(NewsSynopsisActivity.class.getName(), synopsis.getComponent().getClassName());
		// The id extra names the tapped headline, and the synopsis built from it must show that
		// headline's title.
		assertEquals("top2", synopsis.getStringExtra("headlineId"));
		Activity story = Robolectric.buildActivity(NewsSynopsisActivity.class, synopsis).setup().get();
		assertEquals("Rail line extends late service", Headlines.selectedTitle(story));

		// the widget's headline starts the list with no extra: it shows the module's channels
		AppWidgetManager widgets = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
		// The widget comes from Robolectric's AppWidgetManager shadow, using the provider and
		// layout, which gives a view tree whose headline text can be clicked.
		int id = shadowOf(widgets).createWidget(SparkAppWidgetProvider.class, R.layout.spark_appwidget2);
		shadowOf(widgets).getViewFor(id).findViewById(R.id.appwidgetHeadlineTxtId).performClick();
		// A widget click starts the list from outside any activity, so the intent is read from the
		// application's shadow.
		Intent fromWidget = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(NewsListActivity.class.getName(), fromWidget.getComponent().getClassName());
		list = Robolectric.buildActivity(NewsListActivity.class, fromWidget).setup().get();
		galleries = galleries(list);
		assertEquals(2, galleries.size());
		assertEquals("Top Stories\nA new app made signing up easier.", channel(galleries.get(0)));
		assertEquals("Technology\nWidgets now update on their own.", channel(galleries.get(1)));

		// in a later process, before the module's first update: the headlines it saved last, and a
		// tap on one still opens its synopsis
		AppHost.newProcess(HeadlinesModule.class);
		list = Robolectric.buildActivity(NewsListActivity.class, fromWidget).setup().get();
		galleries = galleries(list);
		assertEquals(2, galleries.size());
		assertEquals("Top Stories\nA new app made signing up easier.", channel(galleries.get(0)));
		Gallery saved = galleries.get(0);
		// The same next-headline tap as before, showing that saved headlines keep ids the synopsis
		// can still open.
		saved.setSelection(saved.getSelectedItemPosition() + 1);
		shadowOf(Looper.getMainLooper()).idle();
		saved.performItemClick(saved.getSelectedView(), saved.getSelectedItemPosition(), saved.getSelectedItemId());
		// The started intent is read from the new list's shadow, not the first list's.
		story = Robolectric.buildActivity(NewsSynopsisActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		assertEquals("Rail line extends late service", Headlines.selectedTitle(story));
	}

	/** The headline galleries of the list, one a channel, top to bottom. */
	private static List<Gallery> galleries(Activity list) {
		ViewGroup channels = (ViewGroup) list.findViewById(R.id.news_list_format);
		List<Gallery> galleries = new ArrayList<Gallery>();
		// findViewById searches each row's whole subtree, so the gallery may sit at any depth
		// within its row.
		for (int i = 0; i < channels.getChildCount(); i++)
			galleries.add((Gallery) channels.getChildAt(i).findViewById(R.id.news_list_gallery));
		return galleries;
	}

	/** A channel's heading and the headline its gallery has selected. */
	private static String channel(Gallery gallery) {
		// The heading is found under the gallery's parent, so both must stay within that one row
		// view.
		View channel = (View) gallery.getParent();
		// Joined with a newline to match the expected strings, such as "Top Stories\nA new app
		// made signing up easier."
		return ((TextView) channel.findViewById(R.id.channel_heading_text)).getText() + "\n"
				+ ((TextView) gallery.getSelectedView().findViewById(R.id.news_list_headline_text)).getText();
	}
}
