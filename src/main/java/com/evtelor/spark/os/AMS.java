package com.evtelor.spark.os;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.evtelor.spark.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Application Management System. Manages the list of applications that can be
 * launched on the system and has the ability to launch them.
 *
 */
public final class AMS {

    /**
     * Only instance of this class; getInstance creates it lazily under the class lock.
     */
    private static final String TAG = "os.AMS";

    private static AMS instance;

    /**
     * Set only by init. Every method that reaches the package manager or starts an activity reads
     * it, so init must run first.
     */
    private static Context sContext;

    /**
     * Null until the first load returns a list. A load that throws leaves the previous list in
     * place, because the assignment never happens.
     */
    private List<ResolveInfo> appList;

    /**
     * Labels and icons are keyed by "package:activity". Entries are never evicted, and refresh
     * does not clear either map.
     */
    private HashMap<String, String> labels = new HashMap<String, String>();

    private HashMap<String, Drawable> icons = new HashMap<String, Drawable>();

    private AMS() { }

    public static synchronized AMS getInstance() {
        if (instance == null) {
            instance = new AMS();
        }
        return instance;
    }

    /* instance access */

    public synchronized void refresh() {
        try {
            appList = loadApplicationList();
        } catch (Throwable t) {
            Log.error(TAG, "Error in AMS.refresh", t);
        }
    }

    /**
     * Returns a new list each call, so callers can reorder or trim it without touching the cached
     * one. The ResolveInfo elements themselves are shared.
     */
    public synchronized List<ResolveInfo> getApplicationList() {
        if (appList != null) {
            List<ResolveInfo> apps = new ArrayList<ResolveInfo>(appList.size());
            for (int i = 0; i < appList.size(); i++) {
                apps.add(appList.get(i));
            }
            return apps;
        }
        // Reached when init has not loaded the list or the last load returned null. If the load
        // yields null again, size() throws and the caller gets null.
        try { // in case it has not been loaded yet
            appList = loadApplicationList();
            List<ResolveInfo> apps = new ArrayList<ResolveInfo>(appList.size());
            for (int i = 0; i < appList.size(); i++) {
                apps.add(appList.get(i));
            }
            return apps;
        } catch (Throwable t) {
            Log.error(TAG, "Error retrieving application list", t);
            return null;
        }
    }

    /**
     * Get label for app.
     * 
     * @param appInfo the ResolveInfo object for the app
     * @return String with the label
     */
    public String getLabel(ResolveInfo appInfo) {
        try {
            /* check cache */
            String key = appInfo.activityInfo.packageName + ":"
                    + appInfo.activityInfo.name;
            // Key example: package "com.foo" with activity "com.foo.Main" gives
            // "com.foo:com.foo.Main". A null appInfo throws here and the method returns null.
            if (labels.containsKey(key)) {
                return labels.get(key);
            } else { // get it, get it good
                // Cache miss: the label is loaded once and reused for this component from then on.
                PackageManager pm = sContext.getPackageManager();
                String label = appInfo.loadLabel(pm).toString();
                labels.put(key, label);
                return label;
            }
        } catch (Throwable t) {
            Log.error(TAG, "Error getting app label", t);
        }
        return null;
    }

    /**
     * Get the icon for an application as a drawable.
     * 
     * @param appInfo the ResolveInfo object for the app
     * @return Drawable with the icon, or null on error
     */
    public Drawable getIcon(ResolveInfo appInfo) {
        try {
            /* check cache */
            String key = appInfo.activityInfo.packageName + ":"
                    + appInfo.activityInfo.name;
            if (icons.containsKey(key)) {
                return icons.get(key);
            } else { // get it, get it good
                // The icon is loaded and cached under the same key format as labels.
                PackageManager pm = sContext.getPackageManager();
                Drawable icon = appInfo.loadIcon(pm);
                icons.put(key, icon);
                return icon;
            }
        } catch (Throwable t) {
            Log.error(TAG, "Error getting app icon", t);
        }
        return null;
    }

