/*
 * Application subclass that publishes itself as a static singleton from its constructor, reads the
 * package version into static fields in onCreate, and then brings up the app's services once per
 * process. The version fields are filled before initializeServices because Registration builds its
 * RT entry from VERSION.
 */
package com.evtelor.spark.os;

import android.app.Application;

import com.evtelor.spark.util.AnalyticManager;
import com.evtelor.spark.util.Log;
import com.evtelor.spark.util.PreferencesManager;
import com.evtelor.spark.util.Registry;

public class SparkApplication extends Application {
	
    private static final String TAG = "SparkApplication";
    private static SparkApplication singleton;
    /**
     * Read and written only inside the two synchronized methods; becomes true only after every
     * init call in the sequence returned.
     */
    private boolean initd = false;

    /**
     * Left null and 0 if the package lookup in onCreate fails; that error is only logged and
     * startup continues.
     */
    public static String VERSION;
    public static int VERSION_CODE;
    
    public SparkApplication() {
        SparkApplication.singleton = this;
    }

    @Override
    public void onCreate() {
    	android.content.pm.PackageManager pm;
    	
    	try {
    		pm = this.getPackageManager();
    		android.content.pm.PackageInfo pi = pm.getPackageInfo(this.getPackageName(), android.content.pm.PackageManager.GET_META_DATA);
    		VERSION = pi.versionName;
    		VERSION_CODE = pi.versionCode;
    		AnalyticManager.init(this);
    	} catch (Throwable t) {
    		Log.error(TAG, "Error getting app version", t);
    	}
    	// A process started by the widget, a receiver or a restored screen never runs Dashboard's
    	// InitServicesTask, so the services are initialized here for every entry point.
    	initializeServices();
    	
        Log.debug(TAG, "SparkApplication onCreate done");
        super.onCreate();
    }

    @Override
    public void onLowMemory() {

        Log.debug(TAG, "SparkApplication notified of low memory condition");
        super.onLowMemory();
    }

    public static SparkApplication getInstance() {

        return singleton;
    }

    // whether the services have been initialized
    public synchronized boolean servicesInitialized() {

        return this.initd;
    }

    // initializes very important services, only once
    public synchronized void initializeServices() {
    	
        // If any init call throws, initd stays false and a later call reruns the whole sequence,
        // including the services that had already been initialized.
        if (!this.initd) {
            try {
                AMS.init(this);
                Cache.init(this);
                LBS.init(this);
                Telephony.init(this);

                // init accessor classes
                PreferencesManager.init(this);
                Registry.init(this);
                Registration.init(this);
                this.startService(new UpdateIntent(this));
                this.initd = true;
                Log.debug(TAG, "SparkApplication services initialized");
            } catch (Throwable t) {
                Log.error(TAG, "Error initializing spark services", t);
            }
        }
    }
}
