// Stand-in for Google Play services (play-services-ads, AdSize): not served. Only the members the app calls.
package com.google.android.gms.ads;

public final class AdSize {

    /** The 320x50 dp mobile banner. */
    public static final AdSize BANNER = new AdSize(320, 50);

    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
