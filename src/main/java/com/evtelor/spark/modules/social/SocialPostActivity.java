/*
 * Screen for writing a status and sending it to Facebook, Twitter or both. onCreate builds the
 * layout, hides the toggle of any signed-out service, and keeps the text within the limit of each
 * selected service. A tap on the post button records a SocialPost, counts the requests it sends in
 * pending, and gives each one the shared postHandler. Answers arrive on the UI thread. Each
 * success lowers the count, and the last one puts the post at the front of the shared
 * SocialDataModel, asks the signed-in modules to update, and closes the screen, while any failed
 * answer shows the alert instead.
 */
package com.evtelor.spark.modules.social;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.evtelor.spark.R;
import com.evtelor.spark.modules.facebook.FacebookModule;
import com.evtelor.spark.modules.twitter.TwitterModule;
import com.evtelor.spark.util.AnalyticManager;
import com.evtelor.spark.util.ContentUpdateEvent;
import com.evtelor.spark.util.ContentUpdateListener;
import com.evtelor.spark.util.Log;

public class SocialPostActivity extends Activity {

	/**
	 * When both toggles are on, the text watcher checks this limit first, so the 140 limit wins
	 * over 420.
	 */
	private static final int TWITTER_MAX = 140;
	private static final int FACEBOOK_MAX = 420;
	/**
	 * Static, so every onCreate replaces it with a dialog built on that activity's context, and
	 * postHandler shows the one built last.
	 */
	private static AlertDialog alert;
	private AlertDialog.Builder builder;
	private EditText social_post_text;
	private ToggleButton facebook_toggle;
	private ToggleButton twitter_toggle;

	private RelativeLayout socialPostView;

	private TextView char_count;
	private Button social_post;

	private SocialPost updatePost;
	// Services posted to that have not answered yet
	private int pending;
	private Context context;
	private LayoutInflater inflater;
	private Resources res;
	private static final String TAG = "SocialPost";
	
	/**
	 * Read through this singleton, fb and tw give the sign-in checks and the updateStatus calls
	 * used below.
	 */
	private SocialModule socialModule = SocialModule.getInstance();
	
	/**
	 * Shared by both updateStatus calls, so it runs once for each service posted to. It is called
	 * on ContentManager's thread, so the answer is handled on the UI thread, and the post is done
	 * once every service posted to has answered.
	 */
	ContentUpdateListener postHandler = new ContentUpdateListener() {
		@Override
		public void onContentUpdate(final ContentUpdateEvent contentUpdateEvent) {
			runOnUiThread(new Runnable() {
				public void run() {
					onPosted(contentUpdateEvent);
				}
			});
		}

		// Because of runOnUiThread, pending is read and changed here on the UI thread, the same
		// thread the click handler uses to set it.
		private void onPosted(ContentUpdateEvent contentUpdateEvent) {
			try {
				if (contentUpdateEvent.status == 200) {
					// With both services selected, pending starts at 2: the first 200 leaves 1 and
					// returns, and the second leaves 0 and goes on. A non-200 answer does not
					// lower the count, so the post is not inserted until a later click resets it.
					if (--pending > 0) return;
					SocialDataModel dm =
						(SocialDataModel) SocialModule.getInstance().getDataModel();
					// Index 0 makes this the element SocialModuleView.refresh reads as the newest
					// post.
					dm.insertElementAt(updatePost, 0);
					dm.notifyModelListeners();
					
                    if(socialModule.fb.isAuthenticated())
                        FacebookModule.getInstance().update();
                    
                    if(socialModule.tw.isAuthenticated())
                        TwitterModule.getInstance().update();
                    
                    // The screen closes only after every service posted to has answered with
                    // success. On a failure it stays open behind the alert.
                    finish();
				} else {
					// Async call failed
					alert.show();
				}
			} catch (Throwable t) {
				Log.error(TAG, "Problem after post", t);
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		inflater = (LayoutInflater) this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		context = inflater.getContext();
		res = inflater.getContext().getResources();
		
		// Set up alert dialog
        builder = new AlertDialog.Builder(context);
        builder.setMessage(res.getString(R.string.L_social_post_failed));
        // A null listener means the button only dismisses the dialog.
        builder.setPositiveButton(res.getString(R.string.L_social_done), null);

        alert = builder.create();
        
		socialPostView = (RelativeLayout) inflater.inflate(R.layout.social_post_format, null);

		final ImageView profile_pic = ((ImageView) socialPostView.findViewById(R.id.profile_pic));
		// Shows whatever default avatar SocialModule last stored, which is null when no service is
		// signed in, leaving the image empty.
		profile_pic.setImageBitmap(SocialPostViewFactory.getDefaultAvatar());
		
		facebook_toggle = ((ToggleButton) socialPostView.findViewById(R.id.facebook_toggle));
		// A signed-out service's toggle is hidden so the user cannot select it.
		if (socialModule.fb.isAuthenticated()) {
			facebook_toggle.setBackgroundDrawable(res.getDrawable(R.drawable.toggle_facebook_sel));
			facebook_toggle.setChecked(true);
		} else {
			facebook_toggle.setBackgroundDrawable(res.getDrawable(R.drawable.toggle_facebook_idle));
			facebook_toggle.setVisibility(View.INVISIBLE);
		}
		// Attached after the initial setChecked, so building the screen does not run it. At tap
		// time, social_post_text, twitter_toggle and social_post, assigned later in onCreate, are
		// all set.
		facebook_toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Truncate text to the Facebook limit when turning on Facebook.
				if (isChecked &&
						social_post_text.getText().length() > FACEBOOK_MAX) {
					
					// Example: 500 characters typed, then Facebook turned on, keeps the first 420.
					// This setText re-enters the text watcher with the shorter text, which then
					// updates char_count.
					social_post_text.setText(
							social_post_text.getText().subSequence(0, FACEBOOK_MAX));
					social_post_text.setSelection(FACEBOOK_MAX);
				}
				if (isChecked) {
					facebook_toggle.setBackgroundDrawable(res.getDrawable(R.drawable.toggle_facebook_sel));
				} else {
					facebook_toggle.setBackgroundDrawable(res.getDrawable(R.drawable.toggle_facebook_idle));
				}
				
				// The post button is enabled exactly when at least one toggle is on; the Twitter
				// listener applies the same rule.
				if (!facebook_toggle.isChecked() &&
						!twitter_toggle.isChecked()) {
					social_post.setEnabled(false);
				} else {
					social_post.setEnabled(true);
				}
			}
			
		});
		
