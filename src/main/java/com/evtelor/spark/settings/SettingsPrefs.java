/*
 * Settings screen that inflates its preferences from an XML resource into the Spark
 * shared-preferences file and registers itself as the click listener for several of them. Clicks
 * are routed by key: some open dialogs (about, exit, how-to), some open the Facebook or Twitter
 * login dialog or the shortcuts activity, and the roaming-limit checkbox enables or disables three
 * per-service roaming preferences. The exit dialog's buttons call back into onClick, which
 * finishes the activity with RESULT_OK on confirm.
 */
package com.evtelor.spark.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.evtelor.spark.R;
import com.evtelor.spark.modules.facebook.FacebookModule;
import com.evtelor.spark.modules.shortcuts.SettingsActivity;
import com.evtelor.spark.modules.twitter.TwitterModule;
import com.evtelor.spark.ui.AboutDlg;
import com.evtelor.spark.ui.HowToSparkDlg;
import com.evtelor.spark.util.Log;
import com.evtelor.spark.util.PreferencesManager;

public class SettingsPrefs
		extends PreferenceActivity
		implements DialogInterface.OnClickListener, Preference.OnPreferenceClickListener
{
	private static final String TAG = SettingsPrefs.class.getSimpleName();

	private static final int ABOUT_DLG_ID    = 1;
	private static final int EXIT_DLG_ID     = 2;
	private static final int HOWTOSPARK_DLG_ID = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The file name must be set before addPreferencesFromResource, so that the inflated
		// preferences read and write the Spark preferences file instead of the activity's default
		// one.
		getPreferenceManager().setSharedPreferencesName(PreferencesManager.SPARK_PREFERENCES_NAME);

		addPreferencesFromResource(R.xml.settings_prefs);

		/* OnPreferenceClickListeners */

		Preference pref = findPreference(getString(R.string.SettingsAboutMiKey));
		pref.setOnPreferenceClickListener(this);

		pref = findPreference(getString(R.string.SettingsRoamingLimitKey));
		pref.setOnPreferenceClickListener(this);

		// The cast assumes the roaming key is a CheckBoxPreference; its saved state when the
		// screen opens decides whether the three roaming sub-limits start enabled.
		boolean roamingLimit = ((CheckBoxPreference) pref).isChecked();
		enableRoamingLimitSettings(roamingLimit);

		Preference pref1;
		pref1 = findPreference(getString(R.string.SettingsMyFacebookKey));
		pref1.setOnPreferenceClickListener(this);

		pref1 = findPreference(getString(R.string.SettingsMyTwitterKey));
		pref1.setOnPreferenceClickListener(this);

		pref1 = findPreference(getString(R.string.SettingsMyShortcutsKey));
		pref1.setOnPreferenceClickListener(this);

		pref1 = findPreference(getString(R.string.SettingsSparkHowToMiKey));
		pref1.setOnPreferenceClickListener(this);

		pref1 = findPreference(getString(R.string.SettingsExitSparkKey));
		pref1.setOnPreferenceClickListener(this);
	}


	@Override
	public boolean onPreferenceClick(Preference pref)
	{
		// retval is never changed, so every click is reported as handled, including unknown keys
		// and clicks whose handling threw.
		boolean retval = true;

		try {
			String key = pref.getKey();
			Log.debug(TAG, "You clicked id=" + key);

			/* Checked a preference */
			if(key.equals(getString(R.string.SettingsAboutMiKey))){
				showDialog(ABOUT_DLG_ID);
			} else if(key.equals(getString(R.string.SettingsRoamingLimitKey))){
				// The checkbox has already toggled by the time this listener runs, so isChecked
				// gives the new state and the sub-limits follow it.
				boolean roamingLimit = ((CheckBoxPreference) pref).isChecked();
				enableRoamingLimitSettings(roamingLimit);
			} else if(key.equals(getString(R.string.SettingsExitSparkKey))){
				showDialog(EXIT_DLG_ID);
			} else if(key.equals(getString(R.string.SettingsMyFacebookKey))){
				FacebookModule fb = FacebookModule.getInstance();
				fb.showLoginDialog(this);
			} else if(key.equals(getString(R.string.SettingsMyTwitterKey))){
			    TwitterModule twit = TwitterModule.getInstance();
			    twit.showLoginDialog(this);
            }  else if(key.equals(getString(R.string.SettingsMyShortcutsKey))){
				Intent i = new Intent(this, SettingsActivity.class);
                this.startActivity(i);
			} else if(key.equals(getString(R.string.SettingsSparkHowToMiKey))){
				showDialog(HOWTOSPARK_DLG_ID);
			} else{
				Log.warn(TAG, "Unknown Preference selected, key = " + key);
			}
		} catch(Throwable t){
			Log.error(TAG, "Error handling preferences", t);
		}

		return(retval);
	}


	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Any id other than the three known ones leaves retval null, so no dialog is shown.
		Dialog retval = null;

		switch(id){
			case ABOUT_DLG_ID:
				retval = new AboutDlg(this);
			break;

			case EXIT_DLG_ID:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				// Not cancelable, so the back key cannot close it; only the two buttons can, and
				// both report to this activity's onClick.
				builder.setCancelable(false);
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setMessage(R.string.SettingsExitDlgSummaryTxt);
				builder.setNegativeButton(R.string.SettingsExitDlgCancelBtnTxt, this);
				builder.setPositiveButton(R.string.SettingsExitDlgOkBtnTxt, this);
				builder.setTitle(R.string.SettingsExitDlgTitle);

				retval = builder.create();
			break;

			case HOWTOSPARK_DLG_ID:
				Log.debug(TAG, "case HOWTOSPARK_DLG_ID");
				retval = new HowToSparkDlg(this);
			break;
		}
		return (retval);
	}


	/**
	 * The three per-service roaming limits are always switched together; each key must exist in
	 * settings_prefs, or findPreference returns null and setEnabled throws.
	 */
	private void enableRoamingLimitSettings(boolean roamingLimit)
	{
		Preference otherPref = findPreference(getString(R.string.SettingsRoamingFacebookLimitKey));
		otherPref.setEnabled(roamingLimit);

		otherPref = findPreference(getString(R.string.SettingsRoamingHeadlinesLimitKey));
		otherPref.setEnabled(roamingLimit);

		otherPref = findPreference(getString(R.string.SettingsRoamingTwitterLimitKey));
		otherPref.setEnabled(roamingLimit);

		return;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		switch (which)
		{
			// Only the confirm button closes the settings screen; cancel, neutral and any other
			// value just dismiss the dialog.
			case AlertDialog.BUTTON_POSITIVE:
				this.setResult(Activity.RESULT_OK);
				this.finish();
			break;

			case AlertDialog.BUTTON_NEGATIVE:
			case AlertDialog.BUTTON_NEUTRAL:
			default:
				dialog.dismiss();
			break;
		}
	}
}
