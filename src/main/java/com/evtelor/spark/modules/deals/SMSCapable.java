/*
 * Lets a deal screen share by SMS, supplying its activity, progress dialog and shortening-reply
 * listener.
 */
package com.evtelor.spark.modules.deals;

import android.app.Activity;
import android.app.ProgressDialog;

public interface SMSCapable {

	public Activity         getActivity();
	public ProgressDialog   getProgressDialog();
	public void             setProgressDialog(ProgressDialog pd);
	public TinyURLContentUpdateListener getTinyURLUpdateListener();
}
