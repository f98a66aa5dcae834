/*
 * Singleton that turns a location fix into stored preferences. update checks the setting, the age
 * of the stored place and the permission. It then either uses the newest last-known fix or asks
 * one provider for a single new fix, with a 30 second timeout. Every fix goes through onLocation
 * to TaskGeocode, which writes the coordinates and address off the main thread and then reports
 * success. Only one request runs at a time, tracked by mPendingRequest, and results reach one
 * weakly held listener; the static getters read the stored values back.
 */
package com.nortaria.android.controller.gps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

import com.nortaria.android.SharyApplication;
import com.nortaria.android.controller.setting.SettingController;
import com.nortaria.android.utils.PreferenceUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

/**
 * Finds where the device is and keeps it in the preferences: latitude and longitude from the
 * LocationManager, city, state and country from the Geocoder. The stored values travel with the
 * current song and the nearby-users search.
 */
public class AddressController {

    /**
     * When update stops early because of the setting or the stored place's age, no callback comes.
     * Otherwise the listener hears onNoPermission, or onSearching followed by onSuccess, onFailed
     * or onNoPermission.
     */
    public interface OnAddressUpdateListener {
        void onSearching();

        void onNoPermission();

        void onSuccess();

        void onFailed();
    }

    /**
     * Coordinates are stored as strings, so an empty value means none is stored yet.
     */
    private static final String PREF_LAT = "address_lat";
    private static final String PREF_LNG = "address_lng";
    private static final String PREF_CITY = "address_city";
    private static final String PREF_STATE = "address_state";
    private static final String PREF_COUNTRY = "address_country";
    private static final String PREF_COUNTRY_CODE = "address_country_code";
    /**
     * Wall-clock time in milliseconds of the last stored fix, written by TaskGeocode.
     */
    private static final String PREF_UPDATED = "address_updated";

    /**
     * An update that is not forced is skipped while the stored location is younger than this.
     */
    private static final long UPDATE_INTERVAL = 30 * 60 * 1000L;
    /**
     * A last known fix older than this is not used; a new one is asked for.
     */
    private static final long LOCATION_MAX_AGE = 10 * 60 * 1000L;
    /**
     * How long to wait for a new fix before giving up.
     */
    private static final long LOCATION_TIMEOUT = 30 * 1000L;

    /**
     * Made on the first getInstance call and kept for the process, so the pending request and the
     * listener are shared by all callers.
     */
    private static AddressController sInstance;

    /**
     * A main-looper handler, so the timeout runs on the same thread that requestSingleUpdate uses
     * for fix callbacks.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Only the last listener set gets callbacks; a later setListener replaces it, even for a
     * lookup that is already running.
     */
    private WeakReference<OnAddressUpdateListener> mListener;
    /**
     * The listener of the single-update request in flight, or null. Fix callbacks and the timeout
     * compare against it, so whichever of them comes second, or any that comes after cancel(),
     * finds it changed and does nothing.
     */
    private LocationListener mPendingRequest;

    /**
     * Synchronized so concurrent first calls make only one instance.
     */
    public static synchronized AddressController getInstance() {
        if (sInstance == null) {
            sInstance = new AddressController();
        }
        return sInstance;
    }

    private AddressController() {
    }

    /**
     * The listener is held weakly, so a fragment that goes away is not kept.
     */
    public AddressController setListener(OnAddressUpdateListener listener) {
        mListener = new WeakReference<OnAddressUpdateListener>(listener);
        return this;
    }

    public boolean hasCurrentLocation(Context context) {
        // Both strings must be non-empty. A latitude of 0.0 still counts as stored, because it is
        // kept as the text "0.0".
        return !PreferenceUtils.get(context, PREF_LAT, "").equals("")
                && !PreferenceUtils.get(context, PREF_LNG, "").equals("");
    }

