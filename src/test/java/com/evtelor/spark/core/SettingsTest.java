/*
 * Drives the settings screen end to end. It is opened from the dashboard's menu, then each
 * preference row is tapped through AppHost and the dialog shown or activity started is checked.
 * All steps share one SettingsPrefs instance and run in order: the limits are switched back on
 * before the Facebook limit is tapped, and Exit comes last because it finishes the screen. Started
 * activities are read one by one with Phone.started(), so each start is checked right after the
 * action that caused it. The Facebook reschedule is read from UpdateService's log lines.
 */
package com.evtelor.spark.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.provider.Settings;
import android.widget.ListView;

import com.evtelor.spark.AppHost;
import com.evtelor.spark.Dashboard;
import com.evtelor.spark.R;
import com.evtelor.spark.modules.shortcuts.SettingsActivity;
import com.evtelor.spark.settings.SettingsPrefs;
import com.evtelor.spark.ui.SocialLoginDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The settings screen, opened from the dashboard's menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void settingsShowTheirDialogsScreensAndLimits() throws Exception {
		Dashboard dashboard = AppHost.dashboard();
		Phone.forgetStarted();
		Phone.menu(dashboard, R.id.MainMenuSparkId);
		// Robolectric only records the start the menu made, so the screen is built from that
		// intent.
		SettingsPrefs settings = Robolectric.buildActivity(SettingsPrefs.class, Phone.started()).setup().get();

		// About: the version, and its links open the browser or the mail composer
		Dialog about = click(settings, R.string.SettingsAboutMiKey);
		assertTrue(AppHost.screenText(about.getWindow().getDecorView()).contains("Version: 1.0"));
		int[] links = { R.id.AboutDlgHdrTxt, R.id.AboutDlgTncTxt, R.id.AboutDlgEulaTxt, R.id.AboutDlgPrivPolTxt, R.id.AboutDlgTellUsWhatTxt };
		int[] uris = { R.string.AboutDlgSparkLnk, R.string.AboutDlgTncLink, R.string.AboutDlgEulaLink, R.string.AboutDlgPrivPolLink, R.string.AboutDlgTellUsWhatLnk };
		for (int i = 0; i < links.length; i++) {
			about.findViewById(links[i]).performClick();
			Intent link = Phone.started();
			// The first four links are web pages opened with a view intent; the fifth composes
			// mail, so it uses SENDTO. Each expected URI comes from the matching string resource.
			assertEquals(i < 4 ? Intent.ACTION_VIEW : Intent.ACTION_SENDTO, link.getAction());
			assertEquals(Uri.parse(settings.getString(uris[i])), link.getData());
		}
		about.dismiss();

		// How to: its steps, and its button opens this app's system settings
		Dialog howTo = click(settings, R.string.SettingsSparkHowToMiKey);
		String steps = AppHost.screenText(howTo.getWindow().getDecorView());
		for (String step : settings.getResources().getStringArray(R.array.HowToSpark_items))
			assertTrue(steps.contains(step));
		howTo.findViewById(R.id.AboutDlgLaunchAndroidAppSettingsButton).performClick();
		Intent appSettings = Phone.started();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appSettings.getAction());
		// The data is package: followed by the app's own package name.
		assertEquals(Uri.parse("package:com.evtelor.spark"), appSettings.getData());
		howTo.dismiss();

		// The roaming limit switches the three limits on and off
		CheckBoxPreference roaming = (CheckBoxPreference) pref(settings, R.string.SettingsRoamingLimitKey);
		assertTrue(roaming.isChecked());
		assertTrue(limitsEnabled(settings, true));
		// Each tap flips the checkbox, and the three limits follow it.
		click(settings, R.string.SettingsRoamingLimitKey);
		assertFalse(roaming.isChecked());
		assertTrue(limitsEnabled(settings, false));
		click(settings, R.string.SettingsRoamingLimitKey);
		assertTrue(limitsEnabled(settings, true));

		// A new Facebook limit reschedules the Facebook module: from every 30 minutes to every hour
		assertTrue(AppHost.idleUntil(() -> nextFacebookUpdate() > 25 * 60000, 30000));
		AlertDialog limits = (AlertDialog) click(settings, R.string.SettingsRoamingFacebookLimitKey);
		ListView choices = limits.getListView();
		// This passes the row's view, position and id, as a tap on the third row would.
		choices.performItemClick(choices.getChildAt(2), 2, choices.getItemIdAtPosition(2));
		assertTrue(AppHost.idleUntil(() -> nextFacebookUpdate() > 55 * 60000, 30000));

		// My Facebook and My Twitter sign in; My Shortcuts opens the shortcuts settings
		Dialog facebook = click(settings, R.string.SettingsMyFacebookKey);
		// The Facebook row shows the sign-in dialog class, not a plain alert.
		assertTrue(facebook instanceof SocialLoginDialog);
		assertTrue(AppHost.screenText(facebook.getWindow().getDecorView()).contains(settings.getString(R.string.L_social_facebook_title)));
		facebook.dismiss();
		Dialog twitter = click(settings, R.string.SettingsMyTwitterKey);
		assertTrue(AppHost.screenText(twitter.getWindow().getDecorView()).contains(settings.getString(R.string.L_social_twitter_title_lc)));
		twitter.dismiss();
		click(settings, R.string.SettingsMyShortcutsKey);
		// This row starts an activity instead of showing a dialog, so the returned dialog is
		// ignored.
		assertEquals(SettingsActivity.class.getName(), Phone.started().getComponent().getClassName());

		// Exit Spark asks first: Cancel closes the question, Exit closes the settings screen
		AlertDialog exit = (AlertDialog) click(settings, R.string.SettingsExitSparkKey);
		assertTrue(AppHost.screenText(exit.getWindow().getDecorView()).contains(settings.getString(R.string.SettingsExitDlgSummaryTxt)));
		// The negative button is Cancel; it only closes the question.
		exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertTrue(AppHost.idleUntil(() -> !exit.isShowing(), 5000));
		assertFalse(settings.isFinishing());
		((AlertDialog) click(settings, R.string.SettingsExitSparkKey)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The positive button finishes the settings screen; this waits up to 5 s for that.
		assertTrue(AppHost.idleUntil(settings::isFinishing, 5000));
	}

	private static Preference pref(SettingsPrefs settings, int key) {
		// Keys are string resources, so each one is resolved to its text before the lookup.
		return settings.findPreference(settings.getString(key));
	}

	/** Taps the preference's row in the list; returns the dialog it shows, if any. */
	private static Dialog click(SettingsPrefs settings, int key) throws Exception {
		// The 100 ms run of the looper lets the tap's handlers show a dialog before it is looked
		// up.
		AppHost.tapSetting(settings, settings.getString(key));
		AppHost.idleUntil(() -> false, 100);
		return AppHost.shownDialog();
	}

	private static boolean limitsEnabled(SettingsPrefs settings, boolean enabled) {
		// This holds only when all three limits match, so it serves for both the on check and the
		// off check.
		return pref(settings, R.string.SettingsRoamingFacebookLimitKey).isEnabled() == enabled
				&& pref(settings, R.string.SettingsRoamingHeadlinesLimitKey).isEnabled() == enabled
				&& pref(settings, R.string.SettingsRoamingTwitterLimitKey).isEnabled() == enabled;
	}

	/** When UpdateService last said it would next update the Facebook module, in ms from then. */
	private static long nextFacebookUpdate() {
		// Stays -1 when no matching line was logged. The loop keeps overwriting, so the latest
		// line wins: "... FacebookModule ... in 1800000 milliseconds" gives 1800000.
		long next = -1;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("spark.UpdateService"))
			if (item.msg.startsWith("Scheduling Updateable com.evtelor.spark.modules.facebook.FacebookModule"))
				next = Long.parseLong(item.msg.replaceAll(".* in (\\d+) milliseconds.*", "$1"));
		return next;
	}
}
