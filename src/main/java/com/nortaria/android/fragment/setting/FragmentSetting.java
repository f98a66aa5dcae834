/*
 * Builds the app's settings screen by stacking several preference XML resources and wiring
 * behavior onto the entries after the view exists. Change listeners gate the contacts and location
 * switches behind a login check and a runtime permission, and a denied change is later completed
 * in onRequestPermissionsResult once the permission is granted. Turning the email switch triggers
 * a debounced server request that rolls the stored value back if the request fails. While the
 * fragment is started it is registered with VersionController, which can rewrite the version
 * entry's summary with an upgrade hint.
 */
package com.nortaria.android.fragment.setting;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.text.Html;
import android.view.View;

import com.nortaria.android.R;
import com.nortaria.android.SharyApplication;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.controller.VersionController;
import com.nortaria.android.controller.gps.LocationController;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.lib.http.HttpRequest;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.NaviUtils;
import com.nortaria.android.utils.PermissionUtils;

import org.json.JSONObject;

/**
 * Submenu.. Shows settings categories.
 *
 * 
 */
public class FragmentSetting extends PreferenceFragmentCompat implements VersionController.OnVersionCheckListener {

    /**
     * Request codes that tell apart the two permission prompts when their results come back in
     * onRequestPermissionsResult.
     */
    private final static int PERMISSION_REQUEST_CONTACT_READ = 10;
    private final static int PERMISSION_REQUEST_LOCATION = 11;

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        // Each resource is appended to the same preference screen, so the call order here is the
        // order the sections appear in.
        addPreferencesFromResource(R.xml.preference_settings_do_not_disturb);
        addPreferencesFromResource(R.xml.preference_settings_notification);
        addPreferencesFromResource(R.xml.preference_settings_privacy);
        addPreferencesFromResource(R.xml.preference_settings_music);
        addPreferencesFromResource(R.xml.preference_settings_design);
        addPreferencesFromResource(R.xml.preference_settings);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        CommonUtils.setLogPageView(getActivity(), "/setting");

        // set version
        Preference version = findPreference(this.getString(R.string.setting_key_aboutus_version));
        // The version row shows the installed version name; onNewVersionAvailable may later
        // replace this summary.
        version.setSummary(CommonUtils.getVersionName(getActivity()));

