// Stand-in for Google Play services (play-services-ads, InterstitialAd): not served; no ad network is reachable here, so
// every load fails with ERROR_CODE_NO_FILL and the ad is never loaded. Only the members the app calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public boolean isLoaded() {
        return false;
    }

    /**
     * Nothing was loaded, so there is nothing to show.
     */
    public void show() {
    }

    /**
     * Reports the failed load on the main thread, as the SDK reports its results.
     */
    public void loadAd(AdRequest adRequest) {
        // The SDK throws here when no ad unit ID is set; this stub has none and ignores adRequest.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }
}
