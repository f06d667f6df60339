/*
 * Runs the home-screen widget without the dashboard. A widget is created in Robolectric's
 * AppWidgetManager, the update service is built from the start the provider asked for, and the
 * widget's views are checked after that first start and again after a second start delivered
 * through the service's alarm. The WidgetHost shadow sends updates addressed to the provider as a
 * whole to every widget of that provider, so they reach the widget created here. Services and
 * activities are read off the shadow application's queues, so each check consumes the start it
 * looks for.
 */
package com.evtelor.spark.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.evtelor.spark.AppHost;
import com.evtelor.spark.Dashboard;
import com.evtelor.spark.R;
import com.evtelor.spark.appwid.AppWidgetUpdateSvc;
import com.evtelor.spark.appwid.SparkAppWidgetProvider;
import com.evtelor.spark.modules.headlines.NewsListActivity;
import com.evtelor.spark.modules.social.SocialPostActivity;
import com.evtelor.spark.modules.weather.WeatherDetailsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The home-screen widget in a process of its own: the Dashboard never ran, so nothing but the
 * widget's own path has set up the app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.WidgetHost.class)
public class WidgetTest {

	/**
	 * The host's part Robolectric leaves out: an update addressed to the provider goes to each of
	 * its widgets.
	 */
	@Implements(AppWidgetManager.class)
	public static class WidgetHost extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Resolves the provider to all its widget ids and hands them to the per-id overload.
			// When the provider has no widgets, the array is empty and nothing is updated.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	@Test
	public void widgetFillsEveryFiveSecondsAndItsTapsOpenTheirScreens() throws Exception {
		AppHost.server();
		Application app = RuntimeEnvironment.getApplication();
		AppWidgetManager widgets = AppWidgetManager.getInstance(app);
		// The host shows the widget from the last views it was sent, as after a launcher restart
		shadowOf(widgets).setAlwaysRecreateViewsDuringUpdate(true);
		// createWidget returns the new widget's id, which every later lookup uses.
		int id = shadowOf(widgets).createWidget(SparkAppWidgetProvider.class, R.layout.spark_appwidget2);

		// The provider starts the update service; Android creates it and hands it the start
		ServiceController<AppWidgetUpdateSvc> svc = Robolectric.buildService(AppWidgetUpdateSvc.class, started(AppWidgetUpdateSvc.class)).create().startCommand(0, 1);
		assertEquals("Tucson, AZ", cityOf(widgets, id));

		// It comes back 5 s later through its alarm
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// The alarm was set during the first start, so its trigger time must still lie ahead of
		// now and within 5000 ms of it.
		long now = System.currentTimeMillis();
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertTrue(alarm.triggerAtTime > now && alarm.triggerAtTime <= now + 5000);
		// Sending the alarm's PendingIntent records another service start, which started() must
		// find.
		alarm.operation.send();
		assertNotNull(started(AppWidgetUpdateSvc.class));
		// The second start goes to the same service instance, which now shows a different city.
		svc.startCommand(0, 2);
		assertEquals("Casa Grande, AZ", cityOf(widgets, id));

		// After the service's updates, each tap still opens its screen
		assertEquals(Dashboard.class.getName(), tap(widgets, id, R.id.appwidgetSparkAppBtnId).getComponent().getClassName());
		assertEquals(NewsListActivity.class.getName(), tap(widgets, id, R.id.appwidgetHeadlineTxtId).getComponent().getClassName());
		// The city, the temperature and the weather button all open the weather details.
		for (int weather : new int[] { R.id.appwidgetCityTxtId, R.id.appwidgetCurrTempTxtId, R.id.appwidgetWeatherBtnId })
			assertEquals(WeatherDetailsActivity.class.getName(), tap(widgets, id, weather).getComponent().getClassName());
		// A fresh tap is needed because each tap's start is consumed when it is read.
		opens(WeatherDetailsActivity.class, tap(widgets, id, R.id.appwidgetCityTxtId));
		opens(SocialPostActivity.class, tap(widgets, id, R.id.appwidgetSocialTxtId));
	}

	/** The next start of that service the app asked for (the app also starts its UpdateService). */
	private static Intent started(Class<?> service) {
		Intent intent;
		// Starts of other services are read and dropped on the way; null means no start of this
		// service was pending.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			if (intent.getComponent().getClassName().equals(service.getName()))
				return intent;
		return null;
	}

	private static String cityOf(AppWidgetManager widgets, int id) {
		return ((TextView) shadowOf(widgets).getViewFor(id).findViewById(R.id.appwidgetCityTxtId)).getText().toString();
	}

	private static Intent tap(AppWidgetManager widgets, int id, int viewId) {
		View widget = shadowOf(widgets).getViewFor(id);
		assertTrue(widget.findViewById(viewId).performClick());
		// Pops the start this tap caused; the test fails when the tap started nothing.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull(started);
		return started;
	}

	/** The screen starts in this fresh process and stays up. */
	private static <T extends Activity> void opens(Class<T> screen, Intent intent) throws Exception {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		// Runs the looper for 1 s, so anything the screen posts while starting has run before
		// isFinishing is checked.
		AppHost.idleUntil(() -> false, 1000);
		assertFalse(activity.isFinishing());
	}
}
