/*
 * Robolectric tests of the tag repair screens on an MP3 whose Korean tags were written as EUC-KR
 * bytes. The media store holds that title and artist as the Latin-1 misreading that garbled
 * produces. A test opens the tag repair screens, selects the song by its garbled row, chooses a
 * charset in the dialog and reads the preview; saving must write the Korean text both to the
 * file's tags and to the media store row. setUp writes the file and registers it, keeping both the
 * file and its id for the checks.
 */
package com.nortaria.android.fragment.metatag;

import android.app.AlertDialog;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;

import com.nortaria.android.R;
import com.nortaria.android.fragment.base.RecyclerViewFragmentBase;
import com.nortaria.android.host.HostMedia;
import com.nortaria.android.testing.Library;
import com.nortaria.android.testing.Mp3Files;
import com.nortaria.android.testing.Ticking;
import com.nortaria.android.utils.NaviUtils;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FragmentFixTagTest {

    /**
     * Opened fresh in setUp, together with the song written for it.
     */
    private Library mLib;
    /**
     * The MP3 written in setUp; its tags are read back with AudioFileIO after saving.
     */
    private File mFile;
    /**
     * The media store id of that song, used to query its stored title and artist.
     */
    private long mId;

    @Before
    public void setUp() throws Exception {
        mLib = Library.open();
        // An old player wrote EUC-KR bytes into ISO-8859-1 text frames; the scanner read them as Latin-1.
        mFile = Mp3Files.write(new File(HostMedia.musicDirectory(), "autumn.mp3"), 2000, "가을 노래", "하늘", "EUC-KR");
        // The title and artist are registered in the garbled Latin-1 form, as the scanner would
        // have read them.
        mId = Mp3Files.add(mLib.home, mFile, garbled("가을 노래"), garbled("하늘"), "", 2015, 2000);
    }

    @Test
    public void koreanTagsReadAsLatin1AreFixedInThePreviewAndWrittenToTheFile() throws Exception {
        FragmentFixTagPreview preview = preview(selectTheSong(), "Korean (EUC-KR)");
        // Decoding as EUC-KR turns the row, shown as artist-title, back into the Korean text.
        assertEquals(Arrays.asList("하늘-가을 노래"), Library.texts(preview.getRecyclerView(), R.id.txtTitle));
        // performIdentifierAction returns true only when the save item was handled.
        assertTrue(preview.getToolbar().getMenu().performIdentifierAction(R.id.action_save, 0));
        // Saving finishes in the background, so the test ticks until the preview has left the top.
        Ticking.until("back home", () -> !(mLib.top() instanceof FragmentFixTagPreview));

        Tag tag = AudioFileIO.read(mFile).getTag();
        assertEquals("가을 노래", tag.getFirst(FieldKey.TITLE));
        assertEquals("하늘", tag.getFirst(FieldKey.ARTIST));
        android.database.Cursor c = mLib.home.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST},
                MediaStore.Audio.Media._ID + "=?", new String[]{String.valueOf(mId)}, null);
        assertTrue(c.moveToFirst());
        // The media store row now holds the Korean title and artist as well.
        assertEquals("가을 노래|하늘", c.getString(0) + "|" + c.getString(1));
        c.close();
    }

    @Test
    public void aSecondPreviewWithAnotherCharsetDecodesTheTagsAsRead() throws Exception {
        FragmentFixTagSelectSongs select = selectTheSong();
        preview(select, "Japanese (Shift_JIS)");
        mLib.home.onBackPressed();
        mLib.top(FragmentFixTagSelectSongs.class);

        FragmentFixTagPreview preview = preview(select, "Korean (EUC-KR)");
        assertEquals(Arrays.asList("하늘-가을 노래"), Library.texts(preview.getRecyclerView(), R.id.txtTitle));
    }

    /** Opens the tag fixer and selects the song. */
    private FragmentFixTagSelectSongs selectTheSong() throws Exception {
        NaviUtils.showTagFixer(mLib.home);
        FragmentFixTagSelectSongs select = mLib.top(FragmentFixTagSelectSongs.class);
        RecyclerView songs = ((RecyclerViewFragmentBase) select).getRecyclerView();
        // The song row reads artist-title, built from the garbled strings that the media store
        // holds.
        String row = garbled("하늘") + "-" + garbled("가을 노래");
        // The song list fills after it opens, so the test ticks until the garbled row appears.
        Ticking.until("songs listed", () -> Library.texts(songs, R.id.txtTitle).contains(row));
        Library.row(songs, R.id.txtTitle, row).performClick();
        mLib.settle();
        return select;
    }

    private FragmentFixTagPreview preview(FragmentFixTagSelectSongs select, String charset) {
        // The next action opens the charset choice dialog rather than the preview itself.
        assertTrue(select.getToolbar().getMenu().performIdentifierAction(R.id.action_next, 0));
        AlertDialog charsets = (AlertDialog) ShadowDialog.getLatestDialog();
        // The item index is found by name in R.array.charset_names, so the test follows the
        // array's order; a missing name gives -1.
        shadowOf(charsets).clickOnItem(Arrays.asList(mLib.home.getResources().getStringArray(R.array.charset_names)).indexOf(charset));
        FragmentFixTagPreview preview = mLib.top(FragmentFixTagPreview.class);
        mLib.settle();
        return preview;
    }

    private static String garbled(String text) throws Exception {
        // Encodes the text as EUC-KR and reads every byte back as one ISO-8859-1 character, so a
        // two-byte Hangul syllable becomes two Latin-1 characters.
        return new String(text.getBytes("EUC-KR"), "ISO-8859-1");
    }
}
