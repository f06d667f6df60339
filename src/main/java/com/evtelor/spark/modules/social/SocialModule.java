package com.evtelor.spark.modules.social;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;

import com.evtelor.spark.Module;
import com.evtelor.spark.social.FBProfile;
import com.evtelor.spark.social.FBProfileCache;
import com.evtelor.spark.social.FBThumbCache;
import com.evtelor.spark.social.FacebookAPI;
import com.evtelor.spark.social.TWProfile;
import com.evtelor.spark.social.TWProfileCache;
import com.evtelor.spark.social.TWThumbCache;
import com.evtelor.spark.social.TwitterAPI;
import com.evtelor.spark.util.ContentManager;
import com.evtelor.spark.util.ContentUpdateEvent;
import com.evtelor.spark.util.ContentUpdateListener;
import com.evtelor.spark.util.Log;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton that keeps the signed-in user's avatar current. It listens to both the Facebook and
 * Twitter APIs and pushes the avatar into SocialPostViewFactory.
 */
public class SocialModule extends Module implements PropertyChangeListener {

    //
    // Constants
    //
    private static final String TAG = "Social";


    /** Height of avatar thumbnail, in pixels. */
    private static final int THUMB_HEIGHT = 48;

    /** Width of avatar thumbnail, in pixels. */
	private static final int THUMB_WIDTH = 48;

    /**
     * Written only inside the synchronized getInstance().
     */
    private static volatile SocialModule instance = null;
       
    
    //
    // Public members
    //
    public FacebookAPI fb;
    public TwitterAPI tw;

    // Cache for Facebook user profiles
    public FBProfileCache fbProfileCache;

    // Cache for Facebook user thumbnails
    public FBThumbCache fbThumbCache;

    // Cache for Twitter user profiles
    public TWProfileCache twProfileCache;

    // Cache for Twitter user thumbnails
    public TWThumbCache twThumbCache;
    
    /**
     * Handler when we have retrieved Facebook profile information.  We need
     * this to get the avatar url and then download it.
     */
    private ContentUpdateListener fbProfilesHandler;

    /**
     * Handler when we have retrieved Twitter profile information.  We need
     * this to get the avatar url and then download it.
     */
    private ContentUpdateListener twProfilesHandler;

    /**
     * Handler when we have retrieved a thumbnail.
     */
    private ContentUpdateListener thumbHandler;
    
    
    /**
     * A failure here is logged, not rethrown. Fields after the failing step stay null, and
     * getInstance() still returns the instance.
     */
    private SocialModule() {
    	try {
    		mDataModel = new SocialDataModel();
    	
    		fb = FacebookAPI.getInstance();
    		fb.addListener(this);
    	
    		tw = TwitterAPI.getInstance();
    		tw.addListener(this);
    	
    		fbProfileCache = FBProfileCache.getInstance();
    		twProfileCache = TWProfileCache.getInstance();
    	
    		fbThumbCache = FBThumbCache.getInstance();
    		twThumbCache = TWThumbCache.getInstance();
    	
    		fbProfilesHandler = new ContentUpdateListener() {
    			@Override
    			public void onContentUpdate(ContentUpdateEvent contentUpdateEvent) {
    				onFacebookProfileRetrieved(contentUpdateEvent);
    			}
    		};

    		twProfilesHandler = new ContentUpdateListener() {
    			@Override
    			public void onContentUpdate(ContentUpdateEvent contentUpdateEvent) {
    				onTwitterProfileRetrieved(contentUpdateEvent);
    			}
    		};

    		thumbHandler = new ContentUpdateListener() {
    			@Override
    			public void onContentUpdate(ContentUpdateEvent contentUpdateEvent) {
    				onThumbRetrieved(contentUpdateEvent);
    			}
    		};
    	} catch (Throwable t) {
    		Log.error(TAG, "Error in SocialModule", t);
    	}
    }
    
    
    /**
     * Lazily creates the single instance under the class lock, so concurrent first calls build
     * only one.
     */
    public static synchronized SocialModule getInstance() {
        if (null == instance) {
            instance = new SocialModule();
        }
        return instance;
    }
    

	/**
	 * Generates a View object for Social module on dashboard.
	 */
    @Override
    protected View generateDashboardView(LayoutInflater inflater) {
    	Context context = inflater.getContext();
    	SocialModuleView view = new SocialModuleView(context, this);
    	// Asks for the avatar every time the tile is built. The result arrives later through the
    	// handlers.
    	requestProfilePicture();
    	return view;
    }
    
    
    /**
	 * This is called after a social profile information is retrieved from
	 * Facebook.  If the call succeeded, we kick off retrieval of the avatar.
	 */
    private void onFacebookProfileRetrieved(ContentUpdateEvent contentUpdateEvent) {
    	try {
			// The response body travels under ContentManager.OPAQUE_DATA_ARG. Non-200 statuses are ignored.
			byte[] byteArray = (byte[]) contentUpdateEvent.content.get(ContentManager.OPAQUE_DATA_ARG);
			switch (contentUpdateEvent.status) {
			case 200:
				String jsonString = new String(byteArray);
				// Strip wrapping parentheses from the response
				if ('(' == jsonString.charAt(0)) {
					// Drops the first and last characters, e.g. "([{...}])" becomes "[{...}]". An
					// empty body makes charAt(0) throw, which is logged at debug level below.
					jsonString =
						jsonString.substring(1, jsonString.length() - 1);
				}
				
				JSONArray jsonArray = new JSONArray(jsonString);
				// Only the first profile is used. The body must be an array with at least one
				// object.
				JSONObject profile = jsonArray.getJSONObject(0);
				String thumbURL = profile.getString("pic_square");
				// TODO: Test this, it could break if there's no avater
				String uid = profile.getString("uid");
				fb.downloadThumb(thumbHandler, uid, thumbURL, THUMB_WIDTH, THUMB_HEIGHT);
				break;
		
			default:
				break;
			}
		} catch (Exception e) {
			Log.debug(TAG, "JSONException, e = " + e);
		}
	}
    
