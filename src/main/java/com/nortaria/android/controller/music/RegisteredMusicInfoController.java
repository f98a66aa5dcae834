/*
 * Loads the server-side details of one local track and reports them to a listener that is held
 * only weakly. load first calls isRemoteSongInfoLoading, then picks one of two paths. When
 * localMusic.isRegistered() is true, it runs Task on the shared executor, which queries the
 * music-info URL. Otherwise it asks RegisteredSongMatchController for a match; that controller's
 * callback stores the returned id and, on a match, calls load again so the Task path runs. A "not
 * found" reply deletes the stored match row and resets the id to -1, and each load ends in
 * onSuccess or onFailed unless the reply code is unrecognised.
 */
package com.nortaria.android.controller.music;

import android.os.AsyncTask;

import com.nortaria.android.R;
import com.nortaria.android.SharyApplication;
import com.nortaria.android.controller.task.Database;
import com.nortaria.android.lib.http.HttpRequest;
import com.nortaria.android.models.LocalMusic;
import com.nortaria.android.models.RemoteSongInfo;
import com.nortaria.android.models.response.RemoteSongInfoResponse;

import java.lang.ref.WeakReference;

/**
 * 登録済み楽曲の情報を取得するためのクラス
 */
public class RegisteredMusicInfoController implements RegisteredSongMatchController.RegisteredSongMatchListener {
    /**
     * Weak so this controller does not keep the listener alive; every callback checks get() for
     * null first.
     */
    private WeakReference<OnRemoteMusicInfoListener> mListener;

    /**
     * The track from the latest load; both paths and reloadMusicInfo read it, so reloadMusicInfo
     * needs a prior load.
     */
    private LocalMusic mLocalMusic;
    /**
     * At most one fetch is kept; a new load cancels the previous one.
     */
    private Task mTask;
    private RegisteredSongMatchController mRegisteredSongMatchController;

    public interface OnRemoteMusicInfoListener {
        void isRemoteSongInfoLoading();
        void onSuccess(boolean isFound, LocalMusic localMusic, RemoteSongInfo remote);
        void onFailed(LocalMusic localMusic);
    }

    public RegisteredMusicInfoController(OnRemoteMusicInfoListener listener) {
        mListener = new WeakReference<OnRemoteMusicInfoListener>(listener);
        mRegisteredSongMatchController = new RegisteredSongMatchController(this);
    }

    /**
     * 楽曲情報を取得します
     * @param localMusic ローカル楽曲
     */
    public void load(LocalMusic localMusic) {
        mLocalMusic = localMusic;
        if (mListener.get()!=null) {
            mListener.get().isRemoteSongInfoLoading();
        }
        if (localMusic.isRegistered()) {
            // Cancelling makes the old task's onPostExecute return early, so a stale reply cannot
            // be reported for the new track.
            if (mTask != null) {
                mTask.cancel(true);
            }
            mTask = new Task();
            mTask.executeOnExecutor(SharyApplication.getInstance().getLocalMusicInfoLoaderExecutor(), mLocalMusic);
        } else {
            // The outcome arrives later in onRegisteredSongMatchResult.
            mRegisteredSongMatchController.check(localMusic);
        }
    }

    /**
     * 再ロード
     */
    public void reloadMusicInfo() {
        load(mLocalMusic);
    }


    /**
     * Match関連付け済み情報を削除
     */
    private void removeRemoteSongMatched(final long remoteSongId) {
        // Runs the delete on a new thread; finally closes the database even if execSQL throws.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Database db = Database.getInstance(SharyApplication.getContext());
                db.open();
                try {
                    db.getDatabase().execSQL("DELETE FROM music WHERE song_id=?", new String[]{remoteSongId+""});
                } finally {
                    db.close();
                }
            }
        }).start();
    }

    @Override
    public void onRegisteredSongMatchResult(boolean isSuccess, boolean matched, long registeredSongId, long localId) {
        // isSuccess is false only when the checker got no response. For example, a match with id
        // 42 stores 42 and then reloads; a miss stores -1.
        if (isSuccess) {
            mLocalMusic.setRegisteredSongId(registeredSongId);
            if (matched) {
                reloadMusicInfo();
            } else {
                if (mListener.get()!=null) {
                    mListener.get().onSuccess(false, mLocalMusic, null);
                }
            }
        } else {
            if (mListener.get()!=null) {
                mListener.get().onFailed(mLocalMusic);
            }
        }
    }

    /**
     * Non-static, so it reads the controller's mListener and mLocalMusic in onPostExecute.
     */
    class Task extends AsyncTask<LocalMusic, Void, RemoteSongInfoResponse> {
        @Override
        protected RemoteSongInfoResponse doInBackground(LocalMusic... localMusics) {
            try {
                // Waits 700 ms before requesting. An interrupt, as from cancel(true), is only
                // printed, and the request still goes out.
                Thread.sleep(700);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            LocalMusic param = localMusics[0];
            String url = SharyApplication.getContext().getString(R.string.url_music_info);
            HttpRequest<RemoteSongInfoResponse> request = new HttpRequest<RemoteSongInfoResponse>(url, RemoteSongInfoResponse.class, null);
            request.addParam("music_id", param.getRegisteredSongId());
            request.addParam("recentcomment", "Y");
            RemoteSongInfoResponse result = request.getSync();
            if (result != null) {
                // The not-found code comes from resources; the match row is removed and this
                // track's id reset to -1 on the background thread.
                if (result.getResult() == SharyApplication.getContext().getResources().getInteger(R.integer.result_code_music_info_notfound)) {
                    removeRemoteSongMatched(param.getRegisteredSongId());
                    param.setRegisteredSongId(-1);
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(RemoteSongInfoResponse result) {
            super.onPostExecute(result);
            // Cancelled tasks report nothing.
            if (isCancelled()) return;

            if (mListener.get()!=null) {
                if (result != null) {
                    // Compares against the same resource code used in doInBackground and passes no
                    // remote info.
                    if (result.getResult()==SharyApplication.getContext().getResources().getInteger(R.integer.result_code_music_info_notfound)) {
                        removeRemoteSongMatched(mLocalMusic.getRegisteredSongId());
                        mLocalMusic.setRegisteredSongId(-1);
                        mListener.get().onSuccess(false, mLocalMusic, null);
                    } else if (result.getResult()==SharyApplication.getContext().getResources().getInteger(R.integer.result_code_music_info_found)) {
                        // Any reply code other than found or not-found leaves the listener without
                        // a final callback.
                        mListener.get().onSuccess(true, mLocalMusic, result.getPayload());
                    }
                } else {
                    // A null reply, meaning no usable response, is reported as a failure.
                    mListener.get().onFailed(mLocalMusic);
                }
            }
        }
    }
}
