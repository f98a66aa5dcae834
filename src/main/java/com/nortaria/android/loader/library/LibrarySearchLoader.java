/*
 * Builds a sectioned search result from four media store reads, run one after another in
 * loadInBackground. Artists and albums are matched by name, folders by the name of a music file's
 * parent directory, and songs by title through makeCursor. Each read fills a fresh section list,
 * and addSection appends it behind its label only when it has rows, so the result never holds a
 * label with nothing under it. Every cursor is closed in a finally block, and a null cursor just
 * leaves its section empty.
 */
package com.nortaria.android.loader.library;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.nortaria.android.R;
import com.nortaria.android.loader.base.BaseLoader;
import com.nortaria.android.models.music.MusicSearch;
import com.nortaria.android.models.music.MusicSearch.SearchType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Searches the library for a keyword. The result is made of sections, each opened by a LABEL row:
 * artists, albums, folders, then songs. Empty sections are left out, and an empty keyword gives
 * an empty list.
 */
public class LibrarySearchLoader extends BaseLoader<List<MusicSearch>> {

    /**
     * Held as given; null and empty both end the search early in loadInBackground.
     */
    private final String mKeyword;

    public LibrarySearchLoader(final Context context, String keyword) {
        super(context);
        mKeyword = keyword;
    }

    /**
     * Builds count copies of the keyword wrapped in %, so it matches anywhere in the column; with
     * keyword "rock" each argument is "%rock%". Every call here asks for one, for the single LIKE
     * placeholder of each query.
     */
    private String[] likeArgs(int count) {
        String[] args = new String[count];
        for (int i = 0; i < count; i++) {
            args[i] = "%" + mKeyword + "%";
        }
        return args;
    }

    /**
     * The song part of the search: music tracks whose title contains the keyword.
     */
    @Override
    protected Cursor makeCursor() {
        // loadInBackground reads this cursor's columns by index, so the projection order id,
        // title, artist, album must stay as it is.
        return getContext().getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {
                        MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM
                }, MediaStore.Audio.Media.IS_MUSIC + "=1 AND " + MediaStore.Audio.Media.TITLE + " LIKE ?",
                likeArgs(1), MediaStore.Audio.Media.TITLE_KEY
        );
    }

    @Override
    public List<MusicSearch> loadInBackground() {
        ArrayList<MusicSearch> result = new ArrayList<>();
        // Without this check an empty keyword would become "%%" and match every row.
        if (TextUtils.isEmpty(mKeyword)) {
            return result;
        }

        // artists: id, name, albums, songs
        ArrayList<MusicSearch> section = new ArrayList<>();
        Cursor cursor = getContext().getContentResolver().query(
                MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, new String[] {
                        MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST,
                        MediaStore.Audio.Artists.NUMBER_OF_ALBUMS, MediaStore.Audio.Artists.NUMBER_OF_TRACKS
                }, MediaStore.Audio.Artists.ARTIST + " LIKE ?", likeArgs(1), MediaStore.Audio.Artists.ARTIST_KEY);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // Reads column 1, the artist name, for two arguments, and passes the track
                    // count (column 3) before the album count (column 2).
                    section.add(new MusicSearch(SearchType.ARTIST, cursor.getLong(0), cursor.getString(1),
                            cursor.getString(1), null, cursor.getInt(3), cursor.getInt(2)));
                }
            } finally {
                cursor.close();
            }
        }
        addSection(result, R.string.label_search_artists, section);

        // albums: id, album, artist, songs
        section = new ArrayList<>();
        cursor = getContext().getContentResolver().query(
                MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, new String[] {
                        MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM,
                        MediaStore.Audio.Albums.ARTIST, MediaStore.Audio.Albums.NUMBER_OF_SONGS
                }, MediaStore.Audio.Albums.ALBUM + " LIKE ?", likeArgs(1), MediaStore.Audio.Albums.ALBUM_KEY);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    section.add(new MusicSearch(SearchType.ALBUM, cursor.getLong(0), cursor.getString(1),
                            cursor.getString(2), cursor.getString(1), cursor.getInt(3), 1));
                }
            } finally {
                cursor.close();
            }
        }
        addSection(result, R.string.label_search_albums, section);

        // folders: the directories of all music files whose name contains the keyword, with the
        // number of music files directly in them. The path goes in the artist field.
        section = new ArrayList<>();
        // Keyed by folder path and compared without case, so paths differing only in letter case
        // share one entry and the section comes out sorted alphabetically, ignoring case.
        TreeMap<String, Integer> folders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        // Lowercased with the same locale as the folder names below, which makes the name match
        // case-insensitive.
        String keyword = mKeyword.toLowerCase(Locale.getDefault());
        // Every music file is read and filtered in code, and only the last component of its parent
        // path is tested: with keyword "rock", a file in /music/Rock counts and one in /Rock/live
        // does not.
        cursor = getContext().getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Audio.Media.DATA},
                MediaStore.Audio.Media.IS_MUSIC + "=1", null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String data = cursor.getString(0);
                    File folder = data != null ? new File(data).getParentFile() : null;
                    if (folder != null && folder.getName().toLowerCase(Locale.getDefault()).contains(keyword)) {
                        // Counts files per folder: two files in /music/Rock give the entry
                        // /music/Rock with count 2.
                        Integer count = folders.get(folder.getAbsolutePath());
                        folders.put(folder.getAbsolutePath(), count == null ? 1 : count + 1);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        for (Map.Entry<String, Integer> folder : folders.entrySet()) {
            // Folder rows have no media store id, hence -1; the shown name is the folder's own
            // name, e.g. Rock for /music/Rock.
            section.add(new MusicSearch(SearchType.FOLDER, -1, new File(folder.getKey()).getName(),
                    folder.getKey(), null, folder.getValue(), 0));
        }
        addSection(result, R.string.label_search_folders, section);

        // songs: id, title, artist, album
        section = new ArrayList<>();
        // The song rows reuse makeCursor and read its four columns by position.
        cursor = makeCursor();
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    section.add(new MusicSearch(SearchType.SONG, cursor.getLong(0), cursor.getString(1),
                            cursor.getString(2), cursor.getString(3), 1, 0));
                }
            } finally {
                cursor.close();
            }
        }
        addSection(result, R.string.label_search_songs, section);

        return result;
    }

    private void addSection(ArrayList<MusicSearch> result, int labelRes, ArrayList<MusicSearch> section) {
        if (!section.isEmpty()) {
            // Label rows carry id -1 and the resolved section title, with no other data.
            result.add(new MusicSearch(SearchType.LABEL, -1, getContext().getString(labelRes), null, null, 0, 0));
            result.addAll(section);
        }
    }
}
