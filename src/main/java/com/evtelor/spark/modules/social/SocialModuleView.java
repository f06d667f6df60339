/*
 * Dashboard tile for the social module that shows one post view built by SocialPostViewFactory.
 * Tapping the icon or the post text opens SocialPostActivity, but only when Facebook or Twitter is
 * signed in. On refresh the newest post in the shared SocialDataModel is drawn, and the model is
 * cut down to that one post.
 */
package com.evtelor.spark.modules.social;

import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;

import com.evtelor.spark.Dashboard;
import com.evtelor.spark.Module;
import com.evtelor.spark.ModuleView;
import com.evtelor.spark.R;
import com.evtelor.spark.social.FacebookAPI;
import com.evtelor.spark.social.TwitterAPI;
import com.evtelor.spark.util.AnalyticManager;
import com.evtelor.spark.util.Log;

public class SocialModuleView extends ModuleView {

    private TwitterAPI twAPI;
    private FacebookAPI fbAPI;
    private View postView;
    
    public SocialModuleView(Context context, Module module) {
		super(context, module);
		
	    // Add icon to display
        mModuleIcon.setImageResource(R.drawable.social_button);

    	twAPI = TwitterAPI.getInstance();
    	fbAPI = FacebookAPI.getInstance();
        postView = SocialPostViewFactory.createView(
        		(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE), null);
        // Clicking the post text opens the post activity.
        View tv = postView.findViewById(R.id.social_text); 
        tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onModuleClick();
			}
        });
        
    	DisplayMetrics dm = Dashboard.getInstance().getDisplayMetrics();
    	
    	// Padding is given in scaled units, so at a scaledDensity of 1.5 the left pad is 36 pixels
    	// and the top pad is 24, with the cast dropping any fraction.
    	int lPad = (int) (24 * dm.scaledDensity);
    	int tPad = (int) (16 * dm.scaledDensity);
        // Reset layout
        postView.setPadding(lPad, tPad, 0, 0);
        // Index 0 puts the post view ahead of any children already in mContentLayout.
        mContentLayout.addView(postView, 0);
	}

	@Override
	public void onIconClick() {
		onModuleClick();
	}

	@Override
	public void onModuleClick() {
		try {
			// With neither service signed in, the tap does nothing, so the post screen is not
			// opened without an account to post to.
			if (fbAPI.isAuthenticated()||twAPI.isAuthenticated()) {
				Dashboard db = Dashboard.getInstance();
				Intent socPostIntent = new Intent(db, SocialPostActivity.class);
				db.proxyActivity(socPostIntent);
				AnalyticManager.getInstance().record("social", "launched", "1", true);
			}
		} catch (Throwable t) {
			Log.error(TAG, "Error in SocialModuleView.onModuleClick", t);
		}
	}

	@Override
	protected void refresh() {
		try {
			// A model of another type throws ClassCastException here, which the catch below logs.
			SocialDataModel dm = (SocialDataModel) mModel;
			
			SocialPost post = null;
			if (dm.size() > 0) {
				// These are either from stream or status update.
				post = dm.elementAt(0);
				// Only want most recent post in separate module
				// TODO: don't just remove since we might get an older one after newer
            	dm.trimToLength(1);
			}
			
			// For an empty model, post stays null and null is passed on.
			SocialPostViewFactory.refreshView(postView, post);
					
		} catch (Throwable t) {
            Log.error(TAG, "Problem refreshing social post", t);
        }

	}

}
