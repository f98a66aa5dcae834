/*
 * Robolectric tests of the artwork search screen, driven through the UI from a fresh Library
 * opened in setUp. The first test seeds two MP3 files of one album and fake iTunes albums, picks a
 * result, then polls the media store's album-art table and the files' tags until the picked green
 * image shows up in both. The second opens the Web tab from NaviUtils.showArtworkSearch and checks
 * the query of the URL the WebView last loaded. The third resets the ImageSearchDailyLimitChecker
 * singleton and checks that picks are counted under today's preference key only.
 */
package com.nortaria.android.fragment.metatag;

import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;

import com.nortaria.android.R;
import com.nortaria.android.controller.image.ImageSearchDailyLimitChecker;
import com.nortaria.android.fragment.base.RecyclerViewFragmentBase;
import com.nortaria.android.fragment.library.FragmentLibraryAlbum;
import com.nortaria.android.fragment.library.FragmentLibraryAlbumSongs;
import com.nortaria.android.host.HostMedia;
import com.nortaria.android.testing.ITunesAlbums;
import com.nortaria.android.testing.Library;
import com.nortaria.android.testing.Mp3Files;
import com.nortaria.android.testing.Ticking;
import com.nortaria.android.utils.NaviUtils;
import com.nortaria.android.utils.PreferenceUtils;
import com.nortaria.library.utils.DateUtils;

