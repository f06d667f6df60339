/*
 * Wraps Facebook actions as requests to a content server. Each public request method checks its
 * arguments, builds a parameter map and hands it to queueRequest, which adds the stored session
 * key and passes the request to ContentManager with the caller's callback. Results arrive later
 * through that callback, but any failure while building or queueing a request is logged and
 * answered at once with the shared errorEvent. Login state is a credentials map held by one shared
 * instance and stored Base64-encoded in preferences. Loading, saving and clearing it announce the
 * change to registered PropertyChangeListeners under the authenticated property.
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

/***********************************************************************
 * A set of wrapper functions providing access to the Facebook API
 **********************************************************************/
public class FacebookAPI implements SocialAPI
{
	/**
	 * Property name and the two states sent to listeners: loading credentials reports unverified
	 * to verified, and clearing reports the reverse.
	 */
	public static final String PROP_AUTHENTICATED = "authenticated"; 
	public static final String STATE_UNVERIFIED = "unverified"; 
	public static final String STATE_VERIFIED = "verified"; 

	/**
	 * These are the only rsvp_status filters getEvents accepts; any other value is left out of the
	 * request.
	 */
	public static final String RSVP_DECLINED = "declined";
	public static final String RSVP_ATTENDING = "attending";
	public static final String RSVP_NOTREPLIED = "not_replied";
	public static final String RSVP_UNSURE = "unsure";
	
	/**
	 * downloadThumb puts this in front of the url it is given, so callers pass only the path part.
	 */
	public static final String THUMB_URL_PREFIX = "http://profile.ak.fbcdn.net"; 
		
	/**
	 * Created lazily by getInstance; with a private constructor there is no other way to get an
	 * instance.
	 */
	private static FacebookAPI	singleton;

	/**
	 * Null until a credentials preference has been decoded. The keys read elsewhere are uid, email
	 * and session_key, and isAuthenticated and queueRequest treat a non-null map as logged in.
	 */
	private Map<String, String> credentials;
	private static String TAG = "social.FacebookAPI";
	/**
	 * One event instance, built with code 500, that every request method hands to its callback
	 * when building or queueing its request throws.
	 */
	private ContentUpdateEvent errorEvent = new ContentUpdateEvent(null, null, null, 500);

	
	/**
	 * Registered login-state listeners; addListener keeps out null and duplicates.
	 */
	private Vector<PropertyChangeListener> listeners;
	
	private FacebookAPI()
	{
		// The list must exist before loadCredentials runs, because a successful load notifies
		// listeners, though none can be registered yet at this point.
		listeners = new Vector<PropertyChangeListener>();
		loadCredentials();		
	}
	
	public static FacebookAPI getInstance()
	{
		// The first call builds the instance and loads stored credentials; later calls return that
		// same instance.
		if (singleton == null) {
			singleton = new FacebookAPI();
		}
		return(singleton);
	}

	public void addListener(PropertyChangeListener listener) {
		if (listener==null) return;
		// Adding a listener twice is ignored, so each registered listener gets one event per
		// change.
		if (listeners.contains(listener)) return;
		listeners.add(listener);
	}
	
	public void removeListener(PropertyChangeListener listener) {
		if (listener==null) return;
		if (!listeners.contains(listener)) return;
		listeners.remove(listener);
	}

	/**
	 * Reads the stored preference, Base64-decodes it and parses comma-separated key=value pairs
	 * into a new map. An absent or empty preference leaves the current credentials as they are and
	 * sends no event.
	 */
	private void loadCredentials() {
		try {
			String value = PreferencesManager.getInstance().getPreference("facebook.credentials");
			if (value==null || value.isEmpty()) return;

			// The pairs go into a local map that is assigned only after every pair has parsed, so
			// a bad part leaves the earlier credentials untouched.
			Map<String, String> credentials = new HashMap<String, String>();
			String fbCreds = Base64.decodeString(value);
			// Splits only at a comma that starts the next "key=", and each pair at its first '=',
			// so a value may be empty or hold ',' or '='.
			String[] cparts = fbCreds.split(",(?=\\w+=)");
			for (int i=0; i<cparts.length; i++) {
				String[] keyvalue = cparts[i].split("=", 2);
				credentials.put(keyvalue[0], keyvalue[1]);
			}
			this.credentials = credentials;
			Log.info(TAG, "Facebook credentials loaded");
			// Fires on every successful load, including a reload after saveCredentials while
			// already logged in.
			this.notifyListeners(PROP_AUTHENTICATED, STATE_UNVERIFIED, STATE_VERIFIED);
		} catch (Throwable t) {
			Log.error(TAG, "Error loading facebook credentials", t);
		}
	}

