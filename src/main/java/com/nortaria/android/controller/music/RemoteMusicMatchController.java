/*
 * Asks the server whether a local track matches a remote song, sending its id, title, artist, file
 * name without extension and file size. check first consults an LruCache of recent negative
 * answers and reports no match at once for a track marked within the last 20 minutes; otherwise it
 * runs a TaskChecker on the application's loader executor. The task answers through
 * RemoteSongMatchListener, and a not-available reply adds a CheckHistory entry so the track is not
 * asked about again until that entry expires. Each check cancels the previous task.
 */
package com.nortaria.android.controller.music;

import android.os.AsyncTask;
import android.support.v4.util.LruCache;

import com.nortaria.android.R;
import com.nortaria.android.SharyApplication;
import com.nortaria.android.controller.jsonhttp.JsonHttp;
import com.nortaria.android.models.LocalMusic;
import com.nortaria.android.utils.FileUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Matches local music items with remote songs
 * by title, artist, file name and file size.
 */
public class RemoteMusicMatchController {
    RemoteSongMatchListener mListener;
    TaskChecker mTask;
    /**
     * Cache obtained from the application; keys come from getCacheKey and values are CheckHistory
     * records of negative answers.
     */
    LruCache<String, CheckHistory> mCache;

    public RemoteMusicMatchController(RemoteSongMatchListener listener) {
        mListener = listener;
        mCache = SharyApplication.getContext().getMusicMatchCache();
    }

    public void check(LocalMusic localMusic) {
        if (mTask != null) {
            mTask.cancel(true);
        }
        // A recent negative answer skips the network call and reports failure with remote id -1
        // synchronously, before check returns.
        if (isCheckedRecently(localMusic.getId())) {
            if (mListener != null) {
                mListener.onRemoteSongMatchResult(false, -1, localMusic.getId());
            }
        } else {
            mTask = new TaskChecker();
            mTask.executeOnExecutor(SharyApplication.getContext().getLocalMusicInfoLoaderExecutor(), localMusic);
        }
    }

    public void saveMatchInfo(long remoteSongId, LocalMusic localMusic) {
    }

    class TaskChecker extends AsyncTask<LocalMusic, Integer, JSONObject> {
        LocalMusic mLocalMusic;

        @Override
        protected JSONObject doInBackground(LocalMusic... params) {
            mLocalMusic = params[0];

            // The extension is stripped, so only the base file name is sent.
            String filename = FileUtils.getFileNameWithoutExt(mLocalMusic.getFileName());
            long filesize = mLocalMusic.getFileSize();

            String url = SharyApplication.getContext().getString(R.string.url_music_check_match);
            // Blocking request; it runs on the executor thread rather than the UI thread.
            final JSONObject result = new JsonHttp(SharyApplication.getContext(), url)
                    .addParam("local_id", mLocalMusic.getId())
                    .addParam("title", mLocalMusic.getTitle())
                    .addParam("artist", mLocalMusic.getArtist())
                    .addParam("filename", filename)
                    .addParam("filesize", filesize)
                    .getSync();

            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(JSONObject res) {
            super.onPostExecute(res);

            // A cancelled task reports nothing, so only the newest check reaches the listener.
            if (!isCancelled()) {
                // A null response is reported as no match for the track this task was given.
                if (res == null) {
                    if (mListener != null) {
                        mListener.onRemoteSongMatchResult(false, -1, mLocalMusic.getId());
                    }
                } else {
                    try {
                        int result = res.getInt("result");
                        // Any result code other than 151 or 152 ends without a callback.
                        switch (result) {
                            // 151 means matched: the listener gets the remote id and the local id
                            // echoed back by the server, not the one held in mLocalMusic.
                            case 151:
                                // ok
                                long remoteSongId = res.getLong("music_id");
                                long localId = res.getLong("local_id");
                                saveMatchInfo(remoteSongId, mLocalMusic);
                                if (mListener != null) {
                                    mListener.onRemoteSongMatchResult(true, remoteSongId, localId);
                                }
                                break;
                            // 152 means no remote song; only this answer is recorded in the cache,
                            // so null responses and parse errors are retried on the next check.
                            case 152:
                                // not available
                                long localSongId = res.getLong("local_id");
                                addHistory(localSongId);
                                if (mListener != null) {
                                    mListener.onRemoteSongMatchResult(false, -1, localSongId);
                                }
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A parse failure reports no match with -1 for both ids.
                        mListener.onRemoteSongMatchResult(false, -1, -1);
                    }
                }
            }
        }
    }

    /**
     * Records when a song was last checked, so it isn't checked again too soon
     */

    class CheckHistory {
        long songId;
        /**
         * Time of the negative answer in epoch milliseconds, set at construction.
         */
        long time;

        public CheckHistory(long songId) {
            this.songId = songId;
            this.time = System.currentTimeMillis();
        }

        public long getSongId() {
            return this.songId;
        }

        /**
         * 20 * 60 * 1000 = 1,200,000 ms, i.e. 20 minutes; an entry exactly 20 minutes old is still
         * fresh because the test is strictly greater.
         */
        public boolean isExpired() {
            return (System.currentTimeMillis() - this.time) > 20 * 60 * 1000;
        }
    }

    /**
     * Prefixes the id, e.g. 42 becomes Match:42.
     */
    private String getCacheKey(long songId) {
        return "Match:" + songId;
    }

    /**
     * An expired entry is removed when found, so an entry older than 20 minutes yields false and
     * the track is checked again.
     */
    private boolean isCheckedRecently(long songId) {
        // check cache
        CheckHistory data = mCache.get(getCacheKey(songId));
        if (data != null) {
            if (data.isExpired()) {
                // delete
                mCache.remove(getCacheKey(songId));
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces any older entry for the same id, restarting its 20 minute window.
     */
    private synchronized void addHistory(long songId) {
        CheckHistory item = new CheckHistory(songId);
        mCache.put(getCacheKey(songId), item);
    }

    /**
     * Interface to notify onResult of match
     */
    public static interface RemoteSongMatchListener {
        public void onRemoteSongMatchResult(boolean matched, long remoteSongId, long localSongId);
    }
}
