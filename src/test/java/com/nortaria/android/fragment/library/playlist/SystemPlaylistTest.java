package com.nortaria.android.fragment.library.playlist;

import android.support.v7.widget.RecyclerView;

import com.nortaria.android.R;
import com.nortaria.android.controller.musicutils.MusicUtils;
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
        RecyclerView playlists = l.openTab("Playlists", FragmentLibraryPlaylist.class).getRecyclerView();
        Library.row(playlists, R.id.txtTitle, "Last added").performClick();
        RecyclerView songs = l.top(FragmentLibrarySystemPlaylistSongs.class).getRecyclerView();
        assertEquals(Arrays.asList("First Light", "Salt Road", "Northern Bells", "Blue Hour", "Night Train"),
                Library.texts(songs, R.id.txtTitle));
        Library.row(songs, R.id.txtTitle, "Salt Road").performClick();
        Wait.until("playing Salt Road", () -> MusicUtils.getCurrentAudioId() == l.songs[1]);
        assertArrayEquals(l.songs, MusicUtils.getQueue());

    }
}