	/**
	 * Joins the three values as uid=..,email=..,session_key=.., Base64-encodes the result and
	 * stores it, then reloads it.
	 */
	public void saveCredentials(String uid, String email, String sessionKey) {
		try {
			String uidPart = "uid=" + uid;
			String emailPart = "email=" + email;
			String sessionPart = "session_key=" + sessionKey;
			String value = uidPart + "," + emailPart + "," + sessionPart;
			value = Base64.encodeString(value);
			PreferencesManager.getInstance().setPreference("facebook.credentials", value);
			Log.info(TAG, "Facebook credentials saved");
			// Reloading rather than assigning directly makes the in-memory map exactly what a
			// later startup would read back, and sends the listener event.
			loadCredentials();
		} catch (Throwable t) {
			Log.error(TAG, "Error saving credentials", t);
		}
	}

	public void clearCredentials() {
		try {
			// If storing throws, the field keeps its value and no event is sent.
			PreferencesManager.getInstance().setPreference("facebook.credentials", null);
			this.credentials = null;
			this.notifyListeners(PROP_AUTHENTICATED, STATE_VERIFIED, STATE_UNVERIFIED);
		} catch (Throwable t) {
			Log.error(TAG, "Error clearing credentials", t);
		}
	}
	
	/**
	 * Returns the live map, not a copy, so changes made through it alter the session key that
	 * queueRequest sends.
	 */
	public Map<String, String> getCredentials() {
		return(this.credentials);
	}
	
	public String getUserID() {
		if (this.credentials!=null) {
			return(this.credentials.get("uid"));
		} else {
			return(null);
		}
	}
	
	public String getEmail() {
		if (this.credentials!=null) {
			return(this.credentials.get("email"));
		} else {
			return(null);
		}		
	}

	/**
	 * True only when a credentials map has been loaded; nothing here checks the session with the
	 * server.
	 */
	public boolean isAuthenticated() {
		if (this.credentials!=null) return(true);
		else return(false);
	}
	
