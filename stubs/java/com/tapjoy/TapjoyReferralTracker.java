/*
 * Stand-in for the Tapjoy SDK's install-referrer receiver (an ad service, not rebuilt here): it only logs the referrer it is handed.
 */
package com.tapjoy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class TapjoyReferralTracker extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("TapjoyReferralTracker", "referrer: " + intent.getStringExtra("referrer"));
	}
}
