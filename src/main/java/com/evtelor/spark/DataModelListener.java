/*
 * Callback that DataModel.notifyModelListeners invokes on each live listener.
 */
package com.evtelor.spark;

public interface DataModelListener {
	public void onModelUpdate ();
}
