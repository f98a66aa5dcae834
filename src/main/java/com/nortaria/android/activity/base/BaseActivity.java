/*
 * Gives its subclasses a permission-gated start. onCreate checks the permissions from
 * onGetPermissions and then either inflates onGetContentLayout and calls onContentViewCreated, or
 * hands the list to PermissionCheckActivity and finishes. onResume repeats that check, so a
 * permission lost while the activity was in the background also ends it. It also tracks whether
 * instance state has been saved and plays a fixed transition on back. The toolbar home button is
 * routed to back, and helpers hide the keyboard and ask for a single permission.
 */
package com.nortaria.android.activity.base;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.nortaria.android.R;
import com.nortaria.android.activity.PermissionCheckActivity;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.NaviUtils;
import com.nortaria.android.utils.PermissionUtils;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Starts false for each new instance, and only the three lifecycle overrides below write it.
     */
    private boolean mIsOnSavedStateInstance = false;
    protected abstract void onContentViewCreated(Bundle savedInstanceState);
    @LayoutRes
    protected abstract int onGetContentLayout();

    /**
     * Null by default. Subclasses return the permissions that must all be granted before the
     * content view is shown, and the same array is checked again on every resume.
     */
    protected String[] onGetPermissions(){
        return null;
    }

    @Override
    final protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Permission Check
        if (PermissionUtils.hasAllPermissions(onGetPermissions())) {
            setContentView(onGetContentLayout());
            onContentViewCreated(savedInstanceState);
        } else {
            Intent in = new Intent(this, PermissionCheckActivity.class);
            // Passes the same array under this extra key, so the receiving activity has to read
            // the identical key.
            in.putExtra("persmission", onGetPermissions());
            startActivity(in);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Toolbar up is treated as back, so it gets the same transition as the back key.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The transition is set before super.onBackPressed, which may finish the activity.
        overridePendingTransition(R.anim.activity_incoming, R.anim.activity_outgoing);
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resuming ends the saved-state window, so state changes are allowed again.
        mIsOnSavedStateInstance = false;

        // Rechecks on every resume. If a permission was revoked in system settings meanwhile, the
        // activity is replaced by the check screen.
        if (!PermissionUtils.hasAllPermissions(onGetPermissions())) {
            Intent in = new Intent(this, PermissionCheckActivity.class);
            in.putExtra("persmission", onGetPermissions());
            startActivity(in);
            finish();
        }else{
            // for Volume Control
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // From here until onResume or onRestoreInstanceState, isSavedInstanceState() reports true.
        mIsOnSavedStateInstance = true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mIsOnSavedStateInstance = false;
    }

    /**
     * @return is onSaveInstanceState
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    protected boolean isSavedInstanceState() {
        return mIsOnSavedStateInstance;
    }

    // for Exception
    // NullPointerException

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        try {
            // A NullPointerException thrown during launch is caught and only logged, so the caller
            // gets neither a result nor an error for that request.
            super.startActivityForResult(intent, requestCode);
        }catch (NullPointerException e) {
            e.printStackTrace();
        }

    }

    // keyboard force hide hoookup
    public void hideKeyboard(){
        InputMethodManager imm = (InputMethodManager)getSystemService(Context
                .INPUT_METHOD_SERVICE);
        // With nothing focused, a new View is created so there is always an object to take a
        // window token from.
        View view = getCurrentFocus();
        if (view == null) {
            view = new View(this);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    protected void showPermissionMessageIfNeed(final String message, String permission){
        // Does nothing when the permission is already granted. If the platform says a rationale
        // should be shown, a confirm dialog titled "Permission" shows message, and a positive
        // answer opens the app's settings screen. Otherwise the permission is requested directly
        // with request code 0.
        if (!PermissionUtils.hasPermission(this, permission)){
            if (PermissionUtils.needShowRequestPermissionRationale(this, new String[]{permission})){
                CommonUtils.showConfirmDialog(this, "Permission", message, new CommonUtils.ConfirmDialogResultListener() {
                    @Override
                    public void onClick(boolean result) {
                        if (result){
                            NaviUtils.showAppSetting(BaseActivity.this, 0);
                        }
                    }
                });
            }else{
                // Request the permission. The result will be received in onRequestPermissionResult().
                ActivityCompat.requestPermissions(this, new String[]{permission}, 0);
            }
        }
    }
}
