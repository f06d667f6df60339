/*
 * Stand-in for the MdotM install-referrer receiver (an ad service, not rebuilt here): it only logs the referrer it is handed.
 */
package com.evtelor.spark.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MdotmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("MdotmReceiver", "referrer: " + intent.getStringExtra("referrer"));
	}
}
