/*
 * Static helpers shared by the social tests. Tiles and dialogs are found through AppHost, and
 * sign-in goes through the showing SocialLoginDialog. Credentials are stored and read in the app's
 * own SPARK_PREFERENCES file as Base64 strings. The back-end replacement is queried over plain
 * HTTP, so tests can sign in, post or read feeds as another device would. keepFacebook and
 * keepTwitter must run before the app starts so it finds itself already signed in.
 */
package com.evtelor.spark.social;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.evtelor.spark.AppHost;
import com.evtelor.spark.Dashboard;
import com.evtelor.spark.R;
import com.evtelor.spark.ui.SocialLoginDialog;
import com.evtelor.spark.util.Base64;

import org.robolectric.RuntimeEnvironment;

/** Social area helpers: tiles, the sign-in dialog, Settings entries, kept credentials and avatars. */
public class SocialHost {
	/** Centre colours of the pictures the back-end replacement serves (stubs/data/images). */
	public static final int RED = 0xcc3333, BLUE = 0x3366cc, ORANGE = 0xee8822;

	/** The dashboard tile of the given view class. */
	public static <T extends View> T tile(Dashboard dashboard, Class<T> cls) {
		// Returns the first child of the dashboard's module container that is an instance of cls;
		// with no such tile it throws AssertionError, which fails the test like an assert.
		ViewGroup tiles = (ViewGroup) dashboard.findViewById(R.id.dashboard_module_views);
		for (int i = 0; i < tiles.getChildCount(); i++)
			if (cls.isInstance(tiles.getChildAt(i)))
				return cls.cast(tiles.getChildAt(i));
		throw new AssertionError("no tile " + cls.getSimpleName());
	}

	/** The sign-in dialog now showing. */
	public static SocialLoginDialog loginDialog() throws Exception {
		// Waits up to 10 seconds, since the dialog may open after pending work runs.
		assertTrue("no sign-in dialog", AppHost.idleUntil(() -> AppHost.shownDialog() instanceof SocialLoginDialog, 10000));
		return (SocialLoginDialog) AppHost.shownDialog();
	}

	/** Types the user and password into the showing sign-in dialog and presses its sign-in button. */
	public static void signIn(String user, String password) throws Exception {
		// loginDialog waits for the dialog, so this can follow a tap or a "Try again" at once.
		Dialog dialog = loginDialog();
		((EditText) dialog.findViewById(R.id.social_username_text)).setText(user);
		((EditText) dialog.findViewById(R.id.social_password_text)).setText(password);
		dialog.findViewById(R.id.social_login).performClick();
	}

	/** Taps the Settings entry with the given key, as a user taps its row. */
	public static void tapSetting(PreferenceActivity settings, int keyId) {
		// Settings entries are addressed by their preference key string, so the resource id is
		// resolved first.
		AppHost.tapSetting(settings, settings.getString(keyId));
	}

	/** Text of the dialog now showing in a window, or "" when none shows. */
	public static String dialogText() {
		// Returns "" for no dialog or a detached window, so checks such as startsWith("Sign-in
		// failed") stay false instead of throwing while polled.
		Dialog d = AppHost.shownDialog();
		return d == null || !d.getWindow().getDecorView().isAttachedToWindow() ? ""
				: AppHost.screenText(d.getWindow().getDecorView());
	}

	/** The decoded value the app keeps under the given preference, or null. */
	public static String kept(String key) {
		// Reads the same private preferences file and key the app writes; a missing key stays null
		// rather than being decoded.
		String v = RuntimeEnvironment.getApplication().getSharedPreferences("SPARK_PREFERENCES", Context.MODE_PRIVATE)
				.getString(key, null);
		return v == null ? null : Base64.decodeString(v);
	}

	/** Keeps credentials as an earlier sign-in left them, before the app starts. */
	public static void keep(String key, String plain) {
		// commit() writes synchronously, so the value is stored before the test goes on to start
		// the app.
		RuntimeEnvironment.getApplication().getSharedPreferences("SPARK_PREFERENCES", Context.MODE_PRIVATE).edit()
				.putString(key, Base64.encodeString(plain)).commit();
	}

