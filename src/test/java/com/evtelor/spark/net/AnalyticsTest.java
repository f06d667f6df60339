/*
 * Records five analytics events, runs one upload and checks that the server got a single request.
 * Its events array must have merged the duplicates and kept awkward characters within their
 * detail.
 */
package com.evtelor.spark.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evtelor.spark.AppHost;
import com.evtelor.spark.util.AnalyticManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

	@Test
	public void recordedEventsArriveAsOneCoalescedUploadAndTheIntervalIsApplied() throws Exception {
		// Starts the test server before the manager is used, so the upload has somewhere to go.
		AppHost.server();
		AnalyticManager analytics = AnalyticManager.getInstance();
		analytics.record("dashboard", "started", "1", true);
		// This repeat is merged into event 0 with count 2 in place of the detail "1", so five
		// records yield four events.
		analytics.record("dashboard", "started", "1", true);
		analytics.record("appgrid", "appclicked", "http://a.example/", true);
		analytics.record("appgrid", "appclicked", "http://b.example/", true);
		analytics.record("search", "query", "say \"hi\"\\\nnow", false);

		// The upload UpdateService runs on the manager's schedule
		analytics.update();
		// The frequency turning 5 marks the end of the upload, so the wait is on it rather than on
		// the server.
		assertTrue(AppHost.idleUntil(() -> analytics.getUpdateFrequency(0) == 5, 10000));

		assertEquals(1, AppHost.server().getAnalyticsUploads().size());
		JSONArray events = new JSONObject(AppHost.server().getAnalyticsUploads().get(0)).getJSONArray("events");
		assertEquals(4, events.length());
		assertEquals("[\"dashboard\",\"started\",2]", events.get(0).toString());
		assertEquals("http://a.example/", events.getJSONArray(1).getString(2));
		assertEquals("http://b.example/", events.getJSONArray(2).getString(2));
		// A quote, a backslash and a line break stay within their detail
		assertEquals("say \"hi\"\\ now", events.getJSONArray(3).getString(2));
	}
}
