/*
 * Wraps the playback service and the MediaStore behind static calls. bindToService starts and
 * binds the service and keeps its binder proxy in sService, and every playback and queue helper
 * goes through that proxy. Song id lists come from MediaStore queries or from the favourites,
 * recent, last-added and folder sources, and are handed to playAll or the service's enqueue.
 * Playlist edits write Playlists.Members rows, then flush the playlist's group artwork and
 * broadcast the change. The audio effects are static objects tied to one audio session id:
 * initEqualizer must run with a session before updateEqualizerSettings has anything to apply, and
 * releaseEqualizer frees them and resets that id.
 */
package com.nortaria.android.controller.musicutils;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.EnvironmentalReverb;
import android.media.audiofx.Virtualizer;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.widget.Toast;

import com.nortaria.android.R;
import com.nortaria.android.controller.artwork.ArtworkLoader;
import com.nortaria.android.controller.artwork.MusicGroupArtworkLoader;
import com.nortaria.android.controller.BroadcastController;
import com.nortaria.android.controller.music.LocalMusicInfoController;
import com.nortaria.android.dao.FavoritesStore;
import com.nortaria.android.dao.RecentSongStore;
import com.nortaria.android.loader.library.LibraryFolderSongsLoader;
import com.nortaria.android.loader.library.LibraryPlaylistLastAddedLoader;
import com.nortaria.android.utils.LogUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

/**
 * Static front of the playback service and of the MediaStore for the screens: binding, playback
 * and queue calls through sService, song id lists, playlists, deletion, and the audio effects on
 * the service's audio session.
 *
 * Effect settings live in the "musicbuddy" preferences that the equalizer screens write; each
 * new audio session gets them again, so they outlast the service.
 */
public class MusicUtils {

    /**
     * Set while at least one client is bound; null otherwise.
     */
    public static IMediaPlaybackService sService = null;

    /**
     * Caps how many equalizer bands get settings applied; bands past the fifth keep the device's
     * level. The saved keys therefore run from simple_eq_seekbars0 to simple_eq_seekbars4.
     */
    public static final int MAX_BANDS_COUNT = 5;

    private static final String EFFECT_PREFERENCES = "musicbuddy";

    /**
     * Holds one entry per successful bind, keyed by the fresh ContextWrapper made for that bind,
     * so two binds from the same Context get separate keys. unbindFromService clears sService only
     * when the last entry goes.
     */
    private static final HashMap<Context, ServiceBinder> sConnectionMap = new HashMap<>();

    /**
     * Each effect is null when the device could not create it, or after releaseEqualizer. The
     * synchronized effect methods create, change and free these; the getters hand them out as they
     * are.
     */
    private static Equalizer sEqualizer;
    private static BassBoost sBassBoost;
    private static Virtualizer sVirtualizer;
    private static EnvironmentalReverb sEnvironmentalReverb;
    /**
     * Holds the session the effects were built for. -1 means none, so the next initEqualizer call
     * always rebuilds.
     */
    private static int sEffectsSessionId = -1;

    /**
     * Handle returned by bindToService. Its wrapped context is the map key that unbindFromService
     * looks up, so callers must pass back the same token they got.
     */
    public static class ServiceToken {
        ContextWrapper mWrappedContext;

        ServiceToken(ContextWrapper context) {
            mWrappedContext = context;
        }
    }

    /**
     * Passes connection events on to the caller's optional callback while keeping sService in step
     * with the connection.
     */
    private static class ServiceBinder implements ServiceConnection {
        private final ServiceConnection mCallback;

        ServiceBinder(ServiceConnection callback) {
            mCallback = callback;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // sService is set before the callback runs, so a client's onServiceConnected can
            // already use the static helpers.
            sService = IMediaPlaybackService.Stub.asInterface(service);
            if (mCallback != null) {
                mCallback.onServiceConnected(className, service);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            if (mCallback != null) {
                mCallback.onServiceDisconnected(className);
            }
            // sService is cleared only after forwarding. Helpers called from the callback reach
            // the dead proxy, and if that call throws RemoteException they fall back to their
            // default values.
            sService = null;
        }
    }

    /**
     * Starts the service, so that it keeps playing after the last client is gone, and binds to
     * it. Returns null when binding fails.
     */
    public static ServiceToken bindToService(Context context, ServiceConnection callback) {
        // A new wrapper per call gives each bind its own map key, even when the same Context binds
        // twice.
        ContextWrapper cw = new ContextWrapper(context);
        // bindService below passes flags 0, without BIND_AUTO_CREATE. The binding therefore
        // connects only because this start call has created the service.
        cw.startService(new Intent(cw, MediaPlaybackService.class));
        ServiceBinder sb = new ServiceBinder(callback);
        if (cw.bindService(new Intent(cw, MediaPlaybackService.class), sb, 0)) {
            // The binder is registered only on success. A failed bind leaves no map entry, and its
            // null token is ignored by unbindFromService.
            sConnectionMap.put(cw, sb);
            return new ServiceToken(cw);
        }
        LogUtils.log("MusicUtils:failed to bind to the playback service");
        return null;
    }

