/*
 * Gives each filter a FilterType and a uid drawn from a static counter, and bases equality,
 * hashing and toString on the uid. The public constructor chains to the private one, which takes
 * the next counter value.
 */
package com.evtelor.spark.modules.sports.model;

public class Filter<T> {
    private static final String TAG = Filter.class.getSimpleName();
    /**
     * Shared by all subclasses; it counts constructions, not filters still alive.
     */
    private static int count = 0;

    private int uid;
    private FilterType filterType;

    private Filter() {
        this.uid = count++;
    }

    public Filter(FilterType filterType) {
        this();
        this.filterType = filterType;
    }

    public int getId() {
        return this.uid;
    }

    public FilterType getFilterType() {
        return this.filterType;
    }

    @Override
    public boolean equals(Object o) {
        boolean equal;
        if (this == o) {
            equal = true;
        } else if (!(o instanceof Filter<?>)) {
            equal = false;
        } else {
            Filter<T> other = (Filter<T>) o;
            // Type and other fields are ignored, so two filters are equal only when their uids
            // match.
            equal = this.uid == other.uid;
        }
        return equal;
    }

    @Override
    public int hashCode() {
        // Depends only on uid, which matches equals; uid 3 gives 17*31+3 = 530.
        int result = 17;
        result = 31 * result + this.uid;
        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(TAG);
        builder.append("[");
        builder.append("uid=" + this.uid + ", ");
        builder.append("filterType=" + this.filterType + ", ");
        builder.append("count=" + count);
        builder.append("]");
        return builder.toString();
    }

    public enum FilterType {
        CONTENT, CHANNEL
    }
}
