/*
 * Loads one song's details from the Android media store, on a background task or synchronously,
 * and keeps them in two shared application-wide caches. A controller object starts a background
 * task on each load call and cancels the previous one. The task checks the info cache, then
 * queries the media store for the basic columns. At FULL level it adds favorite status, ID3v2
 * lyrics, the row from the app's own music table and genres, then caches the result and hands it
 * to the listener on the main thread. A separate path cache maps song ids to file paths that still
 * exist on disk.
 */
package com.nortaria.android.controller.music;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.widget.Toast;

import com.nortaria.android.SharyApplication;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;
import com.nortaria.android.controller.task.Database;
import com.nortaria.android.dao.FavoritesStore;
import com.nortaria.android.models.LocalMusic;
import com.nortaria.android.utils.PermissionUtils;

import java.io.File;
import java.io.IOException;

public class LocalMusicInfoController {

    /**
     * Keys in the info cache are a prefix plus the song id, e.g. "full:42" and "basic:42", so both
     * levels of one song can be told apart.
     */
    private static final String CACHE_FULL_PREFIX = "full:";
    private static final String CACHE_BASIC_PREFIX = "basic:";

    public interface OnLocalMusicLoadListener {
        public void onMusicInfoLoaded(final LocalMusic localMusic);
    }

    public enum InfoLevel {
        BASIC,
        FULL
    }

    /**
     * The task of the most recent load call; replaced on every load.
     */
    private TaskLoader mLoader;
    private OnLocalMusicLoadListener mListener;
    /**
     * Id of the most recently requested song; onPostExecute compares results against it to drop
     * stale ones.
     */
    private long mSongId;
    /**
     * Fixed for the controller's lifetime; decides both how much is loaded and which cache key is
     * written.
     */
    private InfoLevel mInfoLevel;

    public LocalMusicInfoController(InfoLevel infoLevel, OnLocalMusicLoadListener listener) {
        mListener = listener;
        mInfoLevel = infoLevel;
    }

