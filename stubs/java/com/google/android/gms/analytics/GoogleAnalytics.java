// Stand-in for Google Analytics v3's GoogleAnalytics (play-services-analytics), which no registry serves.
// Only the members the app calls; it sends nothing and logs instead.
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    /**
     * The context is ignored here; the library builds its instance from it.
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** configResId names the tracker's XML configuration; the stand-in only logs it. */
    public Tracker newTracker(int configResId) {
        Log.d(Tracker.TAG, "newTracker " + configResId);
        return new Tracker();
    }
}
