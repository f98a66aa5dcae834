/*
 * Runs one flow end to end. It starts from a fresh app with Backend started, sample songs in the
 * MediaStore, the playback service bound and a registered member signed in, then builds the home
 * screen. From there it opens the Songs tab, finds one song's row by title, taps the send-file
 * item in that row's popup menu, and checks the chooser intent the activity started. The helpers
 * find the popup's menu list and the Songs tab fragment in the view and fragment trees.
 */
package com.nortaria.android.controller.popupmenu;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nortaria.android.R;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.fragment.home.FragmentHomeContent;
import com.nortaria.android.fragment.library.FragmentLibraryAllSongs;
import com.nortaria.android.host.HostMedia;
import com.nortaria.android.testing.Accounts;
import com.nortaria.android.testing.Backend;
import com.nortaria.android.testing.FreshApp;
import com.nortaria.android.testing.Launcher;
import com.nortaria.android.testing.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A song's file sent from its menu in the Songs tab, offered to the apps that take it.
 */
@RunWith(RobolectricTestRunner.class)
public class PopupmenuSongTest {

    @Test
    public void sendFileFromTheSongMenuOffersTheSongFileInAChooser() throws Exception {
        FreshApp.reset();
        Backend.start();
        Application app = RuntimeEnvironment.getApplication();
        // Both storage permissions are granted before the MediaStore is installed and read.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HostMedia.install();
        long[] songs = HostMedia.addSampleSongs(app);
        HostMedia.bindPlaybackService(app);
        String email = Accounts.newEmail("ara");
        long ara = Accounts.register("Ara", email).getMemIdx();
        Accounts.signIn(email, Accounts.PASSWORD);
        User.setLogin(ara, "E");

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Launcher.settle(home);
        DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.drawer_layout);
        // The drawer can be open after launch, and a back press closes it so the tabs can be
        // tapped.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            home.onBackPressed();
            Launcher.settle(home);
        }
        TabLayout tabs = (TabLayout) home.findViewById(R.id.tabs);
        // Tab titles are collected so the Songs tab is found by its label, not by a fixed
        // position.
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(titles.indexOf("Songs")).performClick();
        Launcher.settle(home);
        RecyclerView list = songsTab(home).getRecyclerView();
        // Rows appear only once the list loads, so the test waits for at least the three sample
        // songs.
        Wait.until("songs listed", () -> list.getChildCount() >= 3);
        int row = -1;
        // Visible rows are scanned by title text, because row order depends on the list's sorting.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.txtTitle);
            if (title != null && "Northern Bells".contentEquals(title.getText())) {
                row = i;
            }
        }
        // The row's submenu button opens a popup window, which is then searched for the send-file
        // item.
        list.getChildAt(row).findViewById(R.id.btnSubmenu).performClick();
        Launcher.settle(home);
        choose(shadowOf(app).getLatestPopupWindow(), R.id.action_music_send_file);

        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the send-file string resource as its title.
        assertEquals(home.getString(R.string.title_send_file), String.valueOf(chooser.getCharSequenceExtra(Intent.EXTRA_TITLE)));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared stream is the song's MediaStore content URI, built from the third sample id,
        // not a file path.
        assertEquals(Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + songs[2]), file);
        assertEquals("audio/x-wav", send.getType());
    }

    /** Taps the item of a shown popup menu. */
    private static void choose(PopupWindow popup, int itemId) {
        ListView items = listIn(popup.getContentView());
        // Items are matched by menu id, not text. performItemClick gets a null view, the position
        // and the adapter's row id.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                items.performItemClick(null, i, items.getAdapter().getItemId(i));
                return;
            }
        }
        // A popup without the item fails the test here instead of leaving the tap silently undone.
        throw new AssertionError("no such menu item");
    }

    private static ListView listIn(View v) {
        // Depth-first search for the first ListView in the tree. It returns null when the tree
        // holds none.
        if (v instanceof ListView) {
            return (ListView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = listIn(((ViewGroup) v).getChildAt(i));
                if (l != null) {
                    return l;
                }
            }
        }
        return null;
    }

    private static FragmentLibraryAllSongs songsTab(HomeActivity home) {
        // The Songs fragment is a child of the top content fragment inside the home content
        // container, so the lookup goes two levels down.
        FragmentHomeContent content = (FragmentHomeContent) home.getSupportFragmentManager().findFragmentById(R.id.homeContentContainer);
        for (Fragment f : content.getTopContentFragment().getChildFragmentManager().getFragments()) {
            if (f instanceof FragmentLibraryAllSongs) {
                return (FragmentLibraryAllSongs) f;
            }
        }
        throw new AssertionError("no Songs tab");
    }
}
