/*
 * Holds one post's title, message and epoch-seconds timestamp in public fields that the
 * constructor sets.
 */
package com.evtelor.spark.modules.social;

/**
 * One status post of the user's own, shown on the Social tile.
 */
public class SocialPost {

	public String title;
	public String message;
	// Seconds since the epoch
	public int timestamp;

	public SocialPost(String title, String message, int timestamp) {
		this.title = title;
		this.message = message;
		this.timestamp = timestamp;
	}
}
