/*
 * A single feed item. parseFromJSON reads the source id, message, counts, time and first
 * attachment, and takes the title from the profile cache when a profile is there. The constructor
 * stores the first URL found in the message as embedLink and loads the avatar from the thumb
 * cache. Both fields are transient: readObject reloads the avatar after deserialization, while
 * embedLink stays null.
 */
package com.evtelor.spark.modules.facebook;

import android.graphics.Bitmap;

import com.evtelor.spark.social.FBProfile;
import com.evtelor.spark.social.FBProfileCache;
import com.evtelor.spark.social.FBThumbCache;
import com.evtelor.spark.util.Log;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookPost implements Serializable {
	private final static transient String TAG = "FacebookPost";
	private static final long serialVersionUID = 1L;
	public transient String embedLink;
	public String uid;
	public String title;
	public String message;
	public String link;
	public String linkText;
	public int comments;
	public int likes;
	public int timestamp;
	public transient Bitmap avatar;
	
	public FacebookPost(String source_id, 
						String title, 
						String message, 
						String link, 
						String linkText, 
						int comments, 
						int likes, 
						int timestamp) {
		this.uid = source_id;
		this.title = title;
		this.message = message;
		this.link = link;
		this.linkText = linkText;
		this.comments = comments;
		this.likes = likes;
		this.timestamp = timestamp;
		
		embedLink = FacebookPost.getEmbeddedLink(message);
		loadAvatar();
	}
	
	public static FacebookPost parseFromJSON(JSONObject obj) {
		FacebookPost fbPost = null;
		
		try {
			// source_id and time are required; org.json throws when either is absent, and the
			// catch then returns null.
			String source_id = obj.getString("source_id");
			String title = null;
			// A missing message becomes "", so getEmbeddedLink never receives null from this path.
			String message = obj.has("message") ? obj.getString("message") : "";
			String link = null;
			String linkText = null;
			int comments = obj.has("comment_count") ? obj.getInt("comment_count") : 0;
			int likes = obj.has("like_count") ? obj.getInt("like_count") : 0;
			int timestamp = obj.getInt("time");

			// The title starts null. If no profile is cached it stays null until
			// onProfileRetrieved sets it.
			if (title == null) {
				FBProfileCache pCache = FBProfileCache.getInstance();
				if (pCache.hasProfile(source_id)) {
					FBProfile profile = pCache.getProfile(source_id);
					title = profile.name;
				}
			}
			
			JSONArray jsonLink = null;
			// Each attachment is a string holding a JSON array. Only one kind is read, in the
			// order link, video, photo, and only its first element is used.
			if (obj.has("link")) {
				jsonLink = new JSONArray(obj.getString("link"));
			} else if (obj.has("video")) {
				jsonLink = new JSONArray(obj.getString("video"));
			} else if (obj.has("photo")) {
				jsonLink = new JSONArray(obj.getString("photo"));
			};
			
			if (jsonLink != null && jsonLink.length() > 0) {
				JSONObject attachment = jsonLink.getJSONObject(0);
				if (attachment.has("href")) {
					link = attachment.getString("href");
					// linkText is set only when the attachment has an href. The post's own title
					// is preferred over the attachment's text.
					if (obj.has("title")) {
						linkText = obj.getString("title");
					} else if (attachment.has("text")) {
						linkText = attachment.getString("text");
					}
				}
			}
			
			fbPost = new FacebookPost(source_id, title, message, link, linkText, comments, likes, timestamp);
		} catch (Throwable t) {
			Log.error(TAG, "Error decoding FacebookPost from JSON", t);
		}

		return fbPost;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setAvatar(Bitmap bitmap) {
		this.avatar = bitmap;
	}
	
	private void loadAvatar() {
		try {
			if (this.avatar == null) {
				FBThumbCache fbCache = FBThumbCache.getInstance();
				if (fbCache.hasThumb(uid)) {
					this.avatar = fbCache.getThumb(uid);
				}
			}
		} catch (Throwable t) {
			Log.error(TAG, "Error loading avatar", t);
		}
	}
	
	/**
	 * The link runs from the first "http" to the next space. For example, "abc httpxyz def" gives
	 * "httpxyz", and a message without "http" gives null.
	 */
	private static String getEmbeddedLink(String msg) {
		try {
			int index = msg.indexOf("http");
			if (index != -1) {
				String link = msg.substring(index);
				index = link.indexOf(" ");
				if (index != -1) {
					link = link.substring(0, index);
				}
				
				// trim strips a trailing newline or tab when no space ended the link.
				return link.trim();
			}
		} catch (Throwable t) {
			Log.error(TAG, "Error in getEmbeddedLink", t);
		}
		
		return null;
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		try {
			in.defaultReadObject();
			
			// The avatar is not serialized, so it is looked up in the thumb cache again after the
			// fields are read.
			loadAvatar();
		} catch (Throwable t) {
			Log.error(TAG, "Error deserializing FacebookPost", t);
			// A post that did not read whole is not handed on.
			throw new IOException(t);
		}
	}
}
