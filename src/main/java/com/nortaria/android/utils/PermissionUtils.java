/*
 * Answers runtime permission questions and, in some cases, starts the request flow. The private
 * check and checkSettingPermission treat older platform versions as granted without asking the
 * system, while hasPermission(Context, ...) and hasAllPermissions ask ContextCompat directly. The
 * Fragment overload returns true only when the permission is already granted; otherwise it starts
 * either a settings dialog or a permission request and returns false.
 */
package com.nortaria.android.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.nortaria.android.R;
import com.nortaria.android.SharyApplication;
import com.nortaria.android.controller.artwork.Utils;

/**
 * Marshmallow permission utility
 *
 */
public class PermissionUtils {
    /**
     * When Utils.hasMarshmallow() is false the permission is reported as granted without asking
     * the system; otherwise the application context performs the check.
     */
    @TargetApi(23)
    private static boolean checkSelfPermission(String permission) {
        if (!Utils.hasMarshmallow()) {
            return true;
        }
        if(SharyApplication.getContext().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    public static boolean checkLocationPermission() {
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static boolean hasReadSMSPermission() {
        return checkSelfPermission(Manifest.permission.READ_SMS);
    }

    public static boolean hasReadExternalStorage() {
        return checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public static boolean hasReadContactPermission() {
        return checkSelfPermission(Manifest.permission.READ_CONTACTS);
    }

    /**
     * @param permission The permission details. e.g. Manifest.permission.READ_CONTACTS
     */
    public static boolean hasPermission(Context context, String permission) {
        // A null or empty permission counts as granted.
        return TextUtils.isEmpty(permission) || ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * When the system says a rationale should be shown, a confirm dialog opens, and a positive
     * answer leads to the app's settings page with requestCode. Otherwise the permission is
     * requested from the fragment. Both paths return false at once, and the outcome arrives later.
     */
    public static boolean hasPermission(Fragment fragment, final String permission, final int requestCode) {
        if (!checkSelfPermission(permission)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(fragment.getActivity(), permission)) {
                Context context = fragment.getContext();
                CommonUtils.showConfirmDialog(context, R.string.error_permission_title, R.string.error_permission_message, new CommonUtils.ConfirmDialogResultListener() {
                    @Override
                    public void onClick(boolean result) {
                        if (result) {
                            NaviUtils.showAppSetting(fragment, requestCode);
                        }
                    }
                });
                return false;
            } else {
                fragment.requestPermissions(new String[]{permission}, requestCode);
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * A null or empty array counts as all granted; the first denied permission ends the loop with
     * false.
     */
    public static boolean hasAllPermissions(String[] permissions) {
        if (permissions != null)
            for (int i = 0; i < permissions.length; i++) {
                if (ContextCompat.checkSelfPermission(SharyApplication.getContext(), permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        return true;
    }

    /**
     * Returns true as soon as any permission needs a rationale; permissions must not be null.
     */
    public static boolean needShowRequestPermissionRationale(AppCompatActivity activity, String[] permissions) {
        for (int i = 0; i < permissions.length; i++) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * On API 23 and later without write-settings access, opens that system screen for this package
     * and returns false, so the caller must check again after the user returns. NEW_TASK lets a
     * non-activity context start it. Earlier versions return true.
     */
    public static boolean checkSettingPermission(Context context) {
        if (Build.VERSION.SDK_INT >= 23){
            if (!Settings.System.canWrite(context)){
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);

                return false;
            } else {
                return true;
            }

        }

        return true;
    }
}
