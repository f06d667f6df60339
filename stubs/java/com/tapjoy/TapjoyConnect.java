/*
 * Stand-in for the Tapjoy SDK's connection (an ad service, not rebuilt here): it does nothing.
 */
package com.tapjoy;

import android.content.Context;

public class TapjoyConnect {

	public static void onCreate(Context context) {
	}

	public static void onDestroy() {
	}
}
