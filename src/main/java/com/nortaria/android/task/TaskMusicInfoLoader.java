/*
 * Loads full local song details off the main thread and hands only the latest requested song to
 * the listener. load cancels any running Task, records the requested id and starts a new Task.
 * That task waits 200 ms, gives up if cancelled and otherwise calls
 * LocalMusicInfoController.loadFull.
 */
package com.nortaria.android.task;

import android.content.Context;
import android.os.AsyncTask;

import com.nortaria.android.controller.music.LocalMusicInfoController;
import com.nortaria.android.models.LocalMusic;

public class TaskMusicInfoLoader {
    Context mContext;
    OnMusicInfoLoaderListener mListener;

    private static TaskMusicInfoLoader instance;

    public interface OnMusicInfoLoaderListener {
        void onLocalMusicInfoLoaded(LocalMusic music);
    }

    Task task;

    long mSongId;

    public static TaskMusicInfoLoader getInstance(Context context) {
        if (instance == null)
            instance = new TaskMusicInfoLoader(context);
        return instance;
    }

    public TaskMusicInfoLoader(Context context) {
        this.mContext = context;
    }

    public void setListener(OnMusicInfoLoaderListener listener){
        mListener = listener;
    }

    public void load(long song_id, OnMusicInfoLoaderListener listener) {
        if (task != null && !task.isCancelled()) {
            task.cancel(true);
            task = null;
        }

        // A null listener keeps the one set earlier, so setListener and load share the same field.
        if (listener != null)
            mListener = listener;

        mSongId = song_id;

        task = new Task(mContext);
        task.execute(song_id);
    }

    class Task extends AsyncTask<Long, Integer, LocalMusic> {
        public Task(Context c) {

        }

        @Override
        protected LocalMusic doInBackground(Long... args) {
            try {
                // The short wait lets a quick following load cancel this task before it reads
                // anything.
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }

            if (isCancelled())
                return null;

            // The full level reads the lyrics too.
            return LocalMusicInfoController.loadFull(args[0]);
        }

        protected void onPostExecute(LocalMusic music) {
            super.onPostExecute(music);
            // mSongId is the id from the latest load call, so a result for an older request that
            // still arrives is dropped.
            if (!isCancelled() && music != null && mSongId == music.getId())
                mListener.onLocalMusicInfoLoaded(music);
        }
    }
}
