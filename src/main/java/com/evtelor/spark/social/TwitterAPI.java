/*
 * Wraps the app's Twitter service endpoints in one shared instance. Each public request method
 * builds a parameter map, and queueRequest adds the stored token, secret and user id before
 * passing it to ContentManager with the caller's listener. Login state lives in the credentials
 * map, which is read from and written to a Base64-encoded "twitter.credentials" preference. Saving
 * re-reads that preference, so the map always mirrors what is stored. Registered listeners get
 * "authenticated" property changes on load and clear. Errors raised before a request is queued are
 * logged and reported to the callback as a fixed status-500 event.
 */
package com.evtelor.spark.social;

import com.evtelor.spark.util.Base64;
import com.evtelor.spark.util.ContentManager;
import com.evtelor.spark.util.ContentUpdateEvent;
import com.evtelor.spark.util.ContentUpdateListener;
import com.evtelor.spark.util.Log;
import com.evtelor.spark.util.PreferencesManager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/** Singleton Twitter API wrapper */
public class TwitterAPI implements SocialAPI {

    /**
     * Property name and old/new values carried in the PropertyChangeEvents sent by
     * notifyListeners.
     */
    public static final String PROP_AUTHENTICATED = "authenticated";
    public static final String STATE_UNVERIFIED = "unverified";
    public static final String STATE_VERIFIED = "verified";

    // Singleton api interface
    private static TwitterAPI singleton = null;

    private static String TAG = "social.TwitterAPI";

    // Map of login token/secrets
    private Map<String, String> credentials;
    /**
     * Sent to a callback whenever its request could not be queued. The same instance, with null
     * fields and code 500, is reused for every failure.
     */
    private ContentUpdateEvent errorEvent = new ContentUpdateEvent(null, null, null, 500);

    // List of property change listeners
    private Vector<PropertyChangeListener> listeners = new Vector<PropertyChangeListener>();

    /** Private constructor for singleton */
    private TwitterAPI() {

        // Attempt to load saved credentials
        loadCredentials();
    }

    /** Fetches this singleton instance of TwitterAPI
     *
     *@return Singleton instance of TwitterAPI
     */
    public static TwitterAPI getInstance() {

        // The first call builds the instance, and its constructor loads any saved credentials.
        if (singleton == null) {
            singleton = new TwitterAPI();
        }

        return singleton;
    }

