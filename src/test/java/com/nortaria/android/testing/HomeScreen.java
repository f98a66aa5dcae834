package com.nortaria.android.testing;

import android.Manifest;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nortaria.android.R;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.fragment.base.FragmentBase;
import com.nortaria.android.fragment.home.FragmentHomeContent;
import com.nortaria.android.fragment.library.FragmentLibraryAllSongs;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Home as it opens for a user who has allowed storage access, on the three sample songs and the
 * running playback service of Playback, with its Songs tab at hand.
 */
public final class HomeScreen {

    public final Playback playback;
    public final HomeActivity home;

    private HomeScreen(Playback playback, HomeActivity home) {
        this.playback = playback;
        this.home = home;
    }

    public static HomeScreen open() throws Exception {
        return open(Playback.start(), home -> { });
    }

    /** Home opening on this playback, and what the user does at once, before anything it loads comes in. */
    public static HomeScreen open(Playback playback, Consumer<HomeActivity> atOnce) {
        shadowOf(playback.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        atOnce.accept(home);
        HomeScreen screen = new HomeScreen(playback, home);
        Launcher.settle(home);
        DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            home.onBackPressed();
            Launcher.settle(home);
        }
        return screen;
    }

    /** Opens the Songs tab of the library and waits for its three songs. */
    public RecyclerView songsList() {
        TabLayout tabs = (TabLayout) home.findViewById(R.id.tabs);
        List<String> titles = Arrays.asList(home.getResources().getStringArray(R.array.tabs_home));
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(titles.indexOf("Songs")).performClick();
        Launcher.settle(home);
        for (Fragment f : top().getChildFragmentManager().getFragments()) {
            if (f instanceof FragmentLibraryAllSongs) {
                RecyclerView list = ((FragmentLibraryAllSongs) f).getRecyclerView();
                Wait.until("songs listed", () -> texts(list, R.id.txtTitle).size() >= playback.songs.length);
                return list;
            }
        }
        throw new AssertionError("no Songs tab");
    }

    /** Taps the tab of Home's library with this title and returns its page of that class. */
    public <T extends Fragment> T openTab(String title, Class<T> page) {
        TabLayout tabs = (TabLayout) home.findViewById(R.id.tabs);
        List<String> titles = Arrays.asList(home.getResources().getStringArray(R.array.tabs_home));
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(titles.indexOf(title)).performClick();
        Launcher.settle(home);
        for (Fragment f : top().getChildFragmentManager().getFragments()) {
            if (page.isInstance(f)) {
                return page.cast(f);
            }
        }
        throw new AssertionError("no tab " + title);
    }

    /** Taps the row of the list that shows the title, and lets the screen follow. */
    public void tapSong(RecyclerView list, String title) {
        row(list, title).performClick();
        Launcher.settle(home);
    }

    public static View row(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(R.id.txtTitle);
            if (text != null && title.contentEquals(text.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title + " in " + texts(list, R.id.txtTitle));
    }

    public FragmentBase top() {
        return ((FragmentHomeContent) home.getSupportFragmentManager().findFragmentById(R.id.homeContentContainer)).getTopContentFragment();
    }

    public String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    public void click(int id) {
        View v = home.findViewById(id);
        assertTrue("view " + home.getResources().getResourceEntryName(id) + " not shown", v.isShown());
        v.performClick();
        Launcher.settle(home);
    }

    public static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(id);
            if (text != null) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    /**
     * Taps the item with the given id in the popup menu shown last (the app's menus are support
     * PopupMenus, which show a list in a popup window).
     */
    public void choose(int itemId) {
        android.view.WindowManagerGlobal windows = android.view.WindowManagerGlobal.getInstance();
        String[] names = windows.getViewRootNames();
        for (int w = names.length - 1; w >= 0; w--) {
            android.widget.ListView list = Library.find(windows.getRootView(names[w]), android.widget.ListView.class);
            if (list == null || !(list.getAdapter().getItem(0) instanceof android.view.MenuItem)) {
                continue;
            }
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (((android.view.MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                    list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                    Launcher.settle(home);
                    return;
                }
            }
            throw new AssertionError("the menu shown has no item " + home.getResources().getResourceEntryName(itemId));
        }
        throw new AssertionError("no popup menu shown");
    }

    public void close() {
        home.finish();
        playback.stop();
    }
}
