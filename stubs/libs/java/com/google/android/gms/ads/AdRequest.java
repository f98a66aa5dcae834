// Stand-in for Google Play services (play-services-ads, AdRequest): not served. Only the members the app calls.
package com.google.android.gms.ads;

public final class AdRequest {

    /** The request was valid but no ad could be had: always so here, since no ad server answers. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