    public static void unbindFromService(ServiceToken token) {
        if (token == null) {
            return;
        }
        ContextWrapper cw = token.mWrappedContext;
        // A token unbound a second time finds no entry and returns without calling unbindService
        // again.
        ServiceBinder sb = sConnectionMap.remove(cw);
        if (sb == null) {
            return;
        }
        cw.unbindService(sb);
        // While other clients stay bound, sService is kept. The last unbind drops it at once,
        // without waiting for onServiceDisconnected.
        if (sConnectionMap.isEmpty()) {
            sService = null;
        }
    }

    // ---------------------------------------------------------------- playback state

    public static boolean isPlaying() {
        // Each getter here reads through sService and returns a neutral value when unbound or when
        // the remote call throws: false, -1, 0, an empty array or SHUFFLE_NONE. Callers never see
        // a RemoteException.
        if (sService != null) {
            try {
                return sService.isPlaying();
            } catch (RemoteException ex) {
            }
        }
        return false;
    }

    /**
     * True when the service has a track open.
     */
    public static boolean isMusicLoaded() {
        if (sService != null) {
            try {
                // A null path from the service counts as no track loaded.
                return sService.getPath() != null;
            } catch (RemoteException ex) {
            }
        }
        return false;
    }

    public static long getCurrentAudioId() {
        if (sService != null) {
            try {
                return sService.getAudioId();
            } catch (RemoteException ex) {
            }
        }
        return -1;
    }

    public static int getAudioSessionId() {
        if (sService != null) {
            try {
                return sService.getAudioSessionId();
            } catch (RemoteException ex) {
            }
        }
        return 0;
    }

    public static long[] getQueue() {
        if (sService != null) {
            try {
                return sService.getQueue();
            } catch (RemoteException ex) {
            }
        }
        return new long[0];
    }

    public static int getShuffleMode() {
        if (sService != null) {
            try {
                return sService.getShuffleMode();
            } catch (RemoteException ex) {
            }
        }
        return MediaPlaybackService.SHUFFLE_NONE;
    }

    public static void cycleShuffle() {
        if (sService != null) {
            try {
                // Toggles between two states: NONE becomes NORMAL, and every other mode becomes
                // NONE.
                sService.setShuffleMode(sService.getShuffleMode() == MediaPlaybackService.SHUFFLE_NONE
                        ? MediaPlaybackService.SHUFFLE_NORMAL : MediaPlaybackService.SHUFFLE_NONE);
            } catch (RemoteException ex) {
            }
        }
    }

    // ---------------------------------------------------------------- playback control

    public static void play(Context context) {
        // play, pause, next and previous go through sendCommand, so they still reach the service
        // while nothing is bound.
        sendCommand(context, MediaPlaybackService.CMDPLAY);
    }

    public static void pause(Context context) {
        sendCommand(context, MediaPlaybackService.CMDPAUSE);
    }

    public static void next(Context context) {
        sendCommand(context, MediaPlaybackService.CMDNEXT);
    }

    public static void previous(Context context) {
        sendCommand(context, MediaPlaybackService.CMDPREVIOUS);
    }

    /**
     * Unlike play and pause, this does nothing while unbound, because it needs isPlaying to choose
     * between them.
     */
    public static void playOrPause() {
        if (sService != null) {
            try {
                if (sService.isPlaying()) {
                    sService.pause();
                } else {
                    sService.play();
                }
            } catch (RemoteException ex) {
            }
        }
    }

    /**
     * Goes through the binder when bound; otherwise the command starts the service.
     */
    private static void sendCommand(Context context, String command) {
        if (sService != null) {
            try {
                // Only the four command constants are matched. Any other string leaves the switch
                // untouched and returns with no effect while bound.
                switch (command) {
                    case MediaPlaybackService.CMDPLAY:
                        sService.play();
                        break;
                    case MediaPlaybackService.CMDPAUSE:
                        sService.pause();
                        break;
                    case MediaPlaybackService.CMDNEXT:
                        sService.next();
                        break;
                    case MediaPlaybackService.CMDPREVIOUS:
                        sService.prev();
                        break;
                }
                // This return is skipped only when a remote call throws, so a failed binder call
                // retries through the intent below.
                return;
            } catch (RemoteException ex) {
            }
        }
        // When unbound, or after a RemoteException, the command travels as the CMDNAME extra of a
        // start intent. startService also creates the service if it isn't running.
        Intent intent = new Intent(context, MediaPlaybackService.class);
        intent.putExtra(MediaPlaybackService.CMDNAME, command);
        context.startService(intent);
    }

