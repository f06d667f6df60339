package com.evtelor.spark.os;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.evtelor.spark.util.Log;

import java.util.Date;

/**
 * Access location information using various methods.
 * 
 */
public final class LBS {

    private static final String TAG = "os.LBS";
    /**
     * Must be set by init before getLocation. LocationWorker reads it to get the location manager.
     */
    private static Context sContext = null;

    private LBS() {
        /* we have static methods only */
    }

    /**
     * Get GPS location
     * 
     * @param listener
     *            a location listener with a callback
     * @param criteria
     *            the Criteria object or null to get default
     */
    public static void getLocation(LocationListener listener, Criteria criteria) {
        try {
            // A new worker per call, because a Thread can be started only once.
            LocationWorker worker = new LocationWorker();
            worker.getLocation(listener, criteria);
        } catch (Throwable t) {
            Log.error(TAG, "Error in LBS.getLocation", t);
            if (listener != null) {
                // On any startup failure the listener still gets a callback, with a null location.
                listener.onLocationChanged((Location) null);
            }
        }
    }

    public static void init(Context appContext) {
        sContext = appContext;
    }

    /**
     * Location worker makes a regular call for location.
     * 
     * It runs on its own thread with a Looper, requests location updates from
     * the location manager and waits for a callback or a timeout before
     * reporting to the listener.
     */
    private static class LocationWorker extends Thread implements
            LocationListener {

        /* maximum age of a last known location that may be reused (ms) */
        private static final int LOCATION_FIX_TIMEOUT = 1000 * 60 * 15;

        /* how long to wait for a GPS fix to be acquired (in ms) */
        private static final long LOCATION_HANDLER_TIMEOUT = 1000 * 90;

        /* the minimum time between updates (ms) */
        private static final long LOCATION_UPDATES_MIN_TIME = 0;

        /* minimum distance between updates (m) */
        private static final float LOCATION_UPDATES_MIN_DISTANCE = 0.0f;

        /* the location manager of this device */
        private static LocationManager mLocationManager;

        /* the location criteria object */
        private Criteria mCriteria;

        /* the handler that posts the timeout */
        private Handler mHandler;

        /* the location if we find it */
        private Location mLocation;

        /* update listener */
        private LocationListener mLocationListener;

        /**
         * Quits the worker when the timeout expires
         */
        private Runnable mQuitRunnable = new Runnable() {

            @Override
            public void run() {
                // Runs on the worker thread, because the handler was created on that thread's
                // looper.
                sExit();
            }
        };

        public LocationWorker() {
            super();
            setName("LocationWorker");
        }

        /**
         * Start the location service.
         * 
         * @param listener
         *            the location listener
         * @param criteria
         *            the criteria to match or null for defaults
         */
        public synchronized void getLocation(LocationListener listener,
                Criteria criteria) {
            // Static, so it is fetched once and shared by every worker.
            if (mLocationManager == null) {
                mLocationManager = (LocationManager) sContext
                        .getSystemService(Context.LOCATION_SERVICE);
            }

            if (criteria == null) {
                criteria = new Criteria();
            }

            mCriteria = criteria;
            mLocationListener = listener;
            // Started only after the fields are set; Thread.start makes those writes visible to
            // run.
            this.start(); // run loop
        }

        /**
         * Run the location worker thread
         */
        public void run() {
            // The looper gives location callbacks and the timeout handler a queue on this thread.
            Looper.prepare();

            try {
                String provider = mLocationManager.getBestProvider(mCriteria,
                        true);
                if (provider != null) {

                    /* check for existing location */
                    Location loc = mLocationManager
                            .getLastKnownLocation(provider);
                    if (loc != null) {
                        // A last known fix younger than LOCATION_FIX_TIMEOUT (15 min = 900000 ms)
                        // is delivered at once, without requesting updates.
                        long timeStamp = loc.getTime();
                        long now = new Date().getTime();
                        /* reuse existing location if it is recent */
                        if (now - timeStamp < LOCATION_FIX_TIMEOUT) {
                            mLocation = loc;
                            sExit();
                            return;
                        }
                    }

                    /* all systems go - request update(s) */
                    mLocationManager.requestLocationUpdates(provider,
                            LOCATION_UPDATES_MIN_TIME,
                            LOCATION_UPDATES_MIN_DISTANCE, this);
                } else {
                    Log.warn(TAG, "Location provider not found");
                    sExit();
                    return;
                }
            } catch (Throwable t) {
                // After an error the worker still waits for the timeout and then reports whatever
                // mLocation holds, possibly null.
                Log.error(TAG, "Unexpected error in LBS", t);
            }
            /* 'post a quit' */
            mHandler = new Handler();
            // Gives up after LOCATION_HANDLER_TIMEOUT (90 s = 90000 ms) and reports the location
            // found so far, possibly null.
            mHandler.postDelayed(mQuitRunnable,
                    LOCATION_HANDLER_TIMEOUT);
            // Blocks until sExit quits the looper.
            Looper.loop();
        }

        /**
         * Exit thread. Execute callback on queried listener.
         */
        private void sExit() {
            // Stops updates first, so no more callbacks arrive after the listener is told.
            mLocationManager.removeUpdates(this);
            try {
                mLocationListener.onLocationChanged(mLocation);
            } catch (Throwable t) {
                Log.error(TAG, "Error calling location listener", t);
            }
            /* exit thread after callback */
            Looper.myLooper().quit();
        }

        /*
         * LocationListener interface methods
         */

        @Override
        public void onLocationChanged(Location location) {
            mLocation = location;
            // The retry happens at most once: after the switch to fine accuracy, a later null goes
            // straight to sExit. The 90 s timeout keeps counting from the first request.
            if (location == null && mCriteria.getAccuracy() == Criteria.ACCURACY_COARSE) {
                /* no location with coarse accuracy; set to accuracy fine and retry */
                mCriteria.setAccuracy(Criteria.ACCURACY_FINE);
                String provider = mLocationManager.getBestProvider(mCriteria,
                        true);
                if (provider != null) {
                    mLocationManager.removeUpdates(this);
                    mLocationManager.requestLocationUpdates(provider,
                            LOCATION_UPDATES_MIN_TIME,
                            LOCATION_UPDATES_MIN_DISTANCE, this);
                    return;
                }
            }
            sExit();
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

    }
}
