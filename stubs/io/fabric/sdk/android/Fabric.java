/*
 * Stand-in for the Fabric SDK (not served on any registry reached here): only what App calls.
 * Starting it with its kits is all it does; no crash report leaves the device.
 */
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {
    private static Fabric singleton;

    public static Fabric with(Context context, Crashlytics... kits) {
        if (singleton == null) {
            singleton = new Fabric();
        }
        return singleton;
    }
}