    // ---------------------------------------------------------------- queue

    public static void setQueuePosition(int index) {
        // By default the track at index is played as well as selected.
        setQueuePosition(index, true);
    }

    public static void setQueuePosition(int index, boolean play) {
        if (sService != null) {
            try {
                sService.setQueuePosition(index, play);
            } catch (RemoteException ex) {
            }
        }
    }

    public static void moveQueueItem(int from, int to) {
        if (sService != null) {
            try {
                sService.moveQueueItem(from, to);
            } catch (RemoteException ex) {
            }
        }
    }

    /**
     * Returns the service's removeTrack result, or 0 when unbound or on failure. deleteTracks
     * calls this for every deleted song.
     */
    public static int removeTrack(long id) {
        if (sService != null) {
            try {
                return sService.removeTrack(id);
            } catch (RemoteException ex) {
            }
        }
        return 0;
    }

    public static void playAll(Context context, long[] list, int position) {
        playAll(context, list, position, false);
    }

    /**
     * Makes the list the queue and plays it from position. forceShuffle turns shuffle on and
     * starts at a random track. When the list already is the queue and its track at position is
     * the current one, that track just keeps or starts playing.
     */
    public static void playAll(Context context, long[] list, int position, boolean forceShuffle) {
        // A null or empty list only shows the empty-playlist toast; the service is never touched.
        if (list == null || list.length == 0) {
            Toast.makeText(context, R.string.emptyplaylist, Toast.LENGTH_SHORT).show();
            return;
        }
        // There is no intent fallback here, unlike play and pause. Without a bound service the
        // call is logged and dropped.
        if (sService == null) {
            LogUtils.log("MusicUtils:playAll without the playback service");
            return;
        }
        try {
            // Shuffle is switched on before open. With forceShuffle false the current shuffle mode
            // is left as it was.
            if (forceShuffle) {
                sService.setShuffleMode(MediaPlaybackService.SHUFFLE_NORMAL);
            }
            // This shortcut avoids reopening the queue. Example: the queue is [4,9,2], positioned
            // at 1 on id 9; playAll([4,9,2], 1) only calls play, so the track goes on without
            // restarting. A mismatch in position, id or queue contents, a position outside the
            // list, or forceShuffle all lead to open. The bounds check also keeps list[position]
            // from overflowing.
            if (!forceShuffle && position >= 0 && position < list.length
                    && sService.getQueuePosition() == position
                    && sService.getAudioId() == list[position]
                    && Arrays.equals(list, sService.getQueue())) {
                sService.play();
                return;
            }
            // Under forceShuffle the position passed to open is -1 instead of the caller's value.
            sService.open(list, forceShuffle ? -1 : position);
            sService.play();
        } catch (RemoteException ex) {
        }
    }

    public static void playNext(long[] list) {
        if (sService != null && list != null && list.length > 0) {
            try {
                // NEXT puts the list after the current track; addToQueue uses LAST instead.
                sService.enqueue(list, MediaPlaybackService.NEXT);
            } catch (RemoteException ex) {
            }
        }
    }

    public static void addToQueue(Context context, long[] list) {
        if (sService == null || list == null || list.length == 0) {
            return;
        }
        try {
            sService.enqueue(list, MediaPlaybackService.LAST);
            // The toast counts the ids passed, for example 3 for a three-id list. It shows only
            // when enqueue did not throw.
            Toast.makeText(context, context.getResources().getQuantityString(
                    R.plurals.Nsongs_added_to_queue, list.length, list.length), Toast.LENGTH_SHORT).show();
        } catch (RemoteException ex) {
        }
    }

    public static void addToCurrentPlaylist(Context context, long[] list) {
        addToQueue(context, list);
    }

    /**
     * These play helpers start at position 0 with the list their getter builds. An empty list ends
     * in playAll's toast.
     */
    public static void playFavorites(Context context) {
        playAll(context, getSongListForFavorites(context), 0, false);
    }

    public static void playRecentlyPlayed(Context context) {
        playAll(context, getSongListForRecentlyPlayed(context), 0, false);
    }

    public static void playLastAdded(Context context, boolean forceShuffle) {
        playAll(context, getSongListForLastAdded(context), 0, forceShuffle);
    }

    public static void playPlaylist(Context context, long playlistId) {
        playAll(context, getSongListForPlaylist(context, playlistId), 0, false);
    }

    // ---------------------------------------------------------------- song id lists

