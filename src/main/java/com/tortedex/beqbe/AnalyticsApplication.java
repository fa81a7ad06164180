/*
 * Sets up app-wide services when the process starts: crash reporting through Fabric with
 * Crashlytics, a shared Google Analytics instance, and the user group kept in AppConfig. onCreate
 * stores the analytics instance in a static field, and getTracker builds its tracker from that
 * field, so getTracker needs onCreate to have run first.
 */
package com.tortedex.beqbe;

import android.content.SharedPreferences;

import androidx.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.tortedex.beqbe.canalsenior.R;
import com.tortedex.beqbe.utils.AppConfig;

import io.fabric.sdk.android.Fabric;

public class AnalyticsApplication extends MultiDexApplication {

    private static GoogleAnalytics analytics;
    private static Tracker tracker;

    private void initUserGroup() {
        // The stored group replaces the default only when it is non-empty; a missing key and an
        // empty string both give "canalsenior".
        SharedPreferences prefs = getSharedPreferences("MyApp_Settings", MODE_PRIVATE);
        String storedGroup = prefs.getString("com.tortedex.beqbe.USER_PRIVATE_GROUP", "");
        AppConfig.groupEnv = storedGroup.isEmpty() ? "canalsenior" : storedGroup;
    }


    /**
     * Creates the tracker on first call and returns the same one afterwards; synchronized so two
     * first calls cannot both build one.
     */
    synchronized public Tracker getTracker() {
        if (tracker == null) {

            tracker = analytics.newTracker(R.xml.global_tracker);

        }
        return tracker;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        analytics = GoogleAnalytics.getInstance(this);
        initUserGroup();
    }
}
