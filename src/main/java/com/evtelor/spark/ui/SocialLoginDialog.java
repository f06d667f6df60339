/*
 * A login/logout dialog shared by the Facebook and Twitter wrappers. onCreate inflates a common
 * layout, adjusts labels, icon and checkboxes for the SocialAPI type passed in, then sets up login
 * or logout mode. Login hides the dialog, shows a progress spinner and calls authenticate with the
 * caller's listener. Logout clears stored credentials, dismisses the dialog and shows a toast.
 * onStop cancels the spinner, so dismissing the dialog after the result also ends the progress
 * display.
 */
package com.evtelor.spark.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evtelor.spark.R;
import com.evtelor.spark.social.FacebookAPI;
import com.evtelor.spark.social.SocialAPI;
import com.evtelor.spark.social.TwitterAPI;
import com.evtelor.spark.util.ContentUpdateListener;

public class SocialLoginDialog extends Dialog implements View.OnClickListener {

    private static final String TAG = SocialLoginDialog.class.getSimpleName();

    private TextView networkName;
    private EditText usernameTxt;
    private EditText passwordTxt;
    private TextView passwordLabel;
    private CheckBox tellFriendsCbox;
    private CheckBox likeCBox;
    private Button   loginBtn;
    private Button   cancelBtn;

    private ProgressDialog progressDlg;
    /**
     * Set only by the configure method matching the SocialAPI type, and shown as the toast after
     * logout.
     */
    private int logoutMsgResId;
    private SocialAPI socialAPI;

    // Checkboxes are only visible on login when this is false
    private boolean checkboxShown;
    
    // Whether or not the user is already logged in
    private boolean loggedIn;
    
    // Async call back for login/logout
    private ContentUpdateListener a13nListener;

    /**
     * loggedIn picks the mode. checkboxShown inversely controls checkbox visibility and checked
     * state, as configureForLogin shows.
     */
    public SocialLoginDialog(Context context , ContentUpdateListener a13nListener , SocialAPI socialAPI , boolean checkboxShown , boolean loggedIn) {
        super(context);
        this.a13nListener = a13nListener;
        this.socialAPI = socialAPI;
        this.checkboxShown = checkboxShown;
        this.loggedIn = loggedIn;
    }

    public SocialLoginDialog(Context context , ContentUpdateListener a13nListener , SocialAPI socialAPI , boolean checkboxShown) {
        // Defaults to login mode.
        this(context , a13nListener , socialAPI , checkboxShown , false);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize the login layout
        View loginLayout = getLayoutInflater().inflate(R.layout.social_common_login, null);

        // Find the fields that we'll need to update
        networkName = (TextView) loginLayout.findViewById(R.id.social_network_name);
        usernameTxt = (EditText) loginLayout.findViewById(R.id.social_username_text);
        passwordLabel = (TextView) loginLayout.findViewById(R.id.social_password_prompt);
        passwordTxt = (EditText) loginLayout.findViewById(R.id.social_password_text);
        tellFriendsCbox = (CheckBox) loginLayout.findViewById(R.id.social_tell_my_friends_checkbox);
        likeCBox = (CheckBox) loginLayout.findViewById(R.id.social_like_checkbox);
        loginBtn = (Button) loginLayout.findViewById(R.id.social_login);
        cancelBtn = (Button) loginLayout.findViewById(R.id.social_cancel);

        // Configure the layout for the SocialAPI
        if (socialAPI instanceof FacebookAPI) {
            // This must run before configureForLogin, which leaves alone a like box that
            // configureForFacebook has already set to GONE.
            configureForFacebook(loginLayout, (FacebookAPI)socialAPI);
        } else if (socialAPI instanceof TwitterAPI) {
            configureForTwitter(loginLayout, (TwitterAPI)socialAPI);
        }

        // Show log in or out
        configureForLogin(loggedIn, checkboxShown);

        // Common hint and label
        passwordTxt.setHint(R.string.L_social_password_hint);
        tellFriendsCbox.setText(R.string.L_social_tell_friends);

        // Attach listener to buttons and set content view
        loginBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        this.setContentView(loginLayout);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels any spinner left from a login click once the dialog stops, e.g. on dismiss.
        showProgress(false);
    }

    private void configureForFacebook(View loginLayout, FacebookAPI api) {
        networkName.setText(R.string.L_social_facebook_title);
        networkName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.facebook_icon, 0, 0, 0);

        // use email instead of username for login
        ((TextView) loginLayout.findViewById(R.id.social_username_prompt)).setText(R.string.L_social_email);
        usernameTxt.setHint(R.string.L_social_email_hint);
        
