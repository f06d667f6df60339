/*
 * Shows the module's posts as a scrolling list. On creation it takes a copy of the shared model
 * and registers as its listener. Each model update swaps in a fresh copy on the UI thread and
 * tells the adapter to redraw. Clicking a row's text opens the first link found in the post's
 * message, or otherwise the Facebook app or mobile site. The time between resume and pause is
 * recorded as an analytics event.
 */
package com.evtelor.spark.modules.facebook;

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

public class FacebookListActivity extends ListActivity implements DataModelListener {
	private static final String TAG = "FacebookListActivity";
	private FacebookDataModel mDataModel;
	private LayoutInflater mInflater;
    private long timeStarted;
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		setContentView(R.layout.fb_list_format);
		
		// The list shows a copy of the model, replaced on the UI thread when the model changes
		mDataModel = (FacebookDataModel)FacebookModule.getInstance().getDataModel().clone();
		FacebookModule.getInstance().getDataModel().addListener(this);
		
		mInflater = getLayoutInflater();
		
		setListAdapter(new FacebookListAdapter());
	}
	
	public void onModelUpdate() {
		runOnUiThread(new Runnable() {
			public void run() {
				// The reference is replaced instead of the adapter's list being edited in place,
				// so getCount and getView always read one consistent snapshot.
				mDataModel = (FacebookDataModel)FacebookModule.getInstance().getDataModel().clone();
				((BaseAdapter)getListAdapter()).notifyDataSetChanged();
			}
		});
	}
	
	public void onResume() {
		super.onResume();
        
        // This is reset on every resume, so each pause reports only the latest visible stretch, in
        // milliseconds.
        timeStarted = System.currentTimeMillis();
	}


    public void onPause() {
        super.onPause();
        long timeSpent = System.currentTimeMillis() - timeStarted;
        AnalyticManager.getInstance().record("facebook", "timespent",
                Long.toString(timeSpent), true);
    }
	
	private class PostClickListener implements View.OnClickListener {
		int position;
		
		public PostClickListener(int pos) {
			position = pos;
		}
		
		public void onClick(View v) {
			// The text click goes through the same handler as a row click. The null list and view
			// arguments are not read there.
			onListItemClick(null, null, position, 0);
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		try {
			FacebookPost post = mDataModel.elementAt(position);
			if (post.embedLink != null && !post.embedLink.isEmpty()) {
				AMS.launchBrowser(post.embedLink);
			} else {
				// This is used when the message held no URL, and also after deserialization,
				// because embedLink is transient.
				AMS.launchApplicationByPackage("com.facebook",
						"http://m.facebook.com");
			}
		} catch (Throwable t) {
			Log.error(TAG, "Error in FacebookListActivity.onListItemClick", t);
		}
	}
	
	class FacebookListAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			return mDataModel.size();
		}

		public Object getItem(int position) {
			return mDataModel.elementAt(position);
		}

		public long getItemId(int position) {
			// The row position doubles as the item id, since posts carry no id of their own.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView;

			try {
				FacebookPost post = mDataModel.elementAt(position);

				// A recycled row is refreshed in place instead of inflated again. The click
				// listener is replaced on every call because a recycled row can now show a
				// different position.
				if (convertView == null) {
					rowView = FacebookPostViewFactory
							.createView(mInflater, post);
				} else {
					rowView = convertView;
					FacebookPostViewFactory.refreshView(rowView, post);
				}

				View tv = rowView.findViewById(R.id.social_text);
				tv.setOnClickListener(new PostClickListener(position));
			} catch (Throwable t) {
				Log.error(TAG, "Error creating facebook list view", t);
				return null;
			}

			return rowView;
		}
	}
}
