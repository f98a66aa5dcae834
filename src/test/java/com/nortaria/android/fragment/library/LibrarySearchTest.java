/*
 * One Robolectric test of library search, opened from the Songs tab menu. It types three keywords
 * into the SearchView, checks the section headers and rows that each keyword lists, and follows a
 * hit: an album opens its song list, an artist opens its screen, and a song plays from its row's
 * menu. After each back press the search fragment and its SearchView are looked up again rather
 * than reused.
 */
package com.nortaria.android.fragment.library;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;

import com.nortaria.android.R;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.testing.Library;
import com.nortaria.android.testing.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LibrarySearchTest {

    @Test
    public void aKeywordFindsArtistsAlbumsAndSongsAndATapOpensOrPlaysThem() throws Exception {
        Library l = Library.open();
        l.openTab("Songs", FragmentLibraryAllSongs.class);
        shadowOf(l.home).clickMenuItem(R.id.menu_search);
        FragmentLibrarySearch search = l.top(FragmentLibrarySearch.class);
        // The SearchView sits in the activity's window, not in the fragment's view, so it is found
        // from the decor view.
        SearchView box = Library.find(l.home.getWindow().getDecorView(), SearchView.class);

        // "Bell" is in an album and a song, "Cora" in an artist
        box.setQuery("bell", false);
        // Settling lets the filtered results bind before the rows are read.
        l.settle();
        RecyclerView list = search.getRecyclerView();
        // txtLabel1 holds the section headers; no artist matches this keyword, so only Albums and
        // Songs appear, and the lowercase query still matches the capitalised titles.
        assertEquals(Arrays.asList("Albums", "Songs"), Library.texts(list, R.id.txtLabel1));
        assertEquals(Arrays.asList("Bells", "Northern Bells"), Library.texts(list, R.id.txtTitle));
        Library.row(list, R.id.txtTitle, "Bells").performClick();
        RecyclerView album = l.top(FragmentLibraryAlbumSongs.class).getRecyclerView();
        // Opening the album hit shows only that album's songs.
        assertEquals(Arrays.asList("Northern Bells"), Library.texts(album, R.id.txtTitle));
        l.home.onBackPressed();

        search = l.top(FragmentLibrarySearch.class);
        box = Library.find(l.home.getWindow().getDecorView(), SearchView.class);
        box.setQuery("Cora", false);
        l.settle();
        list = search.getRecyclerView();
        assertEquals(Arrays.asList("Artists"), Library.texts(list, R.id.txtLabel1));
        Library.row(list, R.id.txtTitle, "Cora Vale").performClick();
        // top confirms that the artist screen is now in front.
        FragmentLibraryArtist artist = l.top(FragmentLibraryArtist.class);
        l.home.onBackPressed();

        // a song plays from its row's menu
        search = l.top(FragmentLibrarySearch.class);
        box = Library.find(l.home.getWindow().getDecorView(), SearchView.class);
        box.setQuery("train", false);
        l.settle();
        list = search.getRecyclerView();
        assertEquals(Arrays.asList("Night Train"), Library.texts(list, R.id.txtTitle));
        // The song row's submenu button opens a menu, and choose picks the play action from it.
        Library.row(list, R.id.txtTitle, "Night Train").findViewById(R.id.btnSubmenu).performClick();
        l.choose(R.id.action_music_play);
        // songs[4] is Night Train, and playback starts after a delay, so the test waits for it.
        Wait.until("playing Night Train", () -> MusicUtils.getCurrentAudioId() == l.songs[4]);
    }
}
