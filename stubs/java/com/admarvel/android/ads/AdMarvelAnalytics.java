/*
 * Stand-in for the AdMarvel ad SDK's session analytics (an ad service, not rebuilt here): it does nothing.
 */
package com.admarvel.android.ads;

import android.app.Activity;

public class AdMarvelAnalytics {

	public static void onStartSession(Activity activity, String analyticsId) {
	}

	public static void onEndSession(Activity activity) {
	}
}
