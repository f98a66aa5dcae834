// Stand-in for a part of the Android host that Robolectric lacks: the system's MediaStore provider
// (authority "media"), audio part only. It keeps, per volume ("external", "internal"), the tables and
// columns the app queries and writes through MediaStore.Audio: media, albums, artists, artists'
// albums, genres with their members, playlists with their members, and album art. Used by the tests
// and the start only; HostMedia registers it.
package com.nortaria.android.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MediaStoreProvider extends ContentProvider {

    public static final String AUTHORITY = "media";

    private static final int AUDIO_MEDIA = 100;
    private static final int AUDIO_MEDIA_ID = 101;
    private static final int AUDIO_MEDIA_ID_GENRES = 102;
    private static final int AUDIO_MEDIA_ID_ALBUMART = 103;
    private static final int AUDIO_ALBUMS = 200;
    private static final int AUDIO_ALBUMS_ID = 201;
    private static final int AUDIO_ARTISTS = 300;
    private static final int AUDIO_ARTISTS_ID = 301;
    private static final int AUDIO_ARTISTS_ID_ALBUMS = 302;
    private static final int AUDIO_GENRES = 400;
    private static final int AUDIO_GENRES_ID = 401;
    private static final int AUDIO_GENRES_ID_MEMBERS = 402;
    private static final int AUDIO_GENRES_ALL_MEMBERS = 403;
    private static final int AUDIO_PLAYLISTS = 500;
    private static final int AUDIO_PLAYLISTS_ID = 501;
    private static final int AUDIO_PLAYLISTS_ID_MEMBERS = 502;
    private static final int AUDIO_PLAYLISTS_ID_MEMBERS_ID = 503;
    private static final int AUDIO_ALBUMART = 600;
    private static final int AUDIO_ALBUMART_ID = 601;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "*/audio/media", AUDIO_MEDIA);
        MATCHER.addURI(AUTHORITY, "*/audio/media/#", AUDIO_MEDIA_ID);
        MATCHER.addURI(AUTHORITY, "*/audio/media/#/genres", AUDIO_MEDIA_ID_GENRES);
        MATCHER.addURI(AUTHORITY, "*/audio/media/#/albumart", AUDIO_MEDIA_ID_ALBUMART);
        MATCHER.addURI(AUTHORITY, "*/audio/albums", AUDIO_ALBUMS);
        MATCHER.addURI(AUTHORITY, "*/audio/albums/#", AUDIO_ALBUMS_ID);
        MATCHER.addURI(AUTHORITY, "*/audio/artists", AUDIO_ARTISTS);
        MATCHER.addURI(AUTHORITY, "*/audio/artists/#", AUDIO_ARTISTS_ID);
        MATCHER.addURI(AUTHORITY, "*/audio/artists/#/albums", AUDIO_ARTISTS_ID_ALBUMS);
        MATCHER.addURI(AUTHORITY, "*/audio/genres", AUDIO_GENRES);
        MATCHER.addURI(AUTHORITY, "*/audio/genres/#", AUDIO_GENRES_ID);
        MATCHER.addURI(AUTHORITY, "*/audio/genres/#/members", AUDIO_GENRES_ID_MEMBERS);
        MATCHER.addURI(AUTHORITY, "*/audio/genres/all/members", AUDIO_GENRES_ALL_MEMBERS);
        MATCHER.addURI(AUTHORITY, "*/audio/playlists", AUDIO_PLAYLISTS);
        MATCHER.addURI(AUTHORITY, "*/audio/playlists/#", AUDIO_PLAYLISTS_ID);
        MATCHER.addURI(AUTHORITY, "*/audio/playlists/#/members", AUDIO_PLAYLISTS_ID_MEMBERS);
        MATCHER.addURI(AUTHORITY, "*/audio/playlists/#/members/#", AUDIO_PLAYLISTS_ID_MEMBERS_ID);
        MATCHER.addURI(AUTHORITY, "*/audio/albumart", AUDIO_ALBUMART);
        MATCHER.addURI(AUTHORITY, "*/audio/albumart/#", AUDIO_ALBUMART_ID);
    }

    /**
     * The columns of an audio row other than _id, as the members views repeat them.
     */
    private static final String[] AUDIO_COLUMNS = {
            "_data", "_display_name", "_size", "mime_type", "title", "title_key", "duration",
            "artist", "artist_id", "artist_key", "album", "album_id", "album_key", "album_artist",
            "composer", "track", "year", "date_added", "date_modified", "is_music", "is_ringtone",
            "is_alarm", "is_notification", "is_podcast", "bookmark"
    };

    private static final String ALBUM_COLUMNS = "albums._id AS _id, albums._id AS album_id, albums.album AS album,"
            + " albums.album_key AS album_key, albums.artist AS artist, albums.artist_id AS artist_id,"
            + " albums.artist_key AS artist_key, MIN(audio.year) AS minyear, MAX(audio.year) AS maxyear,"
            + " MIN(audio.year) AS first_year, MAX(audio.year) AS last_year, album_art._data AS album_art";

    private static final String ALBUM_JOIN = " FROM albums JOIN audio ON audio.album_id = albums._id"
            + " LEFT OUTER JOIN album_art ON album_art.album_id = albums._id WHERE audio.is_music = 1";

    /**
     * Albums that have songs of one artist; the artist id is its parameter.
     */
    private static final String ARTIST_ALBUMS = "(SELECT " + ALBUM_COLUMNS
            + ", COUNT(audio._id) AS number_of_songs_for_artist, COUNT(audio._id) AS numsongs_by_artist,"
            + " (SELECT COUNT(*) FROM audio a2 WHERE a2.album_id = albums._id AND a2.is_music = 1) AS number_of_songs,"
            + " (SELECT COUNT(*) FROM audio a2 WHERE a2.album_id = albums._id AND a2.is_music = 1) AS numsongs"
            + ALBUM_JOIN + " AND audio.artist_id = ? GROUP BY albums._id)";

    private DatabaseHelper mExternal;
    private DatabaseHelper mInternal;

    @Override
    public boolean onCreate() {
        mExternal = new DatabaseHelper(getContext(), "host_media_external.db");
        mInternal = new DatabaseHelper(getContext(), "host_media_internal.db");
        return true;
    }

    private SQLiteDatabase db(Uri uri) {
        String volume = uri.getPathSegments().isEmpty() ? "external" : uri.getPathSegments().get(0);
        return ("internal".equals(volume) ? mInternal : mExternal).getWritableDatabase();
    }

    private static String segment(Uri uri, int index) {
        return uri.getPathSegments().get(index);
    }

    private static Uri base(Uri uri, String path) {
        return Uri.parse("content://" + AUTHORITY + "/" + segment(uri, 0) + "/audio/" + path);
    }

    private static String[] withArgs(List<String> first, String[] args) {
        if (first.isEmpty()) {
            return args;
        }
        ArrayList<String> all = new ArrayList<>(first);
        if (args != null) {
            all.addAll(Arrays.asList(args));
        }
        return all.toArray(new String[0]);
    }

    private static String where(String internal, String selection) {
        if (TextUtils.isEmpty(selection)) {
            return internal;
        }
        if (TextUtils.isEmpty(internal)) {
            return selection;
        }
        return "(" + internal + ") AND (" + selection + ")";
    }

    // ------------------------------------------------------------------ query

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        List<String> args = new ArrayList<>();
        switch (MATCHER.match(uri)) {
            case AUDIO_MEDIA:
                qb.setTables("audio");
                break;
            case AUDIO_MEDIA_ID:
                qb.setTables("audio");
                qb.appendWhere("_id = ?");
                args.add(segment(uri, 3));
                break;
            case AUDIO_MEDIA_ID_GENRES:
                qb.setTables("audio_genres_of_audio");
                qb.appendWhere("audio_id = ?");
                args.add(segment(uri, 3));
                break;
            case AUDIO_ALBUMS:
                qb.setTables("album_info");
                break;
            case AUDIO_ALBUMS_ID:
                qb.setTables("album_info");
                qb.appendWhere("_id = ?");
                args.add(segment(uri, 3));
                break;
            case AUDIO_ARTISTS:
                qb.setTables("artist_info");
                break;
            case AUDIO_ARTISTS_ID:
                qb.setTables("artist_info");
                qb.appendWhere("_id = ?");
                args.add(segment(uri, 3));
                break;
            case AUDIO_ARTISTS_ID_ALBUMS:
                qb.setTables(ARTIST_ALBUMS);
                args.add(segment(uri, 3));
                break;
            case AUDIO_GENRES:
                qb.setTables("audio_genres");
                break;
            case AUDIO_GENRES_ID:
                qb.setTables("audio_genres");
                qb.appendWhere("_id = ?");
                args.add(segment(uri, 3));
                break;
            case AUDIO_GENRES_ID_MEMBERS:
                qb.setTables("audio_genres_members");
                qb.appendWhere("genre_id = ?");
                args.add(segment(uri, 3));
                break;
            case AUDIO_GENRES_ALL_MEMBERS:
                qb.setTables("audio_genres_members");
                break;
            case AUDIO_PLAYLISTS:
                qb.setTables("audio_playlists");
                break;
            case AUDIO_PLAYLISTS_ID:
                qb.setTables("audio_playlists");
                qb.appendWhere("_id = ?");
                args.add(segment(uri, 3));
                break;
            case AUDIO_PLAYLISTS_ID_MEMBERS:
                qb.setTables("audio_playlists_members");
                qb.appendWhere("playlist_id = ?");
                args.add(segment(uri, 3));
                break;
            case AUDIO_PLAYLISTS_ID_MEMBERS_ID:
                qb.setTables("audio_playlists_members");
                qb.appendWhere("playlist_id = ? AND _id = ?");
                args.add(segment(uri, 3));
                args.add(segment(uri, 5));
                break;
            case AUDIO_ALBUMART:
                qb.setTables("album_art");
                break;
            case AUDIO_ALBUMART_ID:
                qb.setTables("album_art");
                qb.appendWhere("album_id = ?");
                args.add(segment(uri, 3));
                break;
            default:
                return null;
        }
        Cursor c = qb.query(db(uri), projection, selection, withArgs(args, selectionArgs), null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case AUDIO_MEDIA:
            case AUDIO_GENRES_ID_MEMBERS:
            case AUDIO_GENRES_ALL_MEMBERS:
            case AUDIO_PLAYLISTS_ID_MEMBERS:
                return "vnd.android.cursor.dir/audio";
            case AUDIO_MEDIA_ID:
                // as the platform's provider: a song's own file type, so a share offers it to audio apps
                try (Cursor c = query(uri, new String[]{"mime_type"}, null, null, null)) {
                    if (c != null && c.moveToFirst() && c.getString(0) != null) return c.getString(0);
                }
                return "vnd.android.cursor.item/audio";
            case AUDIO_PLAYLISTS_ID_MEMBERS_ID:
                return "vnd.android.cursor.item/audio";
            case AUDIO_ALBUMS:
                return "vnd.android.cursor.dir/albums";
            case AUDIO_ALBUMS_ID:
                return "vnd.android.cursor.item/album";
            case AUDIO_ARTISTS:
                return "vnd.android.cursor.dir/artists";
            case AUDIO_ARTISTS_ID:
                return "vnd.android.cursor.item/artist";
            case AUDIO_GENRES:
            case AUDIO_MEDIA_ID_GENRES:
                return "vnd.android.cursor.dir/genre";
            case AUDIO_GENRES_ID:
                return "vnd.android.cursor.item/genre";
            case AUDIO_PLAYLISTS:
                return "vnd.android.cursor.dir/playlist";
            case AUDIO_PLAYLISTS_ID:
                return "vnd.android.cursor.item/playlist";
            case AUDIO_ALBUMART_ID:
            case AUDIO_MEDIA_ID_ALBUMART:
                return "image/jpeg";
            default:
                return null;
        }
    }

    // ------------------------------------------------------------------ insert

    @Override
    public Uri insert(Uri uri, ContentValues initial) {
        SQLiteDatabase db = db(uri);
        ContentValues values = initial == null ? new ContentValues() : new ContentValues(initial);
        long now = System.currentTimeMillis() / 1000;
        Uri result;
        switch (MATCHER.match(uri)) {
            case AUDIO_MEDIA: {
                String path = values.getAsString(MediaStore.MediaColumns.DATA);
                if (path == null) {
                    throw new IllegalArgumentException("_data is required");
                }
                File file = new File(path);
                putDefault(values, "_display_name", file.getName());
                String name = values.getAsString("_display_name");
                int dot = name.lastIndexOf('.');
                putDefault(values, "title", dot > 0 ? name.substring(0, dot) : name);
                putDefault(values, "artist", MediaStore.UNKNOWN_STRING);
                putDefault(values, "album", MediaStore.UNKNOWN_STRING);
                putDefault(values, "mime_type", mimeType(name));
                if (!values.containsKey("_size")) {
                    values.put("_size", file.length());
                }
                if (!values.containsKey("duration")) {
                    int duration = WavFiles.durationMs(file);
                    if (duration >= 0) {
                        values.put("duration", duration);
                    }
                }
                if (!values.containsKey("date_added")) {
                    values.put("date_added", now);
                }
                if (!values.containsKey("date_modified")) {
                    values.put("date_modified", file.exists() ? file.lastModified() / 1000 : now);
                }
                if (!values.containsKey("is_music")) {
                    values.put("is_music", 1);
                }
                long id = db.insertOrThrow("audio", null, values);
                refreshDerived(db, id);
                result = ContentUris.withAppendedId(base(uri, "media"), id);
                break;
            }
            case AUDIO_GENRES: {
                long id = db.insertOrThrow("audio_genres", null, values);
                result = ContentUris.withAppendedId(base(uri, "genres"), id);
                break;
            }
            case AUDIO_GENRES_ID_MEMBERS: {
                values.put("genre_id", Long.parseLong(segment(uri, 3)));
                long id = db.insertWithOnConflict("audio_genres_map", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                result = ContentUris.withAppendedId(uri, id);
                break;
            }
            case AUDIO_PLAYLISTS: {
                if (!values.containsKey("date_added")) {
                    values.put("date_added", now);
                }
                if (!values.containsKey("date_modified")) {
                    values.put("date_modified", now);
                }
                long id = db.insertOrThrow("audio_playlists", null, values);
                result = ContentUris.withAppendedId(base(uri, "playlists"), id);
                break;
            }
            case AUDIO_PLAYLISTS_ID_MEMBERS: {
                String playlistId = segment(uri, 3);
                values.put("playlist_id", Long.parseLong(playlistId));
                if (!values.containsKey("play_order")) {
                    values.put("play_order", nextPlayOrder(db, playlistId));
                }
                long id = db.insertOrThrow("audio_playlists_map", null, values);
                result = ContentUris.withAppendedId(uri, id);
                break;
            }
            case AUDIO_ALBUMART: {
                long id = db.insertWithOnConflict("album_art", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                if (id < 0) {
                    return null;
                }
                result = ContentUris.withAppendedId(base(uri, "albumart"), values.getAsLong("album_id"));
                break;
            }
            default:
                throw new UnsupportedOperationException("insert not supported: " + uri);
        }
        notifyChange(uri);
        return result;
    }

    private static void putDefault(ContentValues values, String key, String value) {
        if (values.getAsString(key) == null) {
            values.put(key, value);
        }
    }

    private static String mimeType(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".wav")) {
            return "audio/x-wav";
        } else if (lower.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (lower.endsWith(".ogg")) {
            return "audio/ogg";
        } else if (lower.endsWith(".m4a")) {
            return "audio/mp4";
        }
        return "audio/*";
    }

    private static long nextPlayOrder(SQLiteDatabase db, String playlistId) {
        Cursor c = db.rawQuery("SELECT MAX(play_order) FROM audio_playlists_map WHERE playlist_id = ?",
                new String[]{playlistId});
        try {
            return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) + 1 : 0;
        } finally {
            c.close();
        }
    }

    // ------------------------------------------------------------------ update

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = db(uri);
        int count;
        switch (MATCHER.match(uri)) {
            case AUDIO_MEDIA:
            case AUDIO_MEDIA_ID: {
                String where = selection;
                String[] args = selectionArgs;
                if (MATCHER.match(uri) == AUDIO_MEDIA_ID) {
                    where = where("_id = ?", selection);
                    args = withArgs(Arrays.asList(segment(uri, 3)), selectionArgs);
                }
                // the rows are picked before the change, which may touch the selected columns
                ArrayList<Long> ids = new ArrayList<>();
                Cursor c = db.query("audio", new String[]{"_id"}, where, args, null, null, null);
                try {
                    while (c.moveToNext()) {
                        ids.add(c.getLong(0));
                    }
                } finally {
                    c.close();
                }
                count = 0;
                for (long id : ids) {
                    count += db.update("audio", values, "_id = ?", new String[]{String.valueOf(id)});
                    refreshDerived(db, id);
                }
                break;
            }
            case AUDIO_GENRES:
                count = db.update("audio_genres", values, selection, selectionArgs);
                break;
            case AUDIO_GENRES_ID:
                count = db.update("audio_genres", values, where("_id = ?", selection),
                        withArgs(Arrays.asList(segment(uri, 3)), selectionArgs));
                break;
            case AUDIO_PLAYLISTS:
                count = db.update("audio_playlists", values, selection, selectionArgs);
                break;
            case AUDIO_PLAYLISTS_ID:
                count = db.update("audio_playlists", values, where("_id = ?", selection),
                        withArgs(Arrays.asList(segment(uri, 3)), selectionArgs));
                break;
            case AUDIO_PLAYLISTS_ID_MEMBERS_ID:
                if ("true".equals(uri.getQueryParameter("move"))) {
                    // Playlists.Members.moveItem: the last segment is the entry's position, the
                    // new position comes as play_order
                    count = movePlaylistItem(db, segment(uri, 3), Integer.parseInt(segment(uri, 5)),
                            values.getAsInteger("play_order"));
                } else {
                    count = db.update("audio_playlists_map", values, where("playlist_id = ? AND _id = ?", selection),
                            withArgs(Arrays.asList(segment(uri, 3), segment(uri, 5)), selectionArgs));
                }
                break;
            default:
                throw new UnsupportedOperationException("update not supported: " + uri);
        }
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    private static int movePlaylistItem(SQLiteDatabase db, String playlistId, int from, int to) {
        ArrayList<Long> rows = new ArrayList<>();
        Cursor c = db.query("audio_playlists_map", new String[]{"_id"}, "playlist_id = ?",
                new String[]{playlistId}, null, null, "play_order, _id");
        try {
            while (c.moveToNext()) {
                rows.add(c.getLong(0));
            }
        } finally {
            c.close();
        }
        if (from < 0 || from >= rows.size() || to < 0 || to >= rows.size()) {
            return 0;
        }
        rows.add(to, rows.remove(from));
        db.beginTransaction();
        try {
            for (int i = 0; i < rows.size(); i++) {
                ContentValues v = new ContentValues(1);
                v.put("play_order", i);
                db.update("audio_playlists_map", v, "_id = ?", new String[]{String.valueOf(rows.get(i))});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return 1;
    }

    // ------------------------------------------------------------------ delete

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = db(uri);
        int count;
        switch (MATCHER.match(uri)) {
            case AUDIO_MEDIA:
                count = db.delete("audio", selection, selectionArgs);
                break;
            case AUDIO_MEDIA_ID:
                count = db.delete("audio", where("_id = ?", selection),
                        withArgs(Arrays.asList(segment(uri, 3)), selectionArgs));
                break;
            case AUDIO_GENRES:
                count = db.delete("audio_genres", selection, selectionArgs);
                break;
            case AUDIO_GENRES_ID:
                count = db.delete("audio_genres", where("_id = ?", selection),
                        withArgs(Arrays.asList(segment(uri, 3)), selectionArgs));
                break;
            case AUDIO_GENRES_ID_MEMBERS:
                count = db.delete("audio_genres_map", where("genre_id = ?", selection),
                        withArgs(Arrays.asList(segment(uri, 3)), selectionArgs));
                break;
            case AUDIO_PLAYLISTS:
                count = db.delete("audio_playlists", selection, selectionArgs);
                break;
            case AUDIO_PLAYLISTS_ID:
                count = db.delete("audio_playlists", where("_id = ?", selection),
                        withArgs(Arrays.asList(segment(uri, 3)), selectionArgs));
                break;
            case AUDIO_PLAYLISTS_ID_MEMBERS:
                count = db.delete("audio_playlists_map", where("playlist_id = ?", selection),
                        withArgs(Arrays.asList(segment(uri, 3)), selectionArgs));
                break;
            case AUDIO_PLAYLISTS_ID_MEMBERS_ID:
                count = db.delete("audio_playlists_map", where("playlist_id = ? AND _id = ?", selection),
                        withArgs(Arrays.asList(segment(uri, 3), segment(uri, 5)), selectionArgs));
                break;
            case AUDIO_ALBUMART:
                count = db.delete("album_art", selection, selectionArgs);
                break;
            case AUDIO_ALBUMART_ID:
                count = db.delete("album_art", where("album_id = ?", selection),
                        withArgs(Arrays.asList(segment(uri, 3)), selectionArgs));
                break;
            default:
                throw new UnsupportedOperationException("delete not supported: " + uri);
        }
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    // ------------------------------------------------------------------ files

    /**
     * Album art (by album, or by song through its album) and the audio files themselves.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        SQLiteDatabase db = db(uri);
        String path;
        switch (MATCHER.match(uri)) {
            case AUDIO_ALBUMART_ID:
                path = single(db, "SELECT _data FROM album_art WHERE album_id = ?", segment(uri, 3));
                break;
            case AUDIO_MEDIA_ID_ALBUMART:
                path = single(db, "SELECT album_art._data FROM audio JOIN album_art"
                        + " ON album_art.album_id = audio.album_id WHERE audio._id = ?", segment(uri, 3));
                break;
            case AUDIO_MEDIA_ID:
                path = single(db, "SELECT _data FROM audio WHERE _id = ?", segment(uri, 3));
                break;
            default:
                throw new FileNotFoundException("no file for " + uri);
        }
        // Art is found only through a stored album_art row, and a picture embedded in the audio
        // file is never read, whereas the platform's provider extracts such a picture when it has
        // none stored.
        if (path == null || !new File(path).isFile()) {
            throw new FileNotFoundException("no file for " + uri);
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    private static String single(SQLiteDatabase db, String sql, String arg) {
        Cursor c = db.rawQuery(sql, new String[]{arg});
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    // ------------------------------------------------------------------ derived columns

    /**
     * Sort keys as the MediaStore makes them: lower case, without leading articles and
     * punctuation.
     */
    static String keyFor(String name) {
        if (name == null) {
            return null;
        }
        if (MediaStore.UNKNOWN_STRING.equals(name)) {
            return "\001";
        }
        String key = name.trim().toLowerCase(Locale.ROOT);
        if (key.startsWith("the ")) {
            key = key.substring(4);
        } else if (key.startsWith("an ")) {
            key = key.substring(3);
        } else if (key.startsWith("a ")) {
            key = key.substring(2);
        }
        // This stops at plain text, whereas the platform's MediaStore.Audio.keyFor goes on to turn
        // that text into a collation key, so keys made here do not match keys made by the
        // platform.
        return key.replaceAll("[\\p{Punct}\\s]+", " ").trim();
    }

    /**
     * Recomputes title_key, the artist and the album (with their ids and keys) of one audio row
     * from its title, artist, album and album_artist.
     */
    private static void refreshDerived(SQLiteDatabase db, long id) {
        Cursor c = db.query("audio", new String[]{"title", "artist", "album", "album_artist"},
                "_id = ?", new String[]{String.valueOf(id)}, null, null, null);
        String title;
        String artist;
        String album;
        String albumArtist;
        try {
            if (!c.moveToFirst()) {
                return;
            }
            title = c.getString(0);
            artist = c.isNull(1) ? MediaStore.UNKNOWN_STRING : c.getString(1);
            album = c.isNull(2) ? MediaStore.UNKNOWN_STRING : c.getString(2);
            albumArtist = c.isNull(3) || c.getString(3).isEmpty() ? artist : c.getString(3);
        } finally {
            c.close();
        }
        long artistId = findOrCreateArtist(db, artist);
        long albumArtistId = findOrCreateArtist(db, albumArtist);
        long albumId = findOrCreateAlbum(db, album, albumArtist, albumArtistId);

        ContentValues v = new ContentValues();
        v.put("title_key", keyFor(title));
        v.put("artist", artist);
        v.put("artist_id", artistId);
        v.put("artist_key", keyFor(artist));
        v.put("album", album);
        v.put("album_id", albumId);
        v.put("album_key", keyFor(album));
        db.update("audio", v, "_id = ?", new String[]{String.valueOf(id)});
    }

    private static long findOrCreateArtist(SQLiteDatabase db, String artist) {
        String key = keyFor(artist);
        Cursor c = db.query("artists", new String[]{"_id"}, "artist_key = ?", new String[]{key}, null, null, null);
        try {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        } finally {
            c.close();
        }
        ContentValues v = new ContentValues();
        v.put("artist", artist);
        v.put("artist_key", key);
        return db.insertOrThrow("artists", null, v);
    }

    /**
     * One album per album name and album artist.
     */
    private static long findOrCreateAlbum(SQLiteDatabase db, String album, String artist, long artistId) {
        String group = keyFor(album) + "\001" + keyFor(artist);
        Cursor c = db.query("albums", new String[]{"_id"}, "group_key = ?", new String[]{group}, null, null, null);
        try {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        } finally {
            c.close();
        }
        ContentValues v = new ContentValues();
        v.put("album", album);
        v.put("album_key", keyFor(album));
        v.put("artist", artist);
        v.put("artist_id", artistId);
        v.put("artist_key", keyFor(artist));
        v.put("group_key", group);
        return db.insertOrThrow("albums", null, v);
    }

    // ------------------------------------------------------------------ schema

    private static final class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context, String name) {
            super(context, name, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE NOT NULL,"
                    + " _display_name TEXT, _size INTEGER, mime_type TEXT, title TEXT, title_key TEXT,"
                    + " duration INTEGER, artist TEXT, artist_id INTEGER, artist_key TEXT, album TEXT,"
                    + " album_id INTEGER, album_key TEXT, album_artist TEXT, composer TEXT, track INTEGER,"
                    + " year INTEGER, date_added INTEGER, date_modified INTEGER, is_music INTEGER DEFAULT 1,"
                    + " is_ringtone INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0,"
                    + " is_notification INTEGER DEFAULT 0, is_podcast INTEGER DEFAULT 0, bookmark INTEGER)");
            db.execSQL("CREATE TABLE artists (_id INTEGER PRIMARY KEY AUTOINCREMENT, artist TEXT NOT NULL,"
                    + " artist_key TEXT UNIQUE NOT NULL)");
            db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY AUTOINCREMENT, album TEXT NOT NULL,"
                    + " album_key TEXT, artist TEXT, artist_id INTEGER, artist_key TEXT,"
                    + " group_key TEXT UNIQUE NOT NULL)");
            db.execSQL("CREATE TABLE album_art (album_id INTEGER PRIMARY KEY, _data TEXT)");
            db.execSQL("CREATE TABLE audio_genres (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL)");
            db.execSQL("CREATE TABLE audio_genres_map (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " audio_id INTEGER NOT NULL, genre_id INTEGER NOT NULL, UNIQUE (audio_id, genre_id))");
            db.execSQL("CREATE TABLE audio_playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL,"
                    + " _data TEXT, date_added INTEGER, date_modified INTEGER)");
            db.execSQL("CREATE TABLE audio_playlists_map (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " audio_id INTEGER NOT NULL, playlist_id INTEGER NOT NULL, play_order INTEGER NOT NULL)");

            db.execSQL("CREATE TRIGGER audio_cleanup AFTER DELETE ON audio BEGIN"
                    + " DELETE FROM audio_genres_map WHERE audio_id = old._id;"
                    + " DELETE FROM audio_playlists_map WHERE audio_id = old._id; END");
            db.execSQL("CREATE TRIGGER genres_cleanup AFTER DELETE ON audio_genres BEGIN"
                    + " DELETE FROM audio_genres_map WHERE genre_id = old._id; END");
            db.execSQL("CREATE TRIGGER playlists_cleanup AFTER DELETE ON audio_playlists BEGIN"
                    + " DELETE FROM audio_playlists_map WHERE playlist_id = old._id; END");

            StringBuilder audioColumns = new StringBuilder();
            for (String column : AUDIO_COLUMNS) {
                audioColumns.append(", audio.").append(column).append(" AS ").append(column);
            }
            db.execSQL("CREATE VIEW album_info AS SELECT " + ALBUM_COLUMNS
                    + ", COUNT(audio._id) AS numsongs, COUNT(audio._id) AS number_of_songs"
                    + ALBUM_JOIN + " GROUP BY albums._id");
            db.execSQL("CREATE VIEW artist_info AS SELECT artists._id AS _id, artists.artist AS artist,"
                    + " artists.artist_key AS artist_key, COUNT(DISTINCT audio.album_id) AS number_of_albums,"
                    + " COUNT(audio._id) AS number_of_tracks FROM artists JOIN audio ON audio.artist_id = artists._id"
                    + " WHERE audio.is_music = 1 GROUP BY artists._id");
            db.execSQL("CREATE VIEW audio_genres_members AS SELECT audio._id AS _id" + audioColumns
                    + ", m.audio_id AS audio_id, m.genre_id AS genre_id"
                    + " FROM audio_genres_map m JOIN audio ON audio._id = m.audio_id");
            db.execSQL("CREATE VIEW audio_genres_of_audio AS SELECT audio_genres._id AS _id,"
                    + " audio_genres.name AS name, m.audio_id AS audio_id"
                    + " FROM audio_genres JOIN audio_genres_map m ON audio_genres._id = m.genre_id");
            db.execSQL("CREATE VIEW audio_playlists_members AS SELECT m._id AS _id" + audioColumns
                    + ", m.audio_id AS audio_id, m.playlist_id AS playlist_id, m.play_order AS play_order"
                    + " FROM audio_playlists_map m JOIN audio ON audio._id = m.audio_id");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
