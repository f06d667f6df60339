/*
 * Callback that receives a ContentUpdateEvent when a requested resource arrives or fails.
 */
package com.evtelor.spark.util;

public interface ContentUpdateListener {
	public void onContentUpdate(ContentUpdateEvent contentUpdate);
}
