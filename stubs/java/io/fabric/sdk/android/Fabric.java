// Stand-in for Fabric (io.fabric.sdk.android:fabric), which no registry serves.
// Only Fabric.with, which the app calls at start-up; it logs the kits it is given.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    private static Fabric instance;

    private Fabric() {
    }

    /**
     * Only logs each kit, unlike Fabric, which initializes them.
     */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (instance == null) {
            instance = new Fabric();
        }
        for (Kit kit : kits) {
            Log.d("Fabric", "with " + kit.getClass().getName());
        }
        return instance;
    }
}