    /** Adds a property change listener so that UI can be updated
     *  when the authentication state changes
     *
     *@param listener Property change listener to add
     */
    public void addListener(PropertyChangeListener listener) {

        if (listener != null) {
            // The contains check keeps each listener in the list once, so it hears each change
            // only once.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /** Removes a property change listener
     *
     *@param listener Property change listener to remove
     */
    public void removeListener(PropertyChangeListener listener) {

        if (listener != null) {
            if (listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }
    }

    /** Implementation functions */

    /** Loads credentials from the preferences manager */
    private void loadCredentials() {

        try {

            PreferencesManager pm = PreferencesManager.getInstance();
            // A null or empty value means nothing is saved. clearCredentials stores null.
            String value = pm.getPreference("twitter.credentials");

            if (value != null && !value.isEmpty()) {

                Map<String, String> credentials = new HashMap<String, String>();
                // Splits only at a comma that starts the next "key=", so a value may hold commas.
                String[] entries = Base64.decodeString(value).split(",(?=\\w+=)");

                for (int i = 0; i < entries.length; i++) {

                    // The limit of 2 keeps any later '=' inside the value. Together with the
                    // lookahead split, decoded "id=1,token=a,b,name=x" gives id "1", token "a,b"
                    // and name "x".
                    String[] keyvalue = entries[i].split("=", 2);
                    credentials.put(keyvalue[0], keyvalue[1]);
                }

                // The map is built in a local variable and assigned only after every entry has
                // parsed. A parse failure therefore leaves the previous credentials in place.
                this.credentials = credentials;

                Log.info(TAG, "Twitter credentials loaded");
                // Fires unverified to verified on every successful load, including each
                // saveCredentials. The constructor's load reaches no one, because the listener
                // list is still empty then.
                notifyListeners(PROP_AUTHENTICATED, STATE_UNVERIFIED, STATE_VERIFIED);
            }

        } catch (Throwable t) {
            Log.error(TAG, "Error loading twitter credentials", t);
        }
    }

    /** Saves credentials to the preferences manager
     *
     *@param id Twitter user ID
     *@param token Twitter token
     *@param tokenSecret Twitter secret
     *@param screenName Twitter screen name
     *@param name Twitter login name
     *@param profileImageUrl Twitter profile image url
     */
    public void saveCredentials(String id
            , String token
            , String tokenSecret
            , String screenName
            , String name
            , String profileImageUrl) {

        try {

            // Only these three values are required. A null screenName, name or profileImageUrl is
            // concatenated as the text "null", which the getters later return.
            if (id == null || token == null || tokenSecret == null) {
                // Error is still caught by the Throwable handler below, so the call only logs and
                // nothing is stored.
                throw new Error("Null parameter sent to saveCredentials");
            }

            String idPart = "id=" + id;
            String tokenPart = "token=" + token;
            String tokenSecretPart = "token_secret=" + tokenSecret;
            String screenNamePart = "screen_name=" + screenName;
            String namePart = "name=" + name;
            String profileImageUrlPart = "profile_image_url=" + profileImageUrl;

            // Must stay in the key=value, comma-joined form that loadCredentials parses, e.g.
            // "id=7,token=t,token_secret=s,...".
            String value = 
                idPart + ","
                + tokenPart + ","
                + tokenSecretPart + ","
                + screenNamePart + ","
                + namePart + ","
                + profileImageUrlPart;

            value = Base64.encodeString(value);
            PreferencesManager pm = PreferencesManager.getInstance();
            pm.setPreference("twitter.credentials", value);

            Log.info(TAG, "Twitter credentials saved");

            // Rebuilds the map from the stored value and notifies listeners, rather than setting
            // fields directly.
            loadCredentials();

        } catch (Throwable t) {
            Log.error(TAG, "Error saving credentials", t);
        }
    }

    /** Clears the twitter credentials */
    public void clearCredentials() {

        try {

            PreferencesManager pm = PreferencesManager.getInstance();
            // Storing null makes the next loadCredentials treat the account as never saved.
            pm.setPreference("twitter.credentials", null);
            credentials = null;

            // Fired even when no credentials were loaded before the call.
            notifyListeners(PROP_AUTHENTICATED, STATE_VERIFIED, STATE_UNVERIFIED);

        } catch (Throwable t) {
            Log.error(TAG, "Error clearing credentials", t);
        }
    }

    /**
     * Returns the live map, not a copy, so changes made by a caller alter the auth values added to
     * later requests.
     */
    public Map<String, String> getCredentials() { return credentials; }

    /** Fetches the twitter user ID
     *
     *@return Twitter user ID
     */
    public String getUserId() {
        return (credentials != null ? credentials.get("id") : null);
    }

    /** Fetches the twitter screen name
     *
     *@return Twitter screen name
     */
    public String getScreenName() {
        return (credentials != null ? credentials.get("screen_name") : null);
    }

    /** Fetches the twitter login name
     *
     *@return Twitter login name
     */
    public String getName() {
        return (credentials != null ? credentials.get("name") : null);
    }

    /** Fetches the url of the twitter profile image
     *
     *@return Twitter profile image URL
     */
    public String getProfileImageURL() {
        return (credentials != null ? credentials.get("profile_image_url") : null);
    }

    /* Determine if the user has authenticated to twitter
     *
     *@return True if the user has authenticated to twitter
     *
     */
    public boolean isAuthenticated() { return (credentials != null); }

    /* -------- Twitter2 versions -------- */

    /** Authenticate to twitter
     *
     *@param callback Method to call when content is returned
     *@param login Login name
     *@param password Password
     *@param tellMyFriends Tell my friends?
     *@param followSpark Follow spark on twitter?
     */
    public void authenticate(ContentUpdateListener callback
            , String login
            , String password
            , boolean tellMyFriends
            , boolean followSpark) {

        try {

            Map<String, Object> params = new HashMap<String, Object>();
            // Login and password are Base64-encoded before they are queued. This method stores
            // nothing; credentials enter only through saveCredentials.
            params.put("twitter_login", Base64.encodeString(login));
            params.put("twitter_password", Base64.encodeString(password));

            // Optional flags are sent only when true. Their absence stands for false.
            if (tellMyFriends) {
                params.put("tell_my_friends", "true");
            }

            if (followSpark) {
                params.put("follow_spark", "true");
            }

            queueRequest(callback, "twitter2/Authenticate", params);

        } catch (Throwable t) {

            Log.error(TAG, "Couldn't queue authenticate request", t);
            // Failures reach the same callback as real responses, told apart by errorEvent's 500
            // code.
            callback.onContentUpdate(errorEvent);
        }
    }

    /** Get list of recent activities on the user's page
     *
     *@param callback Method to call when content is returned
     *@param lastPostId ID of the last post we received
     */
    public void homeTimeline(ContentUpdateListener callback, String lastPostId) {

        try {

            Map<String, Object> params = new HashMap<String, Object>();

            // Base limit
            params.put("count", new Integer(20));

            if (lastPostId != null) {
                // Without lastPostId the request carries only count, so the newest 20 entries are
                // asked for.
                params.put("since_id", lastPostId);
            }

            queueRequest(callback, "twitter2/HomeTimeline", params);

        } catch (Throwable t) {

            Log.error(TAG, "Couldn't queue homeTimeline request", t);
            callback.onContentUpdate(errorEvent);
        }
    }

    /** Update the twitter status
     *
     *@param callback Method to call when content is returned
     *@param message Status message
     *@param inReplyToStatusId ID of the status being replied to
     */
    public void updateStatus(ContentUpdateListener callback
            , String message
            , String inReplyToStatusId) {

        try {

            // Rejected before anything is queued, so the callback receives errorEvent instead.
            if (message == null || message.isEmpty()) {
                throw new Error("Null/Empty message sent to updateStatus");
            }

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("status", message);

            // reply_id is left out for both null and empty ids.
            if (inReplyToStatusId != null && !inReplyToStatusId.isEmpty()) {
                params.put("reply_id", inReplyToStatusId);
            }

            queueRequest(callback, "twitter2/StatusUpdate", params);

        } catch (Throwable t) {

            Log.error(TAG, "Couldn't queue updateStatus request", t);
            callback.onContentUpdate(errorEvent);
        }
    }

    /** Delete twitter status
     *
     *@param callback Method to call when content is returned
     *@param statusId ID of the tweet to delete
     */
    public void deleteStatus(ContentUpdateListener callback, String statusId) {

        try {

            if (statusId == null || statusId.isEmpty()) {
                throw new Error("Null/Empty status sent to deleteStatus");
            }

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("id", statusId);
            queueRequest(callback, "twitter2/RemoveTweet", params);

        } catch (Throwable t) {

            Log.error(TAG, "Couldn't queue deleteStatus request", t);
            callback.onContentUpdate(errorEvent);
        }
    }

    /** Fetch information about a twitter user
     *
     *@param callback Method to call when content is returned
     *@param ids IDs of twitter users
     *@param extraInfo Request extra information
     */
    public void userProfiles(ContentUpdateListener callback
            , String[] ids
            , boolean extraInfo) {

        try {

            if (ids == null || ids.length == 0) {
                throw new Error("Null/Empty ids sent to userProfiles");
            }

            Map<String, Object> params = new HashMap<String, Object>();

            StringBuilder uids = new StringBuilder();

            // Joins ids with commas and no trailing comma, e.g. {"12","34"} becomes "12,34".
            for(int i = 0; i < ids.length; i++) {

                uids.append(ids[i]);

                if (i < ids.length - 1) {
                    uids.append(",");
                }
            }

            params.put("ids", uids.toString());
            // The extraInfo flag travels as the string "1" or "0".
            params.put("extra", (extraInfo ? "1" : "0"));

            queueRequest(callback, "twitter2/GetProfiles", params);

        } catch (Throwable t) {

            Log.error(TAG, "Couldn't queue userProfiles request", t);
            callback.onContentUpdate(errorEvent);
        }
    }

    /** Download a remote thumbnail
     *
     *@param callback Method to call when content is returned
     *@param url Thumbnail URL
     *@param w Thumbnail width
     *@param h Thumbnail height
     */
    public void downloadThumb(ContentUpdateListener callback, String url, int w, int h) {
        // Passes an empty uid when the caller has nothing to match the response with.
        downloadThumb(callback, "", url, w, h);
    }

    /** Download a remote thumbnail
     *
     *@param callback Method to call when content is returned
     *@param uid Unique ID to correlate the URL with
     *@param url Thumbnail URL
     *@param w Thumbnail width
     *@param h Thumbnail height
     */
    public void downloadThumb(ContentUpdateListener callback
            , String uid
            , String url
            , int w
            , int h)  {

        try {

            if (url == null || url.isEmpty()) {
                throw new Error("Null/Empty url passed to downloadThumb");
            }

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("cache", new Integer(0));
            params.put("uid", uid);
            params.put("url", url);
            // Width and height are boxed, so the parameter map holds Integer objects.
            params.put("w", new Integer(w));
            params.put("h", new Integer(h));

            queueRequest(callback, "imagecache/Getimage", params);

        } catch (Throwable t) {

            Log.error(TAG, "Couldn't queue downloadThumb request", t);
            callback.onContentUpdate(errorEvent);
        }
    }

    /** Queue request implementation
     *
     *@param callback Method to call when content is returned
     *@param uri Request URI
     *@param arguments Map of arguments to pass with the request
     */
    private void queueRequest(ContentUpdateListener callback
            , String uri
            , Map<String, Object> arguments) {

        // These Errors propagate to the public request methods, whose catch blocks log them and
        // send errorEvent.
        if (callback == null) {
            throw new Error("Null callback sent to queueRequest");
        }

        if (uri == null || uri.isEmpty()) {
            throw new Error("Invalid URI sent to queueRequest");
        }

        // Without credentials the request goes out with no auth values, as an authenticate call
        // made before any login does.
        if (credentials != null) {

            if (arguments == null) {
                arguments = new HashMap<String, Object>();
            }

            // Overwrites any same-named keys the caller put in the map.
            arguments.put("token", credentials.get("token"));
            arguments.put("token_secret", credentials.get("token_secret"));
            arguments.put("this_user", credentials.get("id"));
        }

        ContentManager cm = ContentManager.getInstance();
        cm.getContent(callback, uri, arguments);                    
    }

    /** Propagate property change
     *
     *@param property Name of property
     *@param oldValue Old value
     *@param newValue New value
     */
    private void notifyListeners(String property, Object oldValue, Object newValue) {

        if (listeners != null) {

            // A single event object is shared by every listener.
            PropertyChangeEvent pce = new PropertyChangeEvent(this, property, oldValue, newValue);

            for (int i = 0; i < listeners.size(); i++) {

                try {
                    // An exception from one listener is swallowed, so the listeners after it are
                    // still notified.
                    listeners.elementAt(i).propertyChange(pce);
                } catch (Throwable t) {
                    // Ignore though
                }
            }
        }
    }
}
