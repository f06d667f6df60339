/*
 * Shows the scores of a filtered score model as a horizontally scrolling row with one view per
 * score. initUI builds this content at construction and again on each refresh, after the old views
 * are removed. Before the model's first update it shows a busy panel, and once updated with no
 * scores it shows a message. Otherwise each score's channel layout name chooses the view class for
 * that score.
 */
package com.evtelor.spark.modules.sports;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evtelor.spark.R;
import com.evtelor.spark.RefreshableView;
import com.evtelor.spark.modules.sports.model.FilteredModel;
import com.evtelor.spark.ui.BusyPanel;
import com.evtelor.spark.util.Log;

import java.util.List;

public class ScoresPanelMgr extends RefreshableView {

	private static final String TAG = ScoresPanelMgr.class.getSimpleName();

	public ScoresPanelMgr(Context context, FilteredModel<Score> model) {
		super(context, model);

		Log.debug(TAG, "ScoresPanelMgr - top");

		initUI();

	}

	private void initUI() {

		Log.debug(TAG, "initUI - top");

		Context context = getContext();
		List<Score> fScores = null;
		ViewGroup newView = null;

		FilteredModel<Score> model = (FilteredModel<Score>) mModel;

		fScores = model.getRecords();
		// A value of zero or less means the model has never been updated, which separates still
		// loading from loaded with no scores.
		long lastUpdate = model.getLastModelUpdateTime();

		if (0 >= lastUpdate) {
			newView = new BusyPanel(context, R.string.L_sports_retrieving);
		}
		else if ((fScores == null) || (fScores.size() <= 0)) {
			TextView msg = new TextView(context);
			msg.setText(R.string.L_sports_noScoresAvailableMsg);
			// The message is added directly and newView stays null, so the final addView is
			// skipped in this case.
			addView(msg);
		}

		// This check does not look at the update time: if scores exist, the scroll view replaces
		// any busy panel, so scores appear even while the update time is still 0.
		if ((fScores != null) && (fScores.size() > 0)) {

			LinearLayout ll = new LinearLayout(context);
			LinearLayout.LayoutParams llParams =
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
			
			ll.setOrientation(LinearLayout.HORIZONTAL);
			
			// Putting the LinearLayout inside a HorizontalScrollView lets the row grow wider than
			// the screen.
			newView = new HorizontalScrollView(context);
			newView.addView(ll, llParams);
			
			for(Score fScore : fScores) {
				
				String panelC = 
					fScore.getChannel().getPreferredLayout();
				
				// Matched by fully qualified class name; any other layout name falls back to
				// TwoPlayerView.
				if (panelC.equals(TwoPlayer3DigitView.class.getName())) {
					ll.addView(new TwoPlayer3DigitView(context, fScore));
				}
				else if (panelC.equals(TwoPlayerView.class.getName())) {
					ll.addView(new TwoPlayerView(context, fScore));
				}
				else {
					ll.addView(new TwoPlayerView(context, fScore));
				}
				
			}

		}
		
		if (newView != null) {
			addView(newView);
		}

	}

	@Override
	public void refresh() {

		Log.debug(TAG, "refresh - top");

		// The old views must be removed first, because initUI only adds views.
		removeAllViews();
		System.gc();
		initUI();

	}

}
