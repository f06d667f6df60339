/*
 * Checks background work that runs with no screen: UpdateService's timing of Updateable jobs, and
 * an install-referrer broadcast reaching three receivers. Job's update() records the wall-clock
 * time, which also becomes its last-updated time. The first test schedules jobs before and after
 * the service starts, waits in real time through AppHost.idleUntil, and checks which jobs ran and
 * when. It then destroys the service and schedules again, to show that work is held until the next
 * start.
 */
package com.evtelor.spark.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.evtelor.spark.AppHost;
import com.evtelor.spark.Updateable;
import com.evtelor.spark.os.UpdateIntent;
import com.evtelor.spark.os.UpdateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** What runs without a screen: UpdateService's schedule, and the install-referrer receiver. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

	/** Stands for a module: counts its updates, which move its last-updated time as Module's do. */
	static class Job implements Updateable {
		final int frequency;
		volatile long lastUpdated;
		/**
		 * Uses a volatile field and a synchronized list, because update() may run on a thread
		 * other than the one that asserts.
		 */
		final List<Long> runs = Collections.synchronizedList(new ArrayList<Long>());

		Job(int frequency, long lastUpdated) {
			this.frequency = frequency;
			this.lastUpdated = lastUpdated;
		}

		@Override
		public void update() {
			lastUpdated = System.currentTimeMillis();
			runs.add(lastUpdated);
		}

		@Override
		public long getLastUpdated() {
			return lastUpdated;
		}

		@Override
		public int getUpdateFrequency(int mode) {
			return frequency;
		}
	}

	private static ServiceController<UpdateService> start() {
		return Robolectric.buildService(UpdateService.class, new UpdateIntent(RuntimeEnvironment.getApplication())).create().startCommand(0, 1);
	}

	@Test
	public void updatesRunOnTheirFrequencyUntilCancelled() throws Exception {
		long now = System.currentTimeMillis();
		// Frequency 0 never runs, frequency 1 runs each minute, and 43200 minutes is 30 days; -1
		// means never updated.
		Job never = new Job(0, -1);
		Job due = new Job(1, -1);
		// With a one-minute frequency and a last run 57 s ago, the job falls due at now + 3000 ms,
		// since 60000 minus 57000 is 3000.
		Job soon = new Job(1, now - 57000);
		Job monthly = new Job(43200, now);
		// Scheduled before the service exists, the updates wait for its start
		for (Job job : new Job[] { never, due, soon, monthly })
			UpdateService.scheduleUpdateable(job);
		ServiceController<UpdateService> service = start();
		// Scheduled and cancelled at once after the service has started, so it must never run.
		Job cancelled = new Job(1, System.currentTimeMillis() - 57000);
		UpdateService.scheduleUpdateable(cancelled);
		UpdateService.cancelUpdateable(cancelled);

		// Never updated: at once, then a minute after; last updated 57 s ago: not before 3 s from now;
		// monthly, updated just now: not for a month
		assertTrue(AppHost.idleUntil(() -> due.runs.size() == 1 && soon.runs.size() == 1, 20000));
		// The bound uses the time taken before scheduling, which is the base that soon's 57 s
		// offset counts from.
		assertTrue(soon.runs.get(0) >= now + 3000);
		assertEquals(0, monthly.runs.size());
		// Waits until one second past when cancelled would have been due, 61 s after a last run 57
		// s ago, so about 4 s. Due's next run is still about 56 s away, so due keeps one run.
		AppHost.idleUntil(() -> System.currentTimeMillis() > cancelled.lastUpdated + 61000, 20000);
		assertEquals(1, due.runs.size());
		assertEquals(0, never.runs.size());
		assertEquals(0, cancelled.runs.size());

		// After the service is destroyed, an update waits for the next start rather than being lost
		service.destroy();
		Job later = new Job(1, -1);
		UpdateService.scheduleUpdateable(later);
		start();
		assertTrue(AppHost.idleUntil(() -> later.runs.size() == 1, 20000));
	}

	@Test
	public void installReferrerReachesEachTracker() throws Exception {
		Intent referral = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=market");
		// The broadcast is delivered through the main looper, so the short idle lets each receiver
		// run before its log is read.
		RuntimeEnvironment.getApplication().sendBroadcast(referral);
		AppHost.idleUntil(() -> false, 200);
		for (String tracker : new String[] { "TapjoyReferralTracker", "MdotmReceiver", "InstallReceiver" }) {
			List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tracker);
			// Each receiver must log exactly once under its own tag, quoting the referrer extra's
			// value.
			assertEquals(1, logs.size());
			assertEquals("referrer: utm_source=market", logs.get(0).msg);
		}
	}
}
