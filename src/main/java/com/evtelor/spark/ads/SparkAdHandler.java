/*
 * Singleton that shows and periodically refreshes AdMarvel banner ads and records ad analytics.
 * The constructor builds the targeting parameters and picks a site-id table, based on the package
 * name or the phone's country code. onStart then chooses the siteId for the current activity's
 * class, and onResume finds the ad view, requests an ad and starts a repeating timer on a
 * single-thread executor. run keeps requesting ads every INTERVAL while keepAlive is positive, and
 * onPause lowers that count. The shared targetParams map is later filled in by location and
 * social-profile callbacks, so later requests carry more keys.
 */
package com.evtelor.spark.ads;

import android.app.Activity;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.admarvel.android.ads.AdMarvelAnalytics;
import com.admarvel.android.ads.AdMarvelView;
import com.admarvel.android.ads.SDKAdNetwork;
import com.evtelor.spark.R;
import com.evtelor.spark.os.LBS;
import com.evtelor.spark.os.SparkApplication;
import com.evtelor.spark.os.Telephony;
import com.evtelor.spark.social.FacebookAPI;
import com.evtelor.spark.util.AnalyticManager;
import com.evtelor.spark.util.ContentManager;
import com.evtelor.spark.util.ContentUpdateEvent;
import com.evtelor.spark.util.ContentUpdateListener;
import com.evtelor.spark.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class 	SparkAdHandler implements 
	Runnable, LocationListener, ContentUpdateListener, AdMarvelView.AdMarvelViewListener {

	private static final String ADMARVEL_ID = "YOUR_ADMARVEL_PARTNER_ID";
	private static final String ANALYTICS_ID = "YOUR_ADMARVEL_ANALYTICS_ID";
	private static final String TAG = "SparkAdHandler";
	/**
	 * Sent with every ad request and updated in place by onLocationChanged and onContentUpdate.
	 */
	private Map<String, String> targetParams;
	/**
	 * Created empty in the constructor and passed only to onStopActivity; onStart passes its own
	 * new empty map.
	 */
	private Map<SDKAdNetwork, String> publisherIds;
	/**
	 * Maps an activity's simple class name to the site id used for its ads.
	 */
	private Map<String,String> siteIds;
	
	private static final int INTERVAL = 15000; // 15 seconds
	private ScheduledThreadPoolExecutor threadPool;
	private ScheduledFuture pendingRequest;
	
	/**
	 * Number of resumed screens: onResume adds one and onPause subtracts one. The refresh chain
	 * ends at the first tick that sees zero or less.
	 */
	private int keepAlive;
	/**
	 * Null when the current activity's class name has no entry in siteIds.
	 */
	private String siteId;

    private AdMarvelView adMarvelView;

	private static SparkAdHandler instance; 
	public static synchronized SparkAdHandler getInstance() {
		if (instance == null) {
			instance = new SparkAdHandler();
		}
		return instance;
	}
	
	public void onStart(Activity activity) {
		try {
			
			Map<SDKAdNetwork, String> publisherIds =  new HashMap<SDKAdNetwork, String>();
			AdMarvelView.onStartActivity(activity, publisherIds);
			LBS.getLocation(this, null);
			
			// Must run before onResume, which sends this siteId with its first request.
			this.siteId = siteIds.get(activity.getClass().getSimpleName());
			
		} catch (Throwable t) {
			Log.error(TAG, "SparkAdHandler.onStart", t);
		}
	}
	
	public void onResume(Activity activity) {
		try {
			keepAlive++;
			AdMarvelAnalytics.onStartSession(activity, ANALYTICS_ID);
			
			// The resumed layout must contain an AdMarvelView with id ad; otherwise the cast or
			// setListener throws. That is logged, but keepAlive has already been raised and no
			// refresh is scheduled.
			this.adMarvelView = (AdMarvelView)activity.findViewById(R.id.ad);
			this.adMarvelView.setListener(this);
			
			// A null value makes the first tick only reschedule, since an ad was just requested
			// here. The next request therefore comes after 2 × INTERVAL (30 s) and then every 15
			// s. An earlier screen's pending tick is dropped, so only one chain runs.
			threadPool.getQueue().clear();
			pendingRequest = null;
        		adMarvelView.requestNewAd(targetParams, ADMARVEL_ID, siteId);
			threadPool.schedule(this, INTERVAL, TimeUnit.MILLISECONDS);
			AnalyticManager.getInstance().record("ads", "adrequested ("+siteId+")", "1", true);
		} catch (Throwable t) {
			Log.error(TAG, "SparkAdHandler.onResume", t);
		}
	}
	
	public void onPause(Activity activity) {
		try {
			AdMarvelAnalytics.onEndSession(activity);
			// Only decrements; an already scheduled tick still runs once and stops the chain if
			// the count has reached zero.
			keepAlive--;
		} catch (Throwable t) {
			Log.error(TAG, "SparkAdHandler.onPause", t);
		}
	}
	
	public void onStop(Activity activity) {
		try {
			AdMarvelView.onStopActivity(activity, publisherIds);
		} catch (Throwable t) {
			Log.error(TAG, "SparkAdHandler.onStop", t);
		}
	}

	@Override
	public void run() {
		// A tick with no resumed screen neither requests an ad nor reschedules, so refreshing
		// stops until the next onResume starts a new chain.
		if (keepAlive > 0) {
			if (pendingRequest != null) {
				try {
					this.adMarvelView.requestNewAd(targetParams, ADMARVEL_ID, siteId);
					AnalyticManager.getInstance().record("ads", "adrequested ("+siteId+")", "1", true);
				} catch (Throwable t) {
					Log.error(TAG, "Problem starting Spark Ad Timer", t);				
				}
			}
			try {
				// Storing the future makes every later tick in this chain a real request tick.
				this.pendingRequest = threadPool.schedule(this, INTERVAL, TimeUnit.MILLISECONDS);
			} catch (Throwable t) {
				Log.error(TAG, "Problem scheduling ad refresh", t);				
			}
		}
	}
	
	/**
	 * Reached only through getInstance, which creates the instance lazily on the first call.
	 */
	private SparkAdHandler() {
		try {
			publisherIds =  new HashMap<SDKAdNetwork, String>();
			targetParams = updateTargetParameters();

			this.siteIds = new HashMap<String,String>();
			
			// The XL site ids are chosen when the app's package name contains "sparkxl".
			boolean isXL = SparkApplication.getInstance().getPackageName().contains("sparkxl");
			if (isXL) {
				// US -- news/weather
				siteIds.put("NewsListActivity", "9877");
				siteIds.put("NewsSynopsisActivity", "9877");
				siteIds.put("WeatherDetailsActivity", "9880");
			} else {
				boolean usBased = false;
				try {
					// Telephony.getCountryCode must return a numeric country code; a parse failure
					// leaves usBased false, so the non-US ids are used.
					int mcc = Integer.parseInt(Telephony.getCountryCode());
					if (mcc >= 310 && mcc <= 316) {
						// US or territory
						usBased = true;
					}
				} catch (Throwable t) {
					; // probably not a phone
				}
				if (usBased) {
					// US -- news
					siteIds.put("NewsListActivity", "9112");
					siteIds.put("NewsSynopsisActivity", "9112");
				} else {
					// Elsewhere -- news
					siteIds.put("NewsListActivity", "9110");	
					siteIds.put("NewsSynopsisActivity", "9110");
				}
				// weather regardless of location 
				siteIds.put("WeatherDetailsActivity", "9796");
			}
			
			// One worker thread, so ticks never overlap. The pool is created last, so an earlier
			// exception in this constructor leaves it null, and later scheduling then fails inside
			// the caught blocks.
			threadPool = new ScheduledThreadPoolExecutor(1);
			
		} catch (Throwable t) {
			Log.error(TAG, "SparkAdHandler", t);
		}
	}
		
	/**
	 * Builds a new map. When the user is authenticated, this handler is passed as the listener for
	 * the profile request, and onContentUpdate adds the profile keys to the targetParams field.
	 */
	private Map<String,String> updateTargetParameters() {

		  Map<String, String> targetParams = new HashMap<String, String>();
		  
		  try {

			  String carrier = Telephony.getNetworkId();
	    
			  // CARRIER is omitted when no network id is available.
			  if (carrier != null) {
		  				targetParams.put("CARRIER", carrier);
	    }
	    

        FacebookAPI fbAPI = FacebookAPI.getInstance();
        if (fbAPI.isAuthenticated()) {

                            String[] uids = { fbAPI.getUserID() };
                            String[] metadata = { "uid", "birthday_date", "education", "sex",
                                            "meeting_sex", "relationship_status" };

                            fbAPI.userProfiles(this, uids, metadata);
            
        }

			  targetParams.put("JAVASCRIPT", "no");
	    
      
		  } catch (Throwable t) {
		  	Log.error(TAG, "Problem setting ad targeting parameters", t);
		  }
		  return targetParams;
	}

	public void onLocationChanged(Location location) {
		
		try {
			
			double lat = location.getLatitude();
			double lng = location.getLongitude();
			
			// Stored as "lat,lng" in decimal degrees, for example "40.7,-74.0"; each fix replaces
			// the previous one.
			targetParams.put("GEOLOCATION", lat+","+lng);

		} catch (Throwable t) {
			Log.error(TAG, "onLocationChanged", t);
		}
    }

	
	@Override
	public void onProviderDisabled(String provider) { }

	@Override
	public void onProviderEnabled(String provider) { }

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) { }

	@Override
	public void onContentUpdate(ContentUpdateEvent event) {
		try {
			// Non-200 replies are ignored and leave any earlier profile keys unchanged.
			if (event.status == 200) {
				byte[] data = (byte[])event.content.get(ContentManager.OPAQUE_DATA_ARG);
				String response = new String(data);
				
	            // Strips one wrapping pair of parentheses, turning "([...])" into "[...]". An
	            // empty response throws here and is caught below.
	            if (response.charAt(0) == '(') {
	            	response = response.substring(1, response.length() - 1);
	            }
				
	            // This is a plain substring check over the whole raw response, so those words in
	            // any field set EDUCATION to 1.
	            boolean college = (response.contains("University") || response.contains("College"));
	            targetParams.put("EDUCATION", college ? "1" : "0");
				
	            JSONArray data_array = new JSONArray(response);
	            // Only the first profile is read. An empty array throws here, so only EDUCATION
	            // has been set.
	            JSONObject jObject = data_array.getJSONObject(0);

            if (jObject.has("sex")) {
    					String sex = jObject.getString("sex").toLowerCase();
    					// Any value other than "male" is sent as female.
    					String gender = sex.equals("male") ? "male" : "female";
    		  				targetParams.put("GENDER", gender);
            }
	            
            if (jObject.has("birthday_date")) {
	            	  String dob = jObject.getString("birthday_date");
            	  String []dobArray = dob.split("/");
            	  // Reorders month/day/year to year-month-day, so "07/04/1980" becomes
            	  // "1980-07-04". A date without a year splits into two parts and throws, which
            	  // skips SEEKING and MARITAL.
            	  dob = dobArray[2] + "-" + dobArray[0] + "-" + dobArray[1];
            	  		targetParams.put("DOB", dob);
            }
            
            if (jObject.has("meeting_sex")) {
	    				JSONArray seekingArray = jObject.getJSONArray("meeting_sex");
    				String seeking;
    				// More than one entry gives "both"; a single entry other than male gives
    				// female; an empty array adds no key.
    				if (seekingArray.length() > 1) {
    						seeking = "both";
    						
    				} else if (seekingArray.length() > 0) {
    						seeking = seekingArray.getString(0);
    						seeking = seeking.equals("male") ? "male" : "female";
    				} else {
    						seeking = null;
    				}
    				if (seeking != null) {
    		  				targetParams.put("SEEKING", seeking);
    				}
            }
            
            if (jObject.has("relationship_status")) {
	    				String status = jObject.getString("relationship_status");
	    				status = status.toLowerCase();
	    				// Any status other than married is sent as single.
	    				status = status.equals("married") ? "married" : "single";
	    		  		targetParams.put("MARITAL", status);	
            }
			}
		} catch (Throwable t) {
		  	Log.error(TAG, "Error processing user's social profile", t);
		}

	}

	@Override
	public void onClickAd(AdMarvelView adMarvelView, String clickValue) {
		AnalyticManager.getInstance().record("ads", "adclicked ("+siteId+")", clickValue, false);
	}


	@Override
	public void onFailedToReceiveAd(AdMarvelView adMarvelView, int errorCode,
			AdMarvelView.ErrorReason error) {
	}


	@Override
	public void onFailedToReceiveInterstitialAd(SDKAdNetwork sdkAdNetwork,
			String siteId, int errorCode, AdMarvelView.ErrorReason error) {
	}


	@Override
	public void onReceiveAd(AdMarvelView adMarvelView) {
		// Uses the current siteId field, which is the one set by the latest onStart.
		AnalyticManager.getInstance().record("ads", "adshown ("+siteId+")", "1", true);
	}


	@Override
	public void onReceiveInterstitialAd(SDKAdNetwork sdkAdNetwork,
			String siteId) {
	}


	@Override
	public void onRequestAd(AdMarvelView adMarvelView) {
	}

}
