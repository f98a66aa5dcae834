/*
 * Works Home's left drawer and its Settings screen the way a user does, by clicking views instead
 * of calling fragment methods. row opens the drawer when needed, scrolls the menu's RecyclerView
 * and returns the row's view. The other methods choose rows, find the settings fragment and read
 * labels. Every step settles the main looper so drawer animation and fragment transactions
 * complete before the next lookup.
 */
package com.nortaria.android.testing;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.nortaria.android.R;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.fragment.FragmentLeftMenu;
import com.nortaria.android.fragment.home.FragmentHomeContent;
import com.nortaria.android.fragment.setting.FragmentSetting;

import java.time.Duration;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

/**
 * Home's left menu as a user works it (the toolbar's menu button, a tap on a row) and the settings
 * screen that its Settings row opens, whose rows are tapped like any list row.
 */
public final class Drawer {

    private Drawer() {
    }

    /** Opens the menu with the toolbar button and returns the row at the position (FragmentLeftMenu.POS_*). */
    public static View row(HomeActivity home, int position) {
        // The toolbar button is clicked only if the drawer is closed, because a second click would
        // close it again.
        DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.drawer_layout);
        if (!drawer.isDrawerOpen(GravityCompat.START)) {
            home.findViewById(R.id.ic_drawer).performClick();
            Launcher.settle(home);
        }
        assertTrue("menu open", drawer.isDrawerOpen(GravityCompat.START));
        RecyclerView menu = ((FragmentLeftMenu) home.getSupportFragmentManager().findFragmentById(R.id.left_drawer)).getRecyclerView();
        // Scrolling before lookup makes sure the row is bound; findViewHolderForAdapterPosition
        // returns null for rows off screen.
        menu.scrollToPosition(position);
        Launcher.settle(home);
        return menu.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Clicks the row and settles, so the fragment transaction that the menu starts has finished
     * before the caller continues.
     */
    public static void choose(HomeActivity home, int position) {
        row(home, position).performClick();
        Launcher.settle(home);
    }

    /** The settings list, opened from the menu's Settings row. */
    public static FragmentSetting openSettings(HomeActivity home) {
        // The settings list lives among the child fragments of the top content fragment in Home's
        // content container, not in the activity's own manager.
        choose(home, FragmentLeftMenu.POS_SETTINGS);
        Fragment top = ((FragmentHomeContent) home.getSupportFragmentManager().findFragmentById(R.id.homeContentContainer)).getTopContentFragment();
        for (Fragment f : top.getChildFragmentManager().getFragments()) {
            if (f instanceof FragmentSetting) {
                return (FragmentSetting) f;
            }
        }
        throw new AssertionError("no settings list in " + top);
    }

    /** The row showing the preference with that key, scrolled into view. */
    public static View settingRow(PreferenceFragmentCompat settings, int keyRes) {
        // The key is a string resource, and a missing preference fails with the key text as the
        // message.
        Preference pref = settings.findPreference(settings.getString(keyRes));
        assertNotNull(settings.getString(keyRes), pref);
        RecyclerView list = settings.getListView();
        int position = ((PreferenceGroupAdapter) list.getAdapter()).getPreferenceAdapterPosition(pref);
        list.scrollToPosition(position);
        // A short idle of the main looper lets the list lay out after scrolling; if the row is
        // still unbound the test fails with the preference title.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (holder != null) {
            return holder.itemView;
        }
        throw new AssertionError("no row for " + pref.getTitle());
    }

    /** The name the menu's profile row shows. */
    public static String profileLabel(HomeActivity home) {
        // Reads the title text of the row at the profile position, opening the drawer as needed.
        return ((TextView) row(home, FragmentLeftMenu.POS_MY_PROFILE).findViewById(R.id.row_title)).getText().toString();
    }

    /**
     * Reads the standard android summary text view inside a preference row.
     */
    public static String summary(View row) {
        return ((TextView) row.findViewById(android.R.id.summary)).getText().toString();
    }
}