    /**
     * Looks the location up again. Unless forced, it does so only while the location setting is
     * on and the stored location is older than half an hour.
     */
    public void update(boolean force) {
        // Uses the application context, so any caller can run this, but only after the
        // application's onCreate has run.
        Context context = SharyApplication.getContext();
        if (!force) {
            if (!SettingController.getLocationSetting(context)) {
                return;
            }
            long updated = PreferenceUtils.get(context, PREF_UPDATED, 0L);
            // Example: a fix stored 20 minutes ago is 1,200,000 ms old, under the 1,800,000 ms
            // interval, so nothing happens; at 31 minutes the lookup goes on. With no stored
            // coordinates it always goes on.
            if (hasCurrentLocation(context) && System.currentTimeMillis() - updated < UPDATE_INTERVAL) {
                return;
            }
        }
        // Either the fine or the coarse permission is enough.
        if (!hasPermission(context)) {
            notifyNoPermission();
            return;
        }
        if (mPendingRequest != null) {
            // A lookup is already running; it reports to the current listener.
            notifySearching();
            return;
        }
        notifySearching();

        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            notifyFailed();
            return;
        }
        try {
            Location last = getLastKnownLocation(manager);
            // A last fix 5 minutes old (300,000 ms) is geocoded at once. One 15 minutes old is not
            // used now, but it is passed on as the fallback in case no new fix comes.
            if (last != null && System.currentTimeMillis() - last.getTime() < LOCATION_MAX_AGE) {
                onLocation(last);
            } else {
                requestSingleUpdate(manager, last);
            }
        } catch (SecurityException e) {
            notifyNoPermission();
        }
    }

    /**
     * A new fix found elsewhere (LocationController) replaces the stored location.
     */
    void onLocation(Location location) {
        new TaskGeocode().execute(location);
    }

    private Location getLastKnownLocation(LocationManager manager) throws SecurityException {
        Location best = null;
        // Only enabled providers are asked; when there are none the result is null.
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            // The newest fix by time wins across all providers.
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    private void requestSingleUpdate(final LocationManager manager, final Location fallback) throws SecurityException {
        String provider = null;
        // The network provider is tried first and GPS only when network is off. With neither, the
        // older fix, or a failure report, ends the lookup at once.
        if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            provider = LocationManager.NETWORK_PROVIDER;
        } else if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            provider = LocationManager.GPS_PROVIDER;
        }
        if (provider == null) {
            finishWithoutNewFix(fallback);
            return;
        }

        final LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // A fix that arrives after the timeout or cancel() has cleared the field is
                // ignored.
                if (mPendingRequest != this) {
                    return;
                }
                mPendingRequest = null;
                // Unregisters before geocoding so the manager no longer holds this listener.
                manager.removeUpdates(this);
                onLocation(location);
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
        // Set before the request and the timeout are scheduled, so the first callback on the main
        // looper already sees it.
        mPendingRequest = listener;
        manager.requestSingleUpdate(provider, listener, Looper.getMainLooper());

        // Example: no fix after 30,000 ms while the field still holds this listener, so the field
        // is cleared and the listener removed. The fallback fix is then geocoded, or onFailed is
        // reported.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mPendingRequest == listener) {
                    mPendingRequest = null;
                    manager.removeUpdates(listener);
                    finishWithoutNewFix(fallback);
                }
            }
        }, LOCATION_TIMEOUT);
    }

    /**
     * No new fix came: an older one still beats none.
     */
    private void finishWithoutNewFix(Location fallback) {
        if (fallback != null) {
            onLocation(fallback);
        } else {
            notifyFailed();
        }
    }

    /**
     * Stops a lookup that is waiting for a fix.
     */
    void cancel() {
        // Clearing the field also makes a pending timeout do nothing, and the listener gets no
        // result callback for the cancelled lookup.
        if (mPendingRequest != null) {
            LocationManager manager = (LocationManager) SharyApplication.getContext().getSystemService(Context.LOCATION_SERVICE);
            if (manager != null) {
                manager.removeUpdates(mPendingRequest);
            }
            mPendingRequest = null;
        }
    }

    private static boolean hasPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Stores the coordinates, and the address when the Geocoder knows it.
     */
    private class TaskGeocode extends AsyncTask<Location, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Location... params) {
            Context context = SharyApplication.getContext();
            Location location = params[0];

            // The coordinates and the time are written before geocoding, so they stay even when
            // the address lookup fails.
            PreferenceUtils.set(context, PREF_LAT, String.valueOf(location.getLatitude()));
            PreferenceUtils.set(context, PREF_LNG, String.valueOf(location.getLongitude()));
            PreferenceUtils.set(context, PREF_UPDATED, System.currentTimeMillis());

            if (Geocoder.isPresent()) {
                try {
                    Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                    // getFromLocation can block on network I/O, which is why it runs in
                    // doInBackground.
                    List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    // When no address comes back, the city, state and country stored for an
                    // earlier fix stay as they were.
                    if (addresses != null && !addresses.isEmpty()) {
                        Address address = addresses.get(0);
                        PreferenceUtils.set(context, PREF_CITY, nonNull(address.getLocality()));
                        PreferenceUtils.set(context, PREF_STATE, nonNull(address.getAdminArea()));
                        PreferenceUtils.set(context, PREF_COUNTRY, nonNull(address.getCountryName()));
                        PreferenceUtils.set(context, PREF_COUNTRY_CODE, nonNull(address.getCountryCode()));
                    }
                } catch (IOException | IllegalArgumentException e) {
                    // the coordinates alone are still good
                    e.printStackTrace();
                }
            }
            // Always true, even without an address; onPostExecute ignores the value and reports
            // success.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread after the preferences are written, so the listener reads the
            // new values.
            notifySuccess();
        }
    }

    private static String nonNull(String value) {
        // Stores empty text in place of null, so a missing field reads back the same as the
        // getters' empty default.
        return value == null ? "" : value;
    }

    private OnAddressUpdateListener getListener() {
        return mListener == null ? null : mListener.get();
    }

    private void notifySearching() {
        OnAddressUpdateListener listener = getListener();
        if (listener != null) {
            listener.onSearching();
        }
    }

    private void notifyNoPermission() {
        OnAddressUpdateListener listener = getListener();
        if (listener != null) {
            listener.onNoPermission();
        }
    }

    private void notifySuccess() {
        OnAddressUpdateListener listener = getListener();
        if (listener != null) {
            listener.onSuccess();
        }
    }

    private void notifyFailed() {
        OnAddressUpdateListener listener = getListener();
        if (listener != null) {
            listener.onFailed();
        }
    }

    private static double getDouble(Context context, String key) {
        try {
            // Missing coordinates read as "0" and so return 0.0, the same as a stored 0;
            // hasCurrentLocation tells the two apart. Text that does not parse also gives 0.
            return Double.parseDouble(PreferenceUtils.get(context, key, "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static double getCurrentLat(Context context) {
        return getDouble(context, PREF_LAT);
    }

    public static double getCurrentLng(Context context) {
        return getDouble(context, PREF_LNG);
    }

    public static String getCurrentCity(Context context) {
        return PreferenceUtils.get(context, PREF_CITY, "");
    }

    public static String getCurrentState(Context context) {
        return PreferenceUtils.get(context, PREF_STATE, "");
    }

    public static String getCurrentCountry(Context context) {
        return PreferenceUtils.get(context, PREF_COUNTRY, "");
    }

    public static String getCurrentCountryCode(Context context) {
        return PreferenceUtils.get(context, PREF_COUNTRY_CODE, "");
    }
}
