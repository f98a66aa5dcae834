/*
 * Renames a music folder on disk and rewrites the media store paths of the songs under it,
 * reporting progress to a listener. update checks for a name clash, then renames the folder and
 * rewrites the database on an AsyncTask, and reports the result from onPostExecute. Status changes
 * pass through updateStatus. When no listener is attached, needNotify keeps the notification
 * pending until start attaches one, so a screen can detach with stop and reattach without missing
 * the result.
 */
package com.nortaria.android.controller.music;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.nortaria.android.SharyApplication;

import java.io.File;

public class FolderRenameController {

  /**
   * INIT has no listener callback, so a start before any update delivers nothing.
   */
  private Status mCurrentStatus=Status.INIT;
  private boolean needNotify;
  private OnFolderRenameListener mListener;
  private File mOldFolder;
  private File mNewFolder;
  private ErrorReason mErrorReason;

  public static FolderRenameController newInstance() {
    return new FolderRenameController();
  }

  public void start(OnFolderRenameListener listener) {
    mListener = listener;
    // Delivers the latest status if it changed while no listener was attached; earlier
    // intermediate statuses are not replayed.
    notifyStatusChanged();
  }

  public void stop() {
    mListener = null;
  }

  private void updateStatus(Status status) {
    // FAILED is announced again even if the status is already FAILED, so each failure reaches the
    // listener; any other repeated status is ignored.
    if (status != mCurrentStatus || status == Status.FAILED) {
      mCurrentStatus = status;
      needNotify = true;
      notifyStatusChanged();
    }
  }

  private void notifyStatusChanged() {
    if (mListener != null) {
      if (needNotify) {
        if (mCurrentStatus == Status.UPDATING) {
          mListener.onUpdating();
        } else if (mCurrentStatus == Status.SUCCESS) {
          mListener.onSuccess(mOldFolder, mNewFolder);
        } else if (mCurrentStatus == Status.FAILED) {
          mListener.onFailed(mErrorReason);
        }
        needNotify = false;
      }
    } else {
      needNotify = true;
    }
  }

  public void update(final File oldFolder, final String newFolderName) {
    mOldFolder =oldFolder;
    // The new folder is a sibling of the old one, with the same parent directory.
    mNewFolder = new File(oldFolder.getParent() + "/" + newFolderName);

    // A name clash fails at once with FOLDER_EXISTS and starts no background work.
    if (mNewFolder.exists()) {
      mErrorReason=ErrorReason.FOLDER_EXISTS;
      updateStatus(Status.FAILED);
      return;
    }

    updateStatus(Status.UPDATING);
    // The task reads mOldFolder and mNewFolder when it runs, so update must not be called again
    // before this rename finishes.
    new Task().execute();
  }

  class Task extends AsyncTask<Void, Void, Boolean> {
    @Override
    protected Boolean doInBackground(Void... voids) {
      // If the rename fails, the media store is left unchanged and UNKNOWN is reported.
      boolean folderRenameResult= mOldFolder.renameTo(mNewFolder);
      if (folderRenameResult) {
        updateDatabase(mOldFolder, mNewFolder);
      }
      return folderRenameResult;
    }

    @Override
    protected void onPostExecute(Boolean result) {
      super.onPostExecute(result);

      if (result) {
        updateStatus(FolderRenameController.Status.SUCCESS);
      } else {
        mErrorReason=ErrorReason.UNKNOWN;
        updateStatus(FolderRenameController.Status.FAILED);
      }
    }
  }

  private void updateDatabase(File oldPath, File newPath) {
    Context context=SharyApplication.getContext();
    ContentResolver resolver=context.getContentResolver();

    Cursor cursor=getFolderAllSongsCursor(SharyApplication.getContext(), oldPath);
    if (cursor!=null && cursor.moveToFirst()) {
      do {
        long id=cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
        String oldFilePath=cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
        // Rewrites the folder prefix. For example, with /sdcard/Music/A renamed to
        // /sdcard/Music/B, /sdcard/Music/A/x.mp3 becomes /sdcard/Music/B/x.mp3. String.replace
        // changes every occurrence of the old path in the string.
        String newFilePath=oldFilePath.replace(oldPath.getAbsolutePath(), newPath.getAbsolutePath());
        ContentValues v=new ContentValues();
        v.put(MediaStore.Audio.Media.DATA, newFilePath);
        resolver.update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v,
            MediaStore.Audio.Media._ID+"=?", new String[]{String.valueOf(id)});
        // Drops any cached info for this song so that later loads see the new path.
        LocalMusicInfoController.flushCache(id);
      } while (cursor.moveToNext());
    }

    if (cursor!=null) {
      cursor.close();
    }

  }

  private Cursor getFolderAllSongsCursor(Context mContext, File folder) {
    String selection= MediaStore.Audio.Media.IS_MUSIC+" = 1";
    selection += " AND " + MediaStore.Audio.Media.DATA+" LIKE ?";
    // Matches music files at any depth below the folder. The trailing slash keeps out a sibling
    // folder with a longer name that shares the prefix, such as A2 next to A.
    String[] mWhereArgs={"%"+folder.getAbsolutePath()+"/%"};
    return mContext.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
        new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA},
        selection,
        mWhereArgs,
        MediaStore.Audio.Media.TRACK+","+ MediaStore.Audio.Media.TITLE);

  }


  /**
   * onUpdating runs on the thread that called update. onSuccess and onFailed from the task run on
   * the main thread through onPostExecute.
   */
  public interface OnFolderRenameListener {

    public void onUpdating();

    public void onSuccess(File oldFolder, File newFolder);

    public void onFailed(ErrorReason reason);

  }

  public enum Status {
    INIT,
    UPDATING,
    SUCCESS,
    FAILED,
  }

  public enum ErrorReason {
    FOLDER_EXISTS,
    UNKNOWN
  }



}
