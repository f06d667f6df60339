/*
 * Connects the dashboard tile to the Twitter client. A lazily built singleton asks TwitterAPI for
 * the home timeline on each update and parses the JSON reply into TwitterPost objects at the front
 * of the TwitterDataModel. It then fetches any missing user profiles and thumbnails, and their
 * callbacks patch titles and avatars into the held posts. Login runs through SocialLoginDialog,
 * whose result arrives in onUserAuthenticate, which saves the credentials and starts a full
 * timeline fetch. All network results come back through four ContentUpdateListener fields that
 * forward to private handlers, and those handlers share the model, the profile cache and the thumb
 * cache.
 */
package com.evtelor.spark.modules.twitter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;

import com.evtelor.spark.Dashboard;
import com.evtelor.spark.R;
import com.evtelor.spark.os.SparkApplication;
import com.evtelor.spark.social.TWProfile;
import com.evtelor.spark.social.TWProfileCache;
import com.evtelor.spark.social.TWThumbCache;
import com.evtelor.spark.social.TwitterAPI;
import com.evtelor.spark.ui.SocialLoginDialog;
import com.evtelor.spark.util.ContentManager;
import com.evtelor.spark.util.ContentUpdateEvent;
import com.evtelor.spark.util.ContentUpdateListener;
import com.evtelor.spark.util.Log;
import com.evtelor.spark.util.PreferencesManager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts both as the module behind the tile and as a listener for TwitterAPI property changes and
 * for the refresh-limit preference.
 */
