/*
 * Drives the app the way the end-to-end tests need. It seeds saved cities and a last-known
 * location before the app starts, waits for the background update chain to finish, reads text back
 * off custom-drawn views, and feeds touch events to the gesture overlay. settle depends on
 * scheduledRun, which reaches into UpdateService's private fields by reflection, so renaming those
 * fields breaks these helpers first.
 */
package com.evtelor.spark.weather;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.evtelor.spark.AppHost;
import com.evtelor.spark.R;
import com.evtelor.spark.modules.weather.WeatherModule;
import com.evtelor.spark.os.UpdateService;
import com.evtelor.spark.util.ContentManager;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** The weather screens as a person meets them: where the device is, what it drew, a finger's swipe. */
class WeatherScreens {

	/**
	 * Numbers the probe searches across every settle call in a run, so each probe sends a
	 * different search text.
	 */
	private static int sProbes;

	/** Cities a user kept from an earlier run (code, name, country), as the app stores them. */
	static void savedCities(String... codeNameCountry) {
		// Each triple becomes one object, so ("Z1","A","B") gives
		// [{"cityCode":"Z1","city":"A","country":"B"}]. A count that is not a multiple of three
		// runs past the end of the array.
		StringBuilder json = new StringBuilder("[");
		for (int i = 0; i < codeNameCountry.length; i += 3)
			json.append(i > 0 ? "," : "").append("{\"cityCode\":\"").append(codeNameCountry[i]).append("\",\"city\":\"")
					.append(codeNameCountry[i + 1]).append("\",\"country\":\"").append(codeNameCountry[i + 2]).append("\"}");
		// commit writes synchronously, so the list is stored before the app is started.
		RuntimeEnvironment.getApplication().getSharedPreferences("SPARK_PREFERENCES", Context.MODE_PRIVATE).edit()
				.putString("weather.cities", json.append("]").toString()).commit();
	}

	/** The device's last fix is here, fresh, from an enabled GPS provider. */
	static void locateAt(double lat, double lon) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The provider is enabled first and the fix carries the current time, so a check on the
		// provider or on the age of the fix sees a usable location.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	/**
	 * Waits until UpdateService's first run of the module is over, the location lookups have
	 * reported, and every request they and the app made is answered and shown: ContentManager
	 * answers in order on one thread, and an answer asks at most once more (city, then weather),
	 * so two answered probes in a row close the chain.
	 */
	static void settle() throws Exception {
		// Stage one: the module's future shows a positive delay once its first run is over and the
		// next run is scheduled. Any exception while looking, such as no service or list existing
		// yet, counts as not yet.
		assertTrue("module not run by UpdateService", AppHost.idleUntil(() -> {
			try {
				return scheduledRun(WeatherModule.getInstance()).getDelay(TimeUnit.MILLISECONDS) > 0;
			} catch (Exception e) {
				return false;
			}
		}, 30000));
		// Stage two: no live thread is named LocationWorker.
		assertTrue("location lookups still running", AppHost.idleUntil(() -> {
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (t.getName().equals("LocationWorker") && t.isAlive())
					return false;
			return true;
		}, 30000));
		for (int i = 0; i < 2; i++) {
			AtomicBoolean answered = new AtomicBoolean();
			// The probe's answer is ignored; only its arrival matters.
			ContentManager.getInstance().getContent(e -> answered.set(true), "weatherbug/Getlocations",
					Collections.<String, Object>singletonMap("search", "probe" + sProbes++));
			assertTrue("no answer", AppHost.idleUntil(answered::get, 30000));
		}
		// Idled last, so answers posted to the main thread are shown before the caller looks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** UpdateService's pending run of this module; after its first run, the next is 20 minutes away. */
	static RunnableScheduledFuture<?> scheduledRun(Object module) throws Exception {
		// instance is read as a static field, since get is called with null. Each runnable's
		// fields are looked up with getDeclaredField on its own class, which does not search
		// superclasses.
		Field instance = UpdateService.class.getDeclaredField("instance");
		instance.setAccessible(true);
		Field runnables = UpdateService.class.getDeclaredField("mUpdateRunnables");
		runnables.setAccessible(true);
		for (Object r : (List<?>) runnables.get(instance.get(null))) {
			Field updateable = r.getClass().getDeclaredField("mUpdateable");
			updateable.setAccessible(true);
			Field future = r.getClass().getDeclaredField("mScheduledFuture");
			future.setAccessible(true);
			// Identity comparison, so the caller must pass the same module object.
			if (updateable.get(r) == module)
				return (RunnableScheduledFuture<?>) future.get(r);
		}
		// Reached when no runnable holds this module.
		throw new AssertionError("module not scheduled");
	}

	/** The text a custom-drawn view puts on the screen, in drawing order. */
	static String drawnText(View view) {
		StringBuilder sb = new StringBuilder();
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		// Only this drawText overload is recorded, and nothing is painted through it; text drawn
		// through the other overloads is not captured. Drawing "New York" then "48°F" gives "New
		// York 48°F" after the trim.
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, Math.max(1, view.getMeasuredHeight()), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				sb.append(text).append(' ');
			}
		};
		view.draw(canvas);
		return sb.toString().trim();
	}

	/** A finger drawn across the overlay, leftwards or rightwards. */
	static void swipe(View overlay, boolean rightwards) {
		long t = SystemClock.uptimeMillis();
		// Sixteen moves 10 ms apart cover 400 pixels; moving rightwards, the eighth move is at 40
		// + 400*8/16 = 240. y alternates between 100 and 101.
		float from = rightwards ? 40 : 440, to = rightwards ? 440 : 40;
		overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 100, 0));
		for (int i = 1; i <= 16; i++)
			overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, from + (to - from) * i / 16f, 100 + (i % 2), 0));
		overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 170, MotionEvent.ACTION_UP, to, 100, 0));
		// Two seconds of main-looper time let anything the swipe posted or animated finish before
		// the caller checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/** The city name on each page of the details screen. */
	static List<String> pageCities(ViewAnimator pages) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < pages.getChildCount(); i++)
			names.add(((TextView) pages.getChildAt(i).findViewById(R.id.CityTextView)).getText().toString());
		return names;
	}

	static String shownCity(ViewAnimator pages) {
		return ((TextView) pages.getCurrentView().findViewById(R.id.CityTextView)).getText().toString();
	}
}
