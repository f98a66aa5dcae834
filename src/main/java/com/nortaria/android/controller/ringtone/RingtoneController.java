/*
 * Registers a saved audio file in the Android MediaStore and reports the new content URI or an
 * error to a single listener held by a process-wide singleton. The caller sets the listener, calls
 * register() with the file path, title, duration and kind, and calls release() to drop the
 * listener. Kind 0 marks the entry as music, 1 as alarm, 2 as notification and 3 as ringtone.
 */
package com.nortaria.android.controller.ringtone;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.IntDef;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class RingtoneController {
    public static final int FILE_TOO_SMALL = 1;

    @IntDef({FILE_TOO_SMALL})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ErrorCode {
    }

    /**
     * Lazily creates the one shared instance; synchronized so that concurrent first calls do not
     * create two.
     */
    public static synchronized RingtoneController getInstance() {
        if (mInstance == null) {
            mInstance = new RingtoneController();
        }
        return mInstance;
    }

    private static RingtoneController mInstance;
    /**
     * Shared by every caller of the singleton, so setting a listener replaces any earlier one.
     */
    private OnRingtoneRegisterListener mListener;

    public interface OnRingtoneRegisterListener {
        void onRegisterSuccess(Uri newUri, int fileKind);

        void onRegisterError(@ErrorCode int errorCode);
    }

    private RingtoneController() {
    }

    public void setListener(OnRingtoneRegisterListener listener) {
        mListener = listener;
    }

    public void release() {
        mListener = null;
    }


    public void register(Context context, String filePath, String title, long duration, int fileKind) {
        // Register the saved file in the media store
        File f = new File(filePath);
        long fileSize = f.length();
        // Files of 512 bytes or less are deleted and rejected with FILE_TOO_SMALL. A missing file
        // has length 0, so it takes this path too.
        if (fileSize <= 512) {
            f.delete();
            if (mListener != null) {
                mListener.onRegisterError(FILE_TOO_SMALL);
            }
            return;
        }
        String mimeType;
        // The extension is matched case-sensitively, so a name ending in .M4A falls through to
        // audio/mpeg.
        if (filePath.endsWith(".m4a")) {
            mimeType = "audio/mp4a-latm";
        } else if (filePath.endsWith(".wav")) {
            mimeType = "audio/wav";
        } else {
            mimeType = "audio/mpeg";
        }
        String artist = "Shary";

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, filePath);
        values.put(MediaStore.MediaColumns.TITLE, title.toString());
        values.put(MediaStore.MediaColumns.SIZE, fileSize);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.DURATION, duration);
        // Exactly one of the four flags is true for kinds 0 to 3; any other kind sets all four to
        // false.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, fileKind == 3);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, fileKind == 2);
        values.put(MediaStore.Audio.Media.IS_ALARM, fileKind == 1);
        values.put(MediaStore.Audio.Media.IS_MUSIC, fileKind == 0);


        Uri uri = MediaStore.Audio.Media.getContentUriForPath(filePath);
        // The insert runs on the caller's thread. ContentResolver.insert may return null, and
        // newUri is passed to the listener as it is.
        Uri newUri = context.getContentResolver().insert(uri, values);

        if (fileKind == 0 || fileKind == 1) {
            if (mListener != null) {
                mListener.onRegisterSuccess(newUri, fileKind);
            }
        } else if (fileKind == 2) {
            if (mListener != null) {
                mListener.onRegisterSuccess(newUri, fileKind);
            }
        } else {
            if (mListener != null) {
                mListener.onRegisterSuccess(newUri, fileKind);
            }
        }
    }


}
