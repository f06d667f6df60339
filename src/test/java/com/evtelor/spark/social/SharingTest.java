/*
 * Checks the share screen end to end: Facebook and Twitter credentials are kept before the
 * dashboard starts, an edit intent like the headlines synopsis sends opens SocialSharingActivity,
 * and posting a comment is then verified by reading each service's newest item straight from the
 * back-end replacement. Facebook must get the comment plus the full link, and Twitter the comment
 * plus a short URL served under the same base URL.
 */
package com.evtelor.spark.social;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.EditText;

import com.evtelor.spark.AppHost;
import com.evtelor.spark.Dashboard;
import com.evtelor.spark.R;
import com.evtelor.spark.ui.SocialSharingActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Sharing a headline's link with a comment to Facebook and Twitter. */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {

	@Test
	public void shareScreenPostsTheLinkAndTweetsTheShortUrl() throws Exception {
		// Both must be kept before AppHost.dashboard starts the app, so it begins already signed
		// in to both services.
		SocialHost.keepFacebook("ann@example.com", "ann-pass");
		SocialHost.keepTwitter("annlee", "ann-tw");
		Dashboard dashboard = AppHost.dashboard();

		// As the headlines synopsis starts it
		Intent share = new Intent(Intent.ACTION_EDIT);
		// The title is expected to appear on the screen; the url is what both posts must carry, in
		// full or shortened.
		share.putExtra("title", "City opens new waterfront park");
		share.putExtra("url", "http://news.example/top1");
		share.putExtra("label", dashboard.getString(R.string.L_headlines_share));
		share.setClass(dashboard, SocialSharingActivity.class);
		SocialSharingActivity screen = Robolectric.buildActivity(SocialSharingActivity.class, share).setup().get();
		assertTrue(SocialHost.text(screen).contains("City opens new waterfront park"));
		((EditText) screen.findViewById(R.id.SSA_CommentEditText)).setText("Worth a look");
		screen.findViewById(R.id.SSA_PostButton).performClick();
		assertTrue(AppHost.idleUntil(() -> screen.isFinishing(), 20000));

		// Her Facebook stream has the link with the comment, her timeline the comment with the short url
		String fbKey = SocialHost.facebookSession("ann@example.com", "ann-pass").getString("session_key");
		assertTrue(AppHost.idleUntil(() -> newest("facebook2/Getstream", "session_key", fbKey)
				.optString("message").equals("Worth a look http://news.example/top1"), 20000));
		JSONObject tw = SocialHost.twitterSession("annlee", "ann-tw");
		// Only the prefix is known, so the tweet is matched with startsWith: "Worth a look "
		// followed by the base URL and "u/".
		String shortUrl = AppHost.server().getBaseUrl() + "u/";
		assertTrue(AppHost.idleUntil(() -> newest("twitter2/HomeTimeline", "this_user", "200001", "token", tw.optString("token"),
				"token_secret", tw.optString("token_secret")).optString("text").startsWith("Worth a look " + shortUrl), 20000));
	}

	/**
	 * Takes element 0 of the reply array as the newest item; checked JSON and I/O exceptions are
	 * rethrown unchecked so this can run inside idleUntil's lambda, and an empty array also ends
	 * in a RuntimeException rather than false.
	 */
	private static JSONObject newest(String uri, String... args) {
		try {
			return new JSONArray(SocialHost.ask(uri, args)).getJSONObject(0);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
