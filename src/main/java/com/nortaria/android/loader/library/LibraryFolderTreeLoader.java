/*
 * Collects every titled music track with its file path and hands the list to FolderTreeBuilder,
 * which returns the root FolderTreeItem. Unlike the other song loaders it reads columns by
 * position and needs DATA at index 5, so the projection in makeCursor and the reads in
 * loadInBackground must stay aligned. The cursor is always closed before the tree is built.
 */
package com.nortaria.android.loader.library;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.nortaria.android.controller.folder.FolderTreeBuilder;
import com.nortaria.android.controller.folder.FolderTreeItem;
import com.nortaria.android.loader.base.BaseLoader;
import com.nortaria.android.models.Song;
import com.nortaria.android.models.base.BaseRecyclerViewItemModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the folder tree of all music tracks. The result holds a single item, the root
 * FolderTreeItem, or nothing when there is no music.
 */
public class LibraryFolderTreeLoader extends BaseLoader<List<BaseRecyclerViewItemModel>> {

    public LibraryFolderTreeLoader(final Context context) {
        super(context);
    }

    @Override
    protected Cursor makeCursor() {
        String selection = MediaStore.Audio.Media.IS_MUSIC + "=1"
                + " AND " + MediaStore.Audio.Media.TITLE + " != ''";
        // DATA holds the file's path on disk, the one column needed beyond the usual song fields.
        return getContext().getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {
                        MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
                        MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DATA
                }, selection, null, MediaStore.Audio.Media.TITLE_KEY
        );
    }

    @Override
    public List<BaseRecyclerViewItemModel> loadInBackground() {
        ArrayList<Song> songs = new ArrayList<>();
        Cursor cursor = makeCursor();
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        String path = cursor.getString(5);
                        // The tree is built from file paths, so rows without one are skipped.
                        if (path == null) {
                            // continue in a do-while still evaluates moveToNext, so a skipped row
                            // does not end the walk.
                            continue;
                        }
                        // Indexes 0 to 4 follow the projection: id, title, artist, album,
                        // duration.
                        Song song = new Song(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                                cursor.getString(3), cursor.getLong(4));
                        song.mPath = path;
                        songs.add(song);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }

        ArrayList<BaseRecyclerViewItemModel> result = new ArrayList<>();
        // With no songs the builder is never called, so an empty library gives an empty list.
        if (!songs.isEmpty()) {
            // The songs reach the builder in the query's TITLE_KEY order.
            FolderTreeItem root = FolderTreeBuilder.newInstance().setList(songs).build();
            result.add(root);
        }
        return result;
    }
}
