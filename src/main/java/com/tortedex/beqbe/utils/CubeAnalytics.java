/*
 * Stateless singleton for activity start-up. init runs applyTheme and then trackScreen. Because
 * setTheme only styles views inflated after it, the whole call has to come before any layout is
 * built.
 */
package com.tortedex.beqbe.utils;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.google.android.gms.analytics.HitBuilders;
import com.tortedex.beqbe.AnalyticsApplication;

/**
 * Per-screen set-up shared by the cube screens: the screen's theme and its analytics hit.
 */
public class CubeAnalytics {

    /**
     * Created when the class loads; it has no fields, so all callers share one instance with no
     * state.
     */
    private static final CubeAnalytics INSTANCE = new CubeAnalytics();

    public static CubeAnalytics getInstance() {
        return INSTANCE;
    }

    /**
     * Applies the theme and tracks the screen; called before setContentView.
     */
    public void init(Activity activity) {
        // The theme goes first, so it is in place before the tracker or anything else touches the
        // window.
        applyTheme(activity);
        trackScreen(activity);
    }

    /**
     * Sets the theme the manifest gives the screen (or else the app's) before its views are made.
     */
    public void applyTheme(Activity activity) {
        // The application theme is the starting value, and it stays in force when the activity
        // lookup throws.
        int theme = activity.getApplicationInfo().theme;
        try {
            theme = activity.getPackageManager()
                    .getActivityInfo(activity.getComponentName(), 0).getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Whichever theme was found is applied, and it only affects views created from here on.
        activity.setTheme(theme);
    }

    /**
     * Sends one event named after the screen's class through the app's shared tracker.
     */
    public void trackScreen(Activity activity) {
        ((AnalyticsApplication) activity.getApplication()).getTracker().send(
                new HitBuilders.EventBuilder()
                        .setCategory("Screen")
                        .setAction(activity.getClass().getSimpleName())
                        .build());
    }
}
