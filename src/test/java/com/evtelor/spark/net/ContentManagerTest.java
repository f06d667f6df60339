/*
 * Sends overlapping gets and two posts through the ContentManager singleton to AppHost's server
 * and collects every callback in one Vector. It then repeats a get with the server stopped. args
 * builds a fresh map for each call, so the context tag shows which request each reply answers.
 */
package com.evtelor.spark.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evtelor.spark.AppHost;
import com.evtelor.spark.util.ContentManager;
import com.evtelor.spark.util.ContentUpdateEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class ContentManagerTest {

	/**
	 * A fresh map per call, so no two requests share arguments; REQUEST_CONTEXT_ARG tags which
	 * request a reply belongs to.
	 */
	private static Map<String, Object> args(String context) {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("url", "http://img.example/red/a.png");
		args.put("w", 8);
		args.put("h", 8);
		args.put(ContentManager.REQUEST_CONTEXT_ARG, context);
		return args;
	}

	@Test
	public void overlappingRequestsEachGetTheirOwnArgumentsAndADownServerIsANetworkError() throws Exception {
		AppHost.server();
		// Vector's synchronized add keeps callbacks from different threads from racing.
		Vector<ContentUpdateEvent> events = new Vector<ContentUpdateEvent>();
		ContentManager cm = ContentManager.getInstance();
		for (String context : new String[] { "first", "second", "third" })
			cm.getContent(events::add, "imagecache/getimage", args(context));
		assertTrue(AppHost.idleUntil(() -> events.size() == 3, 10000));
		// Replies are checked by index, so this also expects them in the order the requests were
		// made.
		for (int i = 0; i < 3; i++) {
			assertEquals(200, events.get(i).status);
			assertEquals(new String[] { "first", "second", "third" }[i], events.get(i).arguments.get(ContentManager.REQUEST_CONTEXT_ARG));
		}

		// A null argument is left out of the request; two posts to one path, each with its own body, are each sent
		events.clear();
		Map<String, Object> withNull = args("null");
		// HashMap accepts a null value here, where Map.of would throw.
		withNull.put("fit", null);
		cm.getContent(events::add, "imagecache/getimage", withNull);
		for (String data : new String[] { "[1]", "[2]" })
			cm.postContent(events::add, "client3/Analyticsupload", Map.<String, Object>of("data", data));
		assertTrue(AppHost.idleUntil(() -> events.size() == 3, 10000));
		assertEquals(200, events.get(0).status);
		// containsAll ignores order, so the two posts may be stored in either order.
		assertTrue(AppHost.server().getAnalyticsUploads().containsAll(Arrays.asList("[1]", "[2]")));

		AppHost.server().stop();
		events.clear();
		cm.getContent(events::add, "imagecache/getimage", args("down"));
		assertTrue(AppHost.idleUntil(() -> events.size() == 1, 10000));
		// A stopped server yields STATUS_NETWORKERROR rather than an HTTP status.
		assertEquals(ContentUpdateEvent.STATUS_NETWORKERROR, events.get(0).status);
	}
}
