/*
 * Loads the gesture library from a raw resource the first time a listener is attached and caches
 * it in a static field, then attaches the listener to the given gesture overlay.
 */
package com.evtelor.spark.ui;

import android.content.Context;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;

import com.evtelor.spark.R;

public class SwipeGestures {

    private static GestureLibrary sGestureLibrary;
    
    private SwipeGestures() {   
    
    }
    
    public static boolean attachGestureListenerToView(Context context, GestureOverlayView.OnGesturePerformedListener listener, GestureOverlayView view) {
        if (sGestureLibrary == null) {
            sGestureLibrary = GestureLibraries.fromRawResource(context, R.raw.gestures);
            // A failed load resets the cache to null so the next call retries, and the listener is
            // not attached.
            if (!sGestureLibrary.load()) {
                sGestureLibrary = null;
                return false;
            }
        }
            
        view.addOnGesturePerformedListener(listener);
        return true;
    }
    
    /**
     * Null until attachGestureListenerToView has loaded it.
     */
    public static GestureLibrary getLibrary() {
        return sGestureLibrary;
    }
}
