/*
 * Base class for the sports updateables: it registers itself with UpdateService, starts that
 * service, and reports a fixed update frequency and the time of its last update. mLastUpdated is
 * -1 until update() first runs, then the wall-clock time in milliseconds of the latest call.
 */
package com.evtelor.spark.modules.sports;

import android.content.Context;

import com.evtelor.spark.Updateable;
import com.evtelor.spark.os.ActivityResultListener;
import com.evtelor.spark.os.UpdateIntent;
import com.evtelor.spark.os.UpdateService;
import com.evtelor.spark.util.Log;

public abstract class SubModuleUpdateable
		implements
			Updateable,
			ActivityResultListener {
	public static final int DEFAULT_FREQ = 10;
	private static final String TAG = SubModuleUpdateable.class.getSimpleName();

	private int updateFreq = DEFAULT_FREQ;
	private long mLastUpdated = -1;
	private Context context;

	public SubModuleUpdateable(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return this.context;
	}

	protected void bindToUpdateService(Context context) {
		try {
			Log.debug(TAG, "Binding to UpdateService" + this);
			UpdateService.scheduleUpdateable(this);

			// Any failure while scheduling or starting the service, an Error included, is logged
			// rather than thrown, so the caller carries on even if the updateable was not
			// registered.
			context.startService(new UpdateIntent(context));
		} catch (Throwable t) {
			Log.error(TAG, "Error binding to UpdateService", t);
		}
	}

	protected void unbindFromUpdateService() {
		try {
			Log.debug(TAG, "Unbinding from UpdateService " + this);
			UpdateService.cancelUpdateable(this);
		} catch (Exception e) {
			Log.error(TAG, "Error uninding from  UpdateService", e);
		}
	}

	@Override
	public long getLastUpdated() {
		return this.mLastUpdated;
	}

	@Override
	public int getUpdateFrequency(int mode) {
		return this.updateFreq;
	}

	public void setUpdateFrequency(int updateFreq) {
		this.updateFreq = updateFreq;
	}

	@Override
	public void update() {
		mLastUpdated = System.currentTimeMillis();
	}

}
