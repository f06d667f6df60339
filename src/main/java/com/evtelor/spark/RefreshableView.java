package com.evtelor.spark;

import android.content.Context;
import android.os.Handler;
import android.widget.FrameLayout;

import com.evtelor.spark.util.Log;

/**
 * {RefreshableView} is any view element that displays content that comes
 * from somewhere other than it's own memory. Views that implement this
 * base class promise to:
 * 
 * 1. listen for any {DataModel} events
 * 2. refresh it's display when the {refresh()} method is called externally 
 */
public abstract class RefreshableView extends FrameLayout implements
		DataModelListener {
	private static final String TAG = RefreshableView.class.getSimpleName();
	
	/**
	 * Call {refresh()} on this handler's thread.
	 */
	protected Handler mHandler;
	protected Runnable mRefreshRunnable;
	protected DataModel mModel;
	protected long mLastUpdate;
	
	public RefreshableView(Context context, DataModel model) {
		super(context);
		// The handler is bound to the constructing thread's Looper, so refresh() runs on that
		// thread.
		mHandler = new Handler();
		mModel = model;
		if (mModel != null) {
			if (!mModel.addListener(this)) {
				Log.error(TAG, "Could not add DataModelListener");
			}
		}
		
		mRefreshRunnable = new Runnable() {
			@Override
			public void run() {
				// Set before refresh(), so the timestamp advances even when refresh() throws.
				mLastUpdate = System.currentTimeMillis();
				try {
					refresh();
				} catch (Throwable t) {
					Log.error(TAG, "Error in refresh", t);
				}
			}
		};
	}

	protected abstract void refresh();
	
	/**
	 * May be called from any thread; the refresh is posted to mHandler rather than run inline.
	 */
	@Override
	public void onModelUpdate () {
		if (mHandler != null) {
			mHandler.post(mRefreshRunnable);
		}
	}
	
	public DataModel getModel () { return mModel; }
}
