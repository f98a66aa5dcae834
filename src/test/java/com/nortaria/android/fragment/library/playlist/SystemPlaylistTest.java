/*
 * Robolectric tests of the three system playlists: Last added, Recently played and Favorites. Each
 * test first builds the state that the playlist reads, by setting DATE_ADDED, playing songs or
 * marking favorites, and then opens the playlist from the Playlists tab. It checks the rows newest
 * first, taps one, and checks that the whole list became the play queue in the displayed order.
 */
package com.nortaria.android.fragment.library.playlist;

import android.content.ContentUris;
import android.content.ContentValues;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;

import com.nortaria.android.R;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.dao.RecentSongStore;
import com.nortaria.android.fragment.library.FragmentLibraryAllSongs;
import com.nortaria.android.testing.Library;
import com.nortaria.android.testing.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SystemPlaylistTest {

    @Test
    public void lastAddedListsTheSongsAndATapPlaysThem() throws Exception {
        Library l = Library.open();
        // a second apart in the order added; written within one test they may share a second or not
        long now = System.currentTimeMillis() / 1000;
        for (int i = 0; i < l.songs.length; i++) {
            ContentValues added = new ContentValues();
            // With five songs, songs[0] gets now − 5 and songs[4] gets now − 1, so the add times
            // are distinct and Night Train is newest.
            added.put(MediaStore.Audio.Media.DATE_ADDED, now - l.songs.length + i);
            l.home.getContentResolver().update(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, l.songs[i]), added, null, null);
        }
        RecyclerView playlists = l.openTab("Playlists", FragmentLibraryPlaylist.class).getRecyclerView();
        Library.row(playlists, R.id.txtTitle, "Last added").performClick();
        RecyclerView songs = l.top(FragmentLibrarySystemPlaylistSongs.class).getRecyclerView();
        assertEquals(Arrays.asList("Night Train", "Blue Hour", "Northern Bells", "Salt Road", "First Light"),
                Library.texts(songs, R.id.txtTitle));
        Library.row(songs, R.id.txtTitle, "Salt Road").performClick();
        Wait.until("playing Salt Road", () -> MusicUtils.getCurrentAudioId() == l.songs[1]);
        // The queue is the whole list as shown, newest first, while playback starts at the tapped
        // Salt Road.
        assertArrayEquals(new long[]{l.songs[4], l.songs[3], l.songs[2], l.songs[1], l.songs[0]}, MusicUtils.getQueue());
    }

    @Test
    public void recentlyPlayedListsThePlayedSongsNewestFirstAndPlaysThem() throws Exception {
        Library l = Library.open();
        RecyclerView all = l.openTab("Songs", FragmentLibraryAllSongs.class).getRecyclerView();
        Library.row(all, R.id.txtTitle, "Salt Road").performClick();
        // Each play is waited for until it is recorded, so the second song does not replace the
        // first before it is stored.
        Wait.until("Salt Road played", () -> recent(l).length == 1);
        Library.row(all, R.id.txtTitle, "Northern Bells").performClick();
        Wait.until("Northern Bells played", () -> recent(l).length == 2);
        // paused, or Salt Road, next in the list, plays again while the screens change
        l.home.findViewById(R.id.btnPanelPlayStop).performClick();
        Wait.until("paused", () -> !MusicUtils.isPlaying());

        RecyclerView playlists = l.openTab("Playlists", FragmentLibraryPlaylist.class).getRecyclerView();
        Library.row(playlists, R.id.txtTitle, "Recently played").performClick();
        RecyclerView songs = l.top(FragmentLibrarySystemPlaylistSongs.class).getRecyclerView();
        // Northern Bells was played last, so it is listed first.
        assertEquals(Arrays.asList("Northern Bells", "Salt Road"), Library.texts(songs, R.id.txtTitle));
        Library.row(songs, R.id.txtTitle, "Salt Road").performClick();
        Wait.until("playing Salt Road", () -> MusicUtils.getCurrentAudioId() == l.songs[1]);
        // The queue is the two recent songs in list order: Northern Bells (songs[2]), then Salt
        // Road (songs[1]).
        assertArrayEquals(new long[]{l.songs[2], l.songs[1]}, MusicUtils.getQueue());
    }

    @Test
    public void favoritesListTheSongsAddedNewestFirstAndPlaysThem() throws Exception {
        Library l = Library.open();
        FragmentLibraryAllSongs all = l.openTab("Songs", FragmentLibraryAllSongs.class);
        // Each song is marked with its own long press and action, one at a time.
        Library.row(all.getRecyclerView(), R.id.txtTitle, "Night Train").performLongClick();
        l.clickActionItem(all, R.id.menu_music_add_to_favorite);
        Library.row(all.getRecyclerView(), R.id.txtTitle, "First Light").performLongClick();
        l.clickActionItem(all, R.id.menu_music_add_to_favorite);

        RecyclerView playlists = l.openTab("Playlists", FragmentLibraryPlaylist.class).getRecyclerView();
        Library.row(playlists, R.id.txtTitle, "Favorites").performClick();
        RecyclerView songs = l.top(FragmentLibrarySystemPlaylistSongs.class).getRecyclerView();
        // First Light was added to favorites last, so it comes first.
        assertEquals(Arrays.asList("First Light", "Night Train"), Library.texts(songs, R.id.txtTitle));
        Library.row(songs, R.id.txtTitle, "Night Train").performClick();
        Wait.until("playing Night Train", () -> MusicUtils.getCurrentAudioId() == l.songs[4]);
        // The queue follows the favorites list: First Light (songs[0]), then Night Train
        // (songs[4]).
        assertArrayEquals(new long[]{l.songs[0], l.songs[4]}, MusicUtils.getQueue());
    }

    private static long[] recent(Library l) {
        // Returns the ids currently stored as recently played.
        return RecentSongStore.getInstance(l.home).getSongList();
    }
}
