/*
 * Keeps an ordered list of posts that callers insert into, append to, trim and read by index;
 * clone returns a separate list holding the same post objects.
 */
package com.evtelor.spark.modules.twitter;

import com.evtelor.spark.DataModel;
import com.evtelor.spark.util.Log;

import java.io.Serializable;
import java.util.Vector;

public class TwitterDataModel extends DataModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so the list is left out when the model is serialized.
     */
    protected transient Vector<TwitterPost> posts
		= new Vector<TwitterPost>();

    public TwitterDataModel() {
	super();
    }

    @Override
    public DataModel clone() {
	TwitterDataModel clone = null;
	try {
	    clone = new TwitterDataModel();
	    // Vector.clone copies only the list; the original and the copy share the post objects.
	    clone.posts = (Vector<TwitterPost>)posts.clone();
	} catch (Throwable t) {
	    Log.error("DataModel", "Error in clone()", t);
	    clone = null;
	}
	return(clone);
    }

    public void insertElementAt(TwitterPost post, int location) {
	// Null posts are skipped, here and in append.
	if (post != null) {
	    posts.insertElementAt(post, location);
	}
    }

    public void append(TwitterPost post) {
	if (post != null) {
	    posts.addElement(post);
	}
    }

    public void trimToLength(int length) {
	// Removes the element at index length until the size matches: five posts trimmed to 3 lose
	// indexes 3 and 4.
	while(posts.size() > length) {
	    posts.removeElementAt(length);
	}
    }

    public int size() {
	return(posts.size());
    }

    public TwitterPost elementAt(int location) {
	return(posts.elementAt(location));
    }
}
