/*
 * Signs in to Facebook from the tile and out again from Settings, in one dashboard session. The
 * first attempt has an empty password, so the failure alert and its retry path are covered before
 * the real sign-in fills the tile with the newest feed post and avatar. Signing out through the
 * same dialog, reached from Settings, must clear the kept preference and put the tile back to its
 * prompt.
 */
package com.evtelor.spark.social;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.widget.Button;

import com.evtelor.spark.AppHost;
import com.evtelor.spark.Dashboard;
import com.evtelor.spark.R;
import com.evtelor.spark.modules.facebook.FacebookModuleView;
import com.evtelor.spark.settings.SettingsPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Sign-in and sign-out of Facebook, started from the Facebook tile and from Settings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignInTest {

	@Test
	public void signInFromTileFillsItAndSettingsSignsOut() throws Exception {
		Dashboard dashboard = AppHost.dashboard();
		FacebookModuleView tile = SocialHost.tile(dashboard, FacebookModuleView.class);
		// The prompt ends with a newline, as AppHost.screenText joins text; later checks therefore
		// use startsWith.
		assertEquals("Tap here to sign in to Facebook.\n", SocialHost.text(tile));

		// No password: the alert, whose Try again brings the dialog back
		tile.performClick();
		// An empty password must be refused with the same "Sign-in failed" alert as a wrong one.
		SocialHost.signIn("ann@example.com", "");
		assertTrue(AppHost.idleUntil(() -> SocialHost.dialogText().startsWith("Sign-in failed"), 20000));
		((AlertDialog) AppHost.shownDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		SocialHost.signIn("ann@example.com", "ann-pass");

		// The newest post of her feed, with its author's name and avatar; the credentials are kept
		assertTrue(AppHost.idleUntil(() -> SocialHost.text(tile).startsWith("Ann Lee Reading http://news.example/top1 now")
				&& SocialHost.avatar(tile) == SocialHost.RED, 20000));
		assertNull(AppHost.shownDialog());
		// The kept value holds uid, email and session_key in that order, the layout
		// SocialHost.keepFacebook also writes.
		assertTrue(SocialHost.kept("facebook.credentials").startsWith("uid=100001,email=ann@example.com,session_key="));

		// Settings' My Facebook while signed in: the dialog signs her out
		SettingsPrefs settings = Robolectric.buildActivity(SettingsPrefs.class).setup().get();
		SocialHost.tapSetting(settings, R.string.SettingsMyFacebookKey);
		// While signed in, the dialog's social_login button reads "Sign out" and performs the
		// sign-out instead of a sign-in.
		Button signOut = (Button) SocialHost.loginDialog().findViewById(R.id.social_login);
		assertEquals("Sign out", signOut.getText().toString());
		signOut.performClick();
		assertEquals("You have signed out of Facebook.", ShadowToast.getTextOfLatestToast());
		assertNull(SocialHost.kept("facebook.credentials"));
		// The tile reverts after the sign-out, so this waits up to 10 seconds instead of asserting
		// at once.
		assertTrue(AppHost.idleUntil(() -> SocialHost.text(tile).startsWith("Tap here to sign in to Facebook.\n"), 10000));
	}
}
