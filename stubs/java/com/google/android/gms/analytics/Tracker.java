// Stand-in for Google Analytics v3's Tracker (play-services-analytics), which no registry serves.
// Only the members the app calls; each hit is logged with android.util.Log instead of being sent.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    static final String TAG = "GoogleAnalytics";

    Tracker() {
    }

    public void send(Map<String, String> params) {
        Log.d(TAG, "send " + params);
    }
}
