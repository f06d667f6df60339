/*
 * Keeps an ordered list of social posts for the DataModel framework. Callers add posts at the
 * front or back, read them by index, and cut the list short, and null posts are dropped.
 */
package com.evtelor.spark.modules.social;

import com.evtelor.spark.DataModel;
import com.evtelor.spark.util.Log;

import java.util.Vector;

public class SocialDataModel extends DataModel {
	
	protected transient Vector<SocialPost> posts = new Vector<SocialPost>();

	@Override
	public DataModel clone() {
		SocialDataModel clone = null;
		try {
			clone = new SocialDataModel();
			// Vector.clone copies the list but shares the SocialPost objects, so the copy can be
			// reordered or trimmed without changing this model.
			clone.posts = (Vector<SocialPost>) posts.clone();
		} catch (Throwable t) {
			Log.error("DataModel", "Error in clone()", t);
			clone = null;
		}
		return clone;
	}
	
	public void insertElementAt(SocialPost post, int location) {
		if (null != post) {
			posts.insertElementAt(post, location);
		}
	}

	
	public void append(SocialPost post) {
		if (null != post) {
			posts.addElement(post);
		}
	}

	
	/**
	 * Each pass removes the element at index length: with size 3 and length 1, index 1 is removed
	 * twice, leaving only the first post.
	 */
	public void trimToLength(int length) {
		while (posts.size() > length) {
			posts.removeElementAt(length);
		}		
	}

	
	public int size() {
		return posts.size();
	}

	
	public SocialPost elementAt(int location) {
		return posts.elementAt(location);
	}

}
