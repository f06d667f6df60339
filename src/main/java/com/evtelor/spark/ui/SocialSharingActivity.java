/*
 * Lets the user share a link with a comment to Facebook, Twitter or both, depending on which
 * services report an authenticated session. onCreate reads the label, title and url extras, fills
 * the header and avatar, and hides the icon of any service that is not signed in. Pressing Post
 * posts to Facebook at once. For Twitter it first asks ContentManager for a shortened URL; the
 * inner TinyURLContentUpdateListener, registered with DealsModule in onStart and removed in
 * onStop, parses that reply and calls tweet. mComment, set on click and read in tweet, and
 * mProgressDialog, shown on click and dismissed by the listener, are the state shared across that
 * asynchronous round trip.
 */
package com.evtelor.spark.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtelor.spark.R;
import com.evtelor.spark.modules.deals.DealsModule;
import com.evtelor.spark.modules.social.SocialPostViewFactory;
import com.evtelor.spark.social.FacebookAPI;
import com.evtelor.spark.social.TwitterAPI;
import com.evtelor.spark.util.AnalyticManager;
import com.evtelor.spark.util.ContentManager;
import com.evtelor.spark.util.ContentUpdateEvent;
import com.evtelor.spark.util.ContentUpdateListener;
import com.evtelor.spark.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SocialSharingActivity extends Activity implements View.OnClickListener, ContentUpdateListener {
    
    private static final String TAG = "SocialSharingActivity";
    private String mActivityLabel;
    private TextView mTitleTextView;
    private ImageView mProfilePicImageView;
    private Button mPostButton;
    private ImageView mFacebookIconImageView;
    private ImageView mTwitterIconImageView;
    private EditText mCommentEditText;
    private String mTitle;
    /**
     * Captured from the edit box on each click and read later by tweet once the shortened URL
     * arrives, so the tweet carries the comment as it was when Post was pressed.
     */
    private String mComment;
    private String mURL;
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.social_sharing_activity);
        Intent in = this.getIntent();
        mActivityLabel = in.getStringExtra("label");
        mTitle = in.getStringExtra("title");
        mURL = in.getStringExtra("url");
        Log.debug(TAG, "label=" + mActivityLabel + " title=" + mTitle + " URL=" + mURL);
        
        if (mActivityLabel != null && mActivityLabel.length() > 0) {
            this.setTitle(mActivityLabel);
        }
        
        mTitleTextView = (TextView) findViewById(R.id.SSA_Title);
        mProfilePicImageView = (ImageView) findViewById(R.id.SSA_ProfilePicImageView);
        mFacebookIconImageView = (ImageView) findViewById(R.id.SSA_FacebookIconImageView);
        // INVISIBLE hides an icon but keeps its space in the layout; onClick checks the same
        // authentication flags again to decide where to post.
        if (FacebookAPI.getInstance().isAuthenticated() == false) {
            mFacebookIconImageView.setVisibility(View.INVISIBLE);
        }
        mTwitterIconImageView = (ImageView) findViewById(R.id.SSA_TwitterIconImageView);
        if (TwitterAPI.getInstance().isAuthenticated() == false) {
            mTwitterIconImageView.setVisibility(View.INVISIBLE);
        }
        mCommentEditText = (EditText) findViewById(R.id.SSA_CommentEditText);
        mPostButton = (Button) findViewById(R.id.SSA_PostButton);
        mPostButton.setOnClickListener(this);
        
        mTitleTextView.setText(mTitle);
        
        Bitmap pp = SocialPostViewFactory.getDefaultAvatar();
        if (pp != null) {
            mProfilePicImageView.setImageBitmap(pp);
        }        
    }
    
    /**
     * Twitter and Facebook are handled independently: both run when both are authenticated, and
     * neither runs when none is. Any exception from either path is caught and logged, and the
     * activity stays open.
     */
    public void onClick(View v) {
        try{
            mComment = mCommentEditText.getText().toString();
            if (TwitterAPI.getInstance().isAuthenticated()) {
                // first we need to request a tinyurl
                Context ctx = v.getContext();
                Map<String, Object> requestParameters = new HashMap<String, Object>();
                requestParameters.put("url", mURL);
                mProgressDialog = new ProgressDialog(v.getContext());
                mProgressDialog.setTitle(ctx.getString(R.string.L_deals_Requesting_Tiny_URL));
                mProgressDialog.setIndeterminate(true);
                mProgressDialog.setMessage(ctx.getString(R.string.L_deals_Awaiting_Tiny_URL));
                mProgressDialog.show();
                // The tweet is not sent here. The reply for URI_SHORTEN_URL reaches
                // mTinyURLUpdateListener, which onStart creates before any click can arrive. The
                // listener dismisses the dialog and calls tweet.
                ContentManager.getInstance().getContent(mTinyURLUpdateListener, SocialSharingActivity.URI_SHORTEN_URL, requestParameters);
            }
            
            if (FacebookAPI.getInstance().isAuthenticated()) { 
                // Facebook takes the full URL directly, so it needs no shortening round trip.
                FacebookAPI.getInstance().postLink(this, mURL, mComment);
                AnalyticManager.getInstance().record("social", "fblinkshared", "1", true);
            }
        }
        catch (Throwable t) {
            Log.error(TAG, "Error sharing to social", t);
        }
    }
    
    /**
     * Example: a 20-character short URL leaves len = 140 - 20 - 1 = 119. A 150-character comment
     * is cut to 119 characters, giving a tweet of 119 + 1 + 20 = 140 characters; shorter comments
     * are kept whole.
     */
    protected void tweet(String tinyURL) {
        String tweet = "";
        int len = 140 - tinyURL.length() -1; // comment section of tweet can be 140 minus tinyURL - 1 for the space
        if (mComment.length() > len) {
            tweet = mComment.substring(0, len) + " " + tinyURL;
        }
        else {
            tweet = mComment + " " + tinyURL;
        }
        TwitterAPI.getInstance().updateStatus(this, tweet, null);
        AnalyticManager.getInstance().record("social", "twlinkshared", "1", true);
    }
    
    public ProgressDialog mProgressDialog;
    public static final String URI_SHORTEN_URL = "url/shorten";
    private TinyURLContentUpdateListener mTinyURLUpdateListener;
    
    @Override
    public void onContentUpdate(ContentUpdateEvent contentUpdateEvent) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        finish();
    }
    
    /**
     * Holds the parent activity so the shortening reply can dismiss its dialog and hand the short
     * URL to tweet.
     */
    public class TinyURLContentUpdateListener implements ContentUpdateListener {
        
        SocialSharingActivity mActivity;
        public TinyURLContentUpdateListener(SocialSharingActivity parent) {
            mActivity = parent;
        }
        
        @Override
        public void onContentUpdate(ContentUpdateEvent contentUpdateEvent) {
 
            // Events for any other URI are ignored.
            if (contentUpdateEvent.uri.equals(SocialSharingActivity.URI_SHORTEN_URL)) {
                mActivity.mProgressDialog.dismiss();
 
                // The reply body comes as raw bytes under ContentManager.OPAQUE_DATA_ARG; new String(byte[])
                // decodes them with the platform default charset.
                byte [] rawData = (byte []) contentUpdateEvent.content.get(ContentManager.OPAQUE_DATA_ARG);
                String jsonText = new String(rawData);
                // returns with surrounding parentheses which JSONTokener throws up on so remove them
                if (jsonText.charAt(0) == '(') {
                    // Example: "({...})" becomes "{...}"; the last character is dropped without
                    // checking that it is ')'.
                    jsonText = jsonText.substring(1, jsonText.length()-1);
                }
                JSONTokener tokener = new JSONTokener(jsonText);
    
                try {
                    JSONObject jObject = (JSONObject) tokener.nextValue();
                    // optString yields an empty string when "result" is absent; tweet then posts
                    // the comment, cut to 139 characters, followed by a single space.
                    String tinyURL = jObject.optString("result");
                    mActivity.tweet(tinyURL);
                } catch (JSONException e) {
                    Log.error(TAG, "bad tiny url JSON", e);
                }
            }
        }
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // A fresh listener is created and registered on each start and unregistered in onStop, so
        // shortening replies are handled only between those two calls.
        mTinyURLUpdateListener = new TinyURLContentUpdateListener(SocialSharingActivity.this);
        DealsModule.getInstance().registerContentUpdateListener(mTinyURLUpdateListener);
    }
    
    @Override
    public void onStop() {
        DealsModule.getInstance().unRegisterContentUpdateListener(mTinyURLUpdateListener);
        super.onStop();
    }
}
