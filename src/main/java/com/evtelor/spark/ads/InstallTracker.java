/*
 * Receives install-referral broadcasts, logs the referrer extra, then passes the same intent to
 * the Tapjoy, Mdotm and AdMob referral receivers, in that order. Each step has its own try block,
 * so a failure in one is logged and the later receivers still get the intent. A missing referrer
 * is only replaced in the log message; the intent itself is passed on unchanged.
 */
package com.evtelor.spark.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.admob.android.ads.analytics.InstallReceiver;
import com.evtelor.spark.util.Log;
import com.tapjoy.TapjoyReferralTracker;

public class InstallTracker extends BroadcastReceiver {
	private static final String TAG = "InstallTracker";
	 @Override
     public void onReceive(Context context, Intent intent)  {
         try {
        	String referrer = intent.getStringExtra("referrer");
          
     		if (referrer == null) {
     			referrer = "No referrer found";
     		}

            Log.debug(TAG,"Spark.InstallTracker, referrer: " + referrer);
         } catch (Throwable t) {
         	Log.error(TAG, "Error in 3rd party broadcast receiver", t);
         }
         
         try {
             TapjoyReferralTracker trackerTJ = new TapjoyReferralTracker();
             trackerTJ.onReceive(context, intent);
         } catch (Throwable t) {
         	Log.error(TAG, "Error in 3rd party broadcast receiver", t);
         }
         
         try {
             MdotmReceiver trackerMdotm = new MdotmReceiver();
             trackerMdotm.onReceive(context, intent);
         } catch (Throwable t) {
         	Log.error(TAG, "Error in 3rd party broadcast receiver", t);
         }

         try {
             InstallReceiver trackerAdmob = new InstallReceiver();
             trackerAdmob.onReceive(context, intent);
         } catch (Throwable t) {
         	Log.error(TAG, "Error in 3rd party broadcast receiver", t);
         }         
         
     }
}
