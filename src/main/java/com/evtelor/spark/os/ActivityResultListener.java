/*
 * Callback passed to ActivityProxy.proxyActivityForResult to receive a started activity's result.
 */
package com.evtelor.spark.os;

import android.content.Intent;

/**
 * Listener for activity results.
 */
public interface ActivityResultListener {

    public void onActivityResult(int requestCode, int resultCode, Intent data);
}
