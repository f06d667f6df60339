package com.evtelor.spark.os;

import android.content.Context;
import android.content.Intent;

/**
 * Intent that starts the update service.
 */
public class UpdateIntent extends Intent {
	
	/**
	 * Explicit intent targeting UpdateService; pass it to startService().
	 */
	public UpdateIntent(Context context) {

		super(context, UpdateService.class);
	}
}
