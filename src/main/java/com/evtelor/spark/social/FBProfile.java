/*
 * Holds a Facebook profile's uid, name and pic_square strings, and builds profiles from JSON text
 * holding either one object or an array of objects.
 */
package com.evtelor.spark.social;

import com.evtelor.spark.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FBProfile extends Profile{
	static final String TAG = "social.FBProfile";
	
	public String uid;
	public String name;
	public String pic_square;
	
	public FBProfile(String uid, String name, String pic_square){
		this.uid         = uid;
		this.name        = name;
		this.pic_square  = pic_square;
	}
	
	/* Parses and returns an FB profile from a single JSON object, optionally wrapped in
	 * parentheses.  Returns null if the input is empty or cannot be decoded. */
	public static FBProfile parseFromJSON(String JSON){ 
		FBProfile profile = null;
		
		if(JSON!=null && !JSON.equals("")) {
			// A leading '(' is treated as a wrapper: both the first and last characters are
			// dropped, so "(x)" is parsed as "x".
			if(JSON.charAt(0)=='(')
				JSON = JSON.substring(1,JSON.length()-1);
			try {
				JSONObject jObject = new JSONObject(JSON);
				profile = new FBProfile(jObject.getString("uid"), jObject.getString("name"), jObject.getString("pic_square"));			
			} catch (JSONException e) {
				Log.error(TAG, "Error decoding FB profile from JSON", e);
			}
		}		
		return profile;
	}
	
	public static FBProfile[] parseFromJSONArray(String JSON){
		FBProfile[] profiles = null;
		
		if(JSON!=null && !JSON.equals("")) {
			if(JSON.charAt(0)=='(')
				JSON = JSON.substring(1,JSON.length()-1);
			try {
				JSONArray jArray = new JSONArray(JSON);
				// The array exists before the loop, so if an element lacks uid, name or
				// pic_square, the error is logged and this array is still returned, with that slot
				// and all later ones null.
				profiles = new FBProfile[jArray.length()]; 
				for(int i=0; i<profiles.length; i++){
					JSONObject jObject = jArray.getJSONObject(i);			
					profiles[i] = new FBProfile(jObject.getString("uid"), jObject.getString("name"), jObject.getString("pic_square"));
				}
			} catch (JSONException e) {
				Log.error(TAG, "Error decoding FB profile[] from JSON", e);
			}
		}		
		return profiles;
	}
}
