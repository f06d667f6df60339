/*
 * Stand-in for the InMobi install tracker (an ad service, not rebuilt here): there is no tracking
 * service to reach, so the request never succeeds and is tried again on the next registration.
 */
package com.evtelor.spark.ads;

import android.content.Context;

public class InMobiAndroidTrackerHTTPRequest {

	public InMobiAndroidTrackerHTTPRequest(Context context, String appId) {
	}

	public boolean setupConnection() {
		return false;
	}
}
