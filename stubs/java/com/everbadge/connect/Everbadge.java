/*
 * Stand-in for the Everbadge SDK's tracking activity (an ad service, not rebuilt here): it finishes at once.
 */
package com.everbadge.connect;

import android.app.Activity;
import android.os.Bundle;

public class Everbadge extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
