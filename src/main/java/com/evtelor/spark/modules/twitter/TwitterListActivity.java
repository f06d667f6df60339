/*
 * Shows Twitter posts in a list, backed by a private clone of the module's shared model. onCreate
 * takes the first clone and registers for updates. Each onModelUpdate swaps in a fresh clone on
 * the UI thread and notifies the adapter, whose count, items and rows all read that clone. Tapping
 * a row or its text opens the post's link, and the time between resume and pause is sent as an
 * analytics event.
 */
package com.evtelor.spark.modules.twitter;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.evtelor.spark.DataModelListener;
import com.evtelor.spark.R;
import com.evtelor.spark.os.AMS;
import com.evtelor.spark.util.AnalyticManager;
import com.evtelor.spark.util.Log;

public class TwitterListActivity extends ListActivity implements DataModelListener {
    private static final String TAG = "TwitterListActivity";
	
    private LayoutInflater mInflater;
    private TwitterDataModel mDataModel;
	
	// metrics
	private long timeStarted;

    @Override
    protected void onCreate(Bundle icicle) {
	super.onCreate(icicle);

	setContentView(R.layout.social_timeline);

	// The adapter reads a copy of the shared model, replaced on the UI thread when the model
	// changes.
	mDataModel = (TwitterDataModel)TwitterModule.getInstance()
	    .getDataModel().clone();
	TwitterModule.getInstance().getDataModel().addListener(this);
		
	mInflater = getLayoutInflater();

	setListAdapter(new TwitterListAdapter());
    }

    public void onModelUpdate() {
	runOnUiThread(new Runnable() {
	    public void run() {
		// The reference is swapped and the adapter notified in the same UI-thread step, so the
		// list never reads a half-updated state between the two.
		mDataModel = (TwitterDataModel)TwitterModule.getInstance().getDataModel().clone();
		((BaseAdapter)getListAdapter()).notifyDataSetChanged();
	    }
	});
    }

    @Override
    public void onResume() {
		super.onResume();
		
		timeStarted = System.currentTimeMillis();
    }

    @Override
    public void onPause() {
		super.onPause();
		
	    // Milliseconds since the last onResume, recorded as a string.
	    long timeSpent = System.currentTimeMillis() - timeStarted;
	    AnalyticManager.getInstance().record("twitter", "timespent", Long.toString(timeSpent), true);
    }

	/**
	 * Lets a tap on a row's text view reach onListItemClick with that row's position; the list and
	 * view arguments are passed as null, and onListItemClick does not use them.
	 */
	private class PostClickListener implements View.OnClickListener {
		
		int position;
		
		public PostClickListener(int position) {
			this.position = position;
		}
		
		@Override
		public void onClick(View v) {
			onListItemClick(null, null, position, 0L);
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Errors, such as a position past the end of the clone, are logged and not rethrown.
		try {
			TwitterPost post = mDataModel.elementAt(position);

			// A non-empty embed link opens in the browser; otherwise
			// AMS.launchApplicationByPackage is called with the Twitter package and a mobile-site
			// address.
			if (post.embedLink != null && !post.embedLink.equals("")) {
				AMS.launchBrowser(post.embedLink);
				
			} else {
				AMS.launchApplicationByPackage("com.twitter", "http://m.twitter.com");
			}
		} catch (Throwable t) {
		    Log.error(TAG, "Error in TwitterListActivity.onListItemClick", t);
		}
	}

    private class TwitterListAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
	    	return(mDataModel.size());
		}
	
		@Override
		public Object getItem(int position) {
	    	return(mDataModel.elementAt(position));
		}
	
		@Override
		public long getItemId(int position) {
	    	// The position doubles as the id.
	    	return(position);
		}
	
		@Override
		public View getView(int position, View row, ViewGroup parent) {
			View view = null;
			
			try {
				TwitterPost post = mDataModel.elementAt(position);
		
				// A recycled row is refilled through refreshView instead of being inflated again.
				if (row == null) {
					view = TwitterPostViewFactory.createView(mInflater, post);
				} else {
					view = row;
					TwitterPostViewFactory.refreshView(row, post);
				}
				
				View tv = view.findViewById(R.id.social_text);
				// Set on every call, because a recycled row may now show a different position.
				tv.setOnClickListener(new PostClickListener(position));
				
			} catch (Throwable t) {
			    Log.error(TAG, "Error creating twitter list view", t);
			    // Any failure makes getView return null.
			    view = null;
			}	
	
			return(view);
		}
    }
}
