/*
 * Builds the folder view of the music library: one Folder per directory holding music, with its
 * file count, optionally preceded by a "last updated" section. makeCursor asks MediaStore for each
 * music file's directory (DATA with DISPLAY_NAME removed) grouped by that directory.
 * loadInBackground wraps each row in a Folder, may copy the five most recently modified folders
 * aside, sorts the full list, and then inserts two headers with the copied folders between them.
 * The comparators cast every item to Folder, so sorting has to finish before the ListHeaders go
 * in.
 */
package com.nortaria.android.loader.library;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.crashlytics.android.Crashlytics;
import com.nortaria.android.R;
import com.nortaria.android.loader.base.BaseLoader;
import com.nortaria.android.models.Folder;
import com.nortaria.android.models.ListHeader;
import com.nortaria.android.models.Lists;
import com.nortaria.android.models.base.BaseRecyclerViewItemModel;
import com.nortaria.android.utils.PreferenceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LibraryFolderListLoader extends BaseLoader<List<BaseRecyclerViewItemModel>> {

    /**
     * Read once at construction with default 0. A value of 1 turns on the last-updated section, 2
     * sorts by modification time with the newest first, and any other value sorts by name.
     */
    int mFolderSortSetting;

    public LibraryFolderListLoader(final Context context) {
        super(context);
        mFolderSortSetting = PreferenceUtils.get(getContext(), "folder_sort_option_new", 0);
    }

    @Override
    protected Cursor makeCursor() {
        ContentResolver resolver = getContext().getContentResolver();

        // path is DATA with the file name replaced by '', e.g. "/music/a/song.mp3" becomes
        // "/music/a/"; replace removes every occurrence of the name in the path. cnt counts the
        // files in each group.
        String[] FILE_PROJECTION = new String[] {
                " replace(" + MediaStore.Audio.AudioColumns.DATA + ", "
                        + MediaStore.Audio.AudioColumns.DISPLAY_NAME + ", '') as path, count("
                        + MediaStore.Audio.AudioColumns.DATA + ") as cnt "
        };
        // the closing parenthesis ends the provider's WHERE clause so a GROUP BY can follow
        String SELECTION = MediaStore.Audio.AudioColumns.IS_MUSIC + " = 1";
        SELECTION += ")";
        // The group by opens a parenthesis and leaves it unclosed, to be balanced by the one the
        // provider appends after the selection.
        SELECTION += " group by (replace(" + MediaStore.Audio.AudioColumns.DATA +", "
                + MediaStore.Audio.AudioColumns.DISPLAY_NAME + ", '') ";

        // Orders by the path alias defined in the projection.
        String order = " path ";

        return resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, FILE_PROJECTION, SELECTION, null, order);

    }

    @Override
    public List<BaseRecyclerViewItemModel> loadInBackground() {

        ArrayList<BaseRecyclerViewItemModel> lastAddedList = Lists.newArrayList();
        ArrayList<BaseRecyclerViewItemModel> folderList = Lists.newArrayList();

        final Cursor cursor = makeCursor();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Folder folder;

                try {
                    // Column 0 is the directory path and column 1 the file count. A null path
                    // makes the File constructor throw NullPointerException, and that row is
                    // skipped.
                    folder = new Folder(new File(cursor.getString(0)), cursor.getInt(1));

                    folderList.add(folder);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }


            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        // Only with setting 1 and more than five folders. Example: with 8 folders they are sorted
        // newest first and the first 5 are copied; with 5 or fewer there is no section and no
        // headers.
        if (folderList.size() > 5 && mFolderSortSetting == 1) {
            sortByLastAdded(folderList);
            for (int i = 0; i < 5; i++) {
                lastAddedList.add(folderList.get(i));
            }
        }


        // The copied folders stay in folderList as well, so they appear both in the section and in
        // the full sorted list.
        sort(folderList);

        if (lastAddedList.size() > 0) {

            // Trace: [F1..F8] becomes [A, F1..] and then [A, B, F1..]. The loop inserts at index 1
            // from the last copy backwards, giving [A, L0, L1, L2, L3, L4, B, F1..F8].
            folderList.add(0, new ListHeader(getContext().getString(R.string.label_folder_last_updated)));
            folderList.add(1, new ListHeader(getContext().getString(R.string.label_folder_sort_by_name)));

            for (int i = lastAddedList.size() - 1; i >= 0; i--) {
                folderList.add(1, lastAddedList.get(i));
            }
        }

        return folderList;
    }

    /**
     * With setting 2, compares lastModified with the newest first and treats equal times as 0.
     * Otherwise compares names ignoring case. lastModified is read from the file system again on
     * each comparison.
     */
    private void sort(ArrayList<BaseRecyclerViewItemModel> folderList) {
        Collections.sort(folderList, new Comparator<BaseRecyclerViewItemModel>() {
            @Override
            public int compare(BaseRecyclerViewItemModel lhs, BaseRecyclerViewItemModel rhs) {
                Folder folder1 = (Folder) lhs;
                Folder folder2 = (Folder) rhs;
                if (mFolderSortSetting == 2) {
                    return folder1.getFolder().lastModified()>folder2.getFolder().lastModified()?-1:(folder1.getFolder().lastModified()<folder2.getFolder().lastModified()?1:0);
                } else {
                    return folder1.getFolder().getName().compareToIgnoreCase(folder2.getFolder().getName());
                }

            }
        });
    }

    /**
     * Newest lastModified first. If an item is not a Folder, it logs both class names and returns
     * -1 for that pair.
     */
    private void sortByLastAdded(ArrayList<BaseRecyclerViewItemModel> folderList) {
        Collections.sort(folderList, new Comparator<BaseRecyclerViewItemModel>() {
            @Override
            public int compare(BaseRecyclerViewItemModel lhs, BaseRecyclerViewItemModel rhs) {
                try {
                    Folder folder1 = (Folder) lhs;
                    Folder folder2 = (Folder) rhs;

                    return folder1.getFolder().lastModified()<folder2.getFolder().lastModified()?1:(folder1.getFolder().lastModified()>folder2.getFolder().lastModified()?-1:0);
                } catch (ClassCastException e) {
                    Crashlytics.log("folder sort:" +lhs.getClass().getName()+":"+rhs.getClass().getName());
                }

                return -1;
            }
        });
    }
}