    /**
     * Ids from the audio_id column when the cursor has one, from _id otherwise. The cursor is
     * read from the start and left open.
     */
    public static long[] getSongListForCursor(Cursor cursor) {
        if (cursor == null) {
            return new long[0];
        }
        // audio_id is preferred when present, so the same reader serves playlist member cursors
        // and plain media cursors. A cursor with neither column makes getColumnIndexOrThrow throw
        // IllegalArgumentException.
        int col = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID);
        if (col < 0) {
            col = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
        }
        // The array is sized from getCount before reading, so there is exactly one slot per row.
        long[] list = new long[cursor.getCount()];
        // Rewinding to before the first row makes the result independent of where the caller left
        // the cursor.
        cursor.moveToPosition(-1);
        int i = 0;
        while (cursor.moveToNext()) {
            list[i++] = cursor.getLong(col);
        }
        return list;
    }

    /**
     * Only _ID is projected, so getSongListForCursor reads that column. A null cursor gives an
     * empty array, and the cursor is closed here even if reading throws.
     */
    private static long[] querySongList(Context context, Uri uri, String selection, String[] args, String sortOrder) {
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.Audio.Media._ID}, selection, args, sortOrder);
        if (cursor == null) {
            return new long[0];
        }
        try {
            return getSongListForCursor(cursor);
        } finally {
            cursor.close();
        }
    }

    /**
     * Keeps rows flagged as music that have a non-empty title. Every MediaStore song list below
     * shares this filter.
     */
    private static final String MUSIC_ONLY = MediaStore.Audio.Media.IS_MUSIC + "=1 AND "
            + MediaStore.Audio.Media.TITLE + " != ''";

    public static long[] getSongListForAlbum(Context context, long albumId) {
        // Results are sorted by track number, with title key breaking ties between equal track
        // numbers.
        return querySongList(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MUSIC_ONLY + " AND " + MediaStore.Audio.Media.ALBUM_ID + "=?",
                new String[]{String.valueOf(albumId)},
                MediaStore.Audio.Media.TRACK + ", " + MediaStore.Audio.Media.TITLE_KEY);
    }

    public static long[] getSongListForArtist(Context context, long artistId) {
        return querySongList(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MUSIC_ONLY + " AND " + MediaStore.Audio.Media.ARTIST_ID + "=?",
                new String[]{String.valueOf(artistId)},
                MediaStore.Audio.Media.TITLE_KEY);
    }

    /**
     * Genre members come back in title-key order, still filtered by MUSIC_ONLY.
     */
    public static long[] getSongListForGenre(Context context, long genreId) {
        return querySongList(context, MediaStore.Audio.Genres.Members.getContentUri("external", genreId),
                MUSIC_ONLY, null, MediaStore.Audio.Media.TITLE_KEY);
    }

    /**
     * Songs of a MediaStore playlist in play order.
     */
    public static long[] getSongListForPlaylist(Context context, long playlistId) {
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                new String[]{MediaStore.Audio.Playlists.Members.AUDIO_ID},
                MUSIC_ONLY, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER);
        if (cursor == null) {
            return new long[0];
        }
        try {
            return getSongListForCursor(cursor);
        } finally {
            cursor.close();
        }
    }

    /**
     * One song per album of the playlist, in play order, so that a group artwork shows different
     * covers.
     */
    public static long[] getSongListForPlaylistForArtwork(Context context, long playlistId) {
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                new String[]{MediaStore.Audio.Playlists.Members.AUDIO_ID, MediaStore.Audio.Media.ALBUM_ID},
                MUSIC_ONLY, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER);
        if (cursor == null) {
            return new long[0];
        }
        try {
            // albums records each album id already seen, and songs takes the first song of each
            // album. Example: members on albums A, A, B, A give two ids, those of the first and
            // third members. contains is a linear scan, so the cost grows with members times
            // distinct albums.
            ArrayList<Long> albums = new ArrayList<>();
            ArrayList<Long> songs = new ArrayList<>();
            while (cursor.moveToNext()) {
                // Column indexes follow the projection: 0 is audio_id and 1 is album_id.
                long albumId = cursor.getLong(1);
                if (!albums.contains(albumId)) {
                    albums.add(albumId);
                    songs.add(cursor.getLong(0));
                }
            }
            long[] list = new long[songs.size()];
            for (int i = 0; i < list.length; i++) {
                list[i] = songs.get(i);
            }
            return list;
        } finally {
            cursor.close();
        }
    }

    public static long[] getSongListForFavorites(Context context) {
        return FavoritesStore.getInstance(context).getSongList();
    }

    public static long[] getSongListForRecentlyPlayed(Context context) {
        return RecentSongStore.getInstance(context).getSongList();
    }

    public static long[] getSongListForLastAdded(Context context) {
        // Reuses the last-added screen's cursor, so the songs and their order match that screen;
        // the cursor is closed here.
        Cursor cursor = LibraryPlaylistLastAddedLoader.makeCursor(context);
        if (cursor == null) {
            return new long[0];
        }
        try {
            return getSongListForCursor(cursor);
        } finally {
            cursor.close();
        }
    }

    /**
     * The songs directly in the folder, as the folder screen lists them.
     */
    public static long[] getSongListInFolder(Context context, File folder) {
        // Reuses the folder screen's cursor for the same songs in the same order; the cursor is
        // closed here.
        Cursor cursor = LibraryFolderSongsLoader.getCursor(context, folder);
        if (cursor == null) {
            return new long[0];
        }
        try {
            return getSongListForCursor(cursor);
        } finally {
            cursor.close();
        }
    }

    public static long[] getAllSongs(Context context) {
        // Sorted by plain title rather than by title key, unlike the album, artist and genre
        // lists.
        return querySongList(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MUSIC_ONLY, null, MediaStore.Audio.Media.TITLE);
    }

    // ---------------------------------------------------------------- playlists

    /**
     * Returns the new playlist's id, or -1 when the name is taken or the insert fails.
     */
    public static long createPlaylist(Context context, String name) {
        ContentResolver resolver = context.getContentResolver();
        Cursor c = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists._ID},
                MediaStore.Audio.Playlists.NAME + "=?", new String[]{name}, null);
        if (c != null) {
            try {
                // Any playlist whose name matches exactly blocks creation. A null cursor skips
                // this check and the insert goes ahead.
                if (c.getCount() > 0) {
                    return -1;
                }
            } finally {
                c.close();
            }
        }
        // MediaStore playlist dates are in seconds, hence the division by 1000.
        long now = System.currentTimeMillis() / 1000;
        ContentValues values = new ContentValues(3);
        values.put(MediaStore.Audio.Playlists.NAME, name);
        values.put(MediaStore.Audio.Playlists.DATE_ADDED, now);
        values.put(MediaStore.Audio.Playlists.DATE_MODIFIED, now);
        Uri uri = resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            return -1;
        }
        try {
            // parseId throws when the uri does not end in a numeric id; that case also returns -1.
            return ContentUris.parseId(uri);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    public static void renamePlaylist(Context context, long playlistId, String name) {
        ContentValues values = new ContentValues(2);
        values.put(MediaStore.Audio.Playlists.NAME, name);
        // Only the name and modification date change. Unlike createPlaylist, nothing here checks
        // whether the new name is already taken.
        values.put(MediaStore.Audio.Playlists.DATE_MODIFIED, System.currentTimeMillis() / 1000);
        context.getContentResolver().update(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values,
                MediaStore.Audio.Playlists._ID + "=?", new String[]{String.valueOf(playlistId)});
    }

    /**
     * Appends the songs after the playlist's last entry.
     */
    public static void addToPlaylist(Context context, long[] ids, long playlistId) {
        if (ids == null || ids.length == 0) {
            return;
        }
        ContentResolver resolver = context.getContentResolver();
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        // base stays 0 for an empty playlist, because max() over no rows comes back null.
        int base = 0;
        Cursor c = resolver.query(uri, new String[]{"max(" + MediaStore.Audio.Playlists.Members.PLAY_ORDER + ")"},
                null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst() && !c.isNull(0)) {
                    // Example: existing play orders 0 to 7 give a max of 7 and a base of 8. Three
                    // new ids then get 8, 9 and 10, after every current entry.
                    base = c.getInt(0) + 1;
                }
            } finally {
                c.close();
            }
        }
        ContentValues[] values = new ContentValues[ids.length];
        for (int i = 0; i < ids.length; i++) {
            values[i] = new ContentValues(2);
            values[i].put(MediaStore.Audio.Playlists.Members.AUDIO_ID, ids[i]);
            values[i].put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, base + i);
        }
        // All ids go in one bulk insert. An id already in the playlist gets a second member row.
        resolver.bulkInsert(uri, values);
        // The cache is flushed after the insert so the playlist's group artwork is rebuilt from
        // the new members; listeners are then told which ids were added.
        MusicGroupArtworkLoader.getInstance().flush(MusicGroupArtworkLoader.ArtworkType.PLAYLIST, playlistId);
        BroadcastController.sendPlayListSongAdded(playlistId, ids);
    }

    public static void removeFromPlaylist(Context context, long songId, long playlistId) {
        // Deletes every member row with this audio id, so a song added twice is removed
        // completely.
        context.getContentResolver().delete(
                MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                MediaStore.Audio.Playlists.Members.AUDIO_ID + "=?", new String[]{String.valueOf(songId)});
        MusicGroupArtworkLoader.getInstance().flush(MusicGroupArtworkLoader.ArtworkType.PLAYLIST, playlistId);
        BroadcastController.sendPlayListSongRemoved(playlistId, songId);
    }

    public static boolean playlistHasSong(Context context, long playlistId, long songId) {
        // The count(*) projection yields a single row holding the number of matching member rows.
        Cursor c = context.getContentResolver().query(
                MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                new String[]{"count(*)"},
                MediaStore.Audio.Playlists.Members.AUDIO_ID + "=?", new String[]{String.valueOf(songId)}, null);
        if (c == null) {
            return false;
        }
        try {
            return c.moveToFirst() && c.getInt(0) > 0;
        } finally {
            c.close();
        }
    }

    public static long[] getPlaylistIds(Context context) {
        // Returns playlist _id values, not songs, ordered by id, because querySongList projects
        // _ID from the playlists table.
        return querySongList(context, MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null, null,
                MediaStore.Audio.Playlists._ID);
    }

    public static void addSongsToFavorite(Context context, long[] ids) {
        // A null array is ignored. Each id, duplicates included, is passed to store.add.
        if (ids == null) {
            return;
        }
        FavoritesStore store = FavoritesStore.getInstance(context);
        for (long id : ids) {
            store.add(id);
        }
    }

    // ---------------------------------------------------------------- files

    /**
     * Takes the songs out of the queue, favourites and recent history, deletes their MediaStore
     * rows and their files, and reports how many went.
     */
    public static void deleteTracks(Context context, long[] list) {
        if (list == null || list.length == 0) {
            return;
        }
        ContentResolver resolver = context.getContentResolver();
        // Builds "_id IN (?,?,?)" for three ids, one placeholder per id, with the ids passed as
        // selection args. The same clause serves the query and the delete.
        StringBuilder where = new StringBuilder(MediaStore.Audio.Media._ID + " IN (");
        String[] args = new String[list.length];
        for (int i = 0; i < list.length; i++) {
            where.append(i == 0 ? "?" : ",?");
            args[i] = String.valueOf(list[i]);
        }
        where.append(')');

        ArrayList<String> paths = new ArrayList<>();
        // Ids and file paths are read before the rows are deleted, because the DATA column is gone
        // once its row is.
        Cursor c = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA},
                where.toString(), args, null);
        if (c != null) {
            try {
                FavoritesStore favorites = FavoritesStore.getInstance(context);
                RecentSongStore recent = RecentSongStore.getInstance(context);
                while (c.moveToNext()) {
                    long id = c.getLong(0);
                    paths.add(c.getString(1));
                    // Each row found leaves the playback queue (which does nothing while unbound),
                    // the favourites, the recent history and the info cache. Ids with no
                    // MediaStore row are skipped here, but they still take part in the delete
                    // below.
                    removeTrack(id);
                    if (favorites.isFavorite(id)) {
                        favorites.remove(id);
                    }
                    if (recent.getPlayCount(id) > 0) {
                        recent.remove(id);
                    }
                    LocalMusicInfoController.flushCache(id);
                }
            } finally {
                c.close();
            }
        }

        // Rows are deleted before files. A file that then fails to delete is only logged and stays
        // on disk without a row.
        resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, where.toString(), args);

        for (String path : paths) {
            if (path != null && !new File(path).delete()) {
                LogUtils.log("MusicUtils:could not delete " + path);
            }
        }

        // The count is the number of rows found, not list.length and not the files actually
        // removed. Example: two ids, one of them without a row, report 1.
        Toast.makeText(context, context.getResources().getQuantityString(
                R.plurals.Nsongs_deleted, paths.size(), paths.size()), Toast.LENGTH_SHORT).show();
    }

    /**
     * The song's artwork becomes the wallpaper.
     */
    public static void setWallpaper(Context context, long songId) {
        // albumId stays -1 when the song has no row, and ArtworkLoader receives it as it is.
        long albumId = -1;
        Cursor c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.ALBUM_ID},
                MediaStore.Audio.Media._ID + "=?", new String[]{String.valueOf(songId)}, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    albumId = c.getLong(0);
                }
            } finally {
                c.close();
            }
        }
        // The artwork is fetched on the calling thread before being handed to WallpaperManager.
        Bitmap artwork = ArtworkLoader.getInstance().getArtwork(songId, albumId);
        if (artwork == null) {
            Toast.makeText(context, R.string.msg_wallpaper_no_artwork, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            WallpaperManager.getInstance(context).setBitmap(artwork);
            Toast.makeText(context, R.string.msg_wallpaper_set, Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            LogUtils.log("MusicUtils:setWallpaper:" + e);
            Toast.makeText(context, R.string.msg_wallpaper_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The album's cover when albumId is 0 or more, otherwise the cover the MediaStore keeps for
     * the song.
     */
    public static Uri getArtworkUri(Context context, long songId, long albumId) {
        // Album id 0 counts as a real album here; only negative ids fall back to the per-song uri.
        if (albumId >= 0) {
            return ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
        }
        return Uri.parse("content://media/external/audio/media/" + songId + "/albumart");
    }

    /**
     * 75 gives "1:15", 3725 gives "1:02:05".
     */
    public static String makeTimeString(Context context, long secs) {
        // Negative input is clamped, so it shows as "0:00".
        if (secs < 0) {
            secs = 0;
        }
        // Under an hour, minutes are unpadded and seconds take two digits, so 59 gives "0:59". The
        // default locale decides the digits used.
        if (secs < 3600) {
            return String.format(Locale.getDefault(), "%d:%02d", secs / 60, secs % 60);
        }
        return String.format(Locale.getDefault(), "%d:%02d:%02d", secs / 3600, (secs / 60) % 60, secs % 60);
    }

    // ---------------------------------------------------------------- audio effects

    /**
     * Effects for a MediaPlayer; the reverb, which mixes in as an auxiliary effect, is attached
     * to it.
     */
    public static void initEqualizer(MediaPlayer player, Context context) {
        // Builds or reuses the session's effects first, so sEnvironmentalReverb is current when it
        // is attached below.
        initEqualizer(player.getAudioSessionId(), context);
        if (sEnvironmentalReverb != null) {
            try {
                player.attachAuxEffect(sEnvironmentalReverb.getId());
                // A send level of 1.0f feeds the full signal to the reverb; the reverb's own
                // levels then decide how much of it is heard.
                player.setAuxEffectSendLevel(1.0f);
            } catch (RuntimeException e) {
                LogUtils.log("MusicUtils:reverb not attached:" + e);
            }
        }
    }

    /**
     * Moves the effects to the audio session, creating each that the device supports, and
     * applies the saved settings. An effect the device lacks stays null.
     */
    public static synchronized void initEqualizer(int audioSessionId, Context context) {
        // On the same session the effects are kept and only the settings are reapplied. On a new
        // session everything is released and rebuilt, the session-independent reverb included.
        if (audioSessionId != sEffectsSessionId) {
            releaseEqualizer();
            // The session is recorded before any effect is built, so an effect that fails is not
            // tried again until the session changes or releaseEqualizer runs.
            sEffectsSessionId = audioSessionId;
            try {
                // Every effect is created with priority 0. Each has its own try, so one missing
                // effect does not stop the others.
                sEqualizer = new Equalizer(0, audioSessionId);
            } catch (RuntimeException e) {
                LogUtils.log("MusicUtils:no equalizer:" + e);
            }
            try {
                sBassBoost = new BassBoost(0, audioSessionId);
            } catch (RuntimeException e) {
                LogUtils.log("MusicUtils:no bass boost:" + e);
            }
            try {
                sVirtualizer = new Virtualizer(0, audioSessionId);
            } catch (RuntimeException e) {
                LogUtils.log("MusicUtils:no virtualizer:" + e);
            }
            try {
                // auxiliary effects live on the output mix, session 0
                sEnvironmentalReverb = new EnvironmentalReverb(0, 0);
            } catch (RuntimeException e) {
                LogUtils.log("MusicUtils:no reverb:" + e);
            }
        }
        // This runs on both paths, so calling initEqualizer again with the current session also
        // pushes newly saved settings.
        updateEqualizerSettings(context);
    }

    /**
     * Frees the effects; the service calls it when it goes.
     */
    static synchronized void releaseEqualizer() {
        if (sEqualizer != null) {
            sEqualizer.release();
            sEqualizer = null;
        }
        if (sBassBoost != null) {
            sBassBoost.release();
            sBassBoost = null;
        }
        if (sVirtualizer != null) {
            sVirtualizer.release();
            sVirtualizer = null;
        }
        if (sEnvironmentalReverb != null) {
            sEnvironmentalReverb.release();
            sEnvironmentalReverb = null;
        }
        // Resetting the id lets the next initEqualizer rebuild the effects even for the same
        // session.
        sEffectsSessionId = -1;
    }

    /**
     * Applies the saved settings. Bands: level = lowest level + saved progress, as the
     * equalizer screen maps its bars, half way when unsaved; a saved preset (0 or more) wins over the bands. Dials run 0 to 100: bass boost and
     * virtualizer strength 0 to 1000, reverb level -9000 to 2000 mB, room level -9000 to 0 mB.
     * All effects are off while the equalizer switch is off.
     */
    public static synchronized void updateEqualizerSettings(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(EFFECT_PREFERENCES, Context.MODE_PRIVATE);
        // The master switch gates every effect's setEnabled. Levels and strengths are still
        // written while it is off, so turning it on needs only another call.
        boolean enabled = prefs.getBoolean("simple_eq_equalizer_enable", false);

        if (sEqualizer != null) {
            try {
                // The range is in millibels; a device might report, for example, -1500 and 1500.
                short minLevel = sEqualizer.getBandLevelRange()[0];
                short maxLevel = sEqualizer.getBandLevelRange()[1];
                // the progress the equalizer screen saves stays within the device's range
                int preset = prefs.getInt("simple_eq_preset", -1);
                // A preset index the device doesn't have, such as 7 on a device with 5 presets,
                // falls back to the saved band levels.
                if (preset >= 0 && preset < sEqualizer.getNumberOfPresets()) {
                    sEqualizer.usePreset((short) preset);
                } else {
                    int bands = Math.min(sEqualizer.getNumberOfBands(), MAX_BANDS_COUNT);
                    for (short band = 0; band < bands; band++) {
                        // The default progress is half the range. With a range of -1500 to 1500
                        // that is 1500, which gives level 0; a saved progress of 1000 gives -500.
                        int progress = prefs.getInt("simple_eq_seekbars" + band, (maxLevel - minLevel) / 2);
                        sEqualizer.setBandLevel(band, (short) (minLevel + progress));
                    }
                }
                sEqualizer.setEnabled(enabled);
            } catch (RuntimeException e) {
                LogUtils.log("MusicUtils:equalizer settings:" + e);
            }
        }

        if (sBassBoost != null) {
            try {
                int progress = dial(prefs.getInt("simple_eq_bboost", 0));
                // Strength is progress times ten, so a dial of 50 sets 500 and 100 sets 1000.
                sBassBoost.setStrength((short) (progress * 10));
                // A zero dial keeps bass boost off even when the master switch is on.
                sBassBoost.setEnabled(enabled && progress > 0);
            } catch (RuntimeException e) {
                LogUtils.log("MusicUtils:bass boost settings:" + e);
            }
        }

        if (sVirtualizer != null) {
            try {
                int progress = dial(prefs.getInt("eq_surround", 0));
                sVirtualizer.setStrength((short) (progress * 10));
                // eq_surround_enable decides when it is saved; when it is missing, the virtualizer
                // is on only if its strength is above zero.
                sVirtualizer.setEnabled(enabled && prefs.getBoolean("eq_surround_enable", progress > 0));
            } catch (RuntimeException e) {
                LogUtils.log("MusicUtils:virtualizer settings:" + e);
            }
        }

        if (sEnvironmentalReverb != null) {
            try {
                int reverb = dial(prefs.getInt("equalizer_reverb_level", 0));
                int room = dial(prefs.getInt("equalizer_reverb_roomlevel", 0));
                // Reverb level: dial 0 gives -9000, 50 gives -3500 and 100 gives 2000 mB.
                sEnvironmentalReverb.setReverbLevel((short) (-9000 + reverb * 110));
                // Room level: dial 0 gives -9000, 50 gives -4500 and 100 gives 0 mB.
                sEnvironmentalReverb.setRoomLevel((short) (-9000 + room * 90));
                // The reverb is on when either dial is above zero and the master switch is on.
                sEnvironmentalReverb.setEnabled(enabled && (reverb > 0 || room > 0));
            } catch (RuntimeException e) {
                LogUtils.log("MusicUtils:reverb settings:" + e);
            }
        }
    }

    private static int dial(int progress) {
        // Clamps a saved dial to 0..100, so 150 becomes 100 and -5 becomes 0. This keeps the
        // products above within the short range.
        return Math.max(0, Math.min(100, progress));
    }

    /**
     * These getters return null when the device lacks the effect or after releaseEqualizer, so
     * callers must check.
     */
    public static Equalizer getEqualizer() {
        return sEqualizer;
    }

    public static BassBoost getBassBoost() {
        return sBassBoost;
    }

    public static Virtualizer getVirualizer() {
        return sVirtualizer;
    }

    public static EnvironmentalReverb getEnvironmentalReverb() {
        return sEnvironmentalReverb;
    }

    /**
     * The device equalizer's preset names, by preset index; empty without an equalizer.
     */
    public static ArrayList<String> getEqualizerPresets() {
        ArrayList<String> names = new ArrayList<>();
        if (sEqualizer != null) {
            try {
                // Each name's position in the list equals the preset index that simple_eq_preset
                // stores. If a call throws partway, the names gathered so far are returned.
                for (short i = 0; i < sEqualizer.getNumberOfPresets(); i++) {
                    names.add(sEqualizer.getPresetName(i));
                }
            } catch (RuntimeException e) {
                LogUtils.log("MusicUtils:presets:" + e);
            }
        }
        return names;
    }
}
