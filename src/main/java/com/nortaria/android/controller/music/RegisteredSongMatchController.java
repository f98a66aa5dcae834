/*
 * Asks the server whether a local track matches a registered song, and remembers recent misses so
 * they are not asked again. check cancels any running TaskChecker. If the track's local id has an
 * unexpired miss in the cache taken from the application, check answers at once with success and
 * no match, before it returns and without a request. Otherwise TaskChecker sends the title,
 * artist, file name without extension and size. On a hit it saves the remote id; on a miss it
 * records the miss, and onPostExecute then turns the response into one listener call.
 */
package com.nortaria.android.controller.music;

import android.os.AsyncTask;
import android.support.v4.util.LruCache;

import com.nortaria.android.R;
import com.nortaria.android.SharyApplication;
import com.nortaria.android.lib.http.HttpRequest;
import com.nortaria.android.models.LocalMusic;
import com.nortaria.android.models.response.RemoteSongCheckResponse;
import com.nortaria.android.utils.FileUtils;

import java.lang.ref.WeakReference;

/**
 * New Musicかどうかチェックするためのクラス
 */
public class RegisteredSongMatchController {
    /**
     * Weak reference, checked before each callback.
     */
    private WeakReference<RegisteredSongMatchListener> mListener;
    /**
     * Misses are keyed by "Match:" plus the local id and carry their own timestamp.
     */
    private LruCache<String, NotFoundHistory> mCache;
    private TaskChecker mTask;

    public interface RegisteredSongMatchListener {
        void onRegisteredSongMatchResult(boolean isSuccess, boolean matched, long registeredSongId, long localId);
    }

    public RegisteredSongMatchController(RegisteredSongMatchListener listener) {
        mListener = new WeakReference<RegisteredSongMatchListener>(listener);
        mCache = SharyApplication.getInstance().getMusicMatchCache();
    }

    /**
     * 楽曲が存在するか確認します
     * @param localMusic ローカル楽曲
     */
    public void check(LocalMusic localMusic) {
        if (mTask!=null) {
            mTask.cancel(true);
        }
        // Cached misses skip the network and report registeredSongId -1.
        if (isCheckedRecently(localMusic.getId())) {
            if (mListener != null && mListener.get() != null) {
                mListener.get().onRegisteredSongMatchResult(true, false, -1, localMusic.getId());
            }
        } else {
            mTask = new TaskChecker();
            mTask.executeOnExecutor(SharyApplication.getInstance().getLocalMusicInfoLoaderExecutor(), localMusic);
        }
    }

    class TaskChecker extends AsyncTask<LocalMusic, Integer, RemoteSongCheckResponse> {
        LocalMusic mLocalMusic;
        @Override
        protected RemoteSongCheckResponse doInBackground(LocalMusic... localMusics) {
            // Kept on the task so onPostExecute can still report the local id when the response is
            // null.
            mLocalMusic = localMusics[0];
            String fileName = FileUtils.getFileNameWithoutExt(mLocalMusic.getFileName());
            long fileSize = mLocalMusic.getFileSize();

            String url = SharyApplication.getContext().getString(R.string.url_music_check_match);
            HttpRequest<RemoteSongCheckResponse> request = new HttpRequest<RemoteSongCheckResponse>(url, RemoteSongCheckResponse.class, null);
            request.addParam("local_id", mLocalMusic.getId());
            request.addParam("title", mLocalMusic.getTitle());
            request.addParam("artist", mLocalMusic.getArtist());
            request.addParam("filename", fileName);
            request.addParam("filesize", fileSize);
            RemoteSongCheckResponse result = request.getSync();
            if (result != null) {
                if (result.isFound()) {
                    mLocalMusic.saveMatchedRemoteSongId(result.getRemoteSongId());
                    // other copies of this song (now-playing reports read the cached one) load it again
                    LocalMusicInfoController.flushCache(mLocalMusic.getId());
                } else {
                    // The miss is keyed by the id the server echoes back, which check later looks
                    // up through localMusic.getId().
                    addNotFoundHistory(result.getLocalSongId());
                }
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(RemoteSongCheckResponse result) {
            super.onPostExecute(result);
            // A cancelled check produces no callback.
            if (isCancelled()) return;

            if (mListener != null && mListener.get()!=null) {
                if (result==null) {
                    // No response is reported as isSuccess false.
                    mListener.get().onRegisteredSongMatchResult(false, false, -1, mLocalMusic.getId());
                } else if (result.isFound()) {
                    // Ids are taken from the response, not from the track sent.
                    mListener.get().onRegisteredSongMatchResult(true, true, result.getRemoteSongId(), result.getLocalSongId());
                } else {
                    mListener.get().onRegisteredSongMatchResult(true, false, -1, result.getLocalSongId());
                }
            }
        }
    }

    /**
     * For example, local id 17 gives "Match:17".
     */
    private String getCacheKey(long localId) {
        return "Match:"+localId;
    }

    /**
     * 最近チェックして見つからなかったローカルIDかどうか
     */
    private boolean isCheckedRecently(long localid) {
        // Expired entries are removed only here, on lookup. A miss recorded 21 minutes earlier is
        // dropped, returns false, and triggers a fresh request.
        NotFoundHistory item = mCache.get(getCacheKey(localid));
        if (item != null) {
            if (item.isExpired()) {
                synchronized (this) {
                    mCache.remove(getCacheKey(localid));
                }
            } else {
                return true;
            }
        }
        return false;
    }

    private void addNotFoundHistory(long localId) {
        synchronized (this) {
            NotFoundHistory item = new NotFoundHistory(localId);
            mCache.put(getCacheKey(localId), item);
        }
    }

    class NotFoundHistory {
        private long songId;
        private long time;


        public NotFoundHistory(long songId) {
            this.songId = songId;
            this.time = System.currentTimeMillis();
        }

        public long getSongId() {
            return songId;
        }

        public boolean isExpired() {
            // 20*60*1000 = 1,200,000 ms, so an entry expires once more than 20 minutes have
            // passed.
            return (System.currentTimeMillis()- time) > 20*60*1000;
        }
    }

}
