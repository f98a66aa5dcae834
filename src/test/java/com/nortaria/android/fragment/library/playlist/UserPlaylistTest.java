/*
 * A Robolectric test that takes a user playlist through its whole life. It creates Road Trip from
 * the Playlists menu, fills it by checking three songs in the Songs tab and saving them through
 * the playlist picker, reorders it with two adapter moves, and removes a checked song. It then
 * renames and deletes the playlist from its own menu. After each step it checks the stored order
 * with playlistSongs and the lookup with playlistId, and also compares the screen's rows.
 */
package com.nortaria.android.fragment.library.playlist;

import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.nortaria.android.R;
import com.nortaria.android.adapters.library.LibraryUserPlaylistSongsAdapter;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.fragment.library.FragmentLibraryAllSongs;
import com.nortaria.android.testing.Library;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserPlaylistTest {

    @Test
    public void createFillThroughThePickerAndRemoveSongs() throws Exception {
        Library l = Library.open();
        l.openTab("Playlists", FragmentLibraryPlaylist.class);
        // The add menu item opens the create screen, which takes the name and saves it.
        shadowOf(l.home).clickMenuItem(R.id.menu_music_playlist_add);
        FragmentLibraryPlaylistCreateOrRename create = l.top(FragmentLibraryPlaylistCreateOrRename.class);
        ((EditText) create.getView().findViewById(R.id.edtName)).setText("Road Trip");
        create.getView().findViewById(R.id.btnSave).performClick();
        l.settle();
        RecyclerView playlists = l.openTab("Playlists", FragmentLibraryPlaylist.class).getRecyclerView();
        // The new user playlist is listed after the three system playlists.
        assertEquals(Arrays.asList("Favorites", "Last added", "Recently played", "Road Trip"), Library.texts(playlists, R.id.txtTitle));
        // The id is kept to check below that a rename keeps it; playlistId returns -1 once no
        // playlist has that name.
        long road = l.playlistId("Road Trip");

        // the picker: three songs checked in the Songs tab, "add to playlist", Road Trip, save
        FragmentLibraryAllSongs songs = l.openTab("Songs", FragmentLibraryAllSongs.class);
        RecyclerView list = songs.getRecyclerView();
        Library.row(list, R.id.txtTitle, "Salt Road").performLongClick();
        Library.row(list, R.id.txtTitle, "Blue Hour").performClick();
        Library.row(list, R.id.txtTitle, "First Light").performClick();
        l.clickActionItem(songs, R.id.menu_music_playlist_add);
        FragmentLibraryPlaylistSelect picker = l.top(FragmentLibraryPlaylistSelect.class);
        Library.row(picker.getRecyclerView(), R.id.txtTitle, "Road Trip").performClick();
        l.settle();
        // The chosen songs are written only when the picker's save action runs.
        shadowOf(l.home).clickMenuItem(R.id.action_save);
        l.settle();
        // The stored order follows the Songs list, not the order of checking: Blue Hour
        // (songs[3]), First Light (songs[0]), Salt Road (songs[1]).
        assertEquals(Arrays.asList(l.songs[3], l.songs[0], l.songs[1]), l.playlistSongs(road));

        // the playlist's screen: drag the first song to the end, then remove one checked song
        playlists = l.openTab("Playlists", FragmentLibraryPlaylist.class).getRecyclerView();
        Library.row(playlists, R.id.txtTitle, "Road Trip").performClick();
        FragmentLibraryUserPlaylistSongs screen = l.top(FragmentLibraryUserPlaylistSongs.class);
        list = screen.getRecyclerView();
        assertEquals(Arrays.asList("Blue Hour", "First Light", "Salt Road"), Library.texts(list, R.id.txtTitle));
        LibraryUserPlaylistSongsAdapter adapter = (LibraryUserPlaylistSongsAdapter) list.getAdapter();
        int first = list.getChildAdapterPosition(Library.row(list, R.id.txtTitle, "Blue Hour"));
        // a drag reaches the adapter as one move per row passed, as ItemTouchHelper reports it
        adapter.onItemMove(first, first + 1);
        adapter.onItemMove(first + 1, first + 2);
        l.settle();
        // After settling, the new order is written to the playlist: First Light, Salt Road, then
        // Blue Hour.
        assertEquals(Arrays.asList(l.songs[0], l.songs[1], l.songs[3]), l.playlistSongs(road));
        assertEquals(Arrays.asList("First Light", "Salt Road", "Blue Hour"), Library.texts(list, R.id.txtTitle));

        Library.row(list, R.id.txtTitle, "Salt Road").performLongClick();
        l.clickActionItem(screen, R.id.menu_music_remove_songs_from_playlist);
        l.confirm();
        // Only the checked Salt Road (songs[1]) is removed, and the order of the rest is kept.
        assertEquals(Arrays.asList(l.songs[0], l.songs[3]), l.playlistSongs(road));
        assertEquals(Arrays.asList("First Light", "Blue Hour"), Library.texts(list, R.id.txtTitle));

        // rename, then delete, from the playlist's menu
        shadowOf(l.home).clickMenuItem(R.id.menu_music_rename);
        FragmentLibraryPlaylistCreateOrRename rename = l.top(FragmentLibraryPlaylistCreateOrRename.class);
        ((EditText) rename.getView().findViewById(R.id.edtName)).setText("Night Drive");
        rename.getView().findViewById(R.id.btnSave).performClick();
        l.settle();
        // A rename keeps the same playlist id, and the old name no longer finds it.
        assertEquals(road, l.playlistId("Night Drive"));
        assertEquals(-1, l.playlistId("Road Trip"));
        // top checks that the rename returned to the playlist's screen before its delete item is
        // used.
        l.top(FragmentLibraryUserPlaylistSongs.class);
        shadowOf(l.home).clickMenuItem(R.id.menu_music_delete);
        l.confirm();
        // After the confirmed delete no playlist has the name, and only the system playlists stay
        // listed.
        assertEquals(-1, l.playlistId("Night Drive"));
        playlists = l.openTab("Playlists", FragmentLibraryPlaylist.class).getRecyclerView();
        assertEquals(Arrays.asList("Favorites", "Last added", "Recently played"), Library.texts(playlists, R.id.txtTitle));
    }
}
