/*
 * Renames the Jazz folder through its row menu in the Folders tab. It then checks the disk and the
 * media store's DATA paths for the songs inside. The first test renames it and checks that the
 * folder, its files and its songs' paths move, and that the list shows the new name. The second
 * makes a folder named Blues first and checks that a rename to that name is refused and nothing
 * moves. paths reads the stored path of each media id in the order given.
 */
package com.nortaria.android.fragment.library;

import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.nortaria.android.R;
import com.nortaria.android.testing.Library;
import com.nortaria.android.testing.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FolderRenameTest {

    @Test
    public void renamingAFolderMovesItOnDiskAndItsSongsPaths() throws Exception {
        Library l = Library.open();
        RecyclerView folders = l.openTab("Folders", FragmentLibraryFolder.class).getRecyclerView();
        // Opening Music shows its Jazz subfolder and its own songs in the same list.
        Library.row(folders, R.id.txtTitle, "Music").performClick();
        l.settle();
        Library.row(folders, R.id.txtTitle, "Jazz").findViewById(R.id.btnSubmenu).performClick();
        l.choose(R.id.menu_music_folder_rename);

        FragmentLibraryFolderRename rename = l.top(FragmentLibraryFolderRename.class);
        EditText name = (EditText) rename.getView().findViewById(R.id.edtFolderName);
        // The rename field starts with the folder's current name.
        assertEquals("Jazz", name.getText().toString());
        // the old name, or a blank one, cannot be saved
        assertFalse(rename.getView().findViewById(R.id.btnSave).isEnabled());
        // A name of only spaces keeps Save disabled, just like an empty one.
        name.setText("  ");
        assertFalse(rename.getView().findViewById(R.id.btnSave).isEnabled());
        name.setText("Late Night");
        rename.getView().findViewById(R.id.btnSave).performClick();
        // After a rename that succeeds, the screen returns to Home's library.
        Wait.until("back on the folders", () -> l.top() instanceof com.nortaria.android.fragment.home.FragmentHomeLibrary);

        File renamed = new File(l.jazzFolder.getParentFile(), "Late Night");
        assertFalse(l.jazzFolder.exists());
        assertTrue(new File(renamed, "blue_hour.wav").isFile());
        // songs[3] and songs[4] are the two Jazz songs. Their media store paths must now point
        // into the renamed folder.
        assertEquals(Arrays.asList(new File(renamed, "blue_hour.wav").getPath(), new File(renamed, "night_train.wav").getPath()),
                paths(l, l.songs[3], l.songs[4]));
        // Inside Music, the renamed folder row is listed ahead of Music's own three songs.
        assertEquals(Arrays.asList("Late Night", "First Light", "Northern Bells", "Salt Road"), Library.texts(folders, R.id.txtTitle));
        Library.row(folders, R.id.txtTitle, "Late Night").performClick();
        l.settle();
        // The renamed folder still lists the same two songs.
        assertEquals(Arrays.asList("Blue Hour", "Night Train"), Library.texts(folders, R.id.txtTitle));
    }

    @Test
    public void aNameTakenByAnotherFolderIsRefused() throws Exception {
        Library l = Library.open();
        // Makes a sibling folder so that the name "Blues" is already taken. mkdir must return true
        // for the test to be valid.
        assertTrue(new File(l.jazzFolder.getParentFile(), "Blues").mkdir());
        RecyclerView folders = l.openTab("Folders", FragmentLibraryFolder.class).getRecyclerView();
        Library.row(folders, R.id.txtTitle, "Music").performClick();
        l.settle();
        Library.row(folders, R.id.txtTitle, "Jazz").findViewById(R.id.btnSubmenu).performClick();
        l.choose(R.id.menu_music_folder_rename);
        FragmentLibraryFolderRename rename = l.top(FragmentLibraryFolderRename.class);
        ((EditText) rename.getView().findViewById(R.id.edtFolderName)).setText("Blues");
        rename.getView().findViewById(R.id.btnSave).performClick();
        l.settle();
        // A refused rename shows the folder-exists toast and leaves the rename screen open.
        assertEquals(l.home.getString(R.string.msg_error_folder_exists), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(l.top() instanceof FragmentLibraryFolderRename);
        assertTrue(l.jazzFolder.isDirectory());
        // Jazz and its song's stored path are unchanged.
        assertEquals(Arrays.asList(new File(l.jazzFolder, "blue_hour.wav").getPath()), paths(l, l.songs[3]));
    }

    /**
     * Queries the media store's DATA column for each id in turn and reads its first row. The paths
     * come back in the order the ids were given.
     */
    private static List<String> paths(Library l, long... ids) {
        List<String> paths = new ArrayList<>();
        for (long id : ids) {
            Cursor c = l.home.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Audio.Media.DATA}, MediaStore.Audio.Media._ID + " = ?",
                    new String[]{String.valueOf(id)}, null);
            c.moveToFirst();
            paths.add(c.getString(0));
            c.close();
        }
        return paths;
    }
}
