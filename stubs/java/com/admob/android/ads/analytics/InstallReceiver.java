/*
 * Stand-in for the AdMob SDK's install-referrer receiver (an ad service, not rebuilt here): it only logs the referrer it is handed.
 */
package com.admob.android.ads.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class InstallReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("InstallReceiver", "referrer: " + intent.getStringExtra("referrer"));
	}
}
