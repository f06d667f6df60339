/*
 * Dashboard tile that stacks a vertical content column, led by a small "last updated" label, under
 * a clickable module icon. Clicks on the tile and on the icon go to the abstract onModuleClick and
 * onIconClick. The label shows how long ago the inherited mLastUpdate was set, and it is
 * recomputed whenever the view is attached or given a VISIBLE display hint.
 */
package com.evtelor.spark;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evtelor.spark.os.SparkApplication;
import com.evtelor.spark.util.Log;

public abstract class ModuleView extends RefreshableView {
	protected final String TAG = getClass().getSimpleName();

	protected Module mModule;
	protected TextView mLastUpdated;
	protected ImageButton mModuleIcon;
	protected LinearLayout mContentLayout;

	
	public ModuleView(Context context, Module module) {
		// The module's model may be null, in which case the base class skips listener
		// registration.
		super(context, module.getDataModel());

		mModule = module;
		mContentLayout = new LinearLayout(context);
		mContentLayout.setOrientation(LinearLayout.VERTICAL);
		mContentLayout.setGravity(Gravity.RIGHT);
		
		mLastUpdated = new TextView(context);
		mLastUpdated.setPadding(0, 0, 0, 3);
		mLastUpdated.setTextColor(Color.WHITE);
		mLastUpdated.setTextSize(10);
		// The refresh icon comes from the application singleton's resources, not from the passed
		// context.
		Drawable refreshIcon = SparkApplication.getInstance().getResources().getDrawable(R.drawable.loading_sm);
		mLastUpdated.setCompoundDrawablesWithIntrinsicBounds(refreshIcon, null, null, null);
		mLastUpdated.setCompoundDrawablePadding(2);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		mLastUpdated.setLayoutParams(lp);
		mContentLayout.addView(mLastUpdated);
		
		mModuleIcon = new ImageButton(context);
		mModuleIcon.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		mModuleIcon.setBackgroundColor(Color.TRANSPARENT);
		mModuleIcon.setPadding(0, 0, 0, 0);
		mModuleIcon.setFocusable(true);
		mModuleIcon.setClickable(true);
		mModuleIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.debug(TAG, "ModuleView.onIconClick()");
				onIconClick();
			}
		});

		// FrameLayout stacks its children, so the icon is laid over the content column.
		addView(mContentLayout);
		addView(mModuleIcon);
		
		setFocusable(true);
		setClickable(true);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.debug(TAG, "ModuleView.onClick()");
				onModuleClick();
			}
		});
		setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Log.debug(TAG, "ModuleView.onLongClick()");
				// Returning false leaves the long press unconsumed, so the press is still handled
				// as a normal click.
				return false;
			}
		});
	}

	public abstract void onModuleClick ();
	public abstract void onIconClick ();
	public void refreshLastUpdated() {
		// mLastUpdate stays zero until the base refresh runnable first runs, so until then the
		// label is hidden but keeps its layout space.
		if (mLastUpdate > 0) {
			String timeStamp = getTimestampString(mLastUpdate);
			if (mLastUpdated.getVisibility() != View.VISIBLE) {
				mLastUpdated.setVisibility(View.VISIBLE);
			}
			CharSequence currText = mLastUpdated.getText();			
			if(!currText.equals(timeStamp)) {
				mLastUpdated.setText(timeStamp);
			}
		} else {
			mLastUpdated.setVisibility(View.INVISIBLE);
		}
	}

	public void onShow() { refreshLastUpdated(); }
	public void onHide() { }

	/**
	 * @see android.view.View#onAttachedToWindow()
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		onShow();
	}

	/**
	 * @see android.view.View#onDetachedFromWindow()
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		onHide();
	}

	/**
	 * @see android.view.View#onDisplayHint(int)
	 */
	@Override
	protected void onDisplayHint(int hint) {
		// Any hint other than VISIBLE is treated as hidden.
		if (hint == View.VISIBLE) {
			onShow();
		} else {
			onHide();
		}
	}

	/**
	 * Millisecond spans; DAYS is 86,400,000, which still fits in an int.
	 */
	private static final int DAYS = 24 * 60 * 60 * 1000;
	private static final int HOURS = 60 * 60 * 1000;
	private static final int MINUTES = 60 * 1000;
	private static final int SECONDS = 1000;
	protected String getTimestampString(long time) {
		try {
			long now = System.currentTimeMillis();
			long tmpTime;
			long timeDiff = now - time;

			Resources res = SparkApplication.getInstance().getResources();

			// Picks the largest whole unit: a difference of 5,400,000 ms gives 0 days and then 1
			// hour, so "1 " plus the hours-ago string. Integer division truncates, so 119 seconds
			// reads as 1 minute.
			if((tmpTime = timeDiff / DAYS) > 0) {
				return (tmpTime) + " " + res.getString(R.string.L_facebook_days_ago);
			} else if((tmpTime = timeDiff / HOURS) > 0) {
				return (tmpTime) + " " + res.getString(R.string.L_facebook_hours_ago);
			} else if((tmpTime = timeDiff / MINUTES) > 0){
				return (tmpTime) + " " + res.getString(R.string.L_facebook_minutes_ago);
			} else if((tmpTime = timeDiff / SECONDS) >= 0) {
				return (tmpTime) + " " + res.getString(R.string.L_facebook_seconds_ago);
			}
		} catch (Throwable t) {
			// Resource lookup failures are logged and also produce the empty string.
			Log.error(TAG, "Error in getTimestampString", t);			
		}

		return "";
	}
}