    /**
     * Launches an application based on a supplied ResolveInfo object.
     * 
     * @param info the info object
     * @return true for success
     */
    public static boolean launchApplication(ResolveInfo info) {
        // Returns true as soon as startActivity returns without throwing. Any failure, including a
        // null info, is logged and yields false.
        try {
            String pkgName = info.activityInfo.packageName;
            String name = info.activityInfo.name;
            Intent i = new Intent();
            i.setComponent(new ComponentName(pkgName, name));
            // NEW_TASK is required when starting from a non-activity context such as the
            // application context. RESET_TASK_IF_NEEDED applies when the target's task is brought
            // forward.
            final int defaultStartFlags = Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED;
            i.setFlags(defaultStartFlags);
            // MAIN plus LAUNCHER matches the intent the application list was queried with.
            i.setAction(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            sContext.startActivity(i);
            return true;
        } catch (Throwable t) {
            Log.error(TAG, "Cannot launch application", t);
        }
        return false;
    }

    /**
     * Scan for the package name of the application to load and launch the first
     * one found.
     * 
     * @param pkgName the package name of the app to launch
     * @param urlFallback optional URL to a site that can be launched if app not found
     * @return true if successfully launched
     */
    public static boolean launchApplicationByPackage(String pkgName,
            String urlFallback) {
        try {
            List<ResolveInfo> appList = AMS.getInstance()
                    .getApplicationList();
            ResolveInfo match = null;
            // If the list could not be loaded it is null, the loop throws, and the method returns
            // false.
            for (ResolveInfo appInfo : appList) {
                // Prefix match: "com.foo" also matches "com.foobar". The first hit in display-name
                // order wins.
                if (appInfo.activityInfo.packageName.startsWith(pkgName)) {
                    match = appInfo;
                    break;
                }
            }
            if (match != null) {
                return launchApplication(match);
            } else {
                // Reports true whatever happens, because launchBrowser logs its own errors. A null
                // urlFallback opens the default browser.
                launchBrowser(urlFallback);
                return true;
            }
        } catch (Throwable t) {
            Log.error(TAG, "Cannot launch applicationByPackage", t);
        }
        return false;
    }

    /**
     * Launches the device global search facility (search box)
     */
    public static void launchGlobalSearch() {
        try {
            String GLOBAL_SEARCH =
                "android.search.action.GLOBAL_SEARCH";
            Intent i = new Intent(GLOBAL_SEARCH);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sContext.startActivity(i);
        } catch (Throwable t) {
            Log.error(TAG, "Error launching global search", t);
        }
    }

    /**
     * Launches the system settings
     */
    public static void launchGlobalSettings() {
        try {
            String ACTION_SETTINGS = "android.settings.SETTINGS";
            Intent i = new Intent(ACTION_SETTINGS);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sContext.startActivity(i);
        } catch (Throwable t) {
            Log.error(TAG, "Error launching global search", t);
        }
    }

    /**
     * Set wallpaper
     */
    public static void launchGlobalWallpaper() {
        try {
            Intent i = new Intent(Intent.ACTION_SET_WALLPAPER);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sContext.startActivity(i);
        } catch (Throwable t) {
            Log.error(TAG, "Error launching global wallpaper", t);
        }
    }

    /**
     * Launches the web browser.
     * 
     * @param link URL to launch, if null the home page is loaded
     */
    public static void launchBrowser(String link) {
        try {
            // With no link, the code looks for the activity that handles a plain http URL.
            if (link == null) { // get native browser
                PackageManager pm = sContext.getPackageManager();
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://vendor.example"));
                ResolveInfo browser = pm.resolveActivity(browserIntent,
                        PackageManager.MATCH_DEFAULT_ONLY);
                if (browser != null) {
                    // Resolving to ResolverActivity means no default handler is chosen, so the
                    // system chooser would appear.
                    if (browser.activityInfo.name
                            .equals("com.android.internal.app.ResolverActivity")) {
                        /* No default browser set; prefer the stock browser if present */
                        List<ResolveInfo> actList = pm.queryIntentActivities(
                                browserIntent,
                                PackageManager.MATCH_DEFAULT_ONLY);
                        boolean defaultUsed = false;
                        for (int i = 0; i < actList.size(); i++) {
                            ResolveInfo stdBrowser = actList.get(i);
                            if (stdBrowser.activityInfo.name
                                    .equals("com.android.browser.BrowserActivity")) {
                                launchApplication(stdBrowser);
                                defaultUsed = true;
                                break;
                            }
                        }
                        if (!defaultUsed) {
                            // No stock browser was found, so the chooser itself is launched.
                            launchApplication(browser);
                        }
                        return;
                    } else { // go!
                        launchApplication(browser);
                        return;
                    }
                }
                // Reached only when no activity handles the http intent.
                Log.warn(TAG, "No default activities registered as a browser");
            } else { //launch regular browser intent
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.setData(Uri.parse(link));
                // If no activity handles the URI, startActivity throws and the error is logged.
                sContext.startActivity(i);
            }
        } catch (Throwable t) {
            Log.error(TAG, "Error launching browser", t);
        }
    }

    /**
     * Send SMS/MMS with default client
     */
    public static void launchSMS(String to, String body) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // This MIME type targets the messaging app. "address" and "sms_body" prefill the
            // recipient and text when given.
            i.setType("vnd.android-dir/mms-sms");
            if (to != null) {
                i.putExtra("address", to);
            }
            if (body != null) {
                i.putExtra("sms_body", body);
            }
            sContext.startActivity(i);
        } catch (Throwable t) {
            Log.error(TAG, "Error launching SMS", t);
        }
    }

    /**
     * Bring up the dialer
     */
    public static void launchDialer() {
        try {
            Intent i = new Intent(Intent.ACTION_DIAL);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sContext.startActivity(i);
        } catch (Throwable t) {
            Log.error(TAG, "Error launching dialer", t);
        }
    }

    /* service */

    public static void init(Context appContext) {
        long start = System.currentTimeMillis();

        // Must be stored before loading, because loadApplicationList reads it.
        sContext = appContext;
        try {
            /* load the application list up front */
            AMS ams = getInstance();
            // Locks the same monitor as refresh and getApplicationList, so a concurrent reader
            // never sees a half-assigned list.
            synchronized (ams) {
                ams.appList = ams.loadApplicationList();
            }
        } catch (Throwable t) {
            Log.error(TAG, "AMS initialization error", t);
        }

        Log.debug(TAG, "AMS service initialized [" +
                (System.currentTimeMillis() - start) + "ms]");
    }

    /* private methods */

    /**
     * Load and sort the list of applications installed on the user's phone.
     * 
     * @return List with ResolveInfo objects for each loaded application
     */
    private List<ResolveInfo> loadApplicationList() {
        PackageManager pm = sContext.getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        // The package manager may return null. That is passed on to the caller unchanged.
        List<ResolveInfo> apps = pm.queryIntentActivities(mainIntent, 0);
        Log.debug(TAG, "Application list retrieved: "
                + (apps != null ? apps.size() : -1));

        // The loop walks from the end, so remove(i) only shifts entries that were already checked.
        if (apps != null) {
            /* prune any apps that do not have components (name or package),
             * and this app itself */
            for (int i = apps.size() - 1; i >= 0; i--) {
                ResolveInfo appInfo = apps.get(i);
                String name = appInfo.activityInfo.name;
                String pkg = appInfo.activityInfo.packageName;
                if (name == null || pkg == null
                        || pkg.equals("com.evtelor.spark")) {
                    apps.remove(i);
                }
            }

            /* sort the list */
            Comparator<ResolveInfo> comparator = new ResolveInfo.DisplayNameComparator(
                    pm);
            // Sorts in place by display label. The comparator loads each label through the package
            // manager.
            Collections.sort(apps, comparator);

            Log.debug(TAG, "Application list sorted: " + apps.size());

        } else {
            Log.debug(TAG, "Application list is null");
        }

        return apps;
    }
}
