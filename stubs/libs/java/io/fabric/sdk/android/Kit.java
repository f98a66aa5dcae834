// Stand-in for Fabric (io.fabric.sdk.android.Kit): not served; the base type of what Fabric.with
// takes. Only what the app needs.
package io.fabric.sdk.android;

public abstract class Kit {
}
