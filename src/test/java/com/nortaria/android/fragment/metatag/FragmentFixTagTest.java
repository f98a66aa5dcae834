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

    @Test
    public void koreanTagsReadAsLatin1AreFixedInThePreviewAndWrittenToTheFile() throws Exception {
        Library lib = Library.open();
        // An old player wrote EUC-KR bytes into ISO-8859-1 text frames; the scanner read them as Latin-1.
        File file = Mp3Files.write(new File(HostMedia.musicDirectory(), "autumn.mp3"), 2000, "가을 노래", "하늘", "EUC-KR");
        String garbledTitle = new String("가을 노래".getBytes("EUC-KR"), "ISO-8859-1");
        String garbledArtist = new String("하늘".getBytes("EUC-KR"), "ISO-8859-1");
        long id = Mp3Files.add(lib.home, file, garbledTitle, garbledArtist, "", 2015, 2000);

        NaviUtils.showTagFixer(lib.home);
        FragmentFixTagSelectSongs select = lib.top(FragmentFixTagSelectSongs.class);
        RecyclerView songs = ((RecyclerViewFragmentBase) select).getRecyclerView();
        Ticking.until("songs listed", () -> Library.texts(songs, R.id.txtTitle).contains(garbledArtist + "-" + garbledTitle));
        Library.row(songs, R.id.txtTitle, garbledArtist + "-" + garbledTitle).performClick();
        lib.settle();
        FragmentFixTagPreview preview = preview(lib, select, "Korean (EUC-KR)");
        assertEquals(Arrays.asList("하늘-가을 노래"), Library.texts(preview.getRecyclerView(), R.id.txtTitle));
        assertTrue(preview.getToolbar().getMenu().performIdentifierAction(R.id.action_save, 0));
        Ticking.until("back home", () -> !(lib.top() instanceof FragmentFixTagPreview));

        Tag tag = AudioFileIO.read(file).getTag();
        assertEquals("가을 노래", tag.getFirst(FieldKey.TITLE));
        assertEquals("하늘", tag.getFirst(FieldKey.ARTIST));
        android.database.Cursor c = lib.home.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST},
                MediaStore.Audio.Media._ID + "=?", new String[]{String.valueOf(id)}, null);
        assertTrue(c.moveToFirst());
        assertEquals("가을 노래|하늘", c.getString(0) + "|" + c.getString(1));
        c.close();
    }

    @Test
    public void aSecondPreviewWithAnotherCharsetDecodesTheTagsAsRead() throws Exception {
        Library lib = Library.open();
        File file = Mp3Files.write(new File(HostMedia.musicDirectory(), "autumn.mp3"), 2000, "가을 노래", "하늘", "EUC-KR");
        String garbledTitle = new String("가을 노래".getBytes("EUC-KR"), "ISO-8859-1");
        String garbledArtist = new String("하늘".getBytes("EUC-KR"), "ISO-8859-1");
        Mp3Files.add(lib.home, file, garbledTitle, garbledArtist, "", 2015, 2000);

        NaviUtils.showTagFixer(lib.home);
        FragmentFixTagSelectSongs select = lib.top(FragmentFixTagSelectSongs.class);
        RecyclerView songs = ((RecyclerViewFragmentBase) select).getRecyclerView();
        Ticking.until("songs listed", () -> Library.texts(songs, R.id.txtTitle).contains(garbledArtist + "-" + garbledTitle));
        Library.row(songs, R.id.txtTitle, garbledArtist + "-" + garbledTitle).performClick();
        lib.settle();
        preview(lib, select, "Japanese (Shift_JIS)");
        lib.home.onBackPressed();
        lib.top(FragmentFixTagSelectSongs.class);

        FragmentFixTagPreview preview = preview(lib, select, "Korean (EUC-KR)");
        assertEquals(Arrays.asList("하늘-가을 노래"), Library.texts(preview.getRecyclerView(), R.id.txtTitle));
    }

    private static FragmentFixTagPreview preview(Library lib, FragmentFixTagSelectSongs select, String charset) {
        assertTrue(select.getToolbar().getMenu().performIdentifierAction(R.id.action_next, 0));
        AlertDialog charsets = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(charsets).clickOnItem(Arrays.asList(lib.home.getResources().getStringArray(R.array.charset_names)).indexOf(charset));
        FragmentFixTagPreview preview = lib.top(FragmentFixTagPreview.class);
        lib.settle();
        return preview;
    }
}