	public void authenticate(ContentUpdateListener callback, String email, String password, boolean tellMyFriends, boolean likeSpark) {
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			// Email and password are Base64-encoded before queueing, and tell_my_friends is sent
			// only when true.
			params.put("email", Base64.encodeString(email));
			params.put("password", Base64.encodeString(password));
			if (tellMyFriends) params.put("tell_my_friends", "true");
			
			this.queueRequest(callback, "facebook2/Auth", params);
		} catch (Throwable t) {
			Log.error(TAG, "Couldn't queue authenticate request", t);
			callback.onContentUpdate(errorEvent);						
		}
	}

	public void getFriends(ContentUpdateListener callback) {
		try {
			// A null map is passed; queueRequest creates one when it needs to add the session key.
			queueRequest(callback, "facebook2/Getfriends", null);
		} catch (Throwable t) {
			Log.error(TAG, "Couldn't queue getFriends request", t);
			callback.onContentUpdate(errorEvent);
		}
	}

	public void getNews(ContentUpdateListener callback) {
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("limit", 20);
			queueRequest(callback, "facebook2/Getstream", params);
		} catch (Throwable t) {
			Log.error(TAG, "Couldn't queue getNews request", t);
			callback.onContentUpdate(errorEvent);
		}
	}

	public void getNewsSince(ContentUpdateListener callback, int since) {
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			// A nonzero since asks only for newer items, with no limit; zero falls back to the
			// same 20-item request as getNews.
			if (since!=0) {
				params.put("since", since);
			} else {
				params.put("limit", 20);
			}
			queueRequest(callback, "facebook2/Getstream", params);
		} catch (Throwable t) {
			Log.error(TAG, "Couldn't queue getNewsSince request", t);
			callback.onContentUpdate(errorEvent);
		}
	}

	public void getOlderNews(ContentUpdateListener callback, int end) {
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			// Zero means no end bound, which gives the newest 20 items; otherwise at most 20 items
			// bounded by end are requested.
			if (end!=0) {
				params.put("end", end);
			}
			params.put("limit", 20);
			queueRequest(callback, "facebook2/Getstream", params);
		} catch (Throwable t) {
			Log.error(TAG, "Couldn't queue getOlderNews request", t);
			callback.onContentUpdate(errorEvent);
		}
	}

	public void updateStatus(ContentUpdateListener callback, String message) {
		try {
			if (message==null || message.isEmpty()) {
				// Thrown only to reach the catch below, so an empty message reaches the callback
				// as errorEvent like any queueing failure.
				throw new Error("Null/Empty message sent to updateStatus");
			}
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("message", message);
			queueRequest(callback, "facebook2/Setstatus", params);
		} catch (Throwable t) {
			Log.error(TAG, "Couldn't queue updateStatus request", t);
			callback.onContentUpdate(errorEvent);
		}		
	}

	public void postLink(ContentUpdateListener callback, String link, String message) {
		try {
			if (link==null || link.isEmpty()) {
				throw new Error("Null/Empty link sent to postLink");
			}
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("url", link);
			if (message!=null && !message.isEmpty()) {
				params.put("comment", message);
			}
			queueRequest(callback, "facebook2/Linkpost", params);
		} catch (Throwable t) {
			Log.error(TAG, "Couldn't queue postLink request", t);
			callback.onContentUpdate(errorEvent);
		}
	}
	
	public void getEvents(ContentUpdateListener callback, String[] eventIDs, int startTime,
							int endTime, String rsvpStatus)
	{
		try {
			// Parameters
			Map<String, Object> params = new HashMap<String, Object>();
			// With no credentials loaded this throws, and the catch answers with errorEvent.
			params.put("uid", credentials.get("uid"));
			if (eventIDs!=null) {
				StringBuilder eids = new StringBuilder();
				// Joins the IDs with commas, so {"1","2","3"} becomes "1,2,3"; an empty array
				// sends an empty eids value.
				for (int i=0; i<eventIDs.length; i++) {
					eids.append(eventIDs[i]);
					if (i<eventIDs.length-1) eids.append(",");
				}
				params.put("eids", eids.toString());
			}
			// Zero or negative times are left out rather than sent.
			if (startTime>0) {
				params.put("start_time", startTime);
			}
			if (endTime>0) {
				params.put("end_time", endTime);
			}
			if (rsvpStatus!=null && (RSVP_ATTENDING.equals(rsvpStatus) || RSVP_DECLINED.equals(rsvpStatus)
						|| RSVP_NOTREPLIED.equals(rsvpStatus) || RSVP_UNSURE.equals(rsvpStatus))) {
				params.put("rsvp_status", rsvpStatus);
			}
			// Request
			queueRequest(callback, "facebook2/Getevent", params);
		} catch (Throwable t) {
			Log.error(TAG, "Couldn't queue getEvents request", t);
			callback.onContentUpdate(errorEvent);
		}
	}
	
	public void createEvent(ContentUpdateListener callback, String name, int startTime, int endTime,
								boolean isPrivate, String location, String description )
	{
		try {
			// Parameters
			Map<String, Object> params = new HashMap<String, Object>();
			if (name==null || name.isEmpty()) {
				throw new Error("Null/Empty event name sent to createEvent");
			}
			params.put("name", name);
			if (startTime>0) {
				params.put("start_time", startTime);
			}
			if (endTime>0) {
				params.put("end_time", endTime);
			}
			// Private events are sent as SECRET and all others as CLOSED.
			params.put("privacy_type", isPrivate ? "SECRET" : "CLOSED");
			if (location!=null && !location.isEmpty()) {
				params.put("location", location);
			}
			if (description!=null && !description.isEmpty()) {
				params.put("description", description);
			}
			// Request
			queueRequest(callback, "facebook2/Createevent", params);
		} catch (Throwable t) {
			Log.error(TAG, "Couldn't queue createEvent request", t);
			callback.onContentUpdate(errorEvent);			
		}
	}
	
	public void editEvent(ContentUpdateListener callback, String eid, String name, int startTime, int endTime,
			boolean isPrivate, String location, String description )
	{
		try {
			// The eid is checked before the name, so a call missing both reports the eid.
			if (eid==null || eid.isEmpty()) {
				throw new Error("Null/Empty eid sent to editEvent");
			}
			// Parameters
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("eid", eid);
			
			if (name==null || name.isEmpty()) {
				throw new Error("Null/Empty event name sent to editEvent");
			}
			params.put("name", name);
			if (startTime>0) {
				params.put("start_time", startTime);
			}
			if (endTime>0) {
				params.put("end_time", endTime);
			}
			params.put("privacy_type", isPrivate ? "SECRET" : "CLOSED");
			if (location!=null && !location.isEmpty()) {
				params.put("location", location);
			}
			if (description!=null && !description.isEmpty()) {
				params.put("description", description);
			}
			// Request
			queueRequest(callback, "facebook2/Editevent", params);
		} catch (Throwable t) {
			Log.error(TAG, "Couldn't queue editEvent request", t);
			callback.onContentUpdate(errorEvent);			
		}
	}

	public void cancelEvent(ContentUpdateListener callback, String eid, String message)
	{
		try {
			// Parameters
			if (eid==null || eid.isEmpty()) {
				throw new Error("Null/Empty eid sent to cancelEvent");
			}
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("eid", eid);
			if (message!=null && !message.isEmpty()) {
				params.put("cancel_message", message);
			}
			// Request
			queueRequest(callback, "facebook2/Cancelevent", params);
		} catch (Throwable t) {
			Log.error(TAG, "Couldn't queue cancelEvent request", t);
			callback.onContentUpdate(errorEvent);			
		} 		
	}
	
	public void getEventMembers(ContentUpdateListener callback, String eid)
	{
		try {
			// Parameters
			if (eid==null || eid.isEmpty()) {
				throw new Error("Null/Empty eid sent to getEventMembers");
			}
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("eid", eid);
			// Request
			queueRequest(callback, "facebook2/Geteventguest", params);
		} catch (Throwable t) {
			Log.error(TAG, "Couldn't queue getEventMembers request", t);
			callback.onContentUpdate(errorEvent);			
		}
	}
	
	public void addEventMembers(ContentUpdateListener callback, String eid, String[] uids, String message)
	{
		try {
			// Parameters
			if (eid==null || eid.isEmpty()) {
				throw new Error("Null/Empty eid sent to addEventMembers");
			}
			// At least one uid is required; they are joined with commas as in getEvents.
			if (uids==null || uids.length==0) {
				throw new Error("Null/Empty uids sent to addEventMembers");
			}
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("eid", eid);
			StringBuilder userids = new StringBuilder();
			for (int i=0; i<uids.length; i++) {
				userids.append(uids[i]);
				if (i<uids.length-1) {
					userids.append(",");
				}
			}
			params.put("uids", userids.toString());
			if (message!=null && !message.isEmpty()) {
				params.put("personal_message", message);
			}
			// Request
	        queueRequest(callback, "facebook2/Inviteevent", params);				
		} catch (Throwable t) {
			Log.error(TAG, "Couldn't queue addEventMembers request", t);
			callback.onContentUpdate(errorEvent);			
		}
	}
	
	public void getBirthdays(ContentUpdateListener callback, int month) {
		try {
			// Parameters
			Map<String, Object> params = new HashMap<String, Object>();
			// Needs loaded credentials, like getEvents; month is passed on without a range check.
			params.put("uid", credentials.get("uid"));
			params.put("month", month);
			// Request
			queueRequest(callback, "facebook2/Getbirthday", params);
		} catch (Throwable t) {
			Log.error(TAG, "Couldn't queue getBirthdays request", t);
			callback.onContentUpdate(errorEvent);			
		}
	}
	
	public void userProfiles(ContentUpdateListener callback, String[] uids, String[] fields) {
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			if (uids==null || uids.length==0) {
				throw new Error("Null/Empty ids sent to userProfiles");
			}
			StringBuilder uidList = new StringBuilder();
			for (int i=0; i<uids.length; i++) {
				uidList.append(uids[i]);
				if (i<uids.length-1) {
					uidList.append(",");
				}
			}
			params.put("uids", uidList.toString());
			// When no fields are requested, the name, square picture and uid are asked for.
			if (fields==null || fields.length==0) {
				params.put("fields", "name,pic_square,uid");
			} else {
				StringBuilder fieldList = new StringBuilder();
				for (int i=0; i<fields.length; i++) {
					fieldList.append(fields[i]);
					if (i<fields.length-1) {
						fieldList.append(",");
					}
				}
				params.put("fields", fieldList.toString());
			}
	        queueRequest(callback, "facebook2/Getusersinfo", params);			
		} catch (Throwable t) {
			Log.error(TAG, "Couldn't queue userProfiles request", t);
			callback.onContentUpdate(errorEvent);
		}
	}
	
	public void downloadThumb(ContentUpdateListener callback, String uid, String url, int w, int h) {
		try {
			if (url==null || url.isEmpty()) {
				throw new Error("Null/Empty url passed to downloadThumb");
			}
			Map<String, Object> params = new HashMap<String, Object>();
			// Goes to the image cache endpoint rather than a facebook2 one; uid is sent as given,
			// even when null.
			params.put("cache", 0);
			params.put("uid", uid);
			params.put("url", THUMB_URL_PREFIX + url);
			params.put("w", w);
			params.put("h", h);
	        queueRequest(callback, "imagecache/Getimage", params);
		} catch (Throwable t) {
			Log.error(TAG, "Couldn't queue downloadThumb request", t);
			callback.onContentUpdate(errorEvent);
		}
	}
	
	// PRIVATE FUNCTIONS FOLLOW

	private void queueRequest(ContentUpdateListener callback, String uri, Map<String, Object> arguments) {
		// Errors thrown here reach the calling request method, whose catch turns them into
		// errorEvent.
		if (callback==null) {
			throw new Error("Null callback sent to queueRequest");
		}
		if (uri==null || uri.isEmpty()) {
			throw new Error("Invalid URI sent to queueRequest");
		}
		// When logged in, the session key is added to the caller's map and replaces any
		// session_key already there. When not, the arguments go on unchanged and may be null.
		if (credentials!=null) {
			if (arguments==null) {
				arguments = new HashMap<String, Object>();
			}
			String session = credentials.get("session_key");
			arguments.put("session_key", session);
		}
		ContentManager cm = ContentManager.getInstance();
		// Only queues the request; ContentManager calls the callback later with the result.
		cm.getContent(callback, uri, arguments);		
	}

	private void notifyListeners(final String property, final Object oldVal, final Object newVal)
	{
		if (listeners == null) return;

		// The event's source is this instance, with the old and new states as the caller gave
		// them.
		PropertyChangeEvent pce = new PropertyChangeEvent(this, property, oldVal, newVal);
			
		// Each listener is called inside its own try, so one that throws does not stop the rest;
		// its exception is discarded.
		for (int i=0; i<listeners.size(); i++) {
			try {
				PropertyChangeListener l = listeners.elementAt(i);
				l.propertyChange(pce);
			} catch (Throwable t) { }
		}
	}

}