    /**
     * Cancelling with false only sets the old task's cancelled flag without interrupting it, so
     * the old task still finishes its current step. It is then filtered out either by its
     * isCancelled check after the sleep or in onPostExecute.
     */
    public void load(long songId) {
        mSongId = songId;
        if(mLoader != null){
            mLoader.cancel(false);
        }
        mLoader = new TaskLoader();
        mLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, songId);
    }

    public void setListener(OnLocalMusicLoadListener listener){
        mListener = listener;
    }

    public void cancel(){
        mLoader.cancel(false);
    }

    /**
     * Runs on the thread pool so several controllers can load at once. The static synchronized
     * loaders still serialize the media-store and file reads on the class lock.
     */
    class TaskLoader extends AsyncTask<Long, Integer, LocalMusic> {

        @Override
        protected LocalMusic doInBackground(Long... params) {
            final long songId = params[0];
            // A cache hit skips the sleep and all queries, so repeated loads of a cached song
            // return almost at once.
            LocalMusic localMusic = getCache(songId, mInfoLevel);
            if(localMusic == null){
                try {
                    // The short pause lets a quick following load call cancel this task before it
                    // does any work. For example, if load(5) is followed within 200 ms by load(7),
                    // the task for 5 sees isCancelled and returns null without querying.
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if(isCancelled()){
                    localMusic = null;
                } else {
                    localMusic = loadBasic(songId);
                    if(mInfoLevel == InfoLevel.FULL && localMusic != null){
                        // Detail, registered id and genres are only added at FULL level and only
                        // when the media store row exists.
                        loadDetail(localMusic);
                        loadRegisteredSongId(localMusic);
                        localMusic.setGenres(GenreUtil.getGenres(localMusic.getId()));
                    }

                    if(localMusic != null){
                        // Only non-null results are cached, so a missing row or missing permission
                        // is queried again on the next load.
                        setCache(localMusic);
                    }
                }
            }
            return localMusic;
        }

        @Override
        protected void onPostExecute(LocalMusic localMusic) {
            super.onPostExecute(localMusic);
            // Results are delivered only if the task wasn't cancelled and the song id still
            // matches mSongId. For example, after load(5) and then load(7), a late result for 5 is
            // discarded.
            if(!isCancelled() && localMusic != null && mListener != null && mSongId == localMusic.getId()){
                mListener.onMusicInfoLoaded(localMusic);
            }
        }
    }

    /**
     * Returns null when storage read permission is missing, when the cursor is null, or when no
     * row matches the id. Otherwise it fills one LocalMusic from the first row.
     */
    private static synchronized LocalMusic loadBasic(long songId){
        LocalMusic localMusic = null;
        if (PermissionUtils.hasReadExternalStorage()) {
            // The _ID column is selected as "audio._id" aliased to _id.
            String[] mCursorCols = new String[]{
                    "audio." + MediaStore.Audio.AudioColumns._ID + " AS _id",
                    MediaStore.Audio.AudioColumns.ARTIST,
                    MediaStore.Audio.AudioColumns.ALBUM,
                    MediaStore.Audio.AudioColumns.TITLE,
                    MediaStore.Audio.AudioColumns.DATA,
                    MediaStore.Audio.AudioColumns.ALBUM_ID,
                    MediaStore.Audio.AudioColumns.ARTIST_ID,
                    MediaStore.Audio.AudioColumns.YEAR,
                    MediaStore.Audio.AudioColumns.TRACK,
                    MediaStore.Audio.AudioColumns.DURATION,
            };

            Cursor c = SharyApplication.getContext().getContentResolver()
                    .query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mCursorCols,
                            MediaStore.Audio.Media._ID + "=" + songId,
                            null, null);
            try {
                if (c != null) {
                    if (!c.moveToFirst()) {
                        return null;
                    }

                    localMusic = new LocalMusic(InfoLevel.FULL);
                    localMusic.setId(songId);
                    localMusic.setTitle(c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE)));
                    localMusic.setArtist(c.getString(c.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
                    localMusic.setArtistId(c.getLong(c.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID)));
                    localMusic.setAlbum(c.getString(c.getColumnIndex(MediaStore.Audio.Media.ALBUM)));
                    localMusic.setAlbumId(c.getLong(c.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)));
                    localMusic.setYear(c.getInt(c.getColumnIndex(MediaStore.Audio.Media.YEAR)));
                    localMusic.setFilePath(c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA)));
                    localMusic.setTrack(c.getInt(c.getColumnIndex(MediaStore.Audio.Media.TRACK)));
                    localMusic.setDuration(c.getLong(c.getColumnIndex(MediaStore.Audio.Media.DURATION)));
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return localMusic;
    }

    /**
     * Reads the favorite flag from FavoritesStore and sets lyrics from the file's ID3v2 tag. It
     * leaves every other field as loadBasic set it.
     */
    private static synchronized void loadDetail(final LocalMusic localMusic){
        localMusic.setIsFavorite(FavoritesStore.getInstance(SharyApplication
                .getContext()).isFavorite(localMusic.getId()));

        // Files larger than 1024 * 1024 * 50 = 52,428,800 bytes get empty lyrics without being
        // parsed, which keeps large files out of memory.
        if(localMusic.getFileSize() > 1024 * 1024 * 50){
            localMusic.setLyrics("");
        } else if(localMusic.getFilePath() == null){
            localMusic.setLyrics("");
            // Toasts must be shown from a looper thread, so the message is posted to the main
            // looper because this method runs on a worker thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(SharyApplication.getContext(),
                            "Can't find file: " + localMusic.getTitle(),
                            Toast.LENGTH_LONG).show();
                }
            });

        } else {
            try {
                Mp3File mp3file = new Mp3File(localMusic.getFilePath(), true);
                if (mp3file.hasId3v2Tag()) {
                    String lyrics = mp3file.getId3v2Tag().getLyrics();
                    localMusic.setLyrics(lyrics);
                } else {
                    localMusic.setLyrics("");
                }
            } catch (InvalidDataException e) {
                e.printStackTrace();
            } catch (UnsupportedTagException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e){
                e.printStackTrace();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(SharyApplication.getContext(),
                                "Can't read file due to insufficient memory (" + localMusic.getFilePath() + ")",
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    /**
     * Synchronous: it reuses a cached FULL entry if there is one. Otherwise it runs loadBasic and
     * loadDetail only, without registered id or genres, and the result is not stored in the cache.
     */
    public static synchronized LocalMusic loadFull(long songId){
        LocalMusic localMusic = getCache(songId, InfoLevel.FULL);
        if(localMusic == null){
            localMusic = loadBasic(songId);
            if(localMusic != null){
                loadDetail(localMusic);
            }
        }
        return localMusic;
    }

    /**
     * A FULL entry satisfies both levels; a BASIC entry satisfies only BASIC requests. A FULL
     * request whose only entry is "basic:42" is therefore a miss and reloads.
     */
    private static synchronized LocalMusic getCache(long songId, InfoLevel infoLevel){
        String key = CACHE_FULL_PREFIX + songId;
        LocalMusic localMusic = SharyApplication.getInstance().getLocalMusicInfoCache().get(key);
        if(localMusic == null){
            if(infoLevel == InfoLevel.BASIC){
                key = CACHE_BASIC_PREFIX + songId;
                localMusic = SharyApplication.getInstance().getLocalMusicInfoCache().get(key);
            } else {
                localMusic = null;
            }
        }
        return localMusic;
    }

    /**
     * At FULL the basic entry is removed so each song holds at most one entry, and lookups at
     * either level find the full one.
     */
    private synchronized void setCache(LocalMusic localMusic){
        String basicKey = CACHE_BASIC_PREFIX + localMusic.getId();
        String fullKey = CACHE_FULL_PREFIX + localMusic.getId();

        if(mInfoLevel == InfoLevel.BASIC){
            SharyApplication.getInstance().getLocalMusicInfoCache().put(basicKey, localMusic);
        } else {
            SharyApplication.getInstance().getLocalMusicInfoCache().remove(basicKey);
            SharyApplication.getInstance().getLocalMusicInfoCache().put(fullKey, localMusic);
        }
    }

    /**
     * Clears both info levels and the cached path, so the next load of this id reads the media
     * store again.
     */
    public static void flushCache(long songId){
        String basicKey = CACHE_BASIC_PREFIX + songId;
        String fullKey = CACHE_FULL_PREFIX + songId;
    	SharyApplication.getInstance().getLocalMusicInfoCache().remove(basicKey);
        SharyApplication.getInstance().getLocalMusicInfoCache().remove(fullKey);
        removeFilePathCache(songId);
    }

    private static void loadRegisteredSongId(final LocalMusic localMusic){
        // -1 is the value left when the app's music table has no row with this local_id.
        localMusic.setRegisteredSongId(-1);
        Database db = Database.getInstance(SharyApplication.getContext());
        db.open();
        Cursor c = null;
        try {
            c = db.getList("SELECT song_id, filesize FROM music WHERE local_id=?",
                    new String[]{String.valueOf(localMusic.getId())});
            if (c.moveToFirst()) {
                // Only the first column, song_id, is read; the selected filesize column is unused
                // here.
                localMusic.setRegisteredSongId(c.getLong(0));
            }

        } finally {
            if (c != null) {
                c.close();
            }
            // The database is opened and closed around each call, so callers need not manage its
            // lifetime.
            db.close();
        }
    }

    private static String getFilePathCacheKey(long songId){
        return "musicpath:" + songId;
    }

    private static void removeFilePathCache(long songId){
        LruCache<String, String> cache = SharyApplication.getInstance().getLocalMusicFilePathCache();
        cache.remove(getFilePathCacheKey(songId));
    }

    /**
     * A cached path is used only while the file still exists. A missing file makes the method
     * query the media store again, and only paths that exist on disk are cached. The method
     * returns null when there is no row or the file is gone, and also when the cursor itself is
     * null.
     */
    public static String getFilePath(long songId){
        String key = getFilePathCacheKey(songId);
        LruCache<String, String> cache = SharyApplication.getInstance().getLocalMusicFilePathCache();
        String path = cache.get(key);
        if(path == null || ! new File(path).exists()){
            path = null;
            String[] mCursorCols = new String[]{
                    "audio." + MediaStore.Audio.AudioColumns._ID + " AS _id",
                    MediaStore.Audio.AudioColumns.DATA
            };

            Cursor c = SharyApplication.getContext().getContentResolver()
                    .query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mCursorCols,
                            MediaStore.Audio.Media._ID + "=" + songId,
                            null, null);
            try {
                if (c != null) {
                    if (!c.moveToFirst()) {
                        return null;
                    }
                    path = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DATA));
                    if (new File(path).exists()) {
                        cache.put(key, path);
                    } else {
                        return null;
                    }
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return path;
    }

    /**
     * The name of the song's file, as LocalMusic.getFileName gives it: "" when there is no row or
     * the file is missing.
     */
    public static String getFileName(long songId) {
        String path = getFilePath(songId);
        return path != null ? new File(path).getName() : "";
    }

    /**
     * The size in bytes of the song's file, as LocalMusic.getFileSize gives it: 0 when there is no
     * row or the file is missing.
     */
    public static long getFileSize(long songId) {
        String path = getFilePath(songId);
        return path != null ? new File(path).length() : 0;
    }

    /**
     * Loads the full song info synchronously, bypassing the cache.
     */
    public static LocalMusic getLocalMusicSync(long songId) {
        // Returns null when loadBasic finds no row or lacks storage permission, skipping all
        // detail steps.
        LocalMusic localMusic = loadBasic(songId);
        if(localMusic == null){
            return null;
        }
        LocalMusicInfoController.loadDetail(localMusic);
        loadRegisteredSongId(localMusic);
        localMusic.setGenres(GenreUtil.getGenres(localMusic.getId()));
        return localMusic;
    }

}
