/*
 * Registers one listener with the passive location provider, which only receives fixes that other
 * apps or the system request, so this class never turns on the location hardware itself. start and
 * stop add and remove that registration, and mStarted guards both so repeated calls neither
 * register twice nor remove a listener that was never added. Each fix is forwarded to
 * AddressController; start(true) also asks it for an immediate lookup, and stop cancels one still
 * waiting there.
 */
package com.nortaria.android.controller.gps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.nortaria.android.SharyApplication;

/**
 * Follows the device location while the location setting is on: every fix that moved far enough
 * goes to AddressController, which stores it with its address.
 */
public class LocationController {

    /**
     * The shortest interval, thirty minutes in milliseconds, the provider is asked to keep between
     * fixes; MIN_DISTANCE is the metres a fix must move from the last one.
     */
    private static final long MIN_TIME = 30 * 60 * 1000L;
    private static final float MIN_DISTANCE = 1000f;

    private static LocationController sInstance;

    /**
     * True only after a registration succeeded; a missing passive provider or a SecurityException
     * leaves it false, so a later start tries again.
     */
    private boolean mStarted;

    private final LocationListener mListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Runs on the main thread, because the registration passes the main looper.
            AddressController.getInstance().onLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public static synchronized LocationController getInstance() {
        if (sInstance == null) {
            sInstance = new LocationController();
        }
        return sInstance;
    }

    private LocationController() {
    }

    /**
     * Starts following the location; with updateNow the current location is looked up at once.
     */
    public void start(boolean updateNow) {
        if (!mStarted) {
            LocationManager manager = getLocationManager();
            if (manager != null) {
                try {
                    // Devices without the passive provider get no registration at all; only the
                    // updateNow lookup below still runs.
                    if (manager.getAllProviders().contains(LocationManager.PASSIVE_PROVIDER)) {
                        manager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, MIN_TIME, MIN_DISTANCE, mListener, Looper.getMainLooper());
                        mStarted = true;
                    }
                } catch (SecurityException e) {
                    // without permission AddressController reports it on update
                }
            }
        }
        // Runs even when already started, so a caller can ask for a fresh lookup at any time.
        if (updateNow) {
            AddressController.getInstance().update(true);
        }
    }

    /**
     * Stops following the location and any lookup still waiting for a fix.
     */
    public void stop() {
        if (mStarted) {
            LocationManager manager = getLocationManager();
            if (manager != null) {
                manager.removeUpdates(mListener);
            }
            mStarted = false;
        }
        // Called even when nothing was registered, so a lookup started by start(true) is cancelled
        // in every case.
        AddressController.getInstance().cancel();
    }

    private LocationManager getLocationManager() {
        return (LocationManager) SharyApplication.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