		twitter_toggle = ((ToggleButton) socialPostView.findViewById(R.id.twitter_toggle));
		if (socialModule.tw.isAuthenticated()) {
			twitter_toggle.setBackgroundDrawable(res.getDrawable(R.drawable.toggle_twitter_sel));
			twitter_toggle.setChecked(true);
		} else {
			twitter_toggle.setBackgroundDrawable(res.getDrawable(R.drawable.toggle_twitter_idle));
			twitter_toggle.setVisibility(View.INVISIBLE);
		}
		twitter_toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Truncate text to the Twitter limit when turning on Twitter.
				if (isChecked &&
						social_post_text.getText().length() > TWITTER_MAX) {
					
					// Example: 200 characters, then Twitter turned on, keeps the first 140 and
					// puts the cursor after them.
					social_post_text.setText(
							social_post_text.getText().subSequence(0, TWITTER_MAX));
					social_post_text.setSelection(TWITTER_MAX);
				}
				if (isChecked) {
					twitter_toggle.setBackgroundDrawable(res.getDrawable(R.drawable.toggle_twitter_sel));
				} else {
					twitter_toggle.setBackgroundDrawable(res.getDrawable(R.drawable.toggle_twitter_idle));
				}
				
				if (!facebook_toggle.isChecked() &&
						!twitter_toggle.isChecked()) {
					social_post.setEnabled(false);
				} else {
					social_post.setEnabled(true);
				}
			}
			
		});

		social_post_text = (EditText) socialPostView.findViewById(R.id.social_post_text);
		social_post_text.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable ed) {
				// Do nothing

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Do nothing

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Typing a 141st character with Twitter on cuts back to 140. The setText calls
				// this method again with length 140, which falls through to the count branch.
				if (twitter_toggle.isChecked() &&
						s.length() > TWITTER_MAX) {
					
					social_post_text.setText(
							social_post_text.getText().subSequence(0, TWITTER_MAX));
					// Set cursor to end of text
					social_post_text.setSelection(TWITTER_MAX);
				} else if (facebook_toggle.isChecked() &&
						s.length() > FACEBOOK_MAX) {
					
					social_post_text.setText(
							social_post_text.getText().subSequence(0, FACEBOOK_MAX));
					// Set cursor to end of text
					social_post_text.setSelection(FACEBOOK_MAX);
				} else {
					// The count is only updated here, so after a cut it shows the new length
					// through the nested call.
					char_count.setText(String.valueOf(s.length()));
				}
			}

		});

		social_post = ((Button) socialPostView.findViewById(R.id.social_post));
		// If neither service is signed in, the button keeps whatever enabled state the layout
		// gives it.
		if (socialModule.fb.isAuthenticated() ||
				socialModule.tw.isAuthenticated()) {
			social_post.setEnabled(true);
		}

		social_post.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Empty text sends nothing and leaves pending unchanged.
					if (social_post_text.getText().length() != 0) {
						String message = social_post_text.getText().toString();
	
						// Built before the requests so postHandler can insert it on success, with
						// its time in seconds.
						updatePost =
								new SocialPost("", message,
			                            (int) (System.currentTimeMillis() / 1000));
						
						// Posts only to services that are both signed in and selected.
						// Their answers are handled after this click, when all are counted.
						pending = 0;
						if (socialModule.fb.isAuthenticated() &&
								facebook_toggle.isChecked()) {
							// A service that is selected but signed out is skipped, so pending
							// counts only the requests actually sent.
							pending++;
							socialModule.fb.updateStatus(postHandler, message);
							AnalyticManager.getInstance().record("facebook", "statusupdate", "1", true);
						}
						
						if (socialModule.tw.isAuthenticated() &&
								twitter_toggle.isChecked()) {
							pending++;
							// TODO: Allow for image URL to be attached
							socialModule.tw.updateStatus(postHandler, message, null);
							AnalyticManager.getInstance().record("twitter", "statusupdate", "1", true);
						}
					}
				} catch (Throwable t) {
					Log.error(TAG, "Error posting to social", t);
				}
			}
		});

		// Looked up before the screen is shown, which is before any typing can reach the watcher
		// that writes to it.
		char_count = (TextView) socialPostView.findViewById(R.id.char_count);

		setContentView(socialPostView);
	}
}
