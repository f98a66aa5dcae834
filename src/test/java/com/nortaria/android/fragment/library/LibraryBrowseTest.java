/*
 * Robolectric tests that browse the media library prepared by Library.open: the album, artist,
 * genre and folder lists and the songs each one leads to. They also rename and delete a genre, and
 * open an album from an artist view laid over an open album. list() settles the library before
 * returning a fragment's RecyclerView, page() finds a tab page among a fragment's child fragments,
 * and genreOf() reads a song's genre from MediaStore. genresOfSongs() lists the genres in the
 * order of mLib.songs, which the rename and delete assertions depend on.
 */
package com.nortaria.android.fragment.library;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.database.Cursor;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.nortaria.android.R;
import com.nortaria.android.fragment.base.FragmentBase;
import com.nortaria.android.fragment.base.RecyclerViewFragmentBase;
import com.nortaria.android.testing.Library;
import com.nortaria.android.utils.NaviUtils;
import com.nortaria.android.testing.Wait;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryBrowseTest {

    /**
     * Opened afresh by setUp for every test, so a genre renamed in one test is not seen by
     * another.
     */
    private Library mLib;

    @Before
    public void setUp() throws Exception {
        mLib = Library.open();
    }

    @Test
    public void albumArtistGenreAndFolderEachListTheirSongs() {
        RecyclerView albums = mLib.openTab("Albums", FragmentLibraryAlbum.class).getRecyclerView();
        View morning = Library.row(albums, R.id.txtLabel1, "Morning Tide");
        // The album row's artwork must have a red centre pixel, as read by centre().
        Wait.until("album artwork", () -> centre(morning.findViewById(R.id.picView)) == Color.RED);
        Library.row(albums, R.id.txtLabel1, "Morning Tide").performClick();
        RecyclerView songs = list(mLib.top(FragmentLibraryAlbumSongs.class));
        assertEquals(Arrays.asList("First Light", "Salt Road"), Library.texts(songs, R.id.txtTitle));
        // Going back pops the song list so the next tab can be opened from the library view.
        back();

        RecyclerView artists = mLib.openTab("Artists", FragmentLibraryArtistList.class).getRecyclerView();
        Library.row(artists, R.id.txtTitle, "Cora Vale").performClick();
        FragmentLibraryArtist artist = mLib.top(FragmentLibraryArtist.class);
        // The artist's songs are a child page of the artist view, found with page() rather than
        // mLib.top().
        assertEquals(Arrays.asList("Blue Hour", "Night Train"), Library.texts(list(page(artist, FragmentLibraryArtistSongs.class)), R.id.txtTitle));
        RecyclerView artistAlbums = list(mLib.openTab(artist, "Albums", FragmentLibraryArtistAlbums.class));
        assertEquals(Arrays.asList("Late Set"), Library.texts(artistAlbums, R.id.txtLabel1));
        back();

        RecyclerView genres = mLib.openTab("Genres", FragmentLibraryGenre.class).getRecyclerView();
        Library.row(genres, R.id.txtTitle, "Jazz").performClick();
        assertEquals(Arrays.asList("Blue Hour", "Night Train"), Library.texts(list(mLib.top(FragmentLibraryGenreSongs.class)), R.id.txtTitle));
        back();

        RecyclerView folders = mLib.openTab("Folders", FragmentLibraryFolder.class).getRecyclerView();
        // Folders open inside the same list: Music shows its subfolder Jazz before its songs, and
        // opening Jazz then shows its two songs. Each step needs a settle before the same
        // RecyclerView is read again.
        Library.row(folders, R.id.txtTitle, "Music").performClick();
        mLib.settle();
        assertEquals(Arrays.asList("Jazz", "First Light", "Northern Bells", "Salt Road"), Library.texts(folders, R.id.txtTitle));
        Library.row(folders, R.id.txtTitle, "Jazz").performClick();
        mLib.settle();
        assertEquals(Arrays.asList("Blue Hour", "Night Train"), Library.texts(folders, R.id.txtTitle));
    }

    @Test
    public void renamingAGenreMovesItsSongsAndDeletingOneLeavesThemWithout() {
        RecyclerView genres = mLib.openTab("Genres", FragmentLibraryGenre.class).getRecyclerView();
        Library.row(genres, R.id.txtTitle, "Rock").performClick();
        mLib.top(FragmentLibraryGenreSongs.class);
        // Rename comes from Home's options menu while the Rock songs are on top.
        shadowOf(mLib.home).clickMenuItem(R.id.menu_music_rename);
        FragmentLibraryGenreRename rename = mLib.top(FragmentLibraryGenreRename.class);
        ((EditText) rename.getView().findViewById(R.id.edtNewName)).setText("Blues");
        rename.getView().findViewById(R.id.btnSave).performClick();
        // The rename is done once songs[0], a Rock song, reports Blues.
        Wait.until("renamed", () -> genreOf(mLib.songs[0]).equals("Blues"));
        mLib.settle();
        // Three songs were Rock and two Jazz, so the expected list is Blues three times and then
        // Jazz twice.
        assertEquals(Arrays.asList("Blues", "Blues", "Blues", "Jazz", "Jazz"), genresOfSongs());

        genres = mLib.openTab("Genres", FragmentLibraryGenre.class).getRecyclerView();
        Library.row(genres, R.id.txtTitle, "Jazz").performClick();
        mLib.top(FragmentLibraryGenreSongs.class);
        shadowOf(mLib.home).clickMenuItem(R.id.menu_music_delete);
        mLib.confirm();
        // genreOf gives an empty string for a song without a genre row, so the two Jazz songs now
        // read as "".
        assertEquals(Arrays.asList("Blues", "Blues", "Blues", "", ""), genresOfSongs());
        genres = mLib.openTab("Genres", FragmentLibraryGenre.class).getRecyclerView();
        // Jazz no longer appears in the genre list once it is deleted, and only Blues is left.
        assertEquals(Arrays.asList("Blues"), Library.texts(genres, R.id.txtTitle));
    }

    @Test
    public void anAlbumOpenedWhileAnotherAlbumIsOpenShowsItsOwnSongs() {
        RecyclerView albums = mLib.openTab("Albums", FragmentLibraryAlbum.class).getRecyclerView();
        Library.row(albums, R.id.txtLabel1, "Morning Tide").performClick();
        mLib.top(FragmentLibraryAlbumSongs.class);
        // the player's menu opens the playing song's artist over it, and one of the artist's albums
        Cursor c = mLib.home.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.ARTIST_ID}, MediaStore.Audio.Media._ID + "=?", new String[]{String.valueOf(mLib.songs[4])}, null);
        c.moveToFirst();
        NaviUtils.showArtistView(mLib.home, c.getLong(0), "Cora Vale");
        c.close();
        FragmentLibraryArtist artist = mLib.top(FragmentLibraryArtist.class);
        Library.row(list(mLib.openTab(artist, "Albums", FragmentLibraryArtistAlbums.class)), R.id.txtLabel1, "Late Set").performClick();

        // The album songs on top must be those of Late Set, not those of the Morning Tide list
        // still open underneath.
        assertEquals(Arrays.asList("Blue Hour", "Night Train"), Library.texts(list(mLib.top(FragmentLibraryAlbumSongs.class)), R.id.txtTitle));
    }

    private List<String> genresOfSongs() {
        List<String> names = new java.util.ArrayList<>();
        for (long id : mLib.songs) {
            names.add(genreOf(id));
        }
        return names;
    }

    private String genreOf(long songId) {
        // getContentUriForAudioId takes an int, so the song id is cast.
        Cursor c = mLib.home.getContentResolver().query(MediaStore.Audio.Genres.getContentUriForAudioId("external", (int) songId),
                new String[]{MediaStore.Audio.Genres.NAME}, null, null, null);
        // A song with no genre row reads as "".
        String name = c.moveToFirst() ? c.getString(0) : "";
        c.close();
        return name;
    }

    private void back() {
        mLib.home.onBackPressed();
        mLib.settle();
    }

    private RecyclerView list(FragmentBase f) {
        mLib.settle();
        return ((RecyclerViewFragmentBase) f).getRecyclerView();
    }

    /**
     * Returns the first child fragment of the type, and fails the test if none is attached.
     */
    private <T extends Fragment> T page(FragmentBase tabs, Class<T> c) {
        for (Fragment f : tabs.getChildFragmentManager().getFragments()) {
            if (c.isInstance(f)) {
                return c.cast(f);
            }
        }
        throw new AssertionError("no page " + c.getSimpleName());
    }

    /**
     * Fails the test unless the view shows a BitmapDrawable. It then returns the middle pixel; for
     * a 100x100 bitmap that is (50,50).
     */
    static int centre(View view) {
        Drawable d = ((ImageView) view).getDrawable();
        assertTrue("no picture: " + d, d instanceof BitmapDrawable);
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }
}
