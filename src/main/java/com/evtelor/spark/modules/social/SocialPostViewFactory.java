package com.evtelor.spark.modules.social;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evtelor.spark.R;
import com.evtelor.spark.os.SparkApplication;
import com.evtelor.spark.social.FacebookAPI;
import com.evtelor.spark.social.TwitterAPI;
import com.evtelor.spark.util.Log;

/**
 * Builds and refreshes the view for one social post. Every method catches Throwable and logs it
 * instead of throwing, so callers get null or "" on failure.
 */
public class SocialPostViewFactory {
	
	/**
	 * Shared by every post view. It is decoded from resources on the first refresh only, unless
	 * setDefaultAvatar has already supplied one.
	 */
	private static Bitmap defaultAvatar = null;
	
	private static final String TAG = "SocialPostViewFactory";

	/**
	 * Milliseconds per unit, used to divide the age of a post: 1000 ms per second, 60000 per
	 * minute.
	 */
	private final static int SECONDS = 1000;
	private final static int MINUTES = 60000;
	private final static int HOURS   = 3600000;
	/**
	 * 24 * 60 * 60 * 1000 = 86400000 ms per day.
	 */
	private final static int DAYS    = 86400000;

	/**
	 * Returns null if inflation or the first refresh throws; the error is logged.
	 */
	public static View createView(LayoutInflater inflater, SocialPost post) {

		View postView = null;
		
		try	{
			//Inflate the post layout
			postView = (RelativeLayout) inflater.inflate(R.layout.social_post_layout,null);
			refreshView(postView, post);
			
		} catch (Throwable t) {
			Log.error(TAG, "Error in SocialPostViewFactory", t);
		}

		return postView;

	}
	
	/**
	 * Shows one of three states: nobody signed in gives a sign-in prompt; signed in with a post
	 * shows that post; signed in with a null post shows a status prompt.
	 */
	public static void refreshView(View postView, SocialPost post) {

		try {
			//Grab our layout views for data injection
			ImageView profilePic = (ImageView) postView.findViewById(R.id.profile_pic);
			TextView timePosted = (TextView) postView.findViewById(R.id.time_posted);
			TextView msgText = (TextView) postView.findViewById(R.id.social_text);
			msgText.setMinLines(2);
	
			//Grab our API accessors for logic calls
			FacebookAPI fbAPI = FacebookAPI.getInstance();
			TwitterAPI twAPI = TwitterAPI.getInstance();
			
			// Decoding happens once. Later refreshes reuse the same bitmap.
			if (defaultAvatar == null)
				defaultAvatar = BitmapFactory.decodeResource(
						SparkApplication.getInstance().getResources(), R.drawable.social_avatar);
			
			//If no one is signed in, we gracefully degrade
			if (!twAPI.isAuthenticated() && !fbAPI.isAuthenticated()) {
				
				Log.debug(TAG, "Rendering social not-logged-in view");
	
				Resources res = SparkApplication.getInstance().getResources();
				//Set the profile photo and the message text to a sign-in prompt
				profilePic.setImageBitmap(defaultAvatar);
				msgText.setText(res.getString(R.string.L_social_please_signin));
				msgText.setTextColor(Color.WHITE);
				//Make the time element invisible when not logged in - we don't want it showing up just yet!
				timePosted.setVisibility(View.INVISIBLE);
	
			}
			//Else we are signed in
			else  {
	
				msgText.setTextColor(Color.WHITE);
	
				//Display a single post
				if (post != null) {
	
					profilePic.setImageBitmap(defaultAvatar);
	
					//Build up a new string for formatting with html
					StringBuilder htmlString = new StringBuilder();
					// The title and message are placed into markup as they are, so any tags in
					// them are rendered by Html.fromHtml.
					htmlString.append("<html><body>");
	
					//Prepend the title in a special color
					if (post.title != null && !"".equals(post.title)) {
						htmlString.append("<FONT COLOR=\"" + "#FFFF00" + "\">");
						htmlString.append(post.title);
						htmlString.append("</font> ");
						}
					htmlString.append(post.message);
					htmlString.append("</body></html>");
	
					//Convert the resulting string to html data using Html class
					Spanned htmlData = Html.fromHtml(htmlString.toString());
					msgText.setText(htmlData);
					
					//Set the time posted based on formatted string of current time in relation to tweet
					timePosted.setText(getTimestampString(post.timestamp));
					timePosted.setVisibility(View.VISIBLE);
	
				}
	
				//If we make it down here, it means we have been authenticated but have no tweets
				else {
	
					Resources res = SparkApplication.getInstance().getResources();
					profilePic.setImageBitmap(defaultAvatar);
					msgText.setText(res.getString(R.string.L_social_post_status_prompt));
	
					//Make the time element invisible if there is no tweet...
					timePosted.setVisibility(View.INVISIBLE);
	
				}
	
			}
	
			postView.invalidate();
		}
		catch (Throwable t) {
			Log.error(TAG, "Error in refreshView", t);
		}

	}
	
	public static void setDefaultAvatar(Bitmap bitmap) {
		
		defaultAvatar = bitmap;
	
	}
	
	public static Bitmap getDefaultAvatar() {
		
		return defaultAvatar;
		
	}

	/**
	 * time is in Unix seconds. Returns only the largest whole unit. For example, a post 5400000 ms
	 * old gives dayDiff 0 and hourDiff 1, so the result is "1" plus the hours-ago string. Returns
	 * "" for an age under one second, for a future time (every quotient is then zero or less), or
	 * on error.
	 */
	public static String getTimestampString(int time) {

		try {

			String retString = "";
			long now = System.currentTimeMillis();
			//time is in seconds; use long math so the millisecond value does not overflow
			long timeDiff = now - (time*1000L);
	
			Resources res = SparkApplication.getInstance().getResources();
	
			// Integer division truncates, so 47 hours still counts as 1 day.
			long dayDiff = timeDiff/DAYS;
	
			if (dayDiff > 0) {
				retString = dayDiff + " " + res.getString(R.string.L_facebook_days_ago);
			}
			else {
	
				long hourDiff = timeDiff/HOURS;
	
				if (hourDiff > 0) {
					retString = hourDiff + " " + res.getString(R.string.L_facebook_hours_ago);
				}
				else {
	
					long minuteDiff = timeDiff/MINUTES;
	
					if (minuteDiff > 0) {
						retString = minuteDiff + " " + res.getString(R.string.L_facebook_minutes_ago);
					}
					else {
	
						long secondDiff = timeDiff/SECONDS;
	
						if (secondDiff > 0) {
							retString = secondDiff + " " + res.getString(R.string.L_facebook_seconds_ago);
						}
					}
				}
			}
	
			return retString;

		}
		catch (Throwable t) {
			Log.error(TAG, "Error in getTimestampString", t);
		}
		
		return "";

	}

}
