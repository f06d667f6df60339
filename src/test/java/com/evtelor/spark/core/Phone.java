/*
 * Fakes the device around the app for the Robolectric tests. Launchable apps and default handlers
 * go into the shadow package manager, package broadcasts are sent and the looper is then run,
 * started activities are read off the shadow application one at a time, and touches, keys and menu
 * picks are dispatched straight to views and activities. All state lives in Robolectric's shared
 * application and package manager, so whatever one helper adds stays visible to later helpers
 * within the same test.
 */
package com.evtelor.spark.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.evtelor.spark.AppHost;

import org.robolectric.RuntimeEnvironment;

/** The phone around the app in the tests: its other apps, its broadcasts and a user's touches. */
class Phone {

	/**
	 * install registers apps under this intent and uninstall removes them from it, so only apps
	 * added through install are affected by uninstall.
	 */
	static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

	private static PackageManager pm() {
		return RuntimeEnvironment.getApplication().getPackageManager();
	}

	/** An app whose activity pkg.Main answers the intent (default launcher intent). */
	static ResolveInfo app(String pkg, String label) {
		// The activity name is the package plus ".Main", so the launch intent for
		// com.example.camera names com.example.camera.Main, which the tests compare against.
		ActivityInfo ai = new ActivityInfo();
		ai.packageName = pkg;
		ai.name = pkg + ".Main";
		ai.applicationInfo = new ApplicationInfo();
		ai.applicationInfo.packageName = pkg;
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = ai;
		ri.nonLocalizedLabel = label;
		ri.isDefault = true;
		return ri;
	}

	/**
	 * Installs launchable apps, given as package, label, package, label..., and announces each, as
	 * Android does once an app is installed.
	 */
	static void install(String... pkgLabels) throws Exception {
		// Arguments are read in pairs, so the count must be even. Every app is registered before
		// the first broadcast, so a receiver that rereads the app list on any announcement sees
		// all of them.
		for (int i = 0; i < pkgLabels.length; i += 2)
			shadowOf(pm()).addResolveInfoForIntent(LAUNCHER, app(pkgLabels[i], pkgLabels[i + 1]));
		for (int i = 0; i < pkgLabels.length; i += 2)
			announce(Intent.ACTION_PACKAGE_ADDED, pkgLabels[i]);
	}

	static void uninstall(String pkg) throws Exception {
		// Only the launcher entry is removed, so a messaging or browser entry for the same package
		// stays.
		shadowOf(pm()).removeResolveInfosForIntent(LAUNCHER, pkg);
		announce(Intent.ACTION_PACKAGE_REMOVED, pkg);
	}

	static void announce(String action, String pkg) throws Exception {
		// The data carries a package: URI, the same form the platform uses for package broadcasts.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action, Uri.parse("package:" + pkg)));
		// The condition never holds, so the looper runs for the full 300 ms and receivers handle
		// the broadcast before the caller checks anything.
		AppHost.idleUntil(() -> false, 300);
	}

	/** Makes the app (to be installed) the default handler of text messages. */
	static void messagingApp(String pkg) {
		// This is a separate view entry for the message type, so the app still needs install to
		// appear in the launcher list.
		shadowOf(pm()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).setType("vnd.android-dir/mms-sms"), app(pkg, "Messages"));
	}

	/** Makes the app the default browser of http links. */
	static void installBrowser(String pkg) {
		// The browser is found under a view intent for an http URI, separate from the launcher
		// list, so it need not be installed.
		shadowOf(pm()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example")), app(pkg, "Browser"));
	}

	/** The screens started so far are forgotten; the next one started is returned by started(). */
	static void forgetStarted() {
		// Each call pops one recorded start, so the empty loop drains the queue until it returns
		// null.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null)
			;
	}

	static Intent started() {
		// Returns null when nothing has started since the last call or the last forgetStarted.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static void press(View v) {
		long t = SystemClock.uptimeMillis();
		// Down time equals event time, at point (1,1) with meta state 0; a press without a later
		// release leaves the view pressed.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
	}

	static void release(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	static void key(Activity activity, int keyCode) {
		// Both down and up are sent, because handlers that act on the key's release need the up
		// event.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	/** Opens the options menu and picks the item, as the window's menu panel does. */
	static void menu(Activity activity, int itemId) {
		// The flags are 0, and the test fails when no menu item handles the id.
		assertTrue(activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, itemId, 0));
	}
}
