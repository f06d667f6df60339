/*
 * Holds one Twitter user's profile as public fields and builds instances from JSON text, either
 * one object or an array of them. As a Profile, it is stored and serialized by TWProfileCache.
 * Both parsers strip a surrounding pair of parentheses and require id, screen_name, name and
 * profile_image_url. Every other field gets a default when its key is absent.
 */
package com.evtelor.spark.social;

import com.evtelor.spark.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Twitter profile data structure
 */
public class TWProfile extends Profile {
	static final String TAG = "social.TWProfile";
	
	/**
	 * Filled from the JSON id key and used by TWProfileCache as the map key.
	 */
	public String uid;
	public String screen_name;
	public String name;
	public String profile_image_url;
	public int statuses_count;
	public int followers_count;
	public int friends_count;
	public int listed_count;
	public String url;
	public boolean following;
	public String location;
	public String description;
	public boolean blocking;
	
	public TWProfile(String id, String screen_name,
			String name, String profile_image_url,
			int statuses_count, int followers_count,
			int friends_count, int listed_count,
			String url,
			boolean following,
			String location,
			String description,
			boolean blocking)
	{
		this.uid = id;
		this.screen_name = screen_name;
		this.name = name;
		this.profile_image_url = profile_image_url;
		this.statuses_count = statuses_count; 
		this.followers_count = followers_count; 
		this.friends_count = friends_count; 
		this.listed_count = listed_count;
		this.url = url;
		this.following = following;
		this.location = location;
		this.description = description;
		this.blocking = blocking;
	}

	public static TWProfile parseFromJSON(String json) {
		// Null or empty text yields null rather than an exception.
		if (json==null || json.length()==0) return(null);
		// Strip JSONP-style wrapping parentheses
		if (json.charAt(0) == '(') json = json.substring(1, json.length()-1);
		try {
			JSONObject jObject = new JSONObject(json);
			// A missing required key or a value of the wrong type throws JSONException, which is
			// logged and turned into null. An absent count becomes 0, an absent flag false and an
			// absent string null.
			TWProfile profile = new TWProfile(
					jObject.getString("id"),
					jObject.getString("screen_name"),
					jObject.getString("name"),
					jObject.getString("profile_image_url"),
					(jObject.has("statuses_count")  ? jObject.getInt("statuses_count") : 0),
					(jObject.has("followers_count") ? jObject.getInt("followers_count") : 0),
					(jObject.has("friends_count")   ? jObject.getInt("friends_count") : 0),
					(jObject.has("listed_count")    ? jObject.getInt("listed_count") : 0),
					(jObject.has("url")             ? jObject.getString("url") : null),
					(jObject.has("following")       ? jObject.getBoolean("following") : false),
					(jObject.has("location")        ? jObject.getString("location") : null),
					(jObject.has("description")     ? jObject.getString("description") : null),
					(jObject.has("blocking")        ? jObject.getBoolean("blocking") : false)
				);
			return(profile);
		} catch (JSONException e) {
			Log.error(TAG, "Error decoding TW profile from JSON", e);
			return(null);
		}
	}

	public static TWProfile[] parseFromJSONArray(String json) {
		if (json==null || json.length()==0) return(null);

		// Example: "([{...}])" becomes "[{...}]"; only the first and last characters are dropped.
		if (json.charAt(0) == '(') json = json.substring(1, json.length()-1);
		try {
			JSONArray jArray = new JSONArray(json);
			// An empty array "[]" gives a zero-length result, not null.
			TWProfile[] profiles = new TWProfile[jArray.length()];
			for (int i=0; i<profiles.length; i++) {
				// If any element is not an object or lacks a required key, the whole call returns
				// null, not the profiles parsed so far.
				JSONObject jObject = jArray.getJSONObject(i);
				profiles[i] = new TWProfile(
					jObject.getString("id"),
					jObject.getString("screen_name"),
					jObject.getString("name"),
					jObject.getString("profile_image_url"),
					(jObject.has("statuses_count")  ? jObject.getInt("statuses_count") : 0),
					(jObject.has("followers_count") ? jObject.getInt("followers_count") : 0),
					(jObject.has("friends_count")   ? jObject.getInt("friends_count") : 0),
					(jObject.has("listed_count")    ? jObject.getInt("listed_count") : 0),
					(jObject.has("url")             ? jObject.getString("url") : null),
					(jObject.has("following")       ? jObject.getBoolean("following") : false),
					(jObject.has("location")        ? jObject.getString("location") : null),
					(jObject.has("description")     ? jObject.getString("description") : null),
					(jObject.has("blocking")        ? jObject.getBoolean("blocking") : false)
				);
			}
			return(profiles);
		} catch (JSONException e) {
			Log.error(TAG, "Error decoding TW profile[] from JSON", e);
			return(null);
		}
	}
}
