/*
 * Posts one status from the Social tile's compose screen to both services, starting with both sets
 * of credentials kept. The test waits until all three tiles show their first data, opens the
 * compose activity from the intent the tile's click started, and exercises the toggles and the
 * character limit. After posting it checks each tile's text, then that each module's data model
 * holds the post exactly once and that the Social post's timestamp is in seconds.
 */
package com.evtelor.spark.social;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.evtelor.spark.AppHost;
import com.evtelor.spark.Dashboard;
import com.evtelor.spark.R;
import com.evtelor.spark.modules.facebook.FacebookDataModel;
import com.evtelor.spark.modules.facebook.FacebookModule;
import com.evtelor.spark.modules.facebook.FacebookModuleView;
import com.evtelor.spark.modules.social.SocialDataModel;
import com.evtelor.spark.modules.social.SocialModule;
import com.evtelor.spark.modules.social.SocialModuleView;
import com.evtelor.spark.modules.social.SocialPostActivity;
import com.evtelor.spark.modules.twitter.TwitterDataModel;
import com.evtelor.spark.modules.twitter.TwitterModule;
import com.evtelor.spark.modules.twitter.TwitterModuleView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Posting a status from the Social tile to Facebook and Twitter. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SocialPostTest {

	@Test
	public void postFromSocialTileGoesToBothServicesAndShowsOnTheTile() throws Exception {
		SocialHost.keepFacebook("ann@example.com", "ann-pass");
		SocialHost.keepTwitter("annlee", "ann-tw");
		Dashboard dashboard = AppHost.dashboard();
		SocialModuleView social = SocialHost.tile(dashboard, SocialModuleView.class);
		FacebookModuleView fb = SocialHost.tile(dashboard, FacebookModuleView.class);
		// All three tiles must show their first content before the compose screen opens, so the
		// avatar and the toggles reflect finished sign-ins.
		TwitterModuleView tw = SocialHost.tile(dashboard, TwitterModuleView.class);
		// Her own avatar (Facebook's first) and the prompt
		assertTrue(AppHost.idleUntil(() -> SocialHost.avatar(social) == SocialHost.RED
				&& SocialHost.text(social).startsWith("What's on your mind? Tap here to post a status update.")
				&& SocialHost.text(fb).startsWith("Ann Lee") && SocialHost.text(tw).startsWith("bopark"), 30000));

		social.performClick();
		// The Social tile's click only records an intent under Robolectric; the activity is built
		// from it by hand.
		Intent started = shadowOf(dashboard).getNextStartedActivity();
		SocialPostActivity compose = Robolectric.buildActivity(SocialPostActivity.class, started).setup().get();
		ToggleButton fbOn = (ToggleButton) compose.findViewById(R.id.facebook_toggle);
		ToggleButton twOn = (ToggleButton) compose.findViewById(R.id.twitter_toggle);
		EditText text = (EditText) compose.findViewById(R.id.social_post_text);
		TextView count = (TextView) compose.findViewById(R.id.char_count);
		// Both services start enabled, and the compose screen shows the same Facebook avatar as
		// the tile.
		assertTrue(fbOn.isChecked() && twOn.isChecked());
		assertEquals(SocialHost.RED, SocialHost.avatar(compose.getWindow().getDecorView()));

		// Twitter's 140, Facebook's 420 alone, 140 again when Twitter comes back; Post needs a service
		text.setText("x".repeat(150));
		// With Twitter on, 150 typed characters are cut to 140, and the counter reads 140.
		assertEquals(140, text.length());
		assertEquals("140", count.getText().toString());
		twOn.performClick();
		text.setText("y".repeat(450));
		// With Twitter off, 450 characters bring the counter to 420, Facebook's limit alone.
		assertEquals("420", count.getText().toString());
		twOn.performClick();
		assertEquals("140", count.getText().toString());
		fbOn.performClick();
		twOn.performClick();
		// With Facebook and Twitter both toggled off, Post is disabled; the two clicks after it
		// turn both back on.
		assertFalse(compose.findViewById(R.id.social_post).isEnabled());
		fbOn.performClick();
		twOn.performClick();

		// Taken in seconds before posting so the stored timestamp can be bracketed below.
		long before = System.currentTimeMillis() / 1000;
		text.setText("Trying Spark today");
		compose.findViewById(R.id.social_post).performClick();
		assertTrue(AppHost.idleUntil(() -> compose.isFinishing(), 20000));
		// On the Social tile, and once in each feed
		assertTrue(AppHost.idleUntil(() -> SocialHost.text(social).startsWith("Trying Spark today")
				&& SocialHost.text(fb).startsWith("Ann Lee Trying Spark today")
				&& SocialHost.text(tw).startsWith("annlee Trying Spark today"), 20000));
		// Each feed got it once, and it keeps its time in seconds, as the tile's "ago" reads it
		AppHost.idleUntil(() -> false, 2000);
		FacebookDataModel fbPosts = (FacebookDataModel) FacebookModule.getInstance().getDataModel();
		TwitterDataModel tweets = (TwitterDataModel) TwitterModule.getInstance().getDataModel();
		// Each feed held four items before the post; five now, with the post at index 0 (as the
		// tile texts show) and not at index 1, means it was merged once.
		assertEquals(5, fbPosts.size());
		assertEquals(5, tweets.size());
		assertFalse(fbPosts.elementAt(1).message.equals("Trying Spark today"));
		assertFalse(tweets.elementAt(1).message.equals("Trying Spark today"));
		long at = ((SocialDataModel) SocialModule.getInstance().getDataModel()).elementAt(0).timestamp;
		// A timestamp in milliseconds would be about 1000 times larger and fail the upper bound.
		assertTrue(at >= before && at <= System.currentTimeMillis() / 1000);
	}
}
