/*
 * Checks Home's library tabs against a fixed media store opened by Library.open. One test reorders
 * Home's tabs through the design menu in Settings, then goes back and reads the tab titles. The
 * other opens each library tab in turn and compares the listed texts with the expected sorted
 * order. It also switches the Folders tab from the tree view to the flat view through the sort
 * dialog. tearDown undoes the tab order after every test.
 */
package com.nortaria.android.fragment.home;

import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import com.nortaria.android.R;
import com.nortaria.android.fragment.library.FragmentLibraryAlbum;
import com.nortaria.android.fragment.library.FragmentLibraryAllSongs;
import com.nortaria.android.fragment.library.FragmentLibraryArtistList;
import com.nortaria.android.fragment.library.FragmentLibraryFolder;
import com.nortaria.android.fragment.library.FragmentLibraryGenre;
import com.nortaria.android.fragment.library.playlist.FragmentLibraryPlaylist;
import com.nortaria.android.testing.Library;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Home's library tabs over a media store of five songs by three artists on three albums, in two
 * genres and two folders (Music and Music/Jazz).
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryTabsTest {

    /**
     * Runs after each test even when it fails, so a changed tab order cannot reach the next test.
     */
    @After
    public void tearDown() {
        // the order is kept by a singleton that outlives the test
        com.nortaria.android.controller.setting.SettingDesignMenuController.getInstance().reset();
    }

    @Test
    public void theDesignMenuInSettingsReordersHomesTabs() throws Exception {
        Library l = Library.open();
        com.nortaria.android.utils.NaviUtils.showSettingDesignTab(l.home);
        com.nortaria.android.fragment.setting.FragmentSettingDesignMenu design =
                l.top(com.nortaria.android.fragment.setting.FragmentSettingDesignMenu.class);
        RecyclerView rows = design.getRecyclerView();
        // Genres dragged from the end to the top, one row at a time as ItemTouchHelper reports it
        int last = rows.getAdapter().getItemCount() - 1;
        // Moves the last row up one place at a time, from last to last minus 1 and so on down to 1
        // to 0. With 8 rows that is 7 moves, and Genres ends first while the other rows keep their
        // order.
        for (int i = last; i > 0; i--) {
            ((com.nortaria.android.adapters.base.RecyclerViewAdapterBase) rows.getAdapter()).onItemMove(i, i - 1);
        }
        // Leaving the design menu returns to Home, which should rebuild its tabs in the new order.
        l.home.onBackPressed();
        l.settle();
        android.support.design.widget.TabLayout tabs = (android.support.design.widget.TabLayout) l.top().getView().findViewById(R.id.tabs);
        java.util.List<String> titles = new java.util.ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        assertEquals(Arrays.asList("Genres", "Trending", "Stories", "Songs", "Playlists", "Folders", "Artists", "Albums"), titles);
        // The moved tab must still open its own fragment and list the genres.
        RecyclerView genres = l.openTab("Genres", FragmentLibraryGenre.class).getRecyclerView();
        assertEquals(Arrays.asList("Jazz", "Rock"), Library.texts(genres, R.id.txtTitle));
    }

    @Test
    public void eachLibraryTabListsTheMediaStoreSortedAsItsLoaderSorts() throws Exception {
        Library l = Library.open();
        RecyclerView songs = l.openTab("Songs", FragmentLibraryAllSongs.class).getRecyclerView();
        // Songs are sorted by title.
        assertEquals(Arrays.asList("Blue Hour", "First Light", "Night Train", "Northern Bells", "Salt Road"),
                Library.texts(songs, R.id.txtTitle));
        RecyclerView albums = l.openTab("Albums", FragmentLibraryAlbum.class).getRecyclerView();
        // Albums are sorted by album name. The second list gives each album's artist in that same
        // row order, so it is not itself sorted.
        assertEquals(Arrays.asList("Bells", "Late Set", "Morning Tide"), Library.texts(albums, R.id.txtLabel1));
        assertEquals(Arrays.asList("The Quiet Rooms", "Cora Vale", "Ada Harbor"), Library.texts(albums, R.id.txtLabel2));
        RecyclerView artists = l.openTab("Artists", FragmentLibraryArtistList.class).getRecyclerView();
        assertEquals(Arrays.asList("Ada Harbor", "Cora Vale", "The Quiet Rooms"), Library.texts(artists, R.id.txtTitle));
        RecyclerView genres = l.openTab("Genres", FragmentLibraryGenre.class).getRecyclerView();
        assertEquals(Arrays.asList("Jazz", "Rock"), Library.texts(genres, R.id.txtTitle));
        // Each genre's subtitle counts its songs: Jazz 2 and Rock 3, the five songs in all.
        assertEquals(Arrays.asList("2 songs", "3 songs"), Library.texts(genres, R.id.txtSubtitle));
        RecyclerView playlists = l.openTab("Playlists", FragmentLibraryPlaylist.class).getRecyclerView();
        assertEquals(Arrays.asList("Favorites", "Last added", "Recently played"), Library.texts(playlists, R.id.txtTitle));

        // folders: the tree shows the top folder, the flat view (sort option 1) each folder with songs
        RecyclerView folders = l.openTab("Folders", FragmentLibraryFolder.class).getRecyclerView();
        assertEquals(Arrays.asList("Music"), Library.texts(folders, R.id.txtTitle));
        // In the tree view, Music is the only top folder. It holds the Jazz folder and 3 songs of
        // its own, while Jazz's 2 songs are not counted here.
        assertEquals(Arrays.asList("1 folder / 3 songs"), Library.texts(folders, R.id.txtSubtitle));
        shadowOf(l.home).clickMenuItem(R.id.menu_sort);
        AlertDialog sort = ShadowAlertDialog.getLatestAlertDialog();
        // Picks the second entry, index 1, of the sort dialog, which switches Folders to the flat
        // view.
        shadowOf(sort).clickOnItem(1);
        l.settle();
        // Fetches the list again, since the tab may have been rebuilt after the sort change.
        folders = l.openTab("Folders", FragmentLibraryFolder.class).getRecyclerView();
        assertEquals(Arrays.asList("Jazz", "Music"), Library.texts(folders, R.id.txtTitle));
        String music = com.nortaria.android.host.HostMedia.musicDirectory().getAbsolutePath();
        // In the flat view, Jazz's subtitle uses the path from HostMedia.musicDirectory() and
        // Music's uses that path's parent. Each has a trailing slash, then the folder's song
        // count.
        assertEquals(Arrays.asList(music + "/, 2 songs", music.substring(0, music.lastIndexOf('/')) + "/, 3 songs"),
                Library.texts(folders, R.id.txtSubtitle));
    }
}
