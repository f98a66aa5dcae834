/*
 * Loads a song's audio into a SoundFile on a background AsyncTask and reports progress, success or
 * failure to one listener. load() resolves the song id to a file path and decodes it off the UI
 * thread, and the listener is called on the UI thread. release() cancels the running task and
 * drops the listener, so no callbacks follow. Progress is sent on a 0 to 360 scale, throttled to
 * roughly one update per 100 ms.
 */
package com.nortaria.android.controller.ringtone;

import android.os.AsyncTask;

import com.nortaria.android.controller.music.LocalMusicInfoController;
import com.nortaria.android.fragment.ringtone.soundfile.SoundFile;

import java.io.File;

public class FileLoader {
    private long mSongId;
    private OnFileLoaderListener mListener;

    public interface OnFileLoaderListener {
        void onFileLoadProgress(int progress);
        void onFileLoaded(SoundFile soundFile);
        void onFileLoadFailed();
    }

    public static synchronized FileLoader newInstance() {
        return new FileLoader();
    }

    private Loader mLoader;

    private FileLoader() {

    }

    public void load(long songId, OnFileLoaderListener listener) {
        mSongId = songId;
        mListener = listener;
        mLoader = new Loader();
        mLoader.execute(mSongId);
    }

    /**
     * After release, pending progress or result callbacks find a null listener and are dropped;
     * cancel(true) also makes reportProgress return false.
     */
    public void release() {
        if (mLoader != null && !mLoader.isCancelled()) {
            mLoader.cancel(true);
        }
        mListener = null;
    }

    class Loader extends AsyncTask<Long, Integer, SoundFile> {
        SoundFile mSoundFile;
        private long mLoadingLastUpdateTime = getCurrentTime();

        @Override
        protected SoundFile doInBackground(Long... params) {
            final long songId = params[0];
            String filePath = LocalMusicInfoController.getFilePath(songId);
            SoundFile result = null;
            // A song with no file path yields a null result, which onPostExecute reports as
            // onFileLoadFailed.
            if (filePath != null) {
                File file = new File(filePath);

                mLoadingLastUpdateTime = getCurrentTime();
                SoundFile.ProgressListener listener =
                        new SoundFile.ProgressListener() {
                            public boolean reportProgress(double fractionComplete) {
                                long now = getCurrentTime();
                                // Publishes only when more than 100 ms have passed since the last
                                // update. For example, fraction 0.25 reached 150 ms after the last
                                // update publishes 90 of 360.
                                if (now - mLoadingLastUpdateTime > 100) {
                                    publishProgress((int) (360 * fractionComplete));
                                    mLoadingLastUpdateTime = now;
                                }
                                // Returns false once the task is cancelled, which release()
                                // triggers.
                                return !isCancelled();
                            }
                        };
                // Load the sound file via a SoundFile object.
                try {
                    mSoundFile = SoundFile.create(file.getAbsolutePath(), listener);
                    if (mSoundFile != null) {
                        result = mSoundFile;
                    }
                } catch (Exception e) {
                    // Any decoding exception is only logged; the null result then goes to
                    // onFileLoadFailed.
                    e.printStackTrace();
                }
            }

            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (mListener != null) {
                mListener.onFileLoadProgress(values[0]);
            }
        }

        @Override
        protected void onPostExecute(SoundFile soundFile) {
            super.onPostExecute(soundFile);
            // A cancelled task reports nothing, neither success nor failure.
            if (isCancelled())
                return;
            if (mListener != null) {
                if (soundFile != null) {
                    mListener.onFileLoaded(soundFile);
                } else {
                    mListener.onFileLoadFailed();
                }
            }
        }

        private long getCurrentTime() {
            // Milliseconds from the monotonic nanosecond clock, so the 100 ms throttle is not
            // affected by wall-clock changes.
            return System.nanoTime() / 1000000;
        }
    }


}
