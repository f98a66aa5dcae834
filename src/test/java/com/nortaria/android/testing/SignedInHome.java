/*
 * Brings a test to a signed-in HomeActivity the way a user gets there. open clears the cookie
 * session and drives the launcher's sign-in with the shared test password. It then follows the
 * launcher to Home and closes the drawer if it opened. top reads the fragment on top of Home's
 * content.
 */
package com.nortaria.android.testing;

import android.app.Application;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

import com.nortaria.android.R;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.fragment.base.FragmentBase;
import com.nortaria.android.fragment.home.FragmentHomeContent;

import org.robolectric.RuntimeEnvironment;

import java.net.CookieHandler;
import java.net.CookieManager;

/**
 * A member starting the app from the launcher and signing in, up to Home with its menu closed.
 */
public final class SignedInHome {

    private SignedInHome() {
    }

    public static HomeActivity open(String email) {
        ((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
        Application app = RuntimeEnvironment.getApplication();
        FragmentActivity launcher = Launcher.launch(app);
        Launcher.signIn(launcher, email, Accounts.PASSWORD);
        HomeActivity home = Launcher.followToHome(launcher);
        Launcher.settle(home);
        DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.drawer_layout);
        // If the drawer opened on its own, a back press closes it and the screen is settled again
        // before returning.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            home.onBackPressed();
            Launcher.settle(home);
        }
        return home;
    }

    /** The screen on top of Home's content. */
    public static FragmentBase top(HomeActivity home) {
        // Throws if the content container holds no FragmentHomeContent.
        return ((FragmentHomeContent) home.getSupportFragmentManager().findFragmentById(R.id.homeContentContainer)).getTopContentFragment();
    }
}
