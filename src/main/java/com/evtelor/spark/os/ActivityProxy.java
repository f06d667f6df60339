package com.evtelor.spark.os;

import android.content.ActivityNotFoundException;
import android.content.Intent;

/**
 * Activity proxy is responsible for starting and activity and arranging
 * for a response when the activity finishes.
 *
 */
public interface ActivityProxy {

    /**
     * Fire off an activity intent (nothing listens for callback.)
     * 
     * @param intent the activity Intent to fire
     */
    public void proxyActivity(Intent intent) throws ActivityNotFoundException;

    /**
     * Fire off an intent and have a callback executed on completion.
     * 
     * @param intent the activity to fire
     * @param requestCode where to call back
     * @param listener result listener
     */
    void proxyActivityForResult(Intent intent, int requestCode,
            ActivityResultListener listener) throws ActivityNotFoundException;

}
