/*
 * Static dialog builders for login, about and social sharing. Each returns null.
 */
package com.evtelor.spark.ui;

import android.app.Dialog;

public class DialogFactory {
    
    public static Dialog buildLoginDialog() {
        return null;
    }
    
    public static Dialog buildAboutDialog() {
        return null;
    }
    
    public static Dialog buildSocialShareDialog() {
        return null;
    }
}
