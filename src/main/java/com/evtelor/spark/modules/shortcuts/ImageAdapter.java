/*
 * Supplies the dashboard gallery with one view per shortcut held in a ShortcutsDataModel, each
 * showing the app's icon and label as given by AMS. A newly inflated view stores its icon and name
 * child views as tags, so a recycled view is refilled without another lookup. A touch listener on
 * each view tints it when pressed and records it in the static pressed field, which
 * ShortcutsModuleView clears on the next gallery touch event.
 */
package com.evtelor.spark.modules.shortcuts;

import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtelor.spark.R;
import com.evtelor.spark.os.AMS;
import com.evtelor.spark.util.Log;

/**
 * Generates the shortcuts view in the dashboard and responds to clicks
 *
 */
public class ImageAdapter extends BaseAdapter {

	private static final String TAG = "Shorcuts.ImageAdapter";
	private LayoutInflater inflater;
	private ShortcutsDataModel mDataModel;
	/**
	 * Shortcut view last tinted on ACTION_DOWN, shared by every adapter instance; the gallery's
	 * touch listener resets it to null after clearing the tint.
	 */
	static View pressed;
	
	public ImageAdapter(LayoutInflater inf, ShortcutsDataModel d) {
        inflater = inf;
        mDataModel = d;
    }
	
	public int getCount() {
		Log.debug(TAG, "Returning size "+mDataModel.size());
		return mDataModel.size();
	}

	public Object getItem(int position) {
		return mDataModel.elementAt(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Generate each view in the shortcuts gallery
	 * 
	 * If its the first parse, inflates the view from XML.
	 * During the update phase, updates the parameters (state) of the 
	 * views
	 */
	public View getView(int position, View shortcutView, ViewGroup parent) {
		Log.debug(TAG, "Generating view for position "+ position);
		try {
			AMS ams = AMS.getInstance();
			// getCount reports 0 while the model has no list, so this lookup only runs with a list
			// set and a position below its size.
			ResolveInfo ri = mDataModel.elementAt(position);
			Drawable icon = ams.getIcon(ri);
			String label  = ams.getLabel(ri);
			if(shortcutView != null) {
					//we should be in update mode
				ImageView shortcutIcon = (ImageView)shortcutView.getTag(R.id.shortcut_icon);
				shortcutIcon.setImageDrawable(icon);
				TextView shortcutName = (TextView)shortcutView.getTag(R.id.shortcut_name);
				shortcutName.setText(label);
			}
			else {
				shortcutView = inflater.inflate(R.layout.shortcut_view, null);
				shortcutView.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if(event.getAction() == MotionEvent.ACTION_DOWN) {
							v.setBackgroundColor(0x99FFFF00);
							pressed = v;
						}
						// Returning false leaves the event unconsumed, so the gallery still
						// receives item clicks and scrolling.
						return false;
					}
				});
				ImageView shortcutIcon = (ImageView)shortcutView.findViewById(R.id.shortcut_icon);
				shortcutIcon.setImageDrawable(icon);
				shortcutView.setTag(R.id.shortcut_icon, shortcutIcon);
				TextView shortcutName = (TextView)shortcutView.findViewById(R.id.shortcut_name);
				shortcutName.setText(label);
				shortcutView.setTag(R.id.shortcut_name, shortcutName);
				
			}
		}
		catch(Throwable t) {
			//should never come here
			Log.error(TAG, "Error creating shortcut view", t);
			// Any failure while building or filling a view gives the gallery a null view.
			return null;
		}
		return shortcutView;
	}

}
