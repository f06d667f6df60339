/*
 * Base class for a dashboard module that builds its own view lazily and registers itself for
 * scheduled updates. getDashboardView creates the view through generateDashboardView and keeps it
 * only through a soft reference, so it is rebuilt if memory pressure clears it. Each call also
 * sets uiHandler and schedules the module with UpdateService, which then drives update().
 * mUpdateTime is shared by update, markLastUpdated and getLastUpdated.
 */
package com.evtelor.spark;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;

import com.evtelor.spark.os.ActivityResultListener;
import com.evtelor.spark.os.UpdateIntent;
import com.evtelor.spark.os.UpdateService;
import com.evtelor.spark.util.Log;

import java.lang.ref.SoftReference;

public abstract class Module implements Updateable, ActivityResultListener {
	protected final String TAG = getClass().getSimpleName();

	/**
	 * Contains view specific to this module on the dashboard grid screen
	 */
	protected SoftReference<View> dashboardViewRef;
	protected DataModel mDataModel;
	/**
	 * -1 means never updated; update and markLastUpdated both overwrite it with the current
	 * wall-clock time in milliseconds.
	 */
	protected long mUpdateTime = -1;
	public Handler uiHandler;
	
	public View getDashboardView (LayoutInflater inflater) {
		View view = null;
		
		// A new Handler is made on every call and is bound to the calling thread's looper, so call
		// this on the UI thread; uiHandler stays null until the first call.
		this.uiHandler = new Handler();
		
		if (dashboardViewRef != null) {
			view = dashboardViewRef.get();
		}
		
		// Regenerates on the first call or after the soft reference was cleared; if generation
		// throws, the error is logged, the old reference is kept, and null is returned.
		if (view == null) {
			try {
				view = generateDashboardView(inflater);
				dashboardViewRef = new SoftReference<View>(view);
			} catch (Throwable t) {
				Log.error(TAG, "ERROR generating dashboard view", t);
			}
		}
		
		// bind to the UpdateService even when the view already existed
		try {
			Log.debug(TAG, "Binding to UpdateService"+ this);
			UpdateService.scheduleUpdateable(this);
			Context context = inflater.getContext();
			context.startService(new UpdateIntent(context));
		} catch (Throwable t) {
			Log.error(TAG, "Error binding to UpdateService", t);
		}
		
		bindToUpdateService(inflater.getContext());
		
		return view;
	}
	
	protected abstract View generateDashboardView (LayoutInflater inflater);
	
	protected View getViewIfAvailable () {
		return (dashboardViewRef != null) ? dashboardViewRef.get() : null;
	}
	
	protected void bindToUpdateService (Context context) {
		try {
			Log.debug(TAG, "Binding to UpdateService"+ this);
			UpdateService.scheduleUpdateable(this);
			context.startService(new UpdateIntent(context));
		} catch (Throwable t) {
			Log.error(TAG, "Error binding to UpdateService", t);
		}
	}
	
	protected void unbindFromUpdateService () {
		try {
			Log.debug(TAG, "Unbinding from UpdateService "+ this);
			UpdateService.cancelUpdateable(this);
		} catch (Exception e) {
			Log.error(TAG, "Error uninding from  UpdateService", e);
		}		
	}
	
	public DataModel getDataModel () {
		return mDataModel;
	}
	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}	

	@Override
	public long getLastUpdated () {
		return mUpdateTime;
	}
	
	public void markLastUpdated () {
		mUpdateTime = System.currentTimeMillis();
	}
	
	@Override
	public int getUpdateFrequency(int setting) {
		return -1;
	}

	@Override
	public void update() {
		mUpdateTime = System.currentTimeMillis();
	}
}
