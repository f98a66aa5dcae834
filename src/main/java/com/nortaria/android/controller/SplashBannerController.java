/*
 * Keeps one shared instance that decides when an interstitial ad may be shown: a call shows an
 * already loaded ad only when five minutes have passed since the last show and no ad is open, then
 * requests another ad.
 */
package com.nortaria.android.controller;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.nortaria.library.utils.DateUtils;

import java.util.Date;

public class SplashBannerController {
	private static SplashBannerController mInstance;
	
	/**
	 * 300000 ms, five minutes.
	 */
	private static final long MIN_INTERVAL = 5 * 60 * 1000;
	private Date mLastDisplayedDate;
	private boolean isBannerDisplaying = false;
	
	public static synchronized SplashBannerController getInstance() {
		if( mInstance == null ) mInstance = new SplashBannerController();
		return mInstance;
	}
	
	private SplashBannerController() {
		
	}
	
	public void showIfAvailable(Context context, InterstitialAd splashBanner) {
		if( !checkPassedMinInterval() ) return;
		
        if( isBannerDisplaying ) return;
		splashBanner.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {}

            @Override
            public void onAdLoaded() {}

            @Override
            public void onAdClosed() {
            	isBannerDisplaying = false;
            }   

        });
		if( splashBanner.isLoaded() && !isBannerDisplaying ) {
			// Stamped before show, so the interval runs from display time.
			mLastDisplayedDate = new Date();
			isBannerDisplaying = true;
			splashBanner.show();
		}
		// Also runs when nothing was shown, so a later call can find an ad ready.
		AdRequest adRequest = new AdRequest.Builder().build();
		splashBanner.loadAd(adRequest);
	}
	
	private boolean checkPassedMinInterval() {
		
		// Null means never shown, so the first call passes.
		return mLastDisplayedDate == null || DateUtils.getElapsedTimeFromNow( mLastDisplayedDate ) > MIN_INTERVAL;
	}
}
