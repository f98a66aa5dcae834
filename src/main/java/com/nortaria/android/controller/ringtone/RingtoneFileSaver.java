/*
 * Writes the selected span of a loaded SoundFile to a new audio file on external storage in the
 * background, and reports the outcome to one listener. save() starts a TaskSave, which turns
 * waveform pixel positions into frames and picks a unique file name in the folder for the chosen
 * kind. The task writes .m4a, falls back to .wav if that fails, then reopens the result to check
 * it. Errors travel through publishProgress to onFileSaveError and success through onPostExecute
 * to onFileSaveSuccess, both on the UI thread. release() cancels the task and drops the listener
 * and context.
 */
package com.nortaria.android.controller.ringtone;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.annotation.IntDef;

import com.nortaria.android.fragment.ringtone.soundfile.SoundFile;
import com.nortaria.android.utils.LogUtils;
import com.nortaria.android.widget.ringtone.WaveformView;

import java.io.File;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class RingtoneFileSaver {
    public static final int ERROR_NO_UNIQUE_FILENAME = 1;
    public static final int ERROR_NO_SPACE = 2;
    public static final int ERROR_FILE_SAVE_FAILED = 3;


    @IntDef({ERROR_NO_UNIQUE_FILENAME, ERROR_NO_SPACE, ERROR_FILE_SAVE_FAILED})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ErrorCode {
    }

    public static synchronized RingtoneFileSaver newInstance(Context context) {
        return new RingtoneFileSaver(context);
    }

    Context mContext;
    OnRingtoneSaveListener mListener;
    TaskSave mTaskSave;

    public RingtoneFileSaver(Context context) {
        mContext = context;
    }

    public void setListener(OnRingtoneSaveListener listener) {
        mListener = listener;
    }

    /**
     * After release no save callback reaches the old listener, since every callback checks for a
     * null listener first.
     */
    public void release() {
        if (mTaskSave != null && !mTaskSave.isCancelled()) {
            mTaskSave.cancel(true);
        }
        mContext = null;
        mListener = null;
    }

    /**
     * startPos and endPos are pixel offsets in waveformView, converted to frames inside the task.
     * Set the listener first, because onFileSaveProgress is sent from onPreExecute right after
     * execute().
     */
    public void save(WaveformView waveformView, SoundFile soundFile, int fileKind, int startPos, int endPos, String title) {
        mTaskSave = new TaskSave(waveformView, soundFile, startPos, endPos, fileKind, title);
        mTaskSave.execute();
    }

    /**
     * Callback for the progress and result of saving a ringtone file.
     */
    public interface OnRingtoneSaveListener {
        /**
         * Error event
         *
         * @param errorCode error reasons
         */
        void onFileSaveError(@ErrorCode int errorCode);

        /**
         * Sent once when a save starts, before any error or success callback.
         */
        void onFileSaveProgress();

        void onFileSaveSuccess(int fileKind, String title, String resultFilePath, long resultDuration);
    }

    /**
     * Create the ringtone directory if necessary, and return a filename that
     * won't clash with any other ringtone.
     */
    public static String makeRingtoneFilename(int fileKind, CharSequence title, String extension) {
        String externalRootDir = Environment.getExternalStorageDirectory().getPath();
        if (!externalRootDir.endsWith("/")) {
            externalRootDir += "/";
        }

        String subdir;
        // Kinds 1 to 3 map to the alarm, notification and ringtone folders; 0 and any other kind
        // go to the music folder.
        switch (fileKind) {
            case 1:
                subdir = "media/audio/alarms/";
                break;
            case 2:
                subdir = "media/audio/notifications/";
                break;
            case 3:
                subdir = "media/audio/ringtones/";
                break;
            default:
                subdir = "media/audio/music/";
                break;
        }

        String parentdir = externalRootDir + subdir;

        // Create the parent directory
        File parentDirFile = new File(parentdir);
        parentDirFile.mkdirs();

        // If the directory could not be created, use the external storage root
        if (!parentDirFile.isDirectory()) {
            parentdir = externalRootDir;
        }

        // Turn the title into a filename
        String filename = "";
        // Keeps only letters and digits, so the title "My Song!" gives "MySong". A title with none
        // gives an empty stem, and the names become just the extension, such as ".m4a".
        for (int i = 0; i < title.length(); i++) {
            if (Character.isLetterOrDigit(title.charAt(i))) {
                filename += title.charAt(i);
            }
        }

        // Try to make the filename unique
        String path = null;
        // Tries the bare name, then the suffixes 1 to 99: MySong.m4a, then MySong1.m4a, and so on.
        // If all 100 names exist, path stays null and the caller reports ERROR_NO_UNIQUE_FILENAME.
        for (int i = 0; i < 100; i++) {
            String testPath;
            if (i > 0) {
                testPath = parentdir + filename + i + extension;
            } else {
                testPath = parentdir + filename + extension;
            }

            try {
                // A name counts as taken only if the file opens for reading; any exception, a
                // permission error included, marks the name as free.
                RandomAccessFile f = new RandomAccessFile(new File(testPath), "r");
                f.close();
            } catch (Exception e) {
                // Good, the file didn't exist
                path = testPath;
                break;
            }
        }

        return path;
    }

    /**
     * Fields are set by the constructor before execution. mResultFilePath and mResultDuration are
     * filled in doInBackground and read in onPostExecute.
     */
    class TaskSave extends AsyncTask<Void, Integer, Boolean> {
        SoundFile mSoundFile;
        WaveformView mWaveformView;
        int mFileKind;
        String mTitle;
        int mStartPos;
        int mEndPos;
        String mResultFilePath;
        long mResultDuration;

        public TaskSave(WaveformView waveformView, SoundFile soundFile, int startPos, int endPos, int fileKInd, String title) {
            mWaveformView = waveformView;
            mStartPos = startPos;
            mEndPos = endPos;
            mSoundFile = soundFile;
            mFileKind = fileKInd;
            mTitle = title;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mListener != null) {
                mListener.onFileSaveProgress();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Pixel positions go through seconds to frames using the view's own scale. Duration is
            // rounded to whole seconds: 1.2 s to 4.9 s gives 3.7 + 0.5 = 4.2, so 4.
            double startTime = mWaveformView.pixelsToSeconds(mStartPos);
            double endTime = mWaveformView.pixelsToSeconds(mEndPos);
            int startFrame = mWaveformView.secondsToFrames(startTime);
            int endFrame = mWaveformView.secondsToFrames(endTime);
            int duration = (int) (endTime - startTime + 0.5);

            // Save the sound file in a background thread
            String outPath = makeRingtoneFilename(mFileKind, mTitle, ".m4a");
            if (outPath == null) {
                publishProgress(ERROR_NO_UNIQUE_FILENAME);
                return false;
            }
            File outFile = new File(outPath);

            boolean fallbackToWAV = false;
            try {
                // Writes endFrame minus startFrame frames starting at startFrame; on any exception
                // the partial file is deleted before the WAV retry.
                mSoundFile.WriteFile(outFile, startFrame, endFrame - startFrame);
            } catch (Exception e) {
                // log the error and try to create a .wav file instead
                if (outFile.exists()) {
                    outFile.delete();
                }
                StringWriter writer = new StringWriter();
                e.printStackTrace(new PrintWriter(writer));
                LogUtils.log("Error: Failed to create " + outPath);
                LogUtils.log(writer.toString());
                fallbackToWAV = true;
            }

            // Try to create a .wav file if creating a .m4a file failed.
            if (fallbackToWAV) {
                // A fresh unique name is looked up because the extension differs; the failed .m4a
                // file was already deleted.
                outPath = makeRingtoneFilename(mFileKind, mTitle, ".wav");
                if (outPath == null) {
                    publishProgress(ERROR_NO_UNIQUE_FILENAME);
                    return false;
                }
                outFile = new File(outPath);
                try {
                    mSoundFile.WriteWAVFile(outFile, startFrame, endFrame - startFrame);
                } catch (Exception e) {
                    // Creating the .wav file also failed. Report the error and exit.
                    if (outFile.exists()) {
                        outFile.delete();
                    }
                    publishProgress(ERROR_FILE_SAVE_FAILED);
                    return false;
                }
            }

            // Try to load the new file to make sure it worked
            try {
                // The check listener returns true unconditionally. Only an exception thrown while
                // reopening counts as failure, and the reopened SoundFile is discarded.
                SoundFile.ProgressListener listener =
                        new SoundFile.ProgressListener() {
                            public boolean reportProgress(double frac) {
                                return true;
                            }
                        };
                SoundFile.create(outPath, listener);
            } catch (Exception e) {
                e.printStackTrace();
                publishProgress(ERROR_FILE_SAVE_FAILED);
                return false;
            }

            mResultFilePath = outPath;
            mResultDuration = duration;
            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Progress values carry only error codes here, so every update is forwarded as
            // onFileSaveError.
            super.onProgressUpdate(values);
            if (mListener != null) {
                mListener.onFileSaveError(values[0]);
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // Success is reported only for a true result on a task that was not cancelled. A false
            // result has already sent its error through onProgressUpdate.
            if (aBoolean && !isCancelled()) {
                if (mListener != null) {
                    mListener.onFileSaveSuccess(mFileKind, mTitle, mResultFilePath, mResultDuration);
                }
            }
        }

    }


}
