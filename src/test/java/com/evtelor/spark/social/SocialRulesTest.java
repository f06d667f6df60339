/*
 * Checks the social modules' rules through their singletons, both with and without the dialogs.
 * start brings up the back-end replacement and the app's services and builds a bare activity to
 * host sign-in dialogs. signInFacebook and signInTwitter sign in only when not already
 * authenticated, then wait for a filled feed, so tests can run in any order over the shared state.
 * Feed contents are compared with what the back-end itself returns, read under the data model's
 * lock.
 */
package com.evtelor.spark.social;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.EditText;

import com.evtelor.spark.AppHost;
import com.evtelor.spark.R;
import com.evtelor.spark.modules.facebook.FacebookDataModel;
import com.evtelor.spark.modules.facebook.FacebookModule;
import com.evtelor.spark.modules.social.SocialDataModel;
import com.evtelor.spark.modules.social.SocialModule;
import com.evtelor.spark.modules.social.SocialPostActivity;
import com.evtelor.spark.modules.twitter.TwitterDataModel;
import com.evtelor.spark.modules.twitter.TwitterModule;
import com.evtelor.spark.os.Cache;
import com.evtelor.spark.os.SparkApplication;
import com.evtelor.spark.util.Base64;
import com.evtelor.spark.util.PreferencesManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The rules the social jobs rest on: kept credentials, feed merging, the profile and thumbnail caches, and the
 * failure paths of sign-in and posting. The app's services start as Dashboard starts them; the singletons then
 * live on across these tests, so each test sets the sign-in state it needs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SocialRulesTest {
	/**
	 * A plain activity used only as the parent window for the modules' sign-in dialogs.
	 */
	private Activity screen;

	@Before
	public void start() throws Exception {
		AppHost.server();
		// Starts the services by hand, since no Dashboard is launched in these tests.
		SparkApplication.getInstance().initializeServices();
		screen = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void credentialsAreKeptAsBase64AndReadBack() {
		FacebookAPI fb = FacebookAPI.getInstance();
		// The email holds a non-ASCII letter and a '+', both of which must come back unchanged
		// from the Base64 preference.
		fb.saveCredentials("100001", "zoë+spark@example.com", "k1");
		assertEquals("uid=100001,email=zoë+spark@example.com,session_key=k1",
				Base64.decodeString(PreferencesManager.getInstance().getPreference("facebook.credentials")));
		assertTrue(fb.isAuthenticated());
		assertEquals("100001", fb.getUserID());
		assertEquals("zoë+spark@example.com", fb.getEmail());
		fb.clearCredentials();
		assertFalse(fb.isAuthenticated());
		// clearCredentials removes the preference rather than storing an empty value.
		assertNull(PreferencesManager.getInstance().getPreference("facebook.credentials"));

		TwitterAPI tw = TwitterAPI.getInstance();
		tw.saveCredentials("200001", "t1", "s1", "annlee", "Ann Lée", "http://img.example/orange/tw200001.png");
		assertTrue(tw.isAuthenticated());
		assertEquals("200001", tw.getUserId());
		assertEquals("annlee", tw.getScreenName());
		assertEquals("Ann Lée", tw.getName());
		assertEquals("http://img.example/orange/tw200001.png", tw.getProfileImageURL());
		// a name with a comma, or an empty one, reads back too
		tw.saveCredentials("200001", "t1", "s1", "annlee", "Lée, Ann", "");
		assertEquals("Lée, Ann", tw.getName());
		assertEquals("", tw.getProfileImageURL());
		tw.clearCredentials();
		assertFalse(tw.isAuthenticated());
	}

	@Test
	public void emptyStatusIsRefusedWithoutAsking() {
		List<Integer> status = new ArrayList<Integer>();
		FacebookAPI.getInstance().updateStatus(e -> status.add(e.status), new String(""));
		// Exactly one callback, with status 500, is expected for an empty status.
		assertEquals(java.util.Arrays.asList(500), status);
	}

	@Test
	public void facebookFeedTakesOnlyNewerPostsAndKeepsTheNewestTwenty() throws Exception {
		FacebookDataModel feed = (FacebookDataModel) FacebookModule.getInstance().getDataModel();
		String key = signInFacebook();
		// Bo's session lets the test post to the stream as a second user.
		String bo = SocialHost.facebookSession("bo@example.com", "bo-pass").getString("session_key");

		// Signing in again fetches the whole feed: each post once
		FacebookAPI.getInstance().clearCredentials();
		SocialHost.ask("facebook2/Setstatus", "session_key", bo, "message", "Back from the coast");
		signInFacebook();
		assertTrue(AppHost.idleUntil(() -> newest(messages(feed), "Back from the coast"), 20000));
		assertEquals(stream(key), messages(feed));

		// A refresh takes only the newer posts
		SocialHost.ask("facebook2/Setstatus", "session_key", bo, "message", "Late train");
		// update() is a refresh, which must add only Bo's newer post on top of what is already
		// held.
		FacebookModule.getInstance().update();
		assertTrue(AppHost.idleUntil(() -> newest(messages(feed), "Late train"), 20000));
		assertEquals(stream(key), messages(feed));

		// and keeps the newest twenty
		for (int i = 1; i <= 22; i++)
			SocialHost.ask("facebook2/Setstatus", "session_key", bo, "message", "Bo's day " + i);
		FacebookModule.getInstance().update();
		assertTrue(AppHost.idleUntil(() -> newest(messages(feed), "Bo's day 22"), 20000));
		// 22 new posts on top of the earlier feed leave exactly 20, the newest, matching the
		// back-end's limit=20 stream.
		assertEquals(20, feed.size());
		assertEquals(stream(key), messages(feed));
	}

	@Test
	public void twitterTimelineTakesOnlyNewerTweetsAndKeepsTheNewestTwenty() throws Exception {
		TwitterDataModel timeline = (TwitterDataModel) TwitterModule.getInstance().getDataModel();
		JSONObject me = signInTwitter();
		JSONObject bo = SocialHost.twitterSession("bopark", "bo-tw");

		// The Twitter timeline is put through the same three steps: fresh sign-in, refresh, then
		// the cap of twenty.
		TwitterAPI.getInstance().clearCredentials();
		tweet(bo, "Back from the coast");
		signInTwitter();
		assertTrue(AppHost.idleUntil(() -> newest(tweets(timeline), "Back from the coast"), 20000));
		assertEquals(timeline(me), tweets(timeline));

		tweet(bo, "Late train");
		TwitterModule.getInstance().update();
		assertTrue(AppHost.idleUntil(() -> newest(tweets(timeline), "Late train"), 20000));
		assertEquals(timeline(me), tweets(timeline));

		for (int i = 1; i <= 22; i++)
			tweet(bo, "Bo's tweet " + i);
		TwitterModule.getInstance().update();
		assertTrue(AppHost.idleUntil(() -> newest(tweets(timeline), "Bo's tweet 22"), 20000));
		assertEquals(20, timeline.size());
		assertEquals(timeline(me), tweets(timeline));
	}

	@Test
	public void feedsCacheTheirAuthorsProfilesAndThumbnails() throws Exception {
		signInFacebook();
		signInTwitter();
		File root = Cache.getCacheRoot();
		// Polls because thumbnails are fetched in the background; centre returns -1 until a file
		// exists and decodes, so the condition stays false until then.
		assertTrue(AppHost.idleUntil(() -> centre(new File(root, "facebook/thumbs/100002.png")) == SocialHost.BLUE
				&& centre(new File(root, "twitter/thumbs/200002.png")) == SocialHost.BLUE, 20000));
		Map<String, ?> fb = profiles(new File(root, "facebook/profiles.dat"));
		assertEquals("Bo Park", ((FBProfile) fb.get("100002")).name);
		// Facebook keeps pic_square as a path on the back-end, while Twitter keeps a full image
		// URL.
		assertEquals("/blue/fb100002.png", ((FBProfile) fb.get("100002")).pic_square);
		Map<String, ?> tw = profiles(new File(root, "twitter/profiles.dat"));
		assertEquals("bopark", ((TWProfile) tw.get("200002")).screen_name);
		assertEquals("http://img.example/blue/tw200002.png", ((TWProfile) tw.get("200002")).profile_image_url);
	}

	@Test
	public void postThatFailsShowsTheAlertAndKeepsTheScreen() throws Exception {
		signInTwitter();
		// A Facebook session the back-end no longer accepts
		FacebookAPI.getInstance().saveCredentials("100001", "ann@example.com", "expired");
		SocialPostActivity compose = Robolectric.buildActivity(SocialPostActivity.class).setup().get();
		((EditText) compose.findViewById(R.id.social_post_text)).setText("Half a post");
		compose.findViewById(R.id.social_post).performClick();
		// Failure on one service must bring up the alert even though the other succeeded.
		assertTrue(AppHost.idleUntil(() -> SocialHost.dialogText().contains("Your update could not be posted."), 20000));
		// Twitter took it; its answer leaves the screen open with the alert
		JSONObject me = SocialHost.twitterSession("annlee", "ann-tw");
		assertTrue(AppHost.idleUntil(() -> newest(timeline(me), "Half a post"), 20000));
		// Runs the full second, so a late finish() would be seen by the check below.
		AppHost.idleUntil(() -> false, 1000);
		assertFalse(compose.isFinishing());
		// The failed post must not be added to the Social tile's model.
		assertEquals(0, ((SocialDataModel) SocialModule.getInstance().getDataModel()).size());
		// Clears the bad session so later tests, which share the singletons, sign in anew.
		FacebookAPI.getInstance().clearCredentials();
	}

	// Sign-in through the modules' dialogs, as from Settings

	private String signInFacebook() throws Exception {
		// Shows the dialog only when not already signed in, since the singletons keep earlier
		// tests' sign-ins.
		if (!FacebookAPI.getInstance().isAuthenticated()) {
			FacebookModule.getInstance().showLoginDialog(screen);
			SocialHost.signIn("ann@example.com", "ann-pass");
		}
		FacebookDataModel feed = (FacebookDataModel) FacebookModule.getInstance().getDataModel();
		// Waiting for a non-empty feed and a closed dialog ensures the sign-in's first fetch has
		// finished before the caller compares feeds.
		assertTrue(AppHost.idleUntil(() -> FacebookAPI.getInstance().isAuthenticated() && feed.size() > 0
				&& AppHost.shownDialog() == null, 20000));
		// Returns a session key from a fresh back-end sign-in, which stream then uses to read the
		// same stream the module shows.
		return SocialHost.facebookSession("ann@example.com", "ann-pass").getString("session_key");
	}

	private JSONObject signInTwitter() throws Exception {
		if (!TwitterAPI.getInstance().isAuthenticated()) {
			TwitterModule.getInstance().showLoginDialog(screen);
			SocialHost.signIn("annlee", "ann-tw");
		}
		TwitterDataModel timeline = (TwitterDataModel) TwitterModule.getInstance().getDataModel();
		assertTrue(AppHost.idleUntil(() -> TwitterAPI.getInstance().isAuthenticated() && timeline.size() > 0
				&& AppHost.shownDialog() == null, 20000));
		// Returns the back-end's session reply, whose id and tokens timeline uses for
		// HomeTimeline.
		return SocialHost.twitterSession("annlee", "ann-tw");
	}

	private static void tweet(JSONObject who, String status) throws Exception {
		// Posts through the back-end directly as the given user, with that user's id and tokens.
		SocialHost.ask("twitter2/StatusUpdate", "this_user", who.getString("id"), "token", who.getString("token"),
				"token_secret", who.getString("token_secret"), "status", status);
	}

	private static boolean newest(List<String> messages, String message) {
		// True only when the first, newest message is the given one; an empty list is false.
		return !messages.isEmpty() && messages.get(0).equals(message);
	}

	/** Her stream's newest twenty messages, as the back-end has them. */
	private static List<String> stream(String key) throws Exception {
		JSONArray a = new JSONArray(SocialHost.ask("facebook2/Getstream", "session_key", key, "limit", "20"));
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < a.length(); i++)
			out.add(a.getJSONObject(i).getString("message"));
		return out;
	}

	/** The feed's messages, read under the lock the module holds while it merges. */
	private static List<String> messages(FacebookDataModel feed) {
		List<String> out = new ArrayList<String>();
		// Without this lock the copy could see a half-merged feed and fail the equality checks.
		synchronized (feed) {
			for (int i = 0; i < feed.size(); i++)
				out.add(feed.elementAt(i).message);
		}
		return out;
	}

	private static List<String> timeline(JSONObject me) {
		JSONArray a;
		try {
			// Asks for at most 20 tweets, the cap the module keeps, so lists can be compared
			// whole.
			a = new JSONArray(SocialHost.ask("twitter2/HomeTimeline", "this_user", me.getString("id"),
				"token", me.getString("token"), "token_secret", me.getString("token_secret"), "count", "20"));
		} catch (Exception e) {
			// Rethrown as AssertionError so this can be called from idleUntil's lambda without a
			// checked exception.
			throw new AssertionError(e);
		}
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < a.length(); i++)
			out.add(a.optJSONObject(i).optString("text"));
		return out;
	}

	private static List<String> tweets(TwitterDataModel timeline) {
		List<String> out = new ArrayList<String>();
		// Uses the same lock as messages, for the same reason.
		synchronized (timeline) {
			for (int i = 0; i < timeline.size(); i++)
				out.add(timeline.elementAt(i).message);
		}
		return out;
	}


	@SuppressWarnings("unchecked")
	private static Map<String, ?> profiles(File dat) throws Exception {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(dat))) {
			return (Map<String, ?>) in.readObject();
		}
	}

	/** The centre colour of a kept thumbnail, or -1 while there is none. */
	private static int centre(File png) {
		try {
			byte[] bytes = java.nio.file.Files.readAllBytes(png.toPath());
			Bitmap b = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			// A missing file or data that doesn't decode (decodeByteArray then returns null) both
			// end in the catch below.
			return b.getPixel(b.getWidth() / 2, b.getHeight() / 2) & 0xffffff;
		} catch (Exception e) {
			return -1;
		}
	}
}
