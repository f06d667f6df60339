/*
 * Stand-in for the Papaya offers SDK (an ad service, not rebuilt here): it does nothing.
 */
package com.papaya.offer;

import android.content.Context;

public class PPYOffers {

	public interface Config {
		String getApiKey();
		String getPreferredLanguage();
	}

	public static void initWithConfig(Context context, Config config) {
	}
}
