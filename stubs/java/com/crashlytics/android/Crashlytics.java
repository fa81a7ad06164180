// Stand-in for Crashlytics (com.crashlytics.sdk.android:crashlytics), which no registry serves.
// Only the kit the app hands to Fabric.with; it reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit<Void> {

    public Crashlytics() {
    }
}
