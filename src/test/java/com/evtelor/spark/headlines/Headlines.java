/*
 * Helpers that find the headlines tile's parts on the dashboard: the ticker flipper, its items,
 * the tile's icon button, and the title selected on the synopsis screen. tile() climbs parents
 * from any view inside the tile until it reaches the ModuleView; icon() and ticker() start from
 * it.
 */
package com.evtelor.spark.headlines;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.evtelor.spark.AppHost;
import com.evtelor.spark.Dashboard;
import com.evtelor.spark.ModuleView;
import com.evtelor.spark.R;

/** The headlines tile on the dashboard, as a user finds it. */
class Headlines {

	/** The tile's ticker once every channel of the stub shows its top headline with its thumbnail, and the logo is in. */
	static ViewFlipper ticker(Dashboard dashboard) throws Exception {
		ViewFlipper ticker = (ViewFlipper) dashboard.findViewById(R.id.news_heading_items);
		ImageView logo = (ImageView) tile(ticker).findViewById(R.id.channel_logo);
		// Exactly two ticker items, each with a left compound drawable (index 0) holding its
		// thumbnail, plus a drawable in the channel logo.
		assertTrue("headlines with thumbnails and logo on the tile", AppHost.idleUntil(() -> ticker.getChildCount() == 2
				&& item(ticker, 0).getCompoundDrawables()[0] != null && item(ticker, 1).getCompoundDrawables()[0] != null
				&& logo.getDrawable() != null, 30000));
		return ticker;
	}

	static TextView item(ViewFlipper ticker, int i) {
		return (TextView) ticker.getChildAt(i);
	}

	/** The title of the headline the synopsis screen has selected. */
	static String selectedTitle(Activity synopsis) {
		Gallery gallery = (Gallery) synopsis.findViewById(R.id.news_synopsis_gallery);
		return ((TextView) gallery.getSelectedView().findViewById(R.id.news_synopsis_title)).getText().toString();
	}

	/** The tile's icon button. */
	static View icon(View inside) {
		ModuleView tile = tile(inside);
		for (int i = 0; i < tile.getChildCount(); i++)
			if (tile.getChildAt(i) instanceof ImageButton)
				return tile.getChildAt(i);
		// Throws rather than returning null, so a missing icon fails at the lookup.
		throw new AssertionError("no icon on the tile");
	}

	static ModuleView tile(View inside) {
		View v = inside;
		// The loop stops at the nearest ModuleView above the given view, which may be the view
		// itself.
		while (!(v instanceof ModuleView))
			v = (View) v.getParent();
		return (ModuleView) v;
	}
}
