/*
 * Opens a synopsis from the ticker icon and exercises its buttons in order on one activity
 * controller, so each step sees the state the earlier ones left. Text sharing asks AppHost's
 * server to shorten the url while a progress dialog shows, and AppHost.shownDialog and idleUntil
 * follow that dialog until it closes. The social step takes the activity through pause, stop,
 * restart, start and resume around signInToFacebook, so the button is checked again on return. The
 * last step stops the server to make shortening fail.
 */
package com.evtelor.spark.headlines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ViewFlipper;

import com.evtelor.spark.AppHost;
import com.evtelor.spark.Dashboard;
import com.evtelor.spark.R;
import com.evtelor.spark.modules.headlines.NewsSynopsisActivity;
import com.evtelor.spark.social.FacebookAPI;
import com.evtelor.spark.ui.SocialSharingActivity;
import com.evtelor.spark.util.ContentUpdateEvent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The synopsis (H9): continue reading opens the browser on the story, the text share opens the SMS
 * composer with the story's short url, the social share is offered once Facebook is signed in and
 * opens the sharing screen with the story's title and url; a shortening that fails closes the
 * progress dialog and opens no composer.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsSynopsisTest {

	@Test
	public void continueReadingTextAndSocialShare() throws Exception {
		Dashboard dashboard = AppHost.dashboard();
		ViewFlipper ticker = Headlines.ticker(dashboard);
		// The ticker has not been idled, so the icon opens the synopsis of the headline shown
		// first.
		Headlines.icon(ticker).performClick();
		ActivityController<NewsSynopsisActivity> controller =
				Robolectric.buildActivity(NewsSynopsisActivity.class, shadowOf(dashboard).getNextStartedActivity()).setup();
		Activity synopsis = controller.get();
		assertEquals("Library card sign-ups double", Headlines.selectedTitle(synopsis));
		// Browser and composer launches are read from the application's shadow; the sharing screen
		// is read from the activity's shadow.
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

		// continue reading: the browser on the story
		synopsis.findViewById(R.id.continue_reading).performClick();
		Intent browser = app.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The story's full url, not a shortened one.
		assertEquals("http://news.example/top3", browser.getDataString());

		// text: url/shorten while a progress dialog shows, then the SMS composer with the short url
		synopsis.findViewById(R.id.SMSActionButton).performClick();
		Dialog progress = AppHost.shownDialog();
		assertNotNull(progress);
		// Polls for up to 30000 ms; the dialog closing marks the end of the shorten request, after
		// which the composer intent is expected.
		assertTrue(AppHost.idleUntil(() -> !progress.isShowing(), 30000));
		Intent sms = app.getNextStartedActivity();
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		String body = sms.getStringExtra("sms_body");
		// Only the prefix is fixed: the short url points at the local server under u/, and what
		// follows depends on the server.
		assertTrue(body, body.startsWith("Read this story: " + AppHost.server().getBaseUrl() + "u/"));

		// social share: not offered until the user signs in to Facebook, then offered on return
		View share = synopsis.findViewById(R.id.SocialSharing);
		// GONE rather than INVISIBLE, so the button takes no layout space while signed out.
		assertEquals(View.GONE, share.getVisibility());
		// Signing in happens while the activity is stopped, and the button turns VISIBLE only
		// after the restart, start and resume return, so the check depends on that sequence.
		controller.pause().stop();
		signInToFacebook("ann@example.com", "ann-pass");
		controller.restart().start().resume();
		assertEquals(View.VISIBLE, share.getVisibility());
		share.performClick();
		// The sharing screen is started from the synopsis activity, so it is read from that
		// activity's shadow.
		Intent sharing = shadowOf(synopsis).getNextStartedActivity();
		assertEquals(SocialSharingActivity.class.getName(), sharing.getComponent().getClassName());
		assertEquals("Library card sign-ups double", sharing.getStringExtra("title"));
		assertEquals("http://news.example/top3", sharing.getStringExtra("url"));

		// a shortening that fails: the dialog closes and no composer opens
		AppHost.server().stop();
		synopsis.findViewById(R.id.SMSActionButton).performClick();
		Dialog again = AppHost.shownDialog();
		assertNotNull(again);
		assertTrue(AppHost.idleUntil(() -> !again.isShowing(), 30000));
		// Drains every remaining start, so a composer opened at any point after the failure is
		// caught.
		for (Intent started; (started = app.getNextStartedActivity()) != null;)
			assertTrue(started.toString(), !"vnd.android-dir/mms-sms".equals(started.getType()));
	}

	/** Signs in as the app does: FacebookAPI.authenticate against the back-end, then the credentials it answers. */
	private static void signInToFacebook(String email, String password) throws Exception {
		// The reply is handed from the callback to the polling lambda through the AtomicReference.
		AtomicReference<ContentUpdateEvent> reply = new AtomicReference<ContentUpdateEvent>();
		// reply::set is the listener; the reply arrives asynchronously, hence the polling below.
		FacebookAPI.getInstance().authenticate(reply::set, email, password, false, false);
		assertTrue(AppHost.idleUntil(() -> reply.get() != null, 30000));
		assertEquals(200, reply.get().status);
		// The session comes back as UTF-8 JSON bytes under OPAQUE_DATA_ARG; its uid and
		// session_key are what saveCredentials stores with the email.
		JSONObject session = new JSONObject(new String((byte[]) reply.get().content.get("OPAQUE_DATA_ARG"), "UTF-8"));
		FacebookAPI.getInstance().saveCredentials(session.getString("uid"), email, session.getString("session_key"));
	}
}