import org.jaudiotagger.audio.AudioFileIO;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FragmentImageSearchTest {

    /**
     * Rebuilt by setUp before every test; its home activity is the context for navigation, the
     * content resolver and preferences.
     */
    private Library mLib;

    @Before
    public void setUp() throws Exception {
        mLib = Library.open();
    }

    @Test
    public void theITunesArtworkPickedForAnAlbumBecomesItsArtAndGoesIntoItsFiles() throws Exception {
        File dir = new File(HostMedia.musicDirectory(), "Harbor");
        // Both files go into one folder and are added with the same artist and album, so the
        // library shows one album row with two songs and the artwork must reach both files.
        File one = Mp3Files.write(new File(dir, "one.mp3"), 2000, null, null, null);
        File two = Mp3Files.write(new File(dir, "two.mp3"), 2000, null, null, null);
        Mp3Files.add(mLib.home, one, "One", "Ada Harbor", "Harbor Lights", 2020, 2000);
        Mp3Files.add(mLib.home, two, "Two", "Ada Harbor", "Harbor Lights", 2020, 2000);
        // Only the first fake album matches the album's artist, which is what the item-count check
        // below relies on.
        ITunesAlbums.add("Ada Harbor", "Harbor Lights", Color.GREEN);
        ITunesAlbums.add("Cora Vale", "Late Set", Color.BLUE);

        RecyclerView albums = mLib.openTab("Albums", FragmentLibraryAlbum.class).getRecyclerView();
        Library.row(albums, R.id.txtLabel1, "Harbor Lights").performClick();
        FragmentLibraryAlbumSongs album = mLib.top(FragmentLibraryAlbumSongs.class);
        // performIdentifierAction returns true only when the menu item was handled, so a missing
        // or disabled download item fails here.
        assertTrue(album.getToolbar().getMenu().performIdentifierAction(R.id.menu_music_artwork_download, 0));
        FragmentImageSearch search = mLib.top(FragmentImageSearch.class);
        FragmentImageSearchiTunes itunes = mLib.openTab(search, "iTunes", FragmentImageSearchiTunes.class);
        RecyclerView results = ((RecyclerViewFragmentBase) itunes).getRecyclerView();
        // More than one child is needed because the child at position 0 is the ad banner, not a
        // result.
        Ticking.until("iTunes results", () -> results.getChildCount() > 1);
        assertEquals("the ad banner and the one album of the artist", 2, results.getAdapter().getItemCount());
        // Child 1 is the first search result, here the single "Harbor Lights" album.
        results.getChildAt(1).performClick();
        // The pick is expected to close the search screen and leave the album's song list on top
        // again.
        mLib.top(FragmentLibraryAlbumSongs.class);

        long albumId = albumId("Harbor Lights");
        // The art row is entered after the pick returns, so it is polled rather than read once.
        Ticking.until("album art entered", () -> albumArt(albumId) != null);
        android.graphics.Bitmap art = android.graphics.BitmapFactory.decodeFile(albumArt(albumId));
        // The centre pixel is sampled and compared with loose bounds (green above 240, red and
        // blue below 16) so re-encoding of the pure green image still passes.
        int pixel = art.getPixel(art.getWidth() / 2, art.getHeight() / 2);
        assertTrue(Integer.toHexString(pixel), Color.green(pixel) > 240 && Color.red(pixel) < 16 && Color.blue(pixel) < 16);
        Ticking.until("artwork in both files", () -> hasArtwork(one) && hasArtwork(two));
    }

    @Test
    public void theWebTabOpensTheImageSearchPageForArtistAndTitle() throws Exception {
        NaviUtils.showArtworkSearch(mLib.home, "Blue Hour", "Cora Vale", (thumb, full) -> { });
        FragmentImageSearch search = mLib.top(FragmentImageSearch.class);
        FragmentImageSearchWebView web = mLib.openTab(search, "Web", FragmentImageSearchWebView.class);
        WebView view = (WebView) web.getView().findViewById(R.id.webView);
        Uri loaded = Uri.parse(shadowOf(view).getLastLoadedUrl());
        assertEquals("www.bing.com", loaded.getHost());
        assertEquals("Cora Vale-Blue Hour", loaded.getQueryParameter("q"));
    }

    @Test
    public void eachPickCountsTowardsTheDailyLimitOfTheDay() throws Exception {
        // The singleton is cleared through reflection so getInstance below builds a new checker
        // that reads the preferences set here, not state kept from an earlier test in the same
        // process.
        Field instance = ImageSearchDailyLimitChecker.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Another day's picks don't count today.
        PreferenceUtils.set(mLib.home, "ImageSearchDaily:19990101", 9);
        ImageSearchDailyLimitChecker limit = ImageSearchDailyLimitChecker.getInstance();
        // Worked count with a limit of 5: four increases leave the checker under the limit and the
        // fifth reaches it; the 9 stored under the older date adds nothing.
        for (int i = 0; i < limit.getDailyLimit() - 1; i++) {
            limit.increase();
        }
        assertTrue(limit.isUnderLimit());
        limit.increase();
        assertFalse(limit.isUnderLimit());
        // The stored count under today's key equals the number of increases, which shows that the
        // limit is 5 here and that the old key was not summed in.
        assertEquals(5, PreferenceUtils.get(mLib.home, "ImageSearchDaily:" + DateUtils.getTodayString(), 0));
    }

    private long albumId(String name) {
        // Looks up the album id of the first song whose ALBUM column equals the name; the result
        // of moveToFirst is not checked, so at least one matching song must exist.
        Cursor c = mLib.home.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.ALBUM_ID}, MediaStore.Audio.Media.ALBUM + "=?", new String[]{name}, null);
        c.moveToFirst();
        long id = c.getLong(0);
        c.close();
        return id;
    }

    private String albumArt(long albumId) {
        // Returns null both for a null cursor and for no art row yet, which lets Ticking.until
        // poll it until the art is entered.
        Cursor c = mLib.home.getContentResolver().query(Uri.parse("content://media/external/audio/albumart"),
                new String[]{MediaStore.MediaColumns.DATA}, "album_id=?", new String[]{String.valueOf(albumId)}, null);
        String path = c != null && c.moveToFirst() ? c.getString(0) : null;
        if (c != null) {
            c.close();
        }
        return path;
    }

    private static boolean hasArtwork(File f) throws Exception {
        // A file with no tag at all counts as having no artwork instead of throwing.
        return AudioFileIO.read(f).getTag() != null && AudioFileIO.read(f).getTag().getFirstArtwork() != null;
    }
}
