/*
 * A light base activity without permission checks. It enables the toolbar up arrow when an action
 * bar exists and maps it to back with a fixed transition. While resumed, it routes volume keys to
 * the music stream, and it exposes isAlive for checking whether the activity can still be used.
 */
package com.nortaria.android.activity.base;

import android.annotation.TargetApi;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.nortaria.android.R;
import com.nortaria.android.controller.artwork.Utils;

public class SubActivityBase extends AppCompatActivity {
    boolean isDestroyed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.activity_incoming, R.anim.activity_outgoing);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // for Volume Control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The flag is set on saving state as well as on destroy, and it is never cleared. On the
        // fallback path, isAlive therefore reports false from the first saved state onward.
        isDestroyed = true;
    }

    @Override
    protected void onDestroy() {
        isDestroyed = true;
        super.onDestroy();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    protected boolean isAlive() {
        // When Utils.hasKitKat() is true, the framework's isDestroyed() decides; otherwise the
        // local flag does.
        if (Utils.hasKitKat()) {
            return !super.isDestroyed();
        } else if (isDestroyed) {
            return false;
        }
        return true;
    }
}
