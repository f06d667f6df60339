package com.evtelor.spark;

import com.evtelor.spark.util.Log;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Vector;

/**
 * Most individual bits of dynamic content in Spark are mapped
 * to a specific {DataModel}, which encapsulates the data
 * and the methods to maintain the data. In conjunction with
 * DataModelListeners, structures then take this model and display
 * it on the screen in various ways.
 * 
 * DataModels should provide as many utility methods as possible,
 * so as much logic as possible is encapsulated in the model itself,
 * not in the UI.
 *
 */
public abstract class DataModel {
	/**
	 * Transient, so a Serializable subclass leaves these fields out of its serialized form.
	 */
	protected final transient String TAG = getClass().getSimpleName();
	/**
	 * Listeners are held weakly, so registering does not keep a listener alive. Cleared references
	 * are pruned during every add, remove and notify pass.
	 */
	protected transient Vector<WeakReference<DataModelListener>> listeners;
	
	public DataModel (){
		listeners = new Vector<WeakReference<DataModelListener>>();
	}

	public abstract DataModel clone ();

	/**
	 * Returns true if the listener is present afterwards, including when it was already
	 * registered. Duplicates are found by identity (==), not equals().
	 */
	public boolean addListener (DataModelListener listener) {
		synchronized (listeners) {
			// first see if it's already there
			for (int i = listeners.size() - 1 ; i >= 0 ; i--) {
				WeakReference<DataModelListener> ref = listeners.elementAt(i);
				DataModelListener dml = ref.get();
				if (dml == null) {
					// while we're here, clear out all the dead references
					listeners.remove(i);
				} else if (dml == listener) {
					return true;
				}
			}
			return listeners.add(new WeakReference<DataModelListener>(listener));
		}
	}

	/**
	 * Returns false if the listener was not found, which includes one that has already been
	 * garbage collected.
	 */
	public boolean removeListener (DataModelListener listener) {
		synchronized (listeners) {
			for (int i = listeners.size() - 1 ; i >= 0 ; i--) {
				WeakReference<DataModelListener> ref = listeners.elementAt(i);
				DataModelListener dml = ref.get();
				if (dml == null) {
					// while we're here, clear out all the dead references
					listeners.remove(i);
				} else if (dml == listener) {
					listeners.remove(i);
					ref.clear();
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Calls each {DataModelListener} associated with this model.
	 * Useful maybe after the model has been filled with different data.
	 */
	public void notifyModelListeners () {
		// Listeners run on the caller's thread while the list lock is held, newest first. A
		// listener that throws is logged and does not stop the others.
		synchronized (listeners) {
			for (int i = listeners.size() - 1 ; i >= 0 ; i--) {
				WeakReference<DataModelListener> ref = listeners.elementAt(i);
				DataModelListener dml = ref.get();
				if (dml == null) {
					// while we're here, clear out all the dead references
					listeners.remove(i);
				} else {
					try {
						dml.onModelUpdate();
					} catch (Throwable t) {
						Log.error(TAG, "Error notifying model listener", t);
					}
				}
			}
		}		
	}
	
	/**
	 * Loads a cached version of this model.
	 * 
	 * TODO: implement caching infrastructure
	 * 
	 * @return false if a cached version is not availible
	 */
	public boolean loadFromCache () {
		if (this instanceof Serializable) {
		}
		return false;
	}
	
	/**
	 * Place a serialized copy of this model into cache
	 * @return false if there was some problem doing so
	 */
	public boolean saveToCache () {
		if (this instanceof Serializable) {
		}
		return false;
	}
}
