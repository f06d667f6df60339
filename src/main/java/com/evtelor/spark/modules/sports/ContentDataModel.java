package com.evtelor.spark.modules.sports;

import com.evtelor.spark.DataModel;
import com.evtelor.spark.modules.sports.model.Filter;
import com.evtelor.spark.modules.sports.model.FilteredModel;
import com.evtelor.spark.util.Log;

import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Holds the full record list and one FilteredModel per filter.
 */
public class ContentDataModel<T> extends DataModel {

	private static final String TAG = ContentDataModel.class.getSimpleName();
	
	private List<T> records;
	private Map<Filter<T>, FilteredModel<T>> recordMap;
	private Filter<T> defaultFilter;
	
	
	public ContentDataModel() {
		
		this.records = new Vector<T>();
		// Hashtable rejects null keys, which is why getFilteredRecords checks for a null filter.
		this.recordMap = new Hashtable<Filter<T>, FilteredModel<T>>();
		
	}
	
	public ContentDataModel(List<T> records) {
		
		this.recordMap = new Hashtable<Filter<T>, FilteredModel<T>>();
		setRecords(records);
	}

	/**
	 * Returns null for a null filter. Filters that are equal by equals and hashCode share one
	 * cached model. A new model starts with a CONTENT filter and an empty list.
	 */
	public FilteredModel<T> getFilteredRecords(Filter<T> filter) {
		
		FilteredModel<T> retval = null;
		
		if (filter != null) {
			retval = this.recordMap.get(filter);
			if (retval == null) {
				Filter<T> tmpFilter = new Filter<T>(Filter.FilterType.CONTENT); 
				retval = new FilteredModel<T>(tmpFilter, new Vector<T>());
				recordMap.put(filter, retval);
			}
		}
		
		return retval;
	}

	public List<T> getAllRecords() {
		
		// Read-only view that still reflects later changes to the list.
		return Collections.unmodifiableList(this.records);
	}

	/**
	 * The first call adopts the caller's list without copying it. Later calls copy into the
	 * existing list, so records must then be non-null; the list already held stays as it is.
	 */
	public void setRecords(List<T> records) {
		if (this.records == null) {
			if (records == null) {
				this.records = new Vector<T>();				
			}
			else {
				this.records = records;
			}
		}
		else if (records != this.records) {
			this.records.removeAll(this.records);
			this.records.addAll(records);
		}
		
		notifyModelListeners();
	}

	/**
	 * A null record is rejected with false, and no listeners are notified.
	 */
	public boolean add(T record) {

		boolean retval = false;

		if (record == null) {
			retval = false;
		}
		else {
			retval = this.records.add(record);
			notifyModelListeners();
		}

		return retval;
	}

	/**
	 * Removes the element at the specified position in this Model.
	 * Shifts any subsequent elements to the left (subtracts one from their indices).
	 * Returns the element that was removed from the list.
	 * 
	 * @param index position of the element to remove
	 * @return the removed element, or null on error
	 */
	public T remove(int index) {

		T retval = null;

		try{
			// An out-of-range index is logged, returns null and notifies no one.
			retval = this.records.remove(index);
			notifyModelListeners();
		} catch (Exception e) {
			Log.error(TAG, "Error removing Record at index="+index,e);
		}

		return retval;
	}

	/**
	 * Removes the first occurrence in this List of the specified Model.
	 * If the List does not contain the Model, it is unchanged.
	 * 
	 * @param record
	 * @return boolean true for success
	 */
	public boolean remove(T record) {

		boolean retval = false;

		retval = this.records.remove(record);

		// Listeners are notified only when something was actually removed.
		if (retval)
			notifyModelListeners();

		return retval;
	}

	public Filter<T> getDefaultFilter() {
		return defaultFilter;
	}

	public void setDefaultFilter(Filter<T> defaultFilter) {
		this.defaultFilter = defaultFilter;
	}

	@Override
	public DataModel clone() {
		//TODO: implement
		return null;
	}

	@Override
	public boolean loadFromCache() {
		//TODO: implement
		return false;
	}

	@Override
	public boolean saveToCache() {
		//TODO: implement
		return false;
	}

}
