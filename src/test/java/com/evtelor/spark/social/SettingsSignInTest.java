/*
 * Drives a first-run launch where the chooser leaves Twitter off, then signs in to Twitter from
 * Settings with one wrong password before the right one. The dashboard activity stays alive
 * through the Settings steps, so its Social tile can then be checked for the prompt and the
 * Twitter avatar, and the kept preference for the Twitter id.
 */
package com.evtelor.spark.social;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.view.ViewGroup;

import com.evtelor.spark.AppHost;
import com.evtelor.spark.Dashboard;
import com.evtelor.spark.R;
import com.evtelor.spark.modules.social.SocialModuleView;
import com.evtelor.spark.modules.twitter.TwitterModuleView;
import com.evtelor.spark.settings.SettingsPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Twitter sign-in from Settings' My Twitter, by a user who left Twitter out in the first-run chooser. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsSignInTest {

	@Test
	public void signInFromSettingsWithoutTwitterTile() throws Exception {
		// Called before launch for its side effect; the returned server, whose base URL
		// SocialHost.ask builds on, is not used here.
		AppHost.server();
		Dashboard dashboard = AppHost.launch().get();
		assertTrue(AppHost.idleUntil(() -> AppHost.shownDialog() != null, 30000));
		AlertDialog chooser = (AlertDialog) AppHost.shownDialog();
		// Clicking list position 1 before confirming is what keeps Twitter off the dashboard, as
		// the loop below checks.
		chooser.getListView().performItemClick(null, 1, 1);
		chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ViewGroup tiles = (ViewGroup) dashboard.findViewById(R.id.dashboard_module_views);
		// Requiring at least one tile keeps the loop below from passing on an empty container.
		assertTrue(AppHost.idleUntil(() -> AppHost.shownDialog() == null && tiles.getChildCount() > 0, 60000));
		for (int i = 0; i < tiles.getChildCount(); i++)
			assertFalse(tiles.getChildAt(i) instanceof TwitterModuleView);

		// A wrong password brings the alert; Try again brings the dialog back
		SettingsPrefs settings = Robolectric.buildActivity(SettingsPrefs.class).setup().get();
		SocialHost.tapSetting(settings, R.string.SettingsMyTwitterKey);
		SocialHost.signIn("annlee", "ann-pass");
		assertTrue(AppHost.idleUntil(() -> SocialHost.dialogText().startsWith("Sign-in failed"), 20000));
		((AlertDialog) AppHost.shownDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		SocialHost.signIn("annlee", "ann-tw");

		// Kept, and the Social tile now offers her a post, with her Twitter avatar
		SocialModuleView social = SocialHost.tile(dashboard, SocialModuleView.class);
		assertTrue(AppHost.idleUntil(() -> SocialHost.text(social).startsWith("What's on your mind?")
				&& SocialHost.avatar(social) == SocialHost.ORANGE, 20000));
		// SocialHost.kept Base64-decodes the value; the prefix follows the layout
		// SocialHost.keepTwitter writes.
		assertTrue(SocialHost.kept("twitter.credentials").startsWith("id=200001,token="));
		assertNull(AppHost.shownDialog());
	}
}
