/*
 * Robolectric tests of the tag editor, each starting from one MP3 added to the media store as
 * "track01" by "unknown" on "unknown", year 2011. open() navigates to the editor for that song and
 * waits until its fields are filled. Tests then type into the fields, optionally pick artwork or
 * suggestions, save from the toolbar, and wait for the editor to leave the top. Afterwards they
 * compare the tags read back with jaudiotagger and the media store row flattened by row().
 * renamed() is the artist-title file name that saving with the rename switch on produces.
 */
package com.nortaria.android.fragment.metatag;

import android.graphics.Color;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.nortaria.android.R;
import com.nortaria.android.controller.music.LocalMusicInfoController;
import com.nortaria.android.fragment.base.RecyclerViewFragmentBase;
import com.nortaria.android.host.HostMedia;
import com.nortaria.android.models.LocalMusic;
import com.nortaria.android.testing.ITunesAlbums;
import com.nortaria.android.testing.Library;
import com.nortaria.android.testing.Mp3Files;
import com.nortaria.android.testing.Ticking;
import com.nortaria.android.testing.Wait;
import com.nortaria.android.utils.NaviUtils;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FragmentTagEditorTest {

    private Library mLib;
    /**
     * The file as first written; tests that turn renaming off, or where the rename cannot happen,
     * read their tags back from this path.
     */
    private File mFile;
    /**
     * Media store id returned by Mp3Files.add; row() and open() find the song by it.
     */
    private long mSong;

    @Before
    public void setUp() throws Exception {
        mLib = Library.open();
        mFile = Mp3Files.write(new File(HostMedia.musicDirectory(), "track01.mp3"), 2000, null, null, null);
        // The seeded title "track01" is what open() waits for, and the year 2011 is what the
        // invalid-year test expects to survive in the media store.
        mSong = Mp3Files.add(mLib.home, mFile, "track01", "unknown", "unknown", 2011, 2000);
    }

    @Test
    public void editedTagsAndSearchedArtworkGoIntoTheFileAndTheMediaStore() throws Exception {
        // Gives the artwork search a matching album for the artist typed below.
        ITunesAlbums.add("Cora Vale", "Late Set", Color.BLUE);
        FragmentTagEditor editor = open();
        type(editor, R.id.edtTitle, "Blue Hour");
        AutoCompleteTextView artist = (AutoCompleteTextView) editor.getView().findViewById(R.id.edtArtist);
        // A partial text is typed first so the suggestion list fills; the wait then checks that
        // the adapter offers the full name before it is typed.
        artist.setText("cor");
        Wait.until("artist suggestions", () -> names(artist.getAdapter()).contains("Cora Vale"));
        artist.setText("Cora Vale");
        type(editor, R.id.edtAlbum, "Late Set");
        type(editor, R.id.edtYear, "2019");
        AutoCompleteTextView genre = (AutoCompleteTextView) editor.getView().findViewById(R.id.edtGenre);
        // Same pattern as the artist: "ja" must bring up "Jazz" among the genre suggestions.
        genre.setText("ja");
        Wait.until("genre suggestions", () -> names(genre.getAdapter()).contains("Jazz"));
        genre.setText("Jazz");

        editor.getView().findViewById(R.id.btnImageSearch).performClick();
        FragmentImageSearch search = mLib.top(FragmentImageSearch.class);
        FragmentImageSearchiTunes itunes = mLib.openTab(search, "iTunes", FragmentImageSearchiTunes.class);
        RecyclerView results = ((RecyclerViewFragmentBase) itunes).getRecyclerView();
        Wait.until("iTunes results", () -> results.getChildCount() > 1);
        results.getChildAt(1).performClick(); // below the ad banner
        // Picking a result is expected to return to the editor rather than stay on the search
        // screen.
        mLib.top(FragmentTagEditor.class);

        assertTrue(editor.getToolbar().getMenu().performIdentifierAction(R.id.action_save, 0));
        // Saving finishes after the click returns, so the test waits for the editor to leave the
        // top before reading the file or the row.
        Ticking.until("editor closed", () -> !(mLib.top() instanceof FragmentTagEditor));

        // The rename switch is left as it opens here, and the saved file is read back under the
        // artist-title name.
        Tag tag = AudioFileIO.read(renamed()).getTag();
        assertEquals("Blue Hour", tag.getFirst(FieldKey.TITLE));
        assertEquals("Cora Vale", tag.getFirst(FieldKey.ARTIST));
        assertEquals("Late Set", tag.getFirst(FieldKey.ALBUM));
        assertEquals("Jazz", tag.getFirst(FieldKey.GENRE));
        assertEquals("2019", tag.getFirst(FieldKey.YEAR));
        assertTrue(tag.getFirstArtwork().getBinaryData().length > 0);
        // The media store row carries the new tags and now points at the renamed path.
        assertEquals("Blue Hour|Cora Vale|Late Set|2019|" + renamed().getAbsolutePath(), row());
    }

    @Test
    public void anInvalidYearIsNotWrittenToTheMediaStoreAndZeroGoesIntoTheFile() throws Exception {
        FragmentTagEditor editor = open();
        // The year field is filled from the song's media store row.
        assertEquals("2011", ((EditText) editor.getView().findViewById(R.id.edtYear)).getText().toString());
        ((android.support.v7.widget.SwitchCompat) editor.getView().findViewById(R.id.switchRename)).setChecked(false);
        // "19x9" is not a number: the expected outcome is year "0" in the file while the media
        // store keeps 2011 and the old path.
        type(editor, R.id.edtYear, "19x9");
        assertTrue(editor.getToolbar().getMenu().performIdentifierAction(R.id.action_save, 0));
        Ticking.until("editor closed", () -> !(mLib.top() instanceof FragmentTagEditor));

        assertEquals("0", AudioFileIO.read(mFile).getTag().getFirst(FieldKey.YEAR));
        assertEquals("track01|unknown|unknown|2011|" + mFile.getAbsolutePath(), row());
    }

    @Test
    public void renamingOntoAnotherSongsFileKeepsThatFile() throws Exception {
        // Another song's file already sits at the rename target; its length is recorded to prove
        // the save leaves it unchanged.
        File other = Mp3Files.write(renamed(), 5000, null, null, null);
        long length = other.length();
        FragmentTagEditor editor = open();
        type(editor, R.id.edtTitle, "Blue Hour");
        type(editor, R.id.edtArtist, "Cora Vale");
        assertTrue(editor.getToolbar().getMenu().performIdentifierAction(R.id.action_save, 0));
        Ticking.until("editor closed", () -> !(mLib.top() instanceof FragmentTagEditor));

        // The occupied target is neither overwritten nor taken: the row keeps the original path
        // and the new title is written into the original file.
        assertEquals(length, other.length());
        assertEquals("Blue Hour|Cora Vale|unknown|2011|" + mFile.getAbsolutePath(), row());
        assertEquals("Blue Hour", AudioFileIO.read(mFile).getTag().getFirst(FieldKey.TITLE));
    }

    @Test
    public void theGenreShowsInTheEditorAfterTheSongWasLoadedForPlayback() throws Exception {
        Library.addGenre(mLib.home, "Ambient", mSong);
        List<LocalMusic> loaded = new ArrayList<>();
        // BASIC info for the song is loaded first through LocalMusicInfoController, with the
        // callback collecting the result; the editor opened afterwards must still show the genre
        // that was added.
        new LocalMusicInfoController(LocalMusicInfoController.InfoLevel.BASIC, loaded::add).load(mSong);
        Wait.until("basic info loaded", () -> !loaded.isEmpty());

        FragmentTagEditor editor = open();
        assertEquals("Ambient", ((EditText) editor.getView().findViewById(R.id.edtGenre)).getText().toString());
    }

    private FragmentTagEditor open() {
        // Waits for the title field to show the seeded title, so every caller starts from fields
        // already filled from mSong's row.
        NaviUtils.showEditTagView(mLib.home, mSong);
        FragmentTagEditor editor = mLib.top(FragmentTagEditor.class);
        EditText title = (EditText) editor.getView().findViewById(R.id.edtTitle);
        Wait.until("song loaded", () -> "track01".equals(title.getText().toString()));
        return editor;
    }

    /**
     * Sets the text directly, without key events, so no suggestion popup is involved.
     */
    private static void type(FragmentTagEditor editor, int id, String text) {
        ((EditText) editor.getView().findViewById(id)).setText(text);
    }

    private File renamed() {
        return new File(HostMedia.musicDirectory(), "Cora Vale-Blue Hour.mp3");
    }

    private String row() {
        // Joins title, artist, album, year and path of mSong's row with "|" so one assertion
        // covers all five; the row must exist, since moveToFirst is not checked.
        android.database.Cursor c = mLib.home.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
                        MediaStore.Audio.Media.YEAR, MediaStore.Audio.Media.DATA},
                MediaStore.Audio.Media._ID + "=?", new String[]{String.valueOf(mSong)}, null);
        c.moveToFirst();
        String s = c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2) + "|" + c.getInt(3) + "|" + c.getString(4);
        c.close();
        return s;
    }

    private static List<String> names(ListAdapter adapter) {
        List<String> names = new ArrayList<>();
        // A null adapter gives an empty list, so a wait on suggestions keeps waiting instead of
        // throwing before the adapter is set.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            names.add(String.valueOf(adapter.getItem(i)));
        }
        return names;
    }
}
