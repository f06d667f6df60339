/*
 * Holds the ordered list of Facebook posts behind the module's model, with position-based insert,
 * append, trim and lookup. clone returns a new model whose list is a shallow copy, so views can
 * read a snapshot holding the same post objects while the module keeps changing the original list.
 */
package com.evtelor.spark.modules.facebook;

import com.evtelor.spark.DataModel;
import com.evtelor.spark.util.Log;

import java.io.Serializable;
import java.util.Vector;

public class FacebookDataModel extends DataModel implements Serializable {
	private static final long serialVersionUID = 1L;

	protected transient Vector<FacebookPost> posts;
	
	public FacebookDataModel() {
		posts = new Vector<FacebookPost>();
	}
	
	@Override
	public DataModel clone() {
		FacebookDataModel clone = null;
		try {
			clone = new FacebookDataModel();
			clone.posts = (Vector<FacebookPost>)posts.clone();
		} catch (Throwable t) {
			Log.error("DataModel", "Error in clone()", t);
		}
		return clone;
	}
	
	public void insertElementAt(FacebookPost fbPost, int location) {
		if (fbPost != null) {
			posts.insertElementAt(fbPost, location);
		}
	}
	
	public void append(FacebookPost fbPost) {
		if (fbPost != null) {
			posts.addElement(fbPost);
		}
	}
	
	/**
	 * Removes the element at index length until at most length posts remain. For example, 23 posts
	 * trimmed to 20 lose indexes 20, 21 and 22, and a length of 0 empties the list.
	 */
	public void trimToLength(int length) {
		while (posts.size() > length) {
			posts.removeElementAt(length);
		}
	}
	
	public int size() {
		return posts.size();
	}
	
	public FacebookPost elementAt(int location) {
		return posts.elementAt(location);
	}
}
