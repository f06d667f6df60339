/*
 * Holds one timeline post: its id, author uid, display title, text, time in epoch seconds and
 * source, plus a link cut from the text and an avatar bitmap. Posts are built from a JSON object
 * by parseFromJSON. The avatar is not serialized, so it is taken from TWThumbCache at construction
 * and again after deserialization. setTitle and setAvatar let the module patch posts in place once
 * profiles and thumbs arrive.
 */
package com.evtelor.spark.modules.twitter;

import android.graphics.Bitmap;

import com.evtelor.spark.social.TWThumbCache;
import com.evtelor.spark.util.Log;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import org.json.JSONObject;

public class TwitterPost implements Serializable {
    private static final transient String TAG = "TwitterPost";
    
    private static final long serialVersionUID = 1L;

    // ******************************************************************************
    // news fields
    // ******************************************************************************
    public String postid;
    /**
     * Author id; the module matches profiles and thumbs to posts by this value.
     */
    public String uid;
    /**
     * Starts as the entry's screen_name and is replaced by the profile's screen name in
     * onProfileRetrieved.
     */
    public String title;
    public String message;
    public transient String embedLink;
    /**
     * Seconds since the epoch; the view factory multiplies it by 1000 before comparing it with the
     * clock.
     */
    public int    timestamp;
    public String source;
    
    // ******************************************************************************
    // thumbnail 
    // - not serialized (loaded from the thumb cache when needed)
    // ******************************************************************************
    // user info
    public transient Bitmap avatar;
    
    public TwitterPost(String postid, String uid, String title, String message, int timestamp, String source) {
        this.postid = postid;
        this.uid = uid;
        this.title = title;
        this.message = message;
        this.embedLink = getEmbeddedLink(this.message);
        this.timestamp = timestamp;
        this.source = source;
        loadAvatar();
    }
    
    /**
     * Returns null after logging when any of the six keys is missing or has the wrong type, so
     * callers must skip null results; created_at must be numeric for getInt.
     */
    static public TwitterPost parseFromJSON(JSONObject obj) {
        TwitterPost post = null;
        try {
            String postid = obj.getString("id");
            String uid = obj.getString("user_id");
            String title = obj.getString("screen_name");
            String message = obj.getString("text");
            int timestamp = obj.getInt("created_at");
            String source = obj.getString("source");
            post = new TwitterPost(postid, uid, title, message, timestamp, source);
        } catch (Throwable t) {
            Log.error(TAG, "Error decoding TwitterPost from JSON", t);
            post = null;
        }
        return post;
    }
    
    public void setTitle(String title) {
        this.title = title;
    }
    
    public void setAvatar(Bitmap bitmap) {
        this.avatar = bitmap;
    }
    
    /**
     * Leaves an avatar that is already set untouched, and leaves it null when the cache has no
     * thumb for the uid; the view then shows its default image.
     */
    private void loadAvatar() {
        try {
            if (avatar == null) {
                TWThumbCache tCache = TWThumbCache.getInstance();
                if (tCache.hasThumb(uid)) {
                    avatar = tCache.getThumb(uid);
                }
            }
        } catch (Throwable t) {
            Log.error(TAG, "Error loading avatar", t);
        }
    }
    
    /**
     * Takes the text from the first occurrence of http up to the next space, or to the end: for
     * "see httpX now" it returns "httpX". Text without http gives null, and null text throws
     * inside the try, which also gives null.
     */
    private static String getEmbeddedLink(String text) {
        try {
            int index = text.indexOf("http");
            if (index != -1) {
                String link = text.substring(index);
                index = link.indexOf(" ");
                if (index != -1) {
                    return link.substring(0,index).trim();
                }
                else {
                    return link.trim();
                }
            }
        } catch (Throwable t) {
            Log.error(TAG, "Error in getEmbeddedLink", t);
        }
        return null;
    }
    
    // handle serialization of post data in TwitterPost object
    private void readObject(ObjectInputStream in) throws
    IOException, ClassNotFoundException {
        try {
            // Restores the serialized fields first, because loadAvatar needs uid to look up the
            // thumb.
            in.defaultReadObject();
            loadAvatar();
        } catch (Throwable t) {
            Log.error(TAG, "Error deserializing TwitterPost", t);
        }
    }
}
