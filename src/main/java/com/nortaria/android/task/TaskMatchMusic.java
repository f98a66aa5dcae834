/*
 * Decides whether a local song has a remote counterpart, first from the local music table and then
 * by asking the server. check cancels any running TaskChecker, stores the context and listener on
 * this shared object, and starts a new checker. The background step reads the stored mapping and
 * gathers the file name and size; onPostExecute then either reports a known match or sends the
 * server request. Answer 151 saves the match through TaskSaveMatchedSong, and answer 152 is
 * recorded in a history used to report repeated checks within 20 minutes at once.
 */
package com.nortaria.android.task;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.RemoteException;

import com.nortaria.android.R;
import com.nortaria.android.common.Lib;
import com.nortaria.android.controller.jsonhttp.JsonHttp;
import com.nortaria.android.controller.jsonhttp.JsonHttpHandler;
import com.nortaria.android.controller.music.LocalMusicInfoController;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.controller.task.Database;
import com.nortaria.android.network.ServerMusicConnector;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskMatchMusic {
    Context mContext;

    /**
     * One no-match result: the local song id and when it was recorded.
     */
    class CheckHistory {
        long song_id;
        long time;

        public CheckHistory(long id) {
            song_id = id;
            time = System.currentTimeMillis();
        }

        public long getSongId() {
            return song_id;
        }

        public boolean isCheckedRecently() {
            // 1000 * 60 * 20 ms is 20 minutes; an entry counts as recent while less time than that
            // has passed.
            return (System.currentTimeMillis() - time) < (1000 * 60 * 20);
        }
    }

    /**
     * Holds at most 50 entries, oldest first; only the 152 server answer adds to it.
     */
    ArrayList<CheckHistory> history;

    public static TaskMatchMusic instance;

    public static TaskMatchMusic getInstance() {
        if (instance == null)
            instance = new TaskMatchMusic();
        return instance;
    }

    TaskChecker task;
    /**
     * Read whenever a result arrives, so a later check call redirects the results of an earlier
     * request still in progress, including its server reply.
     */
    ServerMusicConnector.MusicMatchResultListener listener;

    public TaskMatchMusic() {
        this.history = new ArrayList<CheckHistory>();
    }

    public void check(Context context, long local_music_id, String title, String artist, ServerMusicConnector.MusicMatchResultListener listener) {
        if (task != null)
            task.cancel(true);
        this.mContext = context;
        this.listener = listener;
        task = new TaskChecker(context);
        task.execute("" + local_music_id, title, artist);
    }

    class TaskChecker extends AsyncTask<String, Integer, Long> {
        Context mContext;
        long mSongId;
        long mRemoteSongId;
        String mTitle;
        String mArtist;
        String mFileName;
        long mFileSize;

        public TaskChecker(Context context) {
            this.mContext = context;
        }

        @Override
        protected Long doInBackground(String... args) {
            mSongId = Long.parseLong(args[0]);
            mTitle = args[1];
            mArtist = args[2];
            // Uses the outer mContext set in check, and treats only ids above 0 as registered.
            long id = checkSongLocalDatabaseRegistered(mSongId, LocalMusicInfoController.getFileSize(mSongId));
            if (id > 0) {
                return id;
            } else {
                // The name without extension and the size are needed only for the server query in
                // onPostExecute.
                String fileName = LocalMusicInfoController.getFileName(mSongId);
                mFileName = Lib.getFileNameWithoutExt(fileName);
                mFileSize = LocalMusicInfoController.getFileSize(mSongId);
                return -1l;
            }
        }

        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        protected void onPostExecute(Long rst) {
            super.onPostExecute(rst);
            if (rst != null && !isCancelled()) {
                long remote_id = rst;
                if (remote_id > 0) {
                    if (listener != null) {
                        listener.onMatchResult(true, remote_id, mSongId);
                    }
                } else {
                    // A song recorded as unmatched in the last 20 minutes is reported unmatched at
                    // once; the server request below is still sent.
                    if (isCheckedRecently(mSongId)) {
                        if (listener != null) {
                            listener.onMatchResult(false, -1, mSongId);
                        }
                    }

                    String checkURL = mContext.getString(R.string.url_music_check_match);
                    new JsonHttp(mContext, checkURL, "UTF-8", new JsonHttpHandler() {
                        @Override
                        public void onSuccess(JSONObject res) {
                            try {
                                // Result codes other than 151 and 152 produce no callback.
                                int rst = res.getInt("result");
                                if (rst == 151) {
                                    long remote_id = res.getLong("music_id");
                                    long local_id = res.getLong("local_id");
                                    // Save mapping data on database.
                                    TaskSaveMatchedSong task = new TaskSaveMatchedSong(mContext);
                                    // The mapping is saved with the file size read in
                                    // doInBackground, so a later size change makes
                                    // checkSongLocalDatabaseRegistered drop it.
                                    task.execute(local_id, remote_id, mFileSize);
                                    // A cancelled checker still saves the mapping above but does
                                    // not notify.
                                    if(!isCancelled()) {
                                        // inform!
                                        if (listener != null) {
                                            listener.onMatchResult(true, remote_id, local_id);
                                        }
                                        // When the matched song is the one now playing, its state
                                        // is uploaded again so the server gets it with the new id.
                                        if (MusicUtils.sService != null && MusicUtils.isPlaying()) {
                                            long current_song = MusicUtils.getCurrentAudioId();
                                            if (current_song == local_id) {
                                                try {
                                                    long d  = MusicUtils.sService.duration();
                                                    long p = MusicUtils.sService.position();
                                                    TaskCurrentMusicUploader.getInstance().update(mContext, current_song, MusicUtils.sService.getTrackName(), MusicUtils.sService.getArtistName(), MusicUtils.isPlaying(), d, p);
                                                } catch (RemoteException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                } else if (rst == 152) {
                                    long local_id = res.getLong("local_id");
                                    // The no-match is recorded even when this checker was
                                    // cancelled.
                                    addHistory(local_id);
                                    if (!isCancelled()){
                                        if (listener != null)
                                            listener.onMatchResult(false, -1, local_id);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(String reason) {

                        }
                    }).addParam("local_id", mSongId)
                            .addParam("title", mTitle).addParam("artist", mArtist)
                            .addParam("filename", mFileName).addParam("filesize", mFileSize)
                            .get();
                }
            } else if (listener != null) {
                // Reports no match when the result is missing or the task was cancelled.
                listener.onMatchResult(false, -1, mSongId);
            }
        }
    }


    /**
     * Returns song_id for local_id, or -1 when no row exists or the stored size differs; a size
     * mismatch also deletes the row so the song is matched again.
     */
    public long checkSongLocalDatabaseRegistered(long local_id, long fileSize) {
        long rst = -1;
        Database db = Database.getInstance(mContext);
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
     * Add checked music id to history. This only keeps the last 50 entries.
     */
    private void addHistory(long song_id) {
        CheckHistory h = new CheckHistory(song_id);
        history.add(h);

        // Trims from the front, so the oldest entry is removed once 51 are held.
        if (history.size() > 50)
            history.remove(0);
    }

    /**
     * Checked last 20 minutes or not
     */
    private boolean isCheckedRecently(long song_id) {
        // Only the first entry for the song is examined. If it has expired, it is removed and the
        // result is false, even when a later duplicate for the same id exists, since addHistory
        // does not skip duplicates.
        boolean rst = false;
        //check in history, and if exists, then apply condition
        for (int i = 0; i < history.size(); ++i) {
            CheckHistory h = history.get(i);
            if (h.getSongId() == song_id) {
                if (h.isCheckedRecently())
                    rst = true;
                else
                    history.remove(i);

                break;
            }
        }

        return rst;
    }
}