        // add listeners..
        for (int x = 0; x < getPreferenceScreen().getPreferenceCount(); x++) {
            if (getPreferenceScreen().getPreference(x) instanceof PreferenceCategory) {
                PreferenceCategory category = (PreferenceCategory) getPreferenceScreen().getPreference(x);
                for (int y = 0; y < category.getPreferenceCount(); y++) {
                    Preference pref = category.getPreference(y);
                    pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            // Returning true lets the email switch save its new value; the request
                            // is sent later, after that value has been stored.
                            if (preference.getKey().equals(getString(R.string.setting_key_notification_email))) {
                                updateEmailSubscribe();
                            } else if (preference.getKey().equals(getString(R.string.setting_key_contacts))) {
                                if (!User.checkLogin((AppCompatActivity) getActivity())) {
                                    // Returning false from a change listener rejects the new
                                    // value, so the switch stays as it was.
                                    return false;
                                }
                                // The request code passed here is the one
                                // onRequestPermissionsResult checks before turning this switch on.
                                if (!PermissionUtils.hasPermission(FragmentSetting.this, Manifest.permission.READ_CONTACTS, PERMISSION_REQUEST_CONTACT_READ)) {
                                    return false;
                                }
                            } else if (preference.getKey().equals(getString(R.string.setting_key_location))) {
                                if (!User.checkLogin((AppCompatActivity) getActivity())) {
                                    return false;
                                }
                                if (!PermissionUtils.hasPermission(FragmentSetting.this, Manifest.permission.ACCESS_FINE_LOCATION, PERMISSION_REQUEST_LOCATION)) {
                                    return false;
                                }
                                // Only reached with the user logged in and the permission held;
                                // newValue is the switch's requested state.
                                updateLocationSetting((Boolean) newValue);
                            }
                            return true;
                        }
                    });
                    pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            if (preference.getKey().equals(getString(R.string.setting_key_music_equalizer))) {
                                NaviUtils.showEqualizer((HomeActivity) getActivity());
                            } else if (preference.getKey().equals(getString(R.string.setting_key_aboutus_privacy))) {
                                CommonUtils.goURL(getActivity(), "shary://www.musicapp.example/help/privacy");
                            } else if (preference.getKey().equals(getString(R.string.setting_key_aboutus_terms))) {
                                CommonUtils.goURL(getActivity(), "shary://www.musicapp.example/help/terms");
                            } else if (preference.getKey().equals(getString(R.string.setting_key_aboutus_version))) {
                                NaviUtils.openMarket(getActivity());
                            } else if (preference.getKey().equals(getString(R.string.setting_key_design_menu))) {
                                NaviUtils.showSettingDesignTab((HomeActivity) getActivity());
                            }
                            // Returning false leaves the click unconsumed, so it also reaches
                            // onPreferenceTreeClick.
                            return false;
                        }
                    });
                }
            } else if (getPreferenceScreen().getPreference(x) instanceof Preference) {
                // Top-level entries outside a category get a listener that accepts every change.
                getPreferenceScreen().getPreference(x).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        return true;
                    }
                });
            }
        }
    }

    @Override
    public void onStart() {
        VersionController.getInstance().start(this);
        super.onStart();
    }

    @Override
    public void onStop() {
        VersionController.getInstance().stop(this);
        super.onStop();
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // Reports every tree click as handled, so the fragment's default click handling does not
        // run for any preference.
        return true;
    }

    /**
     * Created when the fragment is constructed, so the delayed email update runs on that thread's
     * looper.
     */
    private Handler mHandler = new Handler();

    // update email subscribe status - wait and see...
    private void updateEmailSubscribe() {
        // Debounce: each toggle cancels the pending update and restarts the 2000 ms wait. Toggling
        // on, off and on within two seconds sends one request.
        mHandler.removeCallbacks(emailSubscribeUpdate);
        mHandler.postDelayed(emailSubscribeUpdate, 2000);
    }

    private Runnable emailSubscribeUpdate = new Runnable() {
        @Override
        public void run() {
            final Context context = SharyApplication.getContext();
            // Logged-out users get no request, and the locally stored value is left as it is.
            if (User.isLogin()) {
                new HttpRequest<JSONObject>(context.getString(R.string.url_member_email_subscribe), JSONObject.class, new HttpRequest.RequestListener<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject response) {
                    }

                    @Override
                    public void onFailed() {
                        // On failure the stored value is read again and inverted, undoing the
                        // toggle locally.
                        boolean subscribe = getEmailSubscribe(context);
                        setEmailSubscribe(context, !subscribe);
                    }
                }).addParam("subscribe", getEmailSubscribe(context) ? "" : "").get();
            }
        }
    };

    /**
     * Defaults to true when no value has been stored yet.
     */
    public static boolean getEmailSubscribe(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getBoolean(context.getString(R.string.setting_key_notification_email), true);
    }

    public static void setEmailSubscribe(Context context, boolean val) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean(context.getString(R.string.setting_key_notification_email), val);
        // commit writes synchronously, so a read right after this call sees the new value.
        editor.commit();
    }

    // start location when updating settings ( turn on/ off )
    private void updateLocationSetting(boolean on) {
        SwitchPreferenceCompat preference = (SwitchPreferenceCompat)findPreference(this.getString(R.string.setting_key_location));

        // Location tracking starts only when the switch is being turned on and is enabled; every
        // other case stops it.
        if( on && preference.isEnabled()) {
            LocationController.getInstance().start( true );
        } else {
            LocationController.getInstance().stop();
        }
    }

    // new version available - change text for version
    @Override
    public void onNewVersionAvailable() {
        // Builds an HTML summary that appends the upgrade label in red after the version name;
        // Html.fromHtml turns it into styled text.
        String summary = CommonUtils.getVersionName(getActivity()) + " <font color='#ff0000'>("
                + getString(R.string.label_upgrade_now) + ")<font>";

        Preference version = findPreference(this.getString(R.string.setting_key_aboutus_version));
        version.setSummary(Html.fromHtml(summary));
    }


    @Override
    public void onRequestPermissionsResult( int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults ) {
        super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        if( requestCode == PERMISSION_REQUEST_CONTACT_READ ) {
            // grantResults can be empty when the prompt is cancelled, so the length is checked
            // before reading the first entry.
            if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                SwitchPreferenceCompat preference = (SwitchPreferenceCompat)findPreference(this.getString(R.string.setting_key_contacts));
                preference.setChecked(true);
            }
        }
        else if( requestCode == PERMISSION_REQUEST_LOCATION ) {
            if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                SwitchPreferenceCompat preference = (SwitchPreferenceCompat)findPreference(this.getString(R.string.setting_key_location));
                // The switch is set directly because the original change was rejected while the
                // permission was missing; tracking is then started to match.
                preference.setChecked(true);
                updateLocationSetting(true);
            }

        }
    }
}
