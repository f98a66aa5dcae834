/*
 * Robolectric test of the ringtone editor: a 30-second selection is cut from a sample song, named
 * and saved through two dialogs, and then looked up in the media store and the ringtone list.
 * Dialog handling depends on ShadowDialog.getLatestDialog, so each step waits for the next dialog
 * to replace the one before it.
 */
package com.nortaria.android.fragment.ringtone;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.nortaria.android.R;
import com.nortaria.android.host.WavFiles;
import com.nortaria.android.testing.Library;
import com.nortaria.android.testing.Ticking;
import com.nortaria.android.utils.NaviUtils;
import com.nortaria.android.widget.ringtone.WaveformView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FragmentRingtoneEditorTest {

    @Test
    public void twoMarksCutASongIntoARingtoneThatIsEnteredAndListed() throws Exception {
        Library lib = Library.open();
        NaviUtils.showRingtoneMaker(lib.home, lib.songs[1]); // Salt Road, 4 minutes
        FragmentRingtoneEditor editor = lib.top(FragmentRingtoneEditor.class);
        WaveformView waveform = (WaveformView) editor.getView().findViewById(R.id.waveformView);
        // Positions and pixel conversions are only meaningful once the waveform has been
        // initialized from the decoded song.
        Ticking.until("waveform shown", waveform::isInitialized);
        assertTrue(waveform.maxPos() > 0);

        // Marks at 60 s and 90 s select a 30-second cut.
        waveform.setSelection(waveform.secondsToPixels(60.0), waveform.secondsToPixels(90.0));
        assertTrue(editor.getToolbar().getMenu().performIdentifierAction(R.id.action_save, 0));
        // The save action opens the name dialog, which is the latest dialog right after the click.
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.edtName)).setText("Salt Cut");
        ((android.support.v7.app.AlertDialog) name).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The next question is a different dialog than the name dialog; it is answered with the
        // negative button below, so the cut is not made the default.
        Ticking.until("asked to make it the default", () -> ShadowDialog.getLatestDialog() != name && ShadowDialog.getLatestDialog() != null);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Ticking.until("editor closed", () -> !(lib.top() instanceof FragmentRingtoneEditor));

        // MediaStore.Audio.Media.getContentUriForPath puts paths outside /storage (the host's) on the internal volume.
        Cursor c = lib.home.getContentResolver().query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_MUSIC},
                MediaStore.Audio.Media.TITLE + "=?", new String[]{"Salt Cut"}, null);
        assertTrue(c.moveToFirst());
        File cut = new File(c.getString(0));
        // The saved row is flagged as a ringtone and not as music.
        assertEquals("ringtone, not music", "1|0", c.getInt(1) + "|" + c.getInt(2));
        c.close();
        int ms = WavFiles.durationMs(cut);
        // the marks stand on whole pixels of the waveform, which fits the whole song to the view's width
        double pixelMs = waveform.pixelsToSeconds(1) * 1000;
        // Worked tolerance: with a pixel of 250 ms, any cut length within 350 ms of 30000 ms
        // passes, covering marks rounded to whole pixels plus 100 ms of slack.
        assertTrue("cut lasts " + ms + " ms, a pixel " + pixelMs, Math.abs(ms - 30000) < pixelMs + 100);

        NaviUtils.showRingtoneList(lib.home);
        RecyclerView list = lib.top(FragmentRingtoneList.class).getRecyclerView();
        // The list fills after it is shown, so the test waits for the new title among the row
        // labels.
        Ticking.until("listed", () -> Library.texts(list, R.id.txtLabel1).contains("Salt Cut"));
    }
}
