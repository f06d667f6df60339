/*
 * Dashboard tile for the Twitter module. It holds one post row made by TwitterPostViewFactory,
 * redraws it from element 0 of the module's TwitterDataModel on refresh, and turns taps into
 * either the login dialog or the expanded post list.
 */
package com.evtelor.spark.modules.twitter;

import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;

import com.evtelor.spark.Dashboard;
import com.evtelor.spark.ModuleView;
import com.evtelor.spark.R;
import com.evtelor.spark.social.TwitterAPI;
import com.evtelor.spark.util.AnalyticManager;
import com.evtelor.spark.util.Log;

public class TwitterModuleView extends ModuleView {
	private View postView;
	private TwitterAPI twAPI;
	
	public TwitterModuleView(Context context, com.evtelor.spark.Module module) {
		super(context, module);
		mModuleIcon.setImageResource(R.drawable.twitter_button);
		twAPI = TwitterAPI.getInstance();
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Built with no post, so the first render shows the sign-in prompt or the wait text until
		// refresh supplies a post.
		postView = TwitterPostViewFactory.createView(inflater, null);
		View tv = postView.findViewById(R.id.social_text);
		tv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onModuleClick();
			}
		});			
		
		// Padding is in scaled pixels: at a scaledDensity of 1.5 the left pad is 36 and the top
		// pad 24.
		DisplayMetrics dm = Dashboard.getInstance().getDisplayMetrics();
		int lPad = (int)(dm.scaledDensity*24);
		int tPad = (int)(dm.scaledDensity*16);
		postView.setPadding(lPad, tPad, 0, 0);
	
		// add news view to layout
		mContentLayout.addView(postView,0);
	}

    @Override
    public void onIconClick() {
        // same as onModuleClicked for now
        onModuleClick();
    }
    
	/**
	 * Signed out opens the login dialog; signed in with posts opens TwitterListActivity through
	 * the Dashboard and records a launch; signed in with an empty model does nothing.
	 */
	@Override
	public void onModuleClick() {
		try {
		    // not logged in?
		    if (!twAPI.isAuthenticated()) {
		        ((TwitterModule)mModule).showLoginDialog(getContext());
		    }
		    // logged in and have something to show??
		    else if (((TwitterDataModel)mModel).size() > 0) {
		        // intent to show twitter posts expanded
            	Dashboard db = Dashboard.getInstance();
            	Intent twPostIntent = new Intent(db, TwitterListActivity.class);
            	db.proxyActivity(twPostIntent);
            	AnalyticManager.getInstance().record("twitter", "launched", "1", true);
		    }
		} catch (Throwable t) {
			Log.error(TAG, "Error in TwitterModuleView.onModuleClick", t);
		}
	}
	
	/**
	 * A null post makes the factory show the wait text, or the sign-in prompt when signed out.
	 */
	@Override
	protected void refresh() {
		try {
			if (((TwitterDataModel)mModel).size() > 0) {
			    TwitterPost post = ((TwitterDataModel)mModel).elementAt(0);
			    TwitterPostViewFactory.refreshView(postView, post);
			}
			else {
			    TwitterPostViewFactory.refreshView(postView, null);
			}
			refreshLastUpdated();
		} catch (Throwable t) {
			Log.error(TAG, "Error refreshing twitter module view", t);
		}
	}
}
