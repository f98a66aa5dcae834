/*
 * Robolectric tests of selecting several songs in the Songs tab and running an action from the bar
 * that appears. One test adds checked songs to the play queue and then deletes others through the
 * confirm dialog, checking the rows, the media store ids and the file on disk. The other cancels a
 * delete and checks that nothing is removed and the selection stays.
 */
package com.nortaria.android.fragment.library;

import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;

import com.nortaria.android.R;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.testing.Library;
import com.nortaria.android.testing.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Songs checked in the Songs tab (long press, then taps) and an action of the bar that shows. */
@RunWith(RobolectricTestRunner.class)
public class SongMultiSelectTest {

    @Test
    public void checkedSongsGoToTheQueueAndAreDeleted() throws Exception {
        Library l = Library.open();
        FragmentLibraryAllSongs songs = l.openTab("Songs", FragmentLibraryAllSongs.class);
        RecyclerView list = songs.getRecyclerView();
        Library.row(list, R.id.txtTitle, "Salt Road").performClick();
        // A plain tap plays Salt Road (songs[1]) and fills the queue; before keeps that queue so
        // the appended part can be compared.
        Wait.until("playing Salt Road", () -> MusicUtils.getCurrentAudioId() == l.songs[1]);
        long[] before = MusicUtils.getQueue();

        // add to queue: the checked songs go to the end of the queue, in list order
        Library.row(list, R.id.txtTitle, "Night Train").performLongClick();
        // Once the long press has started a selection, a plain tap checks the row instead of
        // playing it.
        Library.row(list, R.id.txtTitle, "Blue Hour").performClick();
        l.clickActionItem(songs, R.id.menu_music_add_queue);
        long[] queue = MusicUtils.getQueue();
        assertEquals(before.length + 2, queue.length);
        // The appended ids follow list order, so Blue Hour (songs[3]) comes before Night Train
        // (songs[4]) even though Night Train was checked first.
        assertArrayEquals(new long[]{l.songs[3], l.songs[4]}, Arrays.copyOfRange(queue, before.length, queue.length));
        // Adding to the queue leaves the playing song unchanged.
        assertEquals(l.songs[1], MusicUtils.getCurrentAudioId());

        // delete: after the confirmation the rows, the media store entries and the files go
        File blue = new File(l.jazzFolder, "blue_hour.wav");
        // The file is checked before the delete so that the last assertion proves the delete
        // removed it.
        assertTrue(blue.exists());
        Library.row(list, R.id.txtTitle, "Blue Hour").performLongClick();
        Library.row(list, R.id.txtTitle, "First Light").performClick();
        l.clickActionItem(songs, R.id.menu_music_delete);
        // The delete runs only after the confirmation dialog is accepted.
        l.confirm();
        assertEquals(Arrays.asList("Night Train", "Northern Bells", "Salt Road"), Library.texts(list, R.id.txtTitle));
        // First Light (songs[0]) and Blue Hour (songs[3]) are gone, leaving the other ids in
        // ascending _ID order.
        assertEquals(Arrays.asList(l.songs[1], l.songs[2], l.songs[4]), storedSongs(l));
        assertFalse(blue.exists());
    }

    @Test
    public void cancellingTheDeleteKeepsSongsAndSelection() throws Exception {
        Library l = Library.open();
        FragmentLibraryAllSongs songs = l.openTab("Songs", FragmentLibraryAllSongs.class);
        RecyclerView list = songs.getRecyclerView();
        Library.row(list, R.id.txtTitle, "Blue Hour").performLongClick();
        l.clickActionItem(songs, R.id.menu_music_delete);
        // The negative button dismisses the dialog without deleting.
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        l.settle();
        // All five sample songs are still stored.
        assertEquals(5, storedSongs(l).size());
        // The one song checked before the cancel stays selected.
        assertEquals(1, songs.getAdapter().getSelectedItemCount());
    }

    /**
     * Returns the _ID of every row in the external audio table, sorted ascending, as the source of
     * truth for deletions.
     */
    static java.util.List<Long> storedSongs(Library l) {
        Cursor c = l.home.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID}, null, null, MediaStore.Audio.Media._ID);
        java.util.List<Long> ids = new java.util.ArrayList<>();
        while (c.moveToNext()) {
            ids.add(c.getLong(0));
        }
        c.close();
        return ids;
    }
}