	/** Asks the back-end replacement directly, as another device would, and returns its JSON reply. */
	public static String ask(String uri, String... keysAndValues) throws Exception {
		// Builds base + uri, then "?k=v" for the first pair and "&k=v" for the rest; only values
		// are URL-encoded as UTF-8. For example ("facebook2/Getstream", "session_key", "a b")
		// gives ".../facebook2/Getstream?session_key=a+b". Arguments must come in key/value pairs;
		// an odd count throws ArrayIndexOutOfBoundsException.
		StringBuilder url = new StringBuilder(AppHost.server().getBaseUrl()).append(uri);
		for (int i = 0; i < keysAndValues.length; i += 2)
			url.append(i == 0 ? '?' : '&').append(keysAndValues[i]).append('=')
					.append(java.net.URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
		// The whole reply is read into a string and the stream is closed by try-with-resources,
		// even on error.
		try (java.io.InputStream in = new java.net.URL(url.toString()).openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	/** Signs in to Facebook at the back-end and keeps the credentials as the app keeps them after a sign-in. */
	public static void keepFacebook(String email, String password) throws Exception {
		org.json.JSONObject o = facebookSession(email, password);
		// Writes uid, email and session_key in the layout SignInTest expects the app to keep after
		// its own sign-in.
		keep("facebook.credentials", "uid=" + o.getString("uid") + ",email=" + email + ",session_key=" + o.getString("session_key"));
	}

	/** A Facebook sign-in at the back-end, as from another device: uid and session_key. */
	public static org.json.JSONObject facebookSession(String email, String password) throws Exception {
		// Email and password go to the back-end Base64-encoded, then URL-encoded by ask.
		return new org.json.JSONObject(ask("facebook2/Auth", "email", Base64.encodeString(email),
				"password", Base64.encodeString(password)));
	}

	/** Signs in to Twitter at the back-end and keeps the credentials as the app keeps them after a sign-in. */
	public static void keepTwitter(String login, String password) throws Exception {
		org.json.JSONObject o = twitterSession(login, password);
		// Six fields in this order; SocialRulesTest shows that names with commas and empty values
		// read back through the app's own saveCredentials.
		keep("twitter.credentials", "id=" + o.getString("id") + ",token=" + o.getString("token") + ",token_secret="
				+ o.getString("token_secret") + ",screen_name=" + o.getString("screen_name") + ",name=" + o.getString("name")
				+ ",profile_image_url=" + o.getString("profile_image_url"));
	}

	/** A Twitter sign-in at the back-end, as from another device: id, token, token_secret and the profile. */
	public static org.json.JSONObject twitterSession(String login, String password) throws Exception {
		// Login and password are sent Base64-encoded, like the Facebook sign-in.
		return new org.json.JSONObject(ask("twitter2/Authenticate", "twitter_login", Base64.encodeString(login),
				"twitter_password", Base64.encodeString(password)));
	}

	/** The centre colour (RGB) of the avatar shown in a post view. */
	public static int avatar(View post) {
		// Expects the profile_pic ImageView to hold a BitmapDrawable; any other drawable fails
		// with ClassCastException.
		Bitmap b = ((BitmapDrawable) ((ImageView) post.findViewById(R.id.profile_pic)).getDrawable()).getBitmap();
		// Masking drops the alpha byte so the result compares with RED, BLUE and ORANGE: an opaque
		// 0xffcc3333 pixel becomes 0xcc3333.
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2) & 0xffffff;
	}

	public static String text(View v) {
		return AppHost.screenText(v);
	}

	public static String text(Activity a) {
		// An activity is read through its window's decor view, so its whole screen, dialogs
		// excluded, is included.
		return AppHost.screenText(a.getWindow().getDecorView());
	}
}
