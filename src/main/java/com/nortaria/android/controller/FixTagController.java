/*
 * Writes user-checked title, artist and album corrections back to local songs on a background
 * AsyncTask. start passes the list to TaskUpdater. For each entry, TaskUpdater loads the matching
 * LocalMusic by id, overwrites its three fields and calls update(). update() drops the cached
 * entry and has MetaDataUpdateController rewrite the database row, the file tag, and the favorite
 * and recent lists. Progress and completion reach the optional OnConvertListener on the UI thread.
 */
package com.nortaria.android.controller;

import android.content.Context;
import android.os.AsyncTask;

import com.nortaria.android.controller.music.LocalMusicInfoController;
import com.nortaria.android.controller.music.MetaDataUpdateController;
import com.nortaria.android.models.LocalMusic;
import com.nortaria.android.models.SongMetaTag;

import java.util.ArrayList;

public class FixTagController {
    Context mContext;
    OnConvertListener mListener;

    public FixTagController(Context context, OnConvertListener listener) {
        mContext = context;
        mListener = listener;
    }

    public void start(ArrayList<SongMetaTag> checkedMetadata) {
        // Each call starts a separate task. The list is read on the background thread, so the
        // caller should not change it while the task runs.
        new TaskUpdater().execute(checkedMetadata);
    }

    private void update(LocalMusic localMusic) {
        // The cached entry for this id is flushed before the new values are written, so later
        // reads rebuild it from the updated data.
        LocalMusicInfoController.flushCache(localMusic.getId());
        MetaDataUpdateController.getInstance().updateDatabase(mContext, localMusic, false);
        MetaDataUpdateController.getInstance().updateFile(localMusic, null, false, true);
        MetaDataUpdateController.getInstance().updateFavorite(mContext, localMusic, false);
        MetaDataUpdateController.getInstance().updateRecent(mContext, localMusic, false);
    }

    class TaskUpdater extends AsyncTask<ArrayList<SongMetaTag>, Integer, Void> {

        @Override
        protected Void doInBackground(ArrayList<SongMetaTag>... params) {
            ArrayList<SongMetaTag> checkedMetadata = params[0];
            for (int i = 0; i < checkedMetadata.size(); i++) {
                LocalMusic localMusic = LocalMusicInfoController.getLocalMusicSync(checkedMetadata.get(i).getId());
                // A song that can no longer be loaded is skipped but still counted. With three
                // entries and the second missing, progress still goes 1/3, 2/3, 3/3.
                if (localMusic == null) {
                    publishProgress(i + 1, checkedMetadata.size());
                    continue;
                }
                localMusic.setTitle(checkedMetadata.get(i).getTitle());
                localMusic.setArtist(checkedMetadata.get(i).getArtist());
                localMusic.setAlbum(checkedMetadata.get(i).getAlbum());
                update(localMusic);

                publishProgress(i + 1, checkedMetadata.size());
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (mListener != null) {
                // values[0] is the 1-based count handled so far and values[1] is the list size, as
                // published in doInBackground.
                mListener.onProgress(values[0], values[1]);
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (mListener != null) {
                // onDone fires once the loop ends, whether or not entries were skipped. For an
                // empty list it fires with no progress calls before it.
                mListener.onDone();
            }
        }
    }

    public interface OnConvertListener {
        void onProgress(int cur, int all);

        void onDone();
    }
}