    /**
	 * This is called after the Twitter profile information has been
	 * retrieved.  We check to see if call succeeded and extract the
	 * URL from the response, then launch a request to download the
	 * avatar.
	 */
    private void onTwitterProfileRetrieved(ContentUpdateEvent contentUpdateEvent) {
    	try {
			byte[] byteArray = (byte[]) contentUpdateEvent.content.get(ContentManager.OPAQUE_DATA_ARG);
			switch (contentUpdateEvent.status) {
			case 200:
				String jsonString = new String(byteArray);
				if ('(' == jsonString.charAt(0)) {
					jsonString = jsonString.substring(1, jsonString.length() - 1);
				}
				
				JSONArray jsonArray = new JSONArray(jsonString);
				// Only the first profile is used. The body must be an array with at least one
				// object.
				JSONObject profile = jsonArray.getJSONObject(0);
				
				String thumbURL = profile.getString("profile_image_url");
				// Unlike the Facebook path, no user id is passed with the download.
				tw.downloadThumb(thumbHandler, thumbURL, THUMB_WIDTH, THUMB_HEIGHT);
				break;
		
			default:
				break;
			}
		} catch (Exception e) {
			Log.debug(TAG, "JSONException, e = " + e);
		}
	}
    
    /**
	 * This is called after Social profile picture is retrieved.
	 * On success the bitmap becomes the default avatar and the
	 * model listeners are notified.
	 */
    private void onThumbRetrieved(ContentUpdateEvent contentUpdateEvent) {
    	try {
			byte[] byteArray = (byte[]) contentUpdateEvent.content.get(ContentManager.OPAQUE_DATA_ARG);
			switch (contentUpdateEvent.status) {
			case 200:
				// A null payload throws and is logged. Bytes that BitmapFactory cannot decode give
				// a null bitmap, which becomes the default avatar.
				Bitmap profileImg = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
				SocialPostViewFactory.setDefaultAvatar(profileImg);
				
				// Listeners redraw so views pick up the new avatar.
				mDataModel.notifyModelListeners();
				break;
			}
		} catch (Throwable t) {
			Log.error(TAG, "Social error", t);
		}
    }

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// Any change from either API, such as a sign-in or sign-out, redraws listeners and then
		// re-resolves the avatar.
		mDataModel.notifyModelListeners();
        requestProfilePicture();
	}
    
	/**
     * Send request to download user's profile picture.
     * If not found in cache, we will get a callback in onThumbRetrieved().
     */
    private void requestProfilePicture() {
        try {
        	// Facebook wins when both services are authenticated.
        	if (fb.isAuthenticated()) {
            	String[] uids = new String[] {fb.getUserID()};
            	// The three stages are: no cached profile means fetch it (its handler then
            	// downloads the thumb); a cached profile without a thumb means download from the
            	// cached URL; with both cached, the avatar is set now and listeners are notified
            	// synchronously.
            	if (!fbProfileCache.hasProfile(uids[0])) {
            		fb.userProfiles(fbProfilesHandler, uids, null);
            	} else if (!fbThumbCache.hasThumb(uids[0])) {
            		FBProfile p = fbProfileCache.getProfile(uids[0]);
            		fb.downloadThumb(thumbHandler, uids[0], p.pic_square, THUMB_WIDTH, THUMB_HEIGHT);
            	} else {
            		Bitmap thumb = fbThumbCache.getThumb(uids[0]);
            		SocialPostViewFactory.setDefaultAvatar(thumb);
            		mDataModel.notifyModelListeners();
            	}
            } else if (tw.isAuthenticated()) {
        		String[] uids = new String[] {tw.getUserId()};
            	// Same three stages as Facebook, using the Twitter caches.
            	if (!twProfileCache.hasProfile(uids[0])) {
            		tw.userProfiles(twProfilesHandler, uids, true);
            	} else if (!twThumbCache.hasThumb(uids[0])) {
            		TWProfile p = twProfileCache.getProfile(uids[0]);
            		tw.downloadThumb(thumbHandler, p.profile_image_url, THUMB_WIDTH, THUMB_HEIGHT);
            	} else {
            		Bitmap thumb = twThumbCache.getThumb(uids[0]);
            		SocialPostViewFactory.setDefaultAvatar(thumb);
            		mDataModel.notifyModelListeners();
            	}
			} else {
				// Neither service is signed in, so the avatar is cleared.
				SocialPostViewFactory.setDefaultAvatar(null);
				mDataModel.notifyModelListeners();
			}
        } catch (Throwable t) {
        	Log.error(TAG, "Problem setting user's social avatar", t);
        }
    }
}
