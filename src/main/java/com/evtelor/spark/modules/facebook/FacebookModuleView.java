/*
 * Dashboard tile for the Facebook module. It shows one post view, filled with the model's first
 * post or left empty. A click on the icon or on the post text opens the login dialog when not
 * authenticated, or opens the post list through the dashboard when posts exist.
 */
package com.evtelor.spark.modules.facebook;

import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;

import com.evtelor.spark.Dashboard;
import com.evtelor.spark.ModuleView;
import com.evtelor.spark.R;
import com.evtelor.spark.social.FacebookAPI;
import com.evtelor.spark.util.AnalyticManager;
import com.evtelor.spark.util.Log;

public class FacebookModuleView extends ModuleView {
	private View postView;
	private FacebookAPI fbAPI;

	public FacebookModuleView(Context context, com.evtelor.spark.Module module) {
		super(context, module);
		
		mModuleIcon.setImageResource(R.drawable.facebook_button);
		fbAPI = FacebookAPI.getInstance();

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A null post yields an empty view, which refresh fills once the model has posts.
		postView = FacebookPostViewFactory.createView(inflater, null);
		View tv = postView.findViewById(R.id.social_text);
		tv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onModuleClick();				
			}
		});

		// normalize padding for different devices
		DisplayMetrics dm = Dashboard.getInstance().getDisplayMetrics();
		// Padding scales with the font-scaled density. For example, at 1.5 the left padding is 36
		// px and the top padding is 24 px.
		int lPad = (int) (24f * dm.scaledDensity);
		int tPad = (int) (16f * dm.scaledDensity);
		postView.setPadding(lPad, tPad, 0, 0);
		
		// Index 0 places the post view ahead of the layout's other children.
		mContentLayout.addView(postView, 0);
	}
	
	@Override
	public void onIconClick() {
		onModuleClick();
	}
	
	@Override
	public void onModuleClick() {
		try {
			if (!fbAPI.isAuthenticated()) {
				((FacebookModule)mModule).showLoginDialog(getContext());
			} else if (((FacebookDataModel)mModel).size() > 0) {
				Dashboard db = Dashboard.getInstance();

				Intent fbPostIntent = new Intent(db, FacebookListActivity.class);
				db.proxyActivity(fbPostIntent);

				AnalyticManager.getInstance().record("facebook", "launched", "1", true);
			}
		} catch (Throwable t) {
			Log.error(TAG, "Error in FacebookModuleView.onModuleClick", t);
		}
	}

	@Override
	protected void refresh() {
		try {
			if (((FacebookDataModel)mModel).size() > 0) {
				FacebookPostViewFactory.refreshView(postView, ((FacebookDataModel)mModel).elementAt(0));
			} else {
				// With an empty model the view is reset, so a trimmed list never leaves a stale
				// post on the tile.
				FacebookPostViewFactory.refreshView(postView, null);
			}

			refreshLastUpdated();
		} catch (Throwable t) {
			Log.error(TAG, "Error refreshing facebook module view", t);
		}
	}
}
