/*
 * Builds and fills the row view for one Facebook post. createView inflates the post layout and
 * hands it to refreshView, which picks one of three states: not signed in (default avatar, yellow
 * sign-in prompt, time and counters hidden), signed in with no post yet (default avatar,
 * please-wait text, time hidden), or a post (avatar, HTML title and message, relative age, comment
 * and like counts). The default avatar bitmap is decoded once and kept in a static that every view
 * shares. Each method catches any Throwable and logs it, so a failure leaves a partly filled view,
 * a null view or an empty string instead of propagating.
 */
package com.evtelor.spark.modules.facebook;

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
import com.evtelor.spark.util.Log;

public class FacebookPostViewFactory
{
	private static final String TAG = "FacebookPostViewFactory";
					
    /**
     * Decoded on the first refreshView call and reused for every later view, whatever post it
     * shows.
     */
    private static Bitmap defaultAvatar = null;

    /**
     * Millisecond units for getTimestampString; DAYS is 86,400,000, which still fits in an int.
     */
    private static final int SECONDS = 1000;
    private static final int MINUTES = SECONDS * 60;
    private static final int HOURS = MINUTES * 60;
    private static final int DAYS = HOURS * 24;
        
	static public View createView(LayoutInflater inflater, FacebookPost post)
	{
    	// Stays null if inflation or the cast throws, so callers get null on failure.
    	View postView = null;
    	try {
    		// Inflated with no parent, so the caller must add the returned view to a container.
    		postView = (RelativeLayout)inflater.inflate(R.layout.facebook_post_layout, null);
    		
			refreshView(postView, post);
    	}
        catch (Throwable t) {
        	Log.error(TAG, "Error in FacebookPostViewFactory", t);
        }
    
    	return postView;
	}
	
	static public void refreshView(View postView, FacebookPost post)
	{
		try {
		    ImageView profilePic = (ImageView)postView.findViewById(R.id.profile_pic);
		    TextView timePosted = (TextView)postView.findViewById(R.id.time_posted);
		    TextView msgText = (TextView)postView.findViewById(R.id.social_text);
		    msgText.setMinLines(2);
		    ImageView messageIcon = (ImageView)postView.findViewById(R.id.message_icon);
		    ImageView numCommentsIcon = (ImageView)postView.findViewById(R.id.num_comments_fb_icon);
		    TextView numComments = (TextView)postView.findViewById(R.id.num_comments_fb);
		    TextView numLikes = (TextView)postView.findViewById(R.id.num_likes_fb);

		    if (defaultAvatar == null) {
		    	defaultAvatar = BitmapFactory.decodeResource(SparkApplication.getInstance().getResources(), R.drawable.facebook_avatar);
		    }

			FacebookAPI fbAPI = FacebookAPI.getInstance();
			// The sign-in state wins over everything, so a non-null post is ignored until the API
			// reports authentication.
			if (!fbAPI.isAuthenticated()) {
				Resources res = SparkApplication.getInstance().getResources();
	
				profilePic.setImageBitmap(defaultAvatar);
	
				msgText.setText(res.getString(R.string.L_facebook_please_signin));
				msgText.setTextColor(Color.YELLOW);
				
				timePosted.setVisibility(View.INVISIBLE);
				
				messageIcon.setVisibility(View.INVISIBLE);
				numCommentsIcon.setVisibility(View.INVISIBLE);
				numComments.setVisibility(View.INVISIBLE);
				numLikes.setVisibility(View.INVISIBLE);
			} else 
			{					
				// Resets the yellow set by the sign-in prompt, since the same view can be
				// refreshed again after the user signs in.
				msgText.setTextColor(Color.WHITE);

				if (post != null) { // facebook authenticated
					profilePic.setImageBitmap((post.avatar != null) ? post.avatar : defaultAvatar);

					// A non-empty title is prefixed in yellow and followed by a space;
					// post.message is appended as is, so any tags in it are rendered by
					// Html.fromHtml.
					StringBuilder htmlString = new StringBuilder();
					htmlString.append("<html><body>");
					if (post.title != null && !post.title.isEmpty()) {
						htmlString.append("<FONT COLOR=\"#FFFF00\">");
						htmlString.append(post.title);						
						htmlString.append("</font> ");
					}
					htmlString.append(post.message);
					htmlString.append("</body></html>");
					Spanned htmlData = Html.fromHtml(htmlString.toString());
					msgText.setText(htmlData);
					
					timePosted.setText(getTimestampString(post.timestamp));
					timePosted.setVisibility(View.VISIBLE);
					
					messageIcon.setVisibility(View.VISIBLE);
					numCommentsIcon.setVisibility(View.VISIBLE);
					numComments.setText(String.valueOf(post.comments));
					numComments.setVisibility(View.VISIBLE);
					numLikes.setText(String.valueOf(post.likes));
					numLikes.setVisibility(View.VISIBLE);
				} else {
					Resources res = SparkApplication.getInstance().getResources();
					
					profilePic.setImageBitmap(defaultAvatar);

					msgText.setText(res.getString(R.string.L_facebook_pleasewait));
					
					timePosted.setVisibility(View.INVISIBLE);
				}
			}
			// Asks the view to redraw with the new content.
			postView.invalidate();
		}
		catch (Throwable t) {
			Log.error(TAG, "Error in refreshView", t);
		}
	}
	
	/**
	 * time is in Unix seconds; the result is the largest whole unit above zero, e.g. a post 90
	 * minutes old gives timeDiff 5,400,000 ms, 0 days, then "1" with the hours-ago string. A
	 * difference under one second, a future time or an error gives "".
	 */
	static public String getTimestampString(int time)
	{
		try {
			long now = System.currentTimeMillis();
			// time is in seconds; compute in long to avoid overflow
			long timeDiff = now - time * 1000L;
			Resources res = SparkApplication.getInstance().getResources();
			// Integer division truncates, so 47 hours gives 1 day, not 2.
			long days = timeDiff / DAYS;
			if (days > 0) {
				return days + " " + res.getString(R.string.L_facebook_days_ago);
			}
			long hours = timeDiff / HOURS;
			if (hours > 0) {
				return hours + " " + res.getString(R.string.L_facebook_hours_ago);
			}
			long minutes = timeDiff / MINUTES;
			if (minutes > 0) {
				return minutes + " " + res.getString(R.string.L_facebook_minutes_ago);
			}
			long seconds = timeDiff / SECONDS;
			if (seconds > 0) {
				return seconds + " " + res.getString(R.string.L_facebook_seconds_ago);
			}
		}
		catch (Throwable t) {
			Log.error(TAG, "Error in getTimestampString", t);
		}
		return "";
	}
}
