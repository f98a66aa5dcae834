// Stand-in for Fabric (io.fabric.sdk.android.Fabric): not served; no Fabric service is reachable
// here, so starting it only records that it was started. Only the members the app calls.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static volatile Fabric singleton;

    private Fabric() {
    }

    /**
     * The first call starts Fabric; later calls return the running instance.
     */
    public static Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            synchronized (Fabric.class) {
                if (singleton == null) {
                    // The kits are never started, unlike Fabric, which initializes each.
                    singleton = new Fabric();
                }
            }
        }
        return singleton;
    }

    public static boolean isInitialized() {
        return singleton != null;
    }
}
