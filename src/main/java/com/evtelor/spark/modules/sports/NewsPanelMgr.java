/*
 * Displays the news area for a filtered article model. Each refresh empties the view and adds a
 * busy panel with a retrieving message, but only while the model holds no articles.
 */
package com.evtelor.spark.modules.sports;

import android.content.Context;
import android.view.ViewGroup;

import com.evtelor.spark.R;
import com.evtelor.spark.RefreshableView;
import com.evtelor.spark.modules.sports.model.FilteredModel;
import com.evtelor.spark.ui.BusyPanel;
import com.evtelor.spark.util.Log;

import java.util.List;

public class NewsPanelMgr extends RefreshableView {

	private static final String TAG = NewsPanelMgr.class.getSimpleName();

	
	public NewsPanelMgr(Context context, FilteredModel<Article> model) {
		super(context, model);

		Log.debug(TAG, "NewsPanelMgr - top");
	}

	@Override
	protected void refresh() {

		Log.debug(TAG, "refresh - top");

		// Clearing first means a repeated refresh never stacks a second busy panel on top of the
		// old one.
		removeAllViews();
		System.gc();

		Context context = getContext();
		List<Article> articles = null;
		ViewGroup newView = null;
		
		// Unchecked cast: mModel must be the FilteredModel<Article> that was passed to the
		// constructor.
		articles = ((FilteredModel<Article>)mModel).getRecords();

		if ((articles == null) || (articles.size() <= 0)) {
			newView = new BusyPanel(context, 
					R.string.L_sports_retrieving);
		}
		
		if (newView != null) {
			addView(newView);
		}

	}
	

}
