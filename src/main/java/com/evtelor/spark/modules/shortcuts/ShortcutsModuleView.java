/*
 * Builds the dashboard panel for the shortcuts module: a gallery fed by ImageAdapter over the
 * module's ShortcutsDataModel, inserted first in the module's content layout. Tapping a gallery
 * item asks ShortcutsModule to launch the app at that position, and tapping the module icon opens
 * SettingsActivity through the Dashboard. refresh makes the adapter re-read the model after the
 * active list changes.
 */
package com.evtelor.spark.modules.shortcuts;

import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;

import com.evtelor.spark.Dashboard;
import com.evtelor.spark.ModuleView;
import com.evtelor.spark.R;
import com.evtelor.spark.util.Log;

/**
 * Shortcuts module view in dashboard, handles clicks, and generates
 * the view of the gallery
 *
 */
public class ShortcutsModuleView extends ModuleView {

	// gallery to show shortcuts
    private Gallery shortcutsGallery;
	private ImageAdapter imageAdapter;
	
	public ShortcutsModuleView(Context context, com.evtelor.spark.Module module) {
		super(context, module);
		mModuleIcon.setImageResource(R.drawable.shortcuts_button);
		
		// set module views
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View shortcutsView = inflater.inflate(R.layout.shortcuts_format, null);

	    shortcutsGallery = (Gallery)shortcutsView.findViewById(R.id.shortcuts_gallery);
	    shortcutsGallery.setClickable(true);
	    shortcutsGallery.setGravity(Gravity.LEFT);
	    // The cast requires the module's data model to be a ShortcutsDataModel, as ShortcutsModule
	    // creates it.
	    imageAdapter = new ImageAdapter(inflater, (ShortcutsDataModel) module.getDataModel());
	    shortcutsGallery.setAdapter(imageAdapter);
	    shortcutsGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		// The gallery position also indexes the module's active list, since setActiveList hands
		// that same list to the data model the adapter reads.
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try {
				((ShortcutsModule)mModule).launchShortcut(position);
			}
			catch(Throwable t) {
				Log.error(TAG, "Error launching shortcut", t);
			}
		}
	});
	    
	    shortcutsGallery.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any event after the initial press (move, up or cancel) removes the tint set by
				// ImageAdapter, so the highlight only lasts until the finger moves or lifts;
				// returning false keeps scrolling and item clicks working.
				if(event.getAction() != MotionEvent.ACTION_DOWN)
				{
					if(ImageAdapter.pressed != null) {
						ImageAdapter.pressed.setBackgroundColor(0x00FFFF00);
						ImageAdapter.pressed = null;
					}
				}
				return false;
			}
		});

	    DisplayMetrics dm = Dashboard.getInstance().getDisplayMetrics();
        // Sixteen scaled pixels of top padding, truncated by the cast; for example a scaledDensity
        // of 1.5 gives 24 pixels.
        int tPad = (int)(dm.scaledDensity * 16);
        shortcutsView.setPadding(0, tPad, 0, 0);
	    
		// Index 0 places the gallery ahead of any children already in the content layout.
		mContentLayout.addView(shortcutsView, 0);		
	}

	@Override
	public void onIconClick() {
		try {
			Dashboard db = Dashboard.getInstance();
			Intent settingsIntent = new Intent(db, SettingsActivity.class);
			db.proxyActivity(settingsIntent);
        }
        catch(Throwable t) {
        	Log.error(TAG, "Error in shortcuts icon",t);
        }
		
	}

	@Override
	public void onModuleClick() {} // No action needs to be taken here.

	@Override
	protected void refresh() {
		mLastUpdate = 0;
		try {
			Log.debug(TAG, "Invalidating shorctuts view, should repaint");
			Log.debug(TAG, "Shortcuts model size: "+((ShortcutsDataModel)mModel).size());
			// Makes the gallery call getCount and getView again, so it shows the list most
			// recently set on the data model.
			imageAdapter.notifyDataSetChanged();
		}
		catch(Throwable t) {
			Log.error(TAG,"Error refreshing shortcuts view",t);
		}
		
	}

}
