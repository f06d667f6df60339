/*
 * Singleton module that keeps the shared post model filled from the Facebook API. Each update asks
 * for news newer than the first held post, or for the whole feed when none are held. The news
 * callback puts up to twenty posts at the front, trims the list, requests missing user profiles in
 * batches of five, and requests thumbnails for users whose profile is already cached. Profile and
 * thumb callbacks store their results in the caches, set titles and avatars on matching posts, and
 * notify listeners when the first post changes. Login runs through a dialog whose result saves
 * credentials and reloads the feed.
 */
package com.evtelor.spark.modules.facebook;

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
import com.evtelor.spark.social.FBProfile;
import com.evtelor.spark.social.FBProfileCache;
import com.evtelor.spark.social.FBThumbCache;
import com.evtelor.spark.social.FacebookAPI;
import com.evtelor.spark.ui.SocialLoginDialog;
import com.evtelor.spark.util.Base64;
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

public class FacebookModule extends com.evtelor.spark.Module implements PropertyChangeListener,
		PreferencesManager.PreferenceChangeListener {
	/**
	 * Preference set to true after the first successful login and passed to the login dialog.
	 */
	private static final String FACEBOOK_CHECKBOXES_SHOWN = "facebookCheckboxesShown";
	private static final String TAG = "FacebookModule";
	/**
	 * Upper bound both on posts read from one response and on posts kept in the model.
	 */
	private static final int MAX_NEWS_ITEMS = 20;
	private static final int THUMB_WIDTH = 48;
	private static final int THUMB_HEIGHT = 48;
	private static FacebookModule instance = null;
	private FacebookAPI fbAPI;
	private ContentUpdateListener authListener;
	private ContentUpdateListener newsListener;
	private ContentUpdateListener profileListener;
	private ContentUpdateListener thumbListener;
	private FBProfileCache pCache;
	private FBThumbCache tCache;
	private SocialLoginDialog loginDialog;
	
	private FacebookModule() {
		super();

		// A failure here is only logged, so the instance can exist with some fields still null;
		// update checks fbAPI for null before using it.
		try {
			// The login alert goes through uiHandler, also when the tile was never built
			uiHandler = new Handler(Looper.getMainLooper());
			fbAPI = FacebookAPI.getInstance();
			// API property changes only cause model listeners to be notified, through
			// propertyChange.
			fbAPI.addListener(this);
			
			mDataModel = new FacebookDataModel();
			authListener = new ContentUpdateListener() {
				public void onContentUpdate(ContentUpdateEvent event) {
					FacebookModule.this.onUserAuthenticate(event);
				}
			};
			
			newsListener = new ContentUpdateListener() {
				public void onContentUpdate(ContentUpdateEvent event) {
					FacebookModule.this.onNewsRetrieved(event);
				}
			};
			
			profileListener = new ContentUpdateListener() {
				public void onContentUpdate(ContentUpdateEvent event) {
					FacebookModule.this.onProfileRetrieved(event);
				}
			};
			
			thumbListener = new ContentUpdateListener() {
				public void onContentUpdate(ContentUpdateEvent event) {
					FacebookModule.this.onThumbRetrieved(event);
				}
			};
			
			pCache = FBProfileCache.getInstance();
			tCache = FBThumbCache.getInstance();
			
			// Listening on the refresh-limit key lets preferenceChanged rebind the update service
			// when that setting changes.
			String prefKey = PreferencesManager.getInstance().getKey(R.string.SettingsRoamingFacebookLimitKey);
			PreferencesManager.getInstance().addListener(prefKey, this);
		} catch (Throwable t) {
			Log.error(TAG, "FacebookModule constructor", t);
		}
	}
	
	/**
	 * Synchronized so two threads calling at the same time cannot each build an instance.
	 */
	public synchronized static FacebookModule getInstance() {
		if (instance == null) {
			instance = new FacebookModule();
		}
		return instance;
	}
	
	@Override
	public void update() {
		super.update();

		try {
			Log.debug(TAG, "FacebookModule refresh");
			if (fbAPI != null && fbAPI.isAuthenticated()) {
				// Element 0 is the first item of the latest fetch, and its timestamp is the lower
				// bound for the next request.
				if (((FacebookDataModel)mDataModel).size() > 0) {
					FacebookPost last = ((FacebookDataModel)mDataModel).elementAt(0);
					fbAPI.getNewsSince(newsListener, last.timestamp);
				} else {
					fbAPI.getNews(newsListener);
				}
			}
		} catch (Throwable t) {
			Log.error(TAG, "Facebook.refresh()", t);
		}
	}
	
	@Override
	public int getUpdateFrequency(int tod) {
		// This stays -1 when the preference cannot be read or parsed as an integer.
		int timeout = -1;
		
		try {
			Resources res = SparkApplication.getInstance().getResources();
			String min = PreferencesManager.getInstance().getPreference(R.string.SettingsRoamingFacebookLimitKey,
					res.getString(R.string.SettingsRoamingFacebookLimitKey_default));
			
			Log.debug("FacebookModule", "Returning facebook refresh cycle: " + Integer.parseInt(min));
			timeout = Integer.parseInt(min);
		} catch (Throwable t) {
			Log.error(TAG, "getUpdateFrequency", t);
		}
		
		return timeout;
	}
	
	public void propertyChange(PropertyChangeEvent evt) {
		mDataModel.notifyModelListeners();
	}
	
	public void showLoginDialog(Context context) {
		try {
			
			PreferencesManager pm = PreferencesManager.getInstance();
			// A new dialog is built on every call, given whether login has already succeeded once
			// and the current authentication state. Its result arrives at authListener.
			loginDialog = new SocialLoginDialog(context,
												authListener,
												fbAPI,
												pm.getPreference(FACEBOOK_CHECKBOXES_SHOWN, false),
												fbAPI.isAuthenticated());
			loginDialog.show();
			
		} catch (Throwable t) {
			Log.error(TAG, "showLoginDialog", t);
		}	
	}
	
	@Override
	protected View generateDashboardView(LayoutInflater inflator) {
		Context context = inflator.getContext();
		return new FacebookModuleView(context, this);
	}
	
	private void onUserAuthenticate(ContentUpdateEvent event) {
		try {
			// The dialog is closed whatever the status. Statuses other than 200 and 401 do nothing
			// further.
			if (loginDialog != null) {
				loginDialog.dismiss();
				loginDialog = null;
			}
			
			if (event.status == 200) {
				mDataModel.notifyModelListeners();
				PreferencesManager.getInstance().setPreference(FACEBOOK_CHECKBOXES_SHOWN, true);
				byte[] byteArray = (byte[])event.content.get(ContentManager.OPAQUE_DATA_ARG);

				String jsonString = new String(byteArray);
				// A body wrapped in one outer character at each end, such as "({...})", is cut to
				// "{...}" before JSON parsing.
				if (jsonString.charAt(0) == '(') {
					jsonString = jsonString.substring(1, jsonString.length() - 1);
				}
				JSONObject obj = new JSONObject(jsonString);
				
				String email = (String)event.arguments.get("email");
				// The email argument arrives Base64-encoded and is decoded before being saved as
				// the credentials' email.
				email = Base64.decodeString(email);
				fbAPI.saveCredentials(obj.getString("uid"), 
						email,
						obj.getString("session_key"));
				// The whole feed is fetched anew, so it replaces the posts held from before
				((FacebookDataModel)mDataModel).trimToLength(0);
				fbAPI.getNews(newsListener);
			} else if (event.status == 401) {
				// The alert is posted to the main looper, since Android dialogs must be shown from
				// the main thread.
				uiHandler.post(new Runnable() {
					public void run() {
						FacebookModule.this.showLoginFailedAlert();
					}
				});
			}
		} catch (Throwable t) {
			Log.error(TAG, "onUserAuthenticate", t);
		}
	}
	
	private void onNewsRetrieved(ContentUpdateEvent event) {
		try {
			if (event.status == 200) {
				byte[] byteArray = (byte[])event.content.get(ContentManager.OPAQUE_DATA_ARG);
				
				String jsonString = new String(byteArray);
				if (jsonString.charAt(0) == '(') {
					jsonString = jsonString.substring(1, jsonString.length() - 1);
				}
				
				JSONArray jsonArray = new JSONArray(jsonString);
				Vector<String> missingProfiles = new Vector<String>();
				Vector<String> missingThumbs = new Vector<String>();
				int count = 0;

				// The same lock is taken by the profile and thumb callbacks, so the list is never
				// walked while posts are inserted or trimmed.
				synchronized (mDataModel) {
					// Each parsed post goes in at index count, so three new posts land at 0, 1 and
					// 2, ahead of the older ones and in response order. Posts that fail to parse
					// are skipped without taking a slot.
					for (int ii = 0; ii < jsonArray.length() && ii < MAX_NEWS_ITEMS; ii++) {
						JSONObject json = jsonArray.getJSONObject(ii);
						FacebookPost post = FacebookPost.parseFromJSON(json);
						if (post != null) {
							((FacebookDataModel)mDataModel).insertElementAt(post, count++);

							// A uid is queued for a profile request only once. Thumbs for uids
							// whose profile is not yet cached are requested later by
							// onProfileRetrieved, after the profile arrives.
							if (!pCache.hasProfile(post.uid) && !missingProfiles.contains(post.uid)) {
								missingProfiles.add(post.uid);
							} else if (!tCache.hasThumb(post.uid)) {
								missingThumbs.add(post.uid);
							}
						}
					}

					((FacebookDataModel)mDataModel).trimToLength(MAX_NEWS_ITEMS);
				}
				
				// request missing profiles in batches of at most 5
				while (missingProfiles.size() > 0) {
					// Each pass takes up to five uids from the front. For example, 12 missing
					// profiles become requests of 5, 5 and 2.
					int len = missingProfiles.size();
					String[] uids;
					if (len > 5) {
						uids = new String[5];
						for (int ii = 0; ii < uids.length; ii++) {
							uids[ii] = missingProfiles.remove(0);
						}
					} else {
						uids = new String[len];
						for (int ii = 0; ii < uids.length; ii++) {
							uids[ii] = missingProfiles.remove(0);
						}
					}
					
					Log.debug(TAG, "Downloading " + uids.length + " profiles...");
					fbAPI.userProfiles(profileListener, 
							uids,
							null);
				}
				
				while (missingThumbs.size() > 0) {
					String thumbId = missingThumbs.remove(0);

					// Downloading a thumb needs pic_square from the cached profile, so a uid
					// without one is only logged.
					if (!pCache.hasProfile(thumbId)) {
						Log.warn(TAG, "Profile is missing when expected for FB user");
					} else {
						FBProfile fbp = pCache.getProfile(thumbId);

						fbAPI.downloadThumb(thumbListener, fbp.uid,
								fbp.pic_square, THUMB_WIDTH, THUMB_HEIGHT);
					}
				}
				
				// Listeners are notified once, after all inserts and all follow-up requests have
				// been issued.
				mDataModel.notifyModelListeners();
			}
		} catch (Throwable t) {
			Log.error(TAG, "onNewsRetrieved", t);
		}
	}
	
	private void onProfileRetrieved(ContentUpdateEvent event) {
		try {
			if (event.status == 200) {
				byte[] profile = (byte[])event.content.get(ContentManager.OPAQUE_DATA_ARG);
				
				// A null parse result leaves the caches and posts unchanged.
				FBProfile[] fbp = FBProfile.parseFromJSONArray(new String(profile));
				if (fbp != null) {
					synchronized (mDataModel) {
						for (int ii = 0; ii < fbp.length; ii++) {
							pCache.saveProfile(fbp[ii]);
							
							for (int jj = 0; jj < ((FacebookDataModel)mDataModel).size(); jj++) {
								FacebookPost post = ((FacebookDataModel)mDataModel).elementAt(jj);
								
								// Every post by this uid gets the name, not just the first one
								// found.
								if (post.uid.equals(fbp[ii].uid)) {
									post.setTitle(fbp[ii].name);
									
									// Only a change to post 0, the one the dashboard tile shows,
									// triggers a notify. Other rows share these post objects with
									// the list's copy, so they show the name on their next redraw.
									if (jj == 0) {
										mDataModel.notifyModelListeners();
									}
								}
							}

							// A thumb is requested for every profile received, whether or not one
							// is already cached.
							fbAPI.downloadThumb(thumbListener, fbp[ii].uid, fbp[ii].pic_square, THUMB_WIDTH, THUMB_HEIGHT);
						}
					}
				}
			}
		} catch (Throwable t) {
			Log.error(TAG, "onProfileRetrieved", t);
		}
	}
	
	private void onThumbRetrieved(ContentUpdateEvent event) {
		try {
			Log.debug(TAG, "onThumbRetrieved:" + event.status);
			if (event.status == 200) {
				byte[] thumb = (byte[]) event.content
						.get(ContentManager.OPAQUE_DATA_ARG);
				// The uid comes from the request arguments, since the body holds only image bytes.
				String uid = (String) event.arguments.get("uid");
				
				Log.debug(TAG, "Thumb received for uid: " + uid);
				// The raw bytes are cached, and one decoded bitmap is shared by every post from
				// this uid.
				tCache.saveThumb(uid, thumb);
				Bitmap bitmap = BitmapFactory.decodeByteArray(thumb, 0,
						thumb.length);

				synchronized (mDataModel) {
					for (int ii = 0; ii < ((FacebookDataModel) mDataModel)
							.size(); ii++) {
						FacebookPost post = ((FacebookDataModel) mDataModel)
								.elementAt(ii);

						if (uid.equals(post.uid)) {
							post.setAvatar(bitmap);

							if (ii == 0) {
								mDataModel.notifyModelListeners();
							}
						}
					}
				}
			}
		} catch (Throwable t) {
			Log.error(TAG, "onThumbRetrieved", t);
		}
		
	}
	
	/**
	 * The alert is built on the dashboard activity. "Try again" opens a new login dialog with the
	 * dashboard as its context.
	 */
	private void showLoginFailedAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				Dashboard.getInstance());
		builder.setTitle(R.string.L_social_authent_failed_msg);
		builder.setMessage(R.string.L_social_authent_failed2_msg);

		builder.setPositiveButton(R.string.L_social_tryagain_btn,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						FacebookModule.this.showLoginDialog(Dashboard
								.getInstance());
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

    public void preferenceChanged(String key, Object newValue) {
        String prefKey = PreferencesManager.getInstance().getKey(
                R.string.SettingsRoamingFacebookLimitKey);

        // Only the refresh-limit key causes a change here. The service is unbound and then bound
        // again so the module is registered anew after the limit changes.
        if (key != null && key.equals(prefKey)) {
            unbindFromUpdateService();
            bindToUpdateService(SparkApplication.getInstance()
                    .getApplicationContext());
        }
    }
}
