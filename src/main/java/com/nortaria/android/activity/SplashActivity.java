/*
 * Launch screen that routes the user to home. The signed-in path posts a delayed runnable; the
 * signed-out path waits for the login dialog's onSignIn callback or for the skip button. Every
 * route ends in showHome, which starts home once and finishes this screen.
 */
package com.nortaria.android.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.nortaria.android.R;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.fragment.signin.DialogLogin;
import com.nortaria.android.utils.NaviUtils;

/**
 * Launcher. Shows the splash art; a signed-in user moves on to home after a short display. A
 * signed-out user gets the sign-in dialog, which this screen hosts: a successful sign-in or
 * registration opens home and finishes this screen. The skip button opens home signed out.
 */
public class SplashActivity extends AppCompatActivity implements DialogLogin.OnUserLoginStatusListener {
    /**
     * Three seconds, in milliseconds, before a signed-in user is taken on to home.
     */
    private static final long SPLASH_DISPLAY_TIME = 3 * 1000;

    private Handler mHandler = new Handler();
    private Runnable mShowHomeRunnable = new Runnable() {
        @Override
        public void run() {
            showHome();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        View buttons = findViewById(R.id.layoutSignInButtons);
        if (User.isLogin()) {
            buttons.setVisibility(View.GONE);
            // Runs on the main thread after 3000 ms unless onDestroy removes it first.
            mHandler.postDelayed(mShowHomeRunnable, SPLASH_DISPLAY_TIME);
        } else {
            findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NaviUtils.showLogin(SplashActivity.this);
                }
            });
            findViewById(R.id.btnSkip).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showHome();
                }
            });
            // The dialog is retained across rotation, so it is shown on the first start only.
            if (savedInstanceState == null) {
                NaviUtils.showLogin(this);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Drops the pending runnable so the handler's queue stops referring to this screen once it
        // is gone.
        mHandler.removeCallbacks(mShowHomeRunnable);
        super.onDestroy();
    }

    @Override
    public void onSignIn() {
        showHome();
    }

    private void showHome() {
        // The timer, the skip button and the sign-in callback can each call this. Once finish()
        // has run, isFinishing is true and later calls do nothing, so home opens only once.
        if (!isFinishing()) {
            NaviUtils.showHome(this, NaviUtils.HomeInitMode.DEFAULT);
            finish();
        }
    }
}
