/*
 * Drives the app under Robolectric for the tests. server() brings up the back end once, and
 * launch() and dashboard() start Dashboard from its launcher intent. idleUntil() pumps the main
 * looper and builds any services the app asked to start. The server and the created set are
 * static, so every test in the same JVM shares them. The remaining helpers act on views: they tap
 * a settings row, collect visible text and render a view to a PNG.
 */
package com.evtelor.spark;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part for the start and the tests, as Android would: launches the app through its
 * launcher intent, runs the main looper and creates the services the app starts.
 */
public class AppHost {

	/**
	 * Class names of services already built; when Set.add returns false, a second instance of that
	 * class is not built.
	 */
	private static final Set<String> created = new HashSet<String>();
	private static BackendServer server;

	/** Starts the back-end's replacement on a free port, once, and points the app at it. */
	public static BackendServer server() throws Exception {
		// Port 0 lets the system pick a free port. dashboard() and the tests call this before
		// launching, so the base URL property is in place from the app's start.
		if (server == null) {
			server = BackendServer.start(0);
			System.setProperty("spark.base.url", server.getBaseUrl());
		}
		return server;
	}

	public static ActivityController<Dashboard> launch() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.evtelor.spark");
		// setup() runs create, start, post-create, resume and visible, so the returned activity is
		// already on screen.
		return Robolectric.buildActivity(Dashboard.class, launcher).setup();
	}

	/** The dashboard as a user first sees it: started from the launcher, its chooser answered OK, its tiles built. */
	public static Dashboard dashboard() throws Exception {
		server();
		Dashboard dashboard = launch().get();
		// The chooser appears asynchronously, so the looper is pumped for up to 30 s before this
		// fails.
		if (!idleUntil(() -> shownDialog() != null, 30000))
			throw new AssertionError("no first-run chooser");
		((AlertDialog) shownDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ViewGroup tiles = (ViewGroup) dashboard.findViewById(R.id.dashboard_module_views);
		if (!idleUntil(() -> shownDialog() == null && tiles.getChildCount() > 0, 60000))
			throw new AssertionError("no dashboard tiles");
		return dashboard;
	}

	/**
	 * A later process of the app, as far as these modules go: each singleton is made anew on its
	 * next use, from the caches and preferences that this run wrote.
	 */
	public static void newProcess(Class<?>... modules) throws Exception {
		// getDeclaredField throws NoSuchFieldException if a class has no field named exactly
		// instance. setAccessible lets a private static field be cleared.
		for (Class<?> module : modules) {
			java.lang.reflect.Field instance = module.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
	}

	/** Idles the main looper and starts the asked-for services until done holds or the time is up. */
	public static boolean idleUntil(BooleanSupplier done, long timeoutMs) throws Exception {
		// The timeout is wall-clock time. Each round idles the looper, starts pending services and
		// checks done, then sleeps 20 ms so other threads can progress. With a supplier that is
		// always false, the call is a plain wait for the full time.
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			startServices();
			if (done.getAsBoolean())
				return true;
			Thread.sleep(20);
		}
		return false;
	}

	/** Android creates a started service once, then hands it each start command. */
	@SuppressWarnings("unchecked")
	public static void startServices() throws Exception {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		Intent intent;
		// Drains every pending start intent, so a service started during another service's create
		// is handled in the same call.
		while ((intent = app.getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			Class<? extends android.app.Service> cls = (Class<? extends android.app.Service>) Class.forName(name);
			// A class is built and given startCommand(0, 1) only the first time its name is seen.
			// A repeat intent for the same class is taken off the queue and goes no further.
			if (created.add(name))
				Robolectric.buildService(cls, intent).create().startCommand(0, 1);
		}
	}

	public static Dialog shownDialog() {
		Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// The latest dialog may already be dismissed, so only a showing dialog counts; otherwise
		// the result is null.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** Taps the settings row with the given key, as a user taps it. */
	public static void tapSetting(PreferenceActivity settings, String key) {
		ListView list = settings.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey())) {
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				return;
			}
		throw new AssertionError("no setting " + key);
	}

	/** The text a person sees in the views under root, one line a view. */
	public static String screenText(View root) {
		StringBuilder sb = new StringBuilder();
		collectText(root, sb);
		return sb.toString();
	}

	private static void collectText(View v, StringBuilder sb) {
		// A view that is not visible hides its whole subtree, and an empty TextView adds no line;
		// buttons are TextViews, so their labels are included.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collectText(((ViewGroup) v).getChildAt(i), sb);
	}

	/** Lays the view out on a screen of the given size, as a window (whole) or a dialog, and writes it as a PNG. */
	public static void screenshot(View root, int width, int height, boolean window, File file) throws Exception {
		root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, window ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST));
		root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
		// The height is at least 1 because createBitmap rejects a zero dimension.
		Bitmap bitmap = Bitmap.createBitmap(root.getMeasuredWidth(), Math.max(1, root.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The parent folders are created first, so the output stream can open.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
