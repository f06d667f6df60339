/*
 * Holds a list of records with the Filter that produced them, plus the time of the last full
 * replacement. The public constructor always leaves a non-null list, but the protected one leaves
 * it null, so every mutator checks for null. Readers get a read-only view from getRecords and make
 * changes through the methods here.
 */
package com.evtelor.spark.modules.sports.model;

import com.evtelor.spark.DataModel;
import com.evtelor.spark.util.Log;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class FilteredModel<T> extends DataModel {
    private static final String TAG = FilteredModel.class.getSimpleName();

    private Filter<T> filter;
    protected List<T> records;

    /**
     * Stays -1 until replaceRecords first finishes without an exception; addAll, removeAll,
     * retainAll and clear never update it.
     */
    private long lastModelUpdateTime = -1;

    protected FilteredModel() {
        super();
    }

    public FilteredModel(Filter<T> filter, List<T> records) {
        this();
        this.filter = filter;
        // A passed list is kept by reference, not copied, so the caller and this model see each
        // other's changes.
        this.records = records == null ? new Vector<T>() : records;
    }

    public List<T> getRecords() {
        return this.records != null ? Collections.unmodifiableList(this.records) :
            this.records;
    }

    public boolean replaceRecords(List<T> newRecords) {
        boolean retval = false;

        try {
            if (this.records == null) {
                if (newRecords != null) {
                    // With no list yet, the given list is adopted as it is.
                    this.records = newRecords;
                    retval = true;
                }
            } else {
                // Old entries are dropped before new ones are added, so the result is true if
                // anything was either removed or added.
                if (!this.records.isEmpty()) {
                    retval = this.records.removeAll(this.records);
                }
                retval |= this.records.addAll(newRecords);
            }
            // Runs even when nothing changed; an exception skips it and leaves the result as of
            // the last step that finished.
            setLastModelUpdateTime(System.currentTimeMillis());
        } catch (Exception e) {
            Log.error(TAG, "Error modifying record list", e);
        }

        return (retval);
    }

    public boolean addAll(List<T> newRecs) {
        if (this.records == null) {
            this.records = new Vector<T>();
        }
        return this.records.addAll(newRecs);
    }

    public boolean removeAll(List<T> removeRecs) {
        return this.records != null ? this.records.removeAll(removeRecs) : false;
    }

    public boolean retainAll(List<T> retainRecs) {
        return this.records != null ? this.records.retainAll(retainRecs) : false;
    }

    public void clear() {
        if (this.records != null) {
            this.records.clear();
        }
    }

    public boolean hasRecords() {
        return this.records != null && !this.records.isEmpty();
    }

    public Filter<T> getFilter() {
        return this.filter;
    }

    public long getLastModelUpdateTime() {
        return this.lastModelUpdateTime;
    }

    protected void setLastModelUpdateTime(long time) {
        this.lastModelUpdateTime = time;
    }

    @Override
    public DataModel clone() {
        return null;
    }

    @Override
    public boolean loadFromCache() {
        return super.loadFromCache();
    }

    @Override
    public boolean saveToCache() {
        return super.saveToCache();
    }
}
