/*
 * Inflates a two-button Scores/News tab strip into this frame and unchecks one button whenever the
 * other is checked. Every constructor leads to the three-argument one, which calls initView, so
 * the strip exists however the view is created.
 */
package com.evtelor.spark.modules.sports;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RadioButton;

import com.evtelor.spark.R;
import com.evtelor.spark.util.Log;

public class TopTabBar extends FrameLayout
		implements
			CompoundButton.OnCheckedChangeListener {
	private static final String TAG = TopTabBar.class.getSimpleName();

	private View tabBar;
	private RadioButton scoresButton;
	private RadioButton newsButton;

	public TopTabBar(Context context) {
		this(context, null, 0);
	}

	public TopTabBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TopTabBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
		return;
	}

	private void initView() {
		LayoutInflater inflater = (LayoutInflater) this.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		tabBar = inflater.inflate(R.layout.sports_tab_bar, null);

		// Pull out controls
		scoresButton = (RadioButton) tabBar
				.findViewById(R.id.sportsScoresBtnId);
		newsButton = (RadioButton) tabBar.findViewById(R.id.sportsNewsBtnId);

		// Auto-select Scores
		scoresButton.setChecked(true);

		// Set up button listeners
		scoresButton.setOnCheckedChangeListener(this);
		newsButton.setOnCheckedChangeListener(this);

		// Add to Tab bar to this view
		this.addView(tabBar);
		return;
	}

	public void setNewsSelected() {
		// TODO: implement me
		return;
	}

	public void setScoresSelected() {
		// TODO: implement me
		return;
	}

	public void disableNews() {
		// TODO: implement me
		return;
	}

	public void enableNews() {
		// TODO: implement me
		return;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		Log.debug(TAG, "onCheckedChanged called: " + isChecked
				+ "DONT FORGET TO COMPLETE TODOs!");

		// Auto uncheck if required
		if (isChecked) {
			// Identify the button
			if (buttonView == scoresButton) {
				if (newsButton.isChecked()) {
					newsButton.setChecked(false);
				}
			} else if (buttonView == newsButton) {
				if (scoresButton.isChecked()) {
					scoresButton.setChecked(false);
				}
			}
		}
	}

}
