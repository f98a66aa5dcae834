/*
 * Holds the user on a permission screen until every permission in the intent's string array is
 * granted, then opens the home screen and finishes. onCreate checks the permissions first. It asks
 * the system for them directly only when no rationale is due; otherwise the layout's button sends
 * the user to the app settings page. The same all-granted check runs in onCreate, in onResume
 * after returning from settings, and in the system request callback, and each of them leaves
 * through close.
 */
package com.nortaria.android.activity;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.nortaria.android.R;
import com.nortaria.android.utils.LogUtils;
import com.nortaria.android.utils.NaviUtils;
import com.nortaria.android.utils.PermissionUtils;

public class PermissionCheckActivity extends AppCompatActivity {
    /**
     * Intent extra key for the permission array; callers must put the array under this exact
     * string.
     */
    public static final String PARAM_NAME = "persmission";
    /**
     * One request code serves both the runtime permission request and the settings launch, and
     * onRequestPermissionsResult acts only on this value.
     */
    private static final int PERMISSION_REQ_CODE_PAGE_LEVEL = 0x53;

    private String[] permission;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once here and reused by every later check, so the set of required permissions never
        // changes while the screen is open.
        permission = getIntent().getStringArrayExtra(PARAM_NAME);
        if(PermissionUtils.hasAllPermissions(permission)){
            close();
        }else if(!PermissionUtils.needShowRequestPermissionRationale(this, permission)){
            ActivityCompat.requestPermissions(
                    this,
                    permission,
                    PERMISSION_REQ_CODE_PAGE_LEVEL
            );
        }
        setContentView(R.layout.view_permission);

        // The button is looked up inside the permission view. Coming back from the settings page
        // it opens triggers onResume, which repeats the check.
        findViewById(R.id.viewPermission).findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NaviUtils.showAppSetting(PermissionCheckActivity.this, PERMISSION_REQ_CODE_PAGE_LEVEL);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from app settings lands here. All requested permissions must be held
        // to leave.
        if(PermissionUtils.hasAllPermissions(permission)){
            close();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        LogUtils.log("ReadStoragePermissionCheckActivity:permission:onRequestPermissionsResult");
        // Make sure it's our original request
        if (requestCode == PERMISSION_REQ_CODE_PAGE_LEVEL) {
            // Checks the stored array rather than grantResults, so a partial grant keeps the
            // screen open.
            if(PermissionUtils.hasAllPermissions(permission)){
                close();
            }
        }
    }


    /**
     * Opens home in the default mode before finishing, so Back does not return to this check.
     */
    private void close(){
        // 메인으로 리다이렉션
        NaviUtils.showHome(PermissionCheckActivity.this, NaviUtils.HomeInitMode.DEFAULT);
        finish();
    }
}
