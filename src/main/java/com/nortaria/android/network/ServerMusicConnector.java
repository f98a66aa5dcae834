/*
 * Checks whether a local song has a server-side match and, once it is matched, loads the remote
 * song's details, passing each outcome to the listeners set on this shared instance. checkMatch
 * hands the song to this connector's own TaskMatchMusic. A positive result is chained into
 * TaskRemoteMusicInfoLoader, and a negative one goes straight to the match listener.
 * current_checking_song_id is the only guard against duplicate requests, and it is reset to -1 on
 * every path that reports back. The remaining methods read, save or invalidate the local_id to
 * song_id mapping kept in the music table.
 */
package com.nortaria.android.network;

import android.content.Context;
import android.database.Cursor;

import com.nortaria.android.controller.task.Database;
import com.nortaria.android.models.LocalMusic;
import com.nortaria.android.task.TaskMatchMusic;
import com.nortaria.android.task.TaskRemoteMusicInfoLoader;
import com.nortaria.android.task.TaskSaveMatchedSong;

import org.json.JSONArray;

/**
 * This module is utils class for connecting to music server.
 *
 * Song match
 * - singleton class
 * - have two kind of listener. (1) Input song match check result, (2) Additional music information
 * - the result of checking same song are saved on database (local_music_id : song_id)
 */
public class ServerMusicConnector {
    Context context;
    TaskMatchMusic taskMatchMusic;

    /**
     * Holds the instance returned by getInstance, which creates it lazily on the first call and
     * keeps the Context passed then; later calls ignore their context.
     */
    static ServerMusicConnector register = null;

    public interface MusicMatchResultListener {
        public void onMatchResult(boolean matched, long remote_id, long local_id);
    }

    public interface MusicInfoLoadListener {
        public void onRemoteSongInfoLoaded(long localSongId, long songId, int song_comment, String song_favorite, int num_like, JSONArray arrEtc);
        public void onRemoteSongInfoLoadNotFound(long localSongId, long songId);
        public void onRemoteSongInfoLoadFailed(long localSongId, long songId);
    }


    /**
     * Both listeners are read when a result arrives, not when checkMatch is called, so replacing
     * one redirects the results of checks already running.
     */
    MusicMatchResultListener matchListener;
    MusicInfoLoadListener infoLoadListener;
    /**
     * Local id of the song now being checked, or -1 when there is none; a second checkMatch for
     * the same id returns false until a result resets it.
     */
    long current_checking_song_id = -1;

    public static ServerMusicConnector getInstance(Context context){
        if (register == null) {
            register = new ServerMusicConnector(context);
        }
        return register;
    }

    public ServerMusicConnector(Context context) {
        this.context = context;
        // This connector keeps its own TaskMatchMusic rather than the one from
        // TaskMatchMusic.getInstance, so its checks cancel only each other.
        taskMatchMusic = new TaskMatchMusic();
    }

    public void setMatchResultListener(MusicMatchResultListener listener) {
        matchListener = listener;
    }

    public void setMusicInfoLoadListener(MusicInfoLoadListener listener) {
        infoLoadListener = listener;
    }

    public boolean checkMatch(LocalMusic music) {
        return checkMatch(music.getId(), music.getTitle(), music.getArtist(), music.getFileName(), music.getFileSize());
    }

    /**
     * Starts a match check unless this song is already being checked.
     *
     * @return false if the song is already being checked
     */
    public boolean checkMatch(long local_song_id, String title, String artist, String fileName, long fileSize) {
        // Compares only with the single song in flight; a different id replaces it, and
        // TaskMatchMusic.check then cancels the earlier request.
        if (current_checking_song_id == local_song_id)
            return false;

        current_checking_song_id = local_song_id;

        taskMatchMusic.check(context, local_song_id, title, artist, new MusicMatchResultListener() {
            @Override
            public void onMatchResult(boolean matched, long remote_id, long local_id) {
                    // No match ends the check here, and the info listener is not called.
                    if (matched == false) {
                        current_checking_song_id = -1;
                        if (matchListener != null)
                            matchListener.onMatchResult(matched, remote_id, local_id);
                    } else {
                        // On a match, the check stays marked as in progress until the remote info
                        // load reports loaded, not found or failed; each of those callbacks clears
                        // the mark before forwarding.
                        TaskRemoteMusicInfoLoader.getInstance(context).load(local_id, remote_id, new MusicInfoLoadListener() {
                            @Override
                            public void onRemoteSongInfoLoaded(long localSongId, long remoteSongId, int comment_cnt, String isLiked, int favorite_cnt, JSONArray comments) {
                                current_checking_song_id = -1;
                                if (infoLoadListener != null) {
                                    infoLoadListener.onRemoteSongInfoLoaded(localSongId, remoteSongId, comment_cnt, isLiked, favorite_cnt, comments);
                                }
                            }

                            @Override
                            public void onRemoteSongInfoLoadNotFound(long localSongId, long remoteSongId) {
                                current_checking_song_id = -1;
                                if (infoLoadListener != null) {
                                    infoLoadListener.onRemoteSongInfoLoadNotFound(localSongId, remoteSongId);
                                }
                            }

                            @Override
                            public void onRemoteSongInfoLoadFailed(long localSongId, long remoteSongId) {
                                current_checking_song_id = -1;
                                if (infoLoadListener != null) {
                                    infoLoadListener.onRemoteSongInfoLoadFailed(localSongId, remoteSongId);
                                }
                            }
                        });
                    }
            }
        });

        return true;
    }

    public void saveMatchedSong(long local_id, long remote_id, long fileSize){
        TaskSaveMatchedSong task = new TaskSaveMatchedSong(context);
        task.execute(local_id, remote_id, fileSize);
    }

    /**
     * Returns the stored song_id for local_id, or -1 when no row exists or the stored size differs
     * from fileSize; in the second case the row is deleted too, so the song is matched again. For
     * example, a row (song_id 42, filesize 5000) checked with fileSize 5100 gives -1 and leaves no
     * row.
     */
    public long checkSongRegistered(long local_id, long fileSize) {
        long rst = -1;
        Database db = Database.getInstance(context);
        db.open();
        Cursor c = null;
        try {
            c = db.getDatabase().rawQuery("SELECT song_id, filesize FROM music WHERE local_id=?", new String[]{ "" + local_id });
            if (c.moveToFirst()) {
                rst = c.getLong(0);
                long old_filesize = c.getLong(1);
                if(old_filesize != fileSize){
                    // file is replaced! need to delete old one and refetch new one.
                    db.getDatabase().execSQL("DELETE FROM music WHERE local_id=?", new String[]{ "" + local_id });
                    rst = -1;
                }
            }
        } finally {
            if (c != null)
                c.close();
            db.close();
        }
        return rst;
    }

    /**
     * Unlike checkSongRegistered, this ignores filesize and never deletes, returning song_id or
     * -1.
     */
    public long getRemoteSongId(long local_id){
        long rst = -1;
        Database db = Database.getInstance(context);
        db.open();
        Cursor c = null;
        try {
            c = db.getDatabase().rawQuery("SELECT song_id, filesize FROM music WHERE local_id=?", new String[]{ "" + local_id });
            if (c.moveToFirst()) {
                rst = c.getLong(0);
            }
        } finally {
            if (c != null)
                c.close();
            db.close();
        }
        return rst;
    }



}
