package com.nortaria.android.testing;

import android.Manifest;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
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
import com.nortaria.android.host.HostMedia;
import com.nortaria.android.host.WavFiles;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A media store with several artists, albums, genres and folders, and Home opened on it as a user
 * with the storage permissions finds it (the launcher's sign-in is HomeActivityTest's matter).
 */
public final class Library {

    /** Song ids in the order added: First Light, Salt Road, Northern Bells, Blue Hour, Night Train. */
    public long[] songs;
    public HomeActivity home;
    /** Music/Jazz, the folder of the last two songs. */
    public File jazzFolder;

    public static Library open() throws IOException {
        FreshApp.reset();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        HostMedia.install();
        Library l = new Library();
        long[] samples = HostMedia.addSampleSongs(app);
        l.jazzFolder = new File(HostMedia.musicDirectory(), "Jazz");
        long blue = HostMedia.addSong(app, WavFiles.write(new File(l.jazzFolder, "blue_hour.wav"), 180000, 392),
                "Blue Hour", "Cora Vale", "Late Set", 1, 2019);
        long night = HostMedia.addSong(app, WavFiles.write(new File(l.jazzFolder, "night_train.wav"), 180000, 349),
                "Night Train", "Cora Vale", "Late Set", 2, 2019);
        l.songs = new long[]{samples[0], samples[1], samples[2], blue, night};
        long rock = addGenre(app, "Rock", samples[0], samples[1], samples[2]);
        addGenre(app, "Jazz", blue, night);
        addAlbumArt(app, l.songs[0], Color.RED);
        HostMedia.bindPlaybackService(app);
        l.home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Launcher.settle(l.home);
        DrawerLayout drawer = (DrawerLayout) l.home.findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            l.home.onBackPressed();
            Launcher.settle(l.home);
        }
        return l;
    }

    public static long addGenre(Context context, String name, long... songIds) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Genres.NAME, name);
        long genre = ContentUris.parseId(context.getContentResolver().insert(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, values));
        for (long id : songIds) {
            ContentValues member = new ContentValues();
            member.put(MediaStore.Audio.Genres.Members.AUDIO_ID, id);
            context.getContentResolver().insert(MediaStore.Audio.Genres.Members.getContentUri("external", genre), member);
        }
        return genre;
    }

    /** A one-colour PNG entered as the artwork of the song's album. */
    private static void addAlbumArt(Context context, long songId, int color) throws IOException {
        android.database.Cursor c = context.getContentResolver().query(
                ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId),
                new String[]{MediaStore.Audio.Media.ALBUM_ID}, null, null, null);
        c.moveToFirst();
        long album = c.getLong(0);
        c.close();
        File png = new File(HostMedia.musicDirectory(), "album" + album + ".png");
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        ContentValues values = new ContentValues();
        values.put("album_id", album);
        values.put(MediaStore.MediaColumns.DATA, png.getAbsolutePath());
        context.getContentResolver().insert(Uri.parse("content://media/external/audio/albumart"), values);
    }

    /** Taps the Home tab with this title and returns the page's fragment of that class. */
    public <T extends Fragment> T openTab(String title, Class<T> page) {
        // back to Home first, as the user goes back from the screens opened on top of it
        for (int i = 0; i < 5 && !(top() instanceof com.nortaria.android.fragment.home.FragmentHomeLibrary); i++) {
            home.onBackPressed();
            settle();
        }
        return openTab(top(), title, page);
    }

    /** Taps the tab with this title on a tabbed screen and returns its page of that class. */
    public <T extends Fragment> T openTab(FragmentBase screen, String title, Class<T> page) {
        TabLayout tabs = (TabLayout) screen.getView().findViewById(R.id.tabs);
        ViewGroup strip = (ViewGroup) tabs.getChildAt(0);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (title.contentEquals(tabs.getTabAt(i).getText())) {
                strip.getChildAt(i).performClick();
                Launcher.settle(home);
                for (Fragment f : screen.getChildFragmentManager().getFragments()) {
                    if (page.isInstance(f)) {
                        return page.cast(f);
                    }
                }
            }
        }
        throw new AssertionError("no tab " + title);
    }

    /** The screen on top of Home's content. */
    public FragmentBase top() {
        return ((FragmentHomeContent) home.getSupportFragmentManager().findFragmentById(R.id.homeContentContainer)).getTopContentFragment();
    }

    public <T> T top(Class<T> screen) {
        Launcher.settle(home);
        assertTrue("on top: " + top(), screen.isInstance(top()));
        return screen.cast(top());
    }

    /** Texts of the view with this id in each row shown, top to bottom. */
    public static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        rows.sort((a, b) -> Integer.compare(list.getChildAdapterPosition(a), list.getChildAdapterPosition(b)));
        for (View row : rows) {
            View view = row.findViewById(id);
            if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        return texts;
    }

    /** The row showing this text in the view with this id. */
    public static View row(RecyclerView list, int id, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View view = list.getChildAt(i).findViewById(id);
            if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text + " in " + texts(list, id));
    }

    /**
     * Taps an item of the action bar that a list's multi-select shows (the action mode the
     * fragment started), as the user taps it.
     */
    public void clickActionItem(com.nortaria.android.fragment.base.RecyclerViewFragmentBase list, int itemId) {
        try {
            java.lang.reflect.Field modeField = com.nortaria.android.fragment.base.RecyclerViewFragmentBase.class.getDeclaredField("mActionMode");
            java.lang.reflect.Field callbackField = com.nortaria.android.fragment.base.RecyclerViewFragmentBase.class.getDeclaredField("mActionModeWrapper");
            modeField.setAccessible(true);
            callbackField.setAccessible(true);
            android.view.ActionMode mode = (android.view.ActionMode) modeField.get(list);
            assertTrue("no action mode", mode != null);
            android.view.MenuItem item = mode.getMenu().findItem(itemId);
            assertTrue("no action item " + itemId, item != null && item.isVisible());
            ((android.view.ActionMode.Callback) callbackField.get(list)).onActionItemClicked(mode, item);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        settle();
    }

    /** Presses the positive button of the confirmation dialog shown last. */
    public void confirm() {
        android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        if (d != null && d.isShowing()) {
            d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            android.support.v7.app.AlertDialog s = (android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
            s.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        }
        settle();
    }

    /** The id of the playlist of this name in the media store, -1 if there is none. */
    public long playlistId(String name) {
        android.database.Cursor c = home.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists._ID}, MediaStore.Audio.Playlists.NAME + " = ?",
                new String[]{name}, null);
        long id = c.moveToFirst() ? c.getLong(0) : -1;
        c.close();
        return id;
    }

    /** Song ids of a playlist in the media store, in play order. */
    public List<Long> playlistSongs(long playlistId) {
        android.database.Cursor c = home.getContentResolver().query(
                MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                new String[]{MediaStore.Audio.Playlists.Members.AUDIO_ID}, null, null,
                MediaStore.Audio.Playlists.Members.PLAY_ORDER);
        List<Long> ids = new ArrayList<>();
        while (c.moveToNext()) {
            ids.add(c.getLong(0));
        }
        c.close();
        return ids;
    }

    /**
     * Taps the item with this id in the popup menu shown last (the app's menus are support
     * PopupMenus, which show a list in a popup window).
     */
    public void choose(int itemId) {
        android.view.WindowManagerGlobal windows = android.view.WindowManagerGlobal.getInstance();
        String[] names = windows.getViewRootNames();
        for (int w = names.length - 1; w >= 0; w--) {
            android.widget.ListView list = find(windows.getRootView(names[w]), android.widget.ListView.class);
            if (list == null || !(list.getAdapter().getItem(0) instanceof android.view.MenuItem)) {
                continue;
            }
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (((android.view.MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                    list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                    settle();
                    return;
                }
            }
        }
        throw new AssertionError("no popup menu with item " + itemId);
    }

    /** The first view of this class in the view tree, depth first. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public void settle() {
        Launcher.settle(home);
    }
}