public class TwitterModule extends com.evtelor.spark.Module implements PropertyChangeListener,
        PreferencesManager.PreferenceChangeListener {
    private static final String TAG = "TwitterModule";

    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static TwitterModule instance;
    
	// Twitter
    private static final String TWITTER_CHECKBOXES_SHOWN = "twitterCheckboxesShown";

    /**
     * Pixel size requested for every avatar download made by the news and profile handlers.
     */
    private static final int THUMB_WIDTH = 48;
    private static final int THUMB_HEIGHT = 48;
    /**
     * Upper bound on posts kept in the model, and on entries read from one timeline reply.
     */
    private static final int MAX_NEWS_ITEMS = 20;
    
    private TwitterAPI twAPI;
    private SocialLoginDialog loginDialog;
    private ContentUpdateListener authListener;    
    private ContentUpdateListener newsListener;
    private ContentUpdateListener profileListener;
    private ContentUpdateListener thumbListener;
    /**
     * Shared caches: profiles supply screen names and thumb URLs, and thumbs supply avatar bytes
     * keyed by uid.
     */
    private TWProfileCache pCache;
    private TWThumbCache tCache;
    
	/**
	 * All steps run inside one try block, so if an early step throws, the fields after it stay
	 * null and the error is only logged; update checks twAPI for null before using it.
	 */
	private TwitterModule() {
	    try {
	        // The login alert goes through uiHandler, also when the tile was never built
	        uiHandler = new Handler(Looper.getMainLooper());
	        twAPI = TwitterAPI.getInstance();
	        // Any property change reported by TwitterAPI reaches propertyChange, which re-notifies
	        // the model's listeners.
	        twAPI.addListener(this);
            mDataModel = new TwitterDataModel();
            
            // The four listeners are built once and reused for every request; each forwards its
            // event to the matching private handler below.
            authListener = new ContentUpdateListener() {
                public void onContentUpdate(ContentUpdateEvent event) {
                    onUserAuthenticate(event);
                }
            };
            
            newsListener = new ContentUpdateListener() {
                public void onContentUpdate(ContentUpdateEvent event) {
                    onNewsRetrieved(event);
                }
            };
            profileListener = new ContentUpdateListener() {
                public void onContentUpdate(ContentUpdateEvent event) {
                    onProfileRetrieved(event);
                }
            };
            thumbListener = new ContentUpdateListener() {
                public void onContentUpdate(ContentUpdateEvent event) {
                    onThumbRetrieved(event);
                }
            };
            
            pCache = TWProfileCache.getInstance();
            tCache = TWThumbCache.getInstance();
            
            // listen to changes in twitter refresh rate
            String prefKey = PreferencesManager.getInstance().getKey(
                                                R.string.SettingsRoamingTwitterLimitKey);
            // Registered under the resolved key, so preferenceChanged receives changes to the
            // Twitter refresh limit.
            PreferencesManager.getInstance().addListener(prefKey, this);
	    } catch (Throwable t) {
	        Log.error(TAG, "TwitterModule constructor", t);
	    }
	}

	/**
	 * Synchronized so that two threads calling at once cannot build two modules.
	 */
	synchronized public static TwitterModule getInstance() {
		if (instance == null) {
			instance = new TwitterModule();
		}
		return instance;
	}

	/**
	 * Nothing is fetched while signed out. Element 0 holds the first post of the latest reply
	 * because onNewsRetrieved inserts at the front; passing its postid asks only for posts after
	 * it, while an empty model asks for the whole timeline.
	 */
	@Override
	public void update() {
		super.update();
		try {
			Log.debug(TAG, "TwitterModule refresh");
            if (twAPI != null && twAPI.isAuthenticated()) {
                if (((TwitterDataModel)mDataModel).size() > 0) {
                    TwitterPost last = ((TwitterDataModel)mDataModel).elementAt(0);
                    twAPI.homeTimeline(newsListener, last.postid);
                }
                else {
                    twAPI.homeTimeline(newsListener, null);
                }
            }
		} catch (Throwable t) {
			Log.error(TAG, "Twitter.refresh()", t);
		}
	}

	/**
	 * Reads the refresh limit as a whole number of minutes, using the resource default when the
	 * preference is unset; a value that is not an integer makes parseInt throw, and the method
	 * then returns -1.
	 */
	@Override
	public int getUpdateFrequency(int mode) {
		int freqInMinutes;
		try {
			Resources res = SparkApplication.getInstance().getResources();
			String freq = PreferencesManager.getInstance().getPreference(
					R.string.SettingsRoamingTwitterLimitKey,
					res.getString(R.string.SettingsRoamingTwitterLimitKey_default));
			Log.debug(TAG, "Returning twitter refresh cycle: " + Integer.parseInt(freq));
			freqInMinutes = Integer.parseInt(freq);
		} catch (Throwable t) {
			Log.error(TAG, "getUpdateFrequency", t);
			freqInMinutes = -1;
		}
		return freqInMinutes;
	}

	/**
	 * Only tells the model's listeners to redraw, so views pick up a changed sign-in state from
	 * TwitterAPI.
	 */
	@Override
    public void propertyChange(PropertyChangeEvent event) {
        mDataModel.notifyModelListeners();
    }
	
    /**
     * The dialog is kept in loginDialog so onUserAuthenticate can dismiss it when the result
     * arrives; the checkbox flag reads false until the first successful login sets it.
     */
    public void showLoginDialog(Context context) {
        try {
            PreferencesManager pm = PreferencesManager.getInstance();
            loginDialog = new SocialLoginDialog(context, authListener, twAPI,
                    pm.getPreference(TWITTER_CHECKBOXES_SHOWN, false), twAPI.isAuthenticated());
            loginDialog.show();
        } catch (Throwable t) {
            Log.error(TAG, "showLoginDialog", t);
        }
    }

    /**
     * The returned view draws the model's element 0 and routes taps back to showLoginDialog.
     */
    @Override
    protected View generateDashboardView(LayoutInflater inflater) {
        Context context = inflater.getContext();
        return new TwitterModuleView(context, this);
    }
    
    /**
     * The login dialog is dismissed for every status, in-flight included, before the status is
     * checked. On 200 the reply is parsed and saved; on 401 the failure alert is posted through
     * uiHandler so it runs on the main thread; -1 and -2 change nothing.
     */
    private void onUserAuthenticate(ContentUpdateEvent event) {
        try {
            if (loginDialog != null) {
                loginDialog.dismiss();
                loginDialog = null;
            }
            if (event.status == 200) {
                // update model listeners (refresh view after login)
                mDataModel.notifyModelListeners();
                
                // set that this is the second time login box is shown
                PreferencesManager.getInstance().setPreference(TWITTER_CHECKBOXES_SHOWN, true);
                
                // parse login payload (using JSON)
                byte [] byteArray = (byte [])event.content.get(ContentManager.OPAQUE_DATA_ARG);
                String jsonString = new String(byteArray);
                // A reply wrapped in parentheses loses its first and last characters, so ({...})
                // becomes {...}; an empty payload makes charAt throw, and the error is only
                // logged.
                if (jsonString.charAt(0) == '(') {
                    jsonString = jsonString.substring(1,jsonString.length()-1);
                }
                // If any of the six keys is missing, getString throws, so no credentials are saved
                // and no fetch starts.
                JSONObject obj = new JSONObject(jsonString);
                String uid = obj.getString("id");
                String token = obj.getString("token");
                String token_secret = obj.getString("token_secret");
                String screen_name = obj.getString("screen_name");
                String name = obj.getString("name");
                String pic_url = obj.getString("profile_image_url");
                
                twAPI.saveCredentials(uid, token, token_secret, screen_name, name, pic_url);
                // The first fetch after login passes no postid, so the whole timeline replaces the
                // posts held from before.
                ((TwitterDataModel)mDataModel).trimToLength(0);
                twAPI.homeTimeline(newsListener, null);
            }
            else if (event.status == 401) {
                // 401 Unauthorized
                uiHandler.post(new Runnable() {
                    public void run() {
                        showLoginFailedAlert();
                    }
                });
            }
            else if (event.status == -1) {
                // in-flight
            }
            else if (event.status == -2) {
                // connection error
                // TODO show error message to user ... display question box if to cancel or try again?
            }
        } catch (Throwable t) {
            Log.error(TAG, "onUserAuthenticate", t);
        }
    }

    /**
     * Only status 200 changes the model. At most the first 20 entries of the JSON array are read,
     * and each parsed post goes in at the next front slot: a reply A, B, C over a model X, Y gives
     * A, B, C, X, Y, which is then cut to 20. Entries that fail to parse are skipped without
     * taking a slot.
     */
    private void onNewsRetrieved(ContentUpdateEvent event) {
		try {
			if (event.status == 200) {
				byte[] byteArray = (byte[]) event.content
						.get(ContentManager.OPAQUE_DATA_ARG);
				String jsonString = new String(byteArray);
				if (jsonString.charAt(0) == '(') {
                    jsonString = jsonString.substring(1, jsonString.length()-1);
                }
				JSONArray jsonArray = new JSONArray(jsonString);

				// A user without a cached profile is queued once for a profile fetch; a user with
				// a profile but no thumb goes to the thumb queue instead, and users lacking a
				// profile get their thumb from onProfileRetrieved.
				Vector<String> missingProfiles = new Vector<String>();
				Vector<String> missingThumbs = new Vector<String>();

				// insert twitter news to the twitter model
				synchronized (mDataModel) {
					int count = 0;
					for (int i = 0; i < jsonArray.length() && i < MAX_NEWS_ITEMS; i++) {
						JSONObject obj = jsonArray.getJSONObject(i);
						TwitterPost post = TwitterPost.parseFromJSON(obj);
						if (post != null) {
							((TwitterDataModel)mDataModel).insertElementAt(post, count++);

							// check if we have user pic and/or thumb for this user??
							if (!pCache.hasProfile(post.uid) && !missingProfiles.contains(post.uid)) {
								missingProfiles.add(post.uid);
							} else if (!tCache.hasThumb(post.uid)) {
								missingThumbs.add(post.uid);
							}
						}
					}
					((TwitterDataModel)mDataModel).trimToLength(MAX_NEWS_ITEMS);
				}

				// navigate missing profiles information (resolve screen
				// names)
				while (missingProfiles.size() > 0) {
					String [] uids;
					int remaining = missingProfiles.size();
					if (remaining > 5) {
						uids = new String[5];
						for (int i = 0; i < uids.length; i++) {
							uids[i] = missingProfiles.remove(0);
						}
					}
					else {
						uids = new String[remaining];
						for (int i = 0; i < uids.length; i++) {
							uids[i] = missingProfiles.remove(0);
						}
					}
					Log.debug(TAG, "Downloading " + uids.length + " profiles...");
					twAPI.userProfiles(profileListener, uids, true);
				}
				// The thumb URL comes from the cached profile; a uid the cache has no profile for
				// is only logged and gets no thumb request.
				while (missingThumbs.size() > 0) {
					String uid = missingThumbs.remove(0);
					if (pCache.hasProfile(uid)) {
						TWProfile twp = pCache.getProfile(uid);
						twAPI.downloadThumb(thumbListener, twp.uid, twp.profile_image_url,
								THUMB_WIDTH, THUMB_HEIGHT);
					} else {
						Log.warn(TAG, "Profile is missing when expected for TW user");
					}
				}
				// One notification after all inserts lets views draw the new front post.
				mDataModel.notifyModelListeners();
			}
			else if (event.status == -1) {
				// in-flight
			}
			else if (event.status == 401) {
				// 401 Unauthorized
				// TODO - show error msg?
			}
		} catch (Throwable t) {
			Log.error(TAG, "onNewsRetrieved", t);
		}
    }
    
    /**
     * The payload is an array of profiles. Each profile is cached, and its screen name becomes the
     * title of every held post by that user. A thumb download then starts for it even if one is
     * already cached. Listeners are notified only when a post at index 0 changes, since the tile
     * draws only that post.
     */
    private void onProfileRetrieved(ContentUpdateEvent event) {
        try {
            if (event.status == 200) {
                byte [] profile = (byte [])event.content.get(ContentManager.OPAQUE_DATA_ARG);
                TWProfile [] twp = TWProfile.parseFromJSONArray(new String(profile));
                if (twp != null) {
                    synchronized (mDataModel) {
                        for (int i = 0; i < twp.length; i++) {
                            pCache.saveProfile(twp[i]);
                            for (int j = 0; j < ((TwitterDataModel)mDataModel).size(); j++) {
                                TwitterPost post = ((TwitterDataModel)mDataModel).elementAt(j);
                                if (post.uid.equals(twp[i].uid)) {
                                    post.setTitle(twp[i].screen_name);
                                    if (j == 0) {
                                        // if the updated profile is the first item in the
                                        // model requeset update of model
                                        mDataModel.notifyModelListeners();
                                    }
                                }
                            }
                            // always request thumbs for twitter
                            twAPI.downloadThumb(thumbListener, twp[i].uid, twp[i].profile_image_url,
                                                THUMB_WIDTH, THUMB_HEIGHT);
                        }
                    }
                }
            }
            else if (event.status == -1) {
                // in-flight
            }
            else if (event.status == -2) {
                // connection error
                // TODO show error message to user ... display question box if to cancel or try again?
            }
        } catch (Throwable t) {
            Log.error(TAG, "onProfileRetrieved", t);
        }
    }
    
    /**
     * The uid comes from the request arguments, not the payload. The raw bytes are cached first,
     * then decoded once, and the same Bitmap is set on every post by that user. If decodeByteArray
     * returns null for bad data, the view falls back to its default avatar, and only a change at
     * index 0 triggers a notification.
     */
    private void onThumbRetrieved(ContentUpdateEvent event) {
        try {
            Log.debug(TAG, "onThumbRetrieved:" + event.status);
            if (event.status == 200) {
                byte [] thumb = (byte [])event.content.get(ContentManager.OPAQUE_DATA_ARG);
                String uid = (String)event.arguments.get("uid");
                Log.debug(TAG, "Thumb received for uid: " + uid);
                tCache.saveThumb(uid, thumb);
                Bitmap bitmap = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
                        
                synchronized (mDataModel) {
                    for (int i = 0; i < ((TwitterDataModel)mDataModel).size(); i++) {
                        TwitterPost post = ((TwitterDataModel)mDataModel).elementAt(i);
                        if (uid.equals(post.uid)) {
                            post.setAvatar(bitmap);
                            if (i == 0) {
                                // if the updated thumb is for the first item in the model
                                // requeset update of model
                                mDataModel.notifyModelListeners();
                            }
                        }
                    }
                }
            }
            else if (event.status == -1) {
                // in flight
            }
            else if (event.status == -2) {
                // connection error
                // TODO show error message to user ... display question box if to cancel or try again?
            }
        } catch (Throwable t) {
            Log.error(TAG, "onThumbRetrieved", t);
        }
    }
    
    /**
     * Uses the Dashboard as its window context; try again dismisses the alert and reopens the
     * login dialog, which can lead back here on another 401.
     */
    private void showLoginFailedAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(Dashboard.getInstance());
        builder.setTitle(R.string.L_social_authent_failed_msg);
        builder.setMessage(R.string.L_social_authent_failed2_msg);
        builder.setPositiveButton(R.string.L_social_tryagain_btn,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        showLoginDialog(Dashboard.getInstance());
                    }
                });

        builder.setNegativeButton(R.string.L_social_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        Dialog alertDlg = builder.create();
        alertDlg.show();
    }

    /**
     * A null key and every key other than the refresh limit are ignored.
     */
    public void preferenceChanged(String key, Object newValue) {
        // twitter refresh rate changes
        String prefKey = PreferencesManager.getInstance().getKey(
                                    R.string.SettingsRoamingTwitterLimitKey);
        if (key != null && key.equals(prefKey)) {
            // unbind from executor thread and re-bind so that services start running at new rate
            unbindFromUpdateService();
            bindToUpdateService(SparkApplication.getInstance().getApplicationContext());
        }
    }
}