        // set email to current user's email if logged in
        if (loggedIn) usernameTxt.setText(api.getEmail());

        // facebook dialog doesn't use the follow/like checkbox
        likeCBox.setChecked(false);
        // GONE, not INVISIBLE, marks the box as unused. configureForLogin tests for GONE and keeps
        // it hidden.
        likeCBox.setVisibility(View.GONE);

        // set the logout message
        logoutMsgResId = R.string.L_social_logout_facebook_msg;
    }
    
    private void configureForTwitter(View loginLayout, TwitterAPI api) {

        // configure the correct icons
        networkName.setText(R.string.L_social_twitter_title_lc);
        networkName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.twitter_icon, 0, 0, 0);

        ((TextView) loginLayout.findViewById(R.id.social_username_prompt)).setText(R.string.L_social_username);
        usernameTxt.setHint(R.string.L_social_username_hint);

        // fill in the username if pre-populated
        if (loggedIn) usernameTxt.setText(api.getScreenName());

        // populate the "like" check box
        likeCBox.setText(R.string.L_social_follow_spark);

        // set the logout message
        logoutMsgResId = R.string.L_social_logout_twitter_msg;
    }

    private void configureForLogin(boolean loggedIn, boolean checkboxShown) {

        setTitle(loggedIn ? R.string.L_social_dlg_logout_title : R.string.L_social_dlg_login_title);

        usernameTxt.setEnabled(!loggedIn);

        // INVISIBLE keeps the password row's space, so the layout does not shift between modes.
        int vis = loggedIn ? View.INVISIBLE : View.VISIBLE;
        passwordTxt.setVisibility(vis);
        passwordLabel.setVisibility(vis);

        // Login mode with checkboxShown false gives VISIBLE. checkboxShown true, or logout mode,
        // gives INVISIBLE. The non-short-circuit & gives the same result as && here.
        vis = (!loggedIn & !checkboxShown) ? View.VISIBLE : View.INVISIBLE;

        // checkboxes are only visible when logging in and checkboxShown is false;
        // a checkbox already hidden with GONE stays hidden
        tellFriendsCbox.setVisibility(vis);
        // Checked state is the inverse of checkboxShown, whatever the visibility.
        tellFriendsCbox.setChecked(!checkboxShown);

        if (likeCBox.getVisibility() != View.GONE)
            likeCBox.setVisibility(vis);

        likeCBox.setChecked(!checkboxShown);

        // Set the text of the login/logout button
        loginBtn.setText(loggedIn ? R.string.L_social_logout : R.string.L_social_login);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Matches by view id, so each button's id must be unique in the layout.
        if (loginBtn.getId() == id) {
            if (!loggedIn) {
                // hide keeps the dialog and its fields alive, so getUserId can still read the
                // typed name while authenticate runs.
                hide();

                showProgress(true);

                if (socialAPI != null) {
                    // Each flag is sent only when its box is both visible and checked. A box
                    // checked but hidden, as when checkboxShown is true, sends false.
                    socialAPI.authenticate(a13nListener ,
                                           usernameTxt.getText().toString() ,
                                           passwordTxt.getText().toString() ,
                                           tellFriendsCbox.getVisibility() == View.VISIBLE && tellFriendsCbox.isChecked() ,
                                           likeCBox.getVisibility() == View.VISIBLE && likeCBox.isChecked()
                    );
                }
            } else {
                if (socialAPI != null) {
                    // Logout does not call a13nListener. Only the API's own listeners hear of it.
                    socialAPI.clearCredentials();
                }

                this.dismiss();

                Toast.makeText(getContext() , logoutMsgResId , Toast.LENGTH_SHORT).show();
            }

        } else if (cancelBtn.getId() == id) {
            this.dismiss();
        }
        
    }

    public void showProgress(boolean showProgress) {

        if (showProgress) {
            Context ctxt = getContext();
            // Every true call makes a new ProgressDialog and replaces the reference, so a false
            // call cancels only the latest one.
            progressDlg = new ProgressDialog(ctxt);
            progressDlg.setMessage(ctxt.getString(R.string.L_social_authenticating_msg));
            progressDlg.show();
        } else if (progressDlg != null){
            progressDlg.cancel();
            progressDlg = null;
        }
    }

    public String getUserId() {
        // Returns "" before onCreate has run. After that it returns the username or email typed in
        // the field, not an id from the service.
        String retval = "";
        if (this.usernameTxt != null) retval = this.usernameTxt.getText().toString();
        return retval;
    }

}
