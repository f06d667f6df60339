/*
 * Builds and refills the post row used by the dashboard tile, inflating the social post layout and
 * filling in avatar, text and age label from a TwitterPost. refreshView chooses one of three
 * states: signed out shows the sign-in prompt, signed in without a post shows the wait text, and
 * signed in with a post shows its avatar, highlighted title, message and age. getTimestampString
 * turns a post time in seconds into the largest whole unit above zero.
 */
package com.evtelor.spark.modules.twitter;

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
import com.evtelor.spark.social.TwitterAPI;
import com.evtelor.spark.util.Log;

public class TwitterPostViewFactory {
	private static final String TAG = "twitter.TwitterPost";

	/**
	 * Units are in milliseconds; DAYS comes to 86,400,000, which still fits in an int.
	 */
	private static final int SECONDS = 1000;
	private static final int MINUTES = 60 * SECONDS;
	private static final int HOURS = 60 * MINUTES;
	private static final int DAYS  = 24 * HOURS;
	
	// reusable globals for performance optimization
	private static Bitmap defaultAvatar;
	
	/**
	 * Returns null when inflation or the RelativeLayout cast fails, since the error is only
	 * logged.
	 */
	public static View createView(LayoutInflater inflater, TwitterPost post) {
		View postView = null;
		try {
			postView = (RelativeLayout)inflater.inflate(R.layout.social_post_layout, null);
			refreshView(postView, post);
		} catch (Throwable t) {
			Log.error(TAG, "Error in TwitterPostViewFactory", t);
		}
		return postView;
	}

	public static void refreshView(View postView, TwitterPost post) {
		try {
			ImageView profilePic = (ImageView) postView
					.findViewById(R.id.profile_pic);
			TextView timePosted = (TextView) postView
					.findViewById(R.id.time_posted);
			TextView msgText = (TextView) postView
					.findViewById(R.id.social_text);

			msgText.setMinLines(2);

			// Decoded once and then reused by every later call and every row.
			if (defaultAvatar == null) {
				defaultAvatar = BitmapFactory.decodeResource(
	                    SparkApplication.getInstance().getResources(),
	                    R.drawable.twitter_avatar);
			}
			
			TwitterAPI twAPI = TwitterAPI.getInstance();
			// not logged in?
			if (twAPI.isAuthenticated() == false) {
				Log.debug(TAG, "Rendering twitter not-logged-in view");
				Resources res = SparkApplication.getInstance().getResources();
				profilePic.setImageBitmap(defaultAvatar);
				msgText.setText(res.getString(R.string.L_twitter_please_signin));
				msgText.setTextColor(Color.YELLOW);
				timePosted.setVisibility(View.INVISIBLE);
			}
			else {
			    // The colour is reset here because the signed-out branch turns the same reused
			    // view yellow.
			    msgText.setTextColor(Color.WHITE);
				// have post?
				if (post != null) {
					// set thumb
					profilePic.setImageBitmap(post.avatar != null ? post.avatar : defaultAvatar);
					StringBuilder htmlString = new StringBuilder();
					htmlString.append("<html><body>");
					// The title is prefixed in yellow only when it is non-empty; the message is
					// appended unchanged and parsed by Html.fromHtml, so any tags in it are
					// rendered.
					if (post.title != null && !post.title.equals("")) {
					    htmlString.append("<FONT COLOR=\"#FFFF00\">");
                        htmlString.append(post.title);
                        htmlString.append("</font> ");
					}
                    htmlString.append(post.message);
                    htmlString.append("</body></html>");
                    Spanned htmlData = Html.fromHtml(htmlString.toString());
					msgText.setText(htmlData);
					timePosted.setText(getTimestampString(post.timestamp, post.source));
					timePosted.setVisibility(View.VISIBLE);
				} else {
					Resources res = SparkApplication.getInstance()
							.getResources();
					// no post yet, clear info fields
					profilePic.setImageBitmap(defaultAvatar);
					msgText.setText(res.getString(R.string.L_twitter_pleasewait));
					timePosted.setVisibility(View.INVISIBLE);
				}
			}

			postView.invalidate();
		} catch (Throwable t) {
			Log.error(TAG, "Error in refreshView", t);
		}
	}

	/**
	 * Picks the first unit whose truncated count is above zero: a post 5,400 seconds old gives 1
	 * hour (5,400,000 / 3,600,000), not 90 minutes. The source is appended right after the via
	 * text. A time less than a second old or in the future gives an empty string, as does any
	 * exception.
	 */
	public static String getTimestampString(int time, String source) {
		try {
            long now = System.currentTimeMillis();
            // Multiplying by 1000L makes the product a long, so converting seconds to milliseconds
            // does not overflow an int.
            long timeDiff = now - (time*1000L);
            Resources res = SparkApplication.getInstance().getResources();

            long days = timeDiff/DAYS;
            if (days > 0) {
                return days + " " + res.getString(R.string.L_facebook_days_ago) + res.getString(R.string.L_twitter_via) + source;
            }
            long hours = timeDiff/HOURS;
            if (hours > 0) {
                return hours + " " + res.getString(R.string.L_facebook_hours_ago) + res.getString(R.string.L_twitter_via) + source;
            }
            long minutes = timeDiff/MINUTES;
            if (minutes > 0) {
                return minutes + " " + res.getString(R.string.L_facebook_minutes_ago) + res.getString(R.string.L_twitter_via) + source;
            }
            long seconds = timeDiff/SECONDS;
            if (seconds > 0) {
                return seconds + " " + res.getString(R.string.L_facebook_seconds_ago) + res.getString(R.string.L_twitter_via) + source;
            }
        } catch (Throwable t) {
            Log.error(TAG, "Error in getTimestampString", t);
        }
        return "";
	}
}
