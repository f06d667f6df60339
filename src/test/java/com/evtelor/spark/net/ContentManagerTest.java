package com.evtelor.spark.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evtelor.spark.AppHost;
import com.evtelor.spark.util.ContentManager;
import com.evtelor.spark.util.ContentUpdateEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class ContentManagerTest {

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
		Vector<ContentUpdateEvent> events = new Vector<ContentUpdateEvent>();
		ContentManager cm = ContentManager.getInstance();
		for (String context : new String[] { "first", "second", "third" })
			cm.getContent(events::add, "imagecache/getimage", args(context));
		assertTrue(AppHost.idleUntil(() -> events.size() == 3, 10000));
		for (int i = 0; i < 3; i++) {
			assertEquals(200, events.get(i).status);
			assertEquals(new String[] { "first", "second", "third" }[i], events.get(i).arguments.get(ContentManager.REQUEST_CONTEXT_ARG));
		}

		AppHost.server().stop();
		events.clear();
		cm.getContent(events::add, "imagecache/getimage", args("down"));
		assertTrue(AppHost.idleUntil(() -> events.size() == 1, 10000));
		assertEquals(ContentUpdateEvent.STATUS_NETWORKERROR, events.get(0).status);
	}
}
