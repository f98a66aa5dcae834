/*
 * Fetches comment and like counts for a local track from the server, first matching the track to a
 * remote song when it has no registered id. load either starts a Task for a registered track or
 * hands the track to RemoteMusicMatchController; the matcher's callback stores the remote id it
 * found and runs load again. Each load of a registered track cancels the previous Task.
 * mLocalMusic holds the latest track, so a response whose id no longer matches it produces no
 * callback.
 */
package com.nortaria.android.controller.music;

import android.os.AsyncTask;

import com.nortaria.android.R;
import com.nortaria.android.SharyApplication;
import com.nortaria.android.controller.jsonhttp.JsonHttp;
import com.nortaria.android.models.LocalMusic;
import com.nortaria.android.controller.task.Database;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteMusicInfoController implements RemoteMusicMatchController.RemoteSongMatchListener {
    /**
     * Latest info request, replaced and cancelled by each load of a registered track.
     */
    private Task mTask;
    private OnRemoteMusicInfoListener mListener;
    private RemoteMusicMatchController mRemoteMusicMatchController;
    /**
     * Track from the most recent load call; reload and the match callback both act on it, so load
     * must have set it before either runs.
     */
    private LocalMusic mLocalMusic;

    public RemoteMusicInfoController(OnRemoteMusicInfoListener listener) {
        mListener = listener;
        mRemoteMusicMatchController = new RemoteMusicMatchController(this);
    }

    /**
     * A registered track goes straight to the info request; an unregistered one goes to the
     * matcher, which answers through onRemoteSongMatchResult.
     */
    public void load(LocalMusic localMusic) {
        mLocalMusic = localMusic;

        if (localMusic.isRegistered()) {
            // Cancelling the older task makes its onPostExecute skip delivery, so switching tracks
            // quickly cannot report the earlier track.
            if (mTask != null) {
                mTask.cancel(true);
            }
            mTask = new Task();
            mTask.executeOnExecutor(SharyApplication.getContext().getLocalMusicInfoLoaderExecutor(), mLocalMusic);
        } else {
            mRemoteMusicMatchController.check(localMusic);
        }
    }

    public void reload() {
        load(mLocalMusic);
    }


    /**
     * Removes every row of the music table whose song_id equals the given remote id; the database
     * is closed in finally even when the delete throws.
     */
    private void removeRemoteSongMatched(final long remoteSongId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // delete from local database
                Database db = Database.getInstance(SharyApplication.getContext());
                db.open();
                try {
                    db.getDatabase().execSQL("DELETE FROM music WHERE song_id=?", new String[]{"" + remoteSongId});
                } finally {
                    db.close();
                }
            }
        }).run();
    }

    class Task extends AsyncTask<LocalMusic, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(LocalMusic... localMusics) {
            // Only the first argument is read; load passes exactly one track.
            LocalMusic localMusic = localMusics[0];

            String url = SharyApplication.getContext().getString(R.string.url_music_info);
            // Blocking request on the executor thread, sending the track's registered song id as
            // music_id together with recentcomment=Y.
            JSONObject res = new JsonHttp(SharyApplication.getContext(), url)
                    .addParam("music_id", localMusic.getRegisteredSongId())
                    .addParam("recentcomment", "Y")
                    .getSync();
            if (res != null) {
                try {
                    int result = res.getInt("result");
                    // A not-found code means the server no longer knows that id, so local match
                    // rows for the id echoed back by the server are removed.
                    if (result == SharyApplication.getContext().getResources().getInteger(R.integer.result_code_music_info_notfound)) {
                        removeRemoteSongMatched(res.getLong("music_id"));
                    }
                    return res;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Null covers both a missing response and an unreadable result code; onPostExecute
            // then reports nothing.
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject res) {
            super.onPostExecute(res);

            // Cancelled tasks deliver nothing, so only the newest load reaches the listener.
            if (!isCancelled() && res != null) {
                try {
                    int result = res.getInt("result");
                    if (result == SharyApplication.getContext().getResources().getInteger(R.integer.result_code_music_info_notfound)) {
                        long remoteSongId = res.getLong("music_id");

                        removeRemoteSongMatched(remoteSongId);

                        // sync songid
                        if (remoteSongId == mLocalMusic.getRegisteredSongId()) {
                            mLocalMusic.setRegisteredSongId(-1);
                            if (mListener != null) {
                                mListener.onFailed();
                            }
                        }
                    } else if (result == SharyApplication.getContext().getResources().getInteger(R.integer.result_code_music_info_found)) {
                        JSONObject dataObj = res.getJSONObject("data");

                        long remoteId = dataObj.getLong("music_id");
                        int cmt_cnt = dataObj.getInt("comment_cnt");
                        int favorites_cnt = dataObj.getInt("like_cnt");
                        // Any like value other than Y counts as not favourited.
                        boolean favorited = dataObj.getString("like").equals("Y");

                        // sync songid
                        if (remoteId == mLocalMusic.getRegisteredSongId()) {
                            if (mListener != null) {
                                mListener.onSuccess(mLocalMusic.getId(), remoteId, cmt_cnt, favorited, favorites_cnt);
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A missing or mistyped field in either branch ends in onFailed.
                    e.printStackTrace();
                    if (mListener != null) {
                        mListener.onFailed();
                    }
                }
            }
        }
    }

    @Override
    public void onRemoteSongMatchResult(boolean success, long remoteSongId, long localSongId) {
        mLocalMusic.setRegisteredSongId(remoteSongId);

        if (success) {
            reload();
        } else {
            if (mListener != null)
                mListener.onNotRegistered();
        }
    }

    public interface OnRemoteMusicInfoListener {
        public void onSuccess(long localId, long remoteId, int commentCount, boolean favorited, int likeCount);

        public void onFailed();

        public void onNotRegistered();
    }
}
