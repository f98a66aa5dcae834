/*
 * Renames a genre through one shared instance. update rejects empty names, keeps a weak status
 * listener and reports UPDATING. It then runs a task that reads the genre's song ids, updates the
 * database and rewrites the genre tag in every song file. If another genre already has the new
 * name, the songs are merged into it; otherwise the genre is renamed in place. Back on the main
 * thread the task reports SUCCESS and notifies every live rename listener. mStatus and mListener
 * are shared, so a second update replaces the first one's listener.
 */
package com.nortaria.android.controller;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.nortaria.android.controller.artwork.MusicGroupArtworkLoader;
import com.nortaria.android.models.Genre;
import com.nortaria.android.utils.GenreUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class GenreRenameController {
    public enum Status {
        INIT, UPDATING, SUCCESS, FAILED
    }

    private static GenreRenameController mInstance;

    private Status mStatus;
    private WeakReference<OnGenreUpdateListener> mListener;
    /**
     * Set with every status change and cleared once the listener has received it.
     */
    private boolean notifyStatusChanged;

    private ArrayList<WeakReference<OnGenreRenameListener>> mRenameListeners = new ArrayList<>();

    public static synchronized GenreRenameController getInstance() {
        if (mInstance == null) {
            mInstance = new GenreRenameController();
        }
        return mInstance;
    }

    private void updateStatus(Status status) {
        mStatus = status;
        notifyStatusChanged = true;

        notifyChanged();
    }

    private void notifyChanged() {
        // Only reached from updateStatus, after update has assigned mListener. If that listener
        // has been collected, the status is not delivered.
        if (mListener.get() != null) {
            if (notifyStatusChanged) {
                mListener.get().onStatusChanged(mStatus);
                notifyStatusChanged = false;
            }
        }
    }

    public void update(Genre genre, String newName, OnGenreUpdateListener listener) {
        // A null or empty name returns before any state changes, so no callback fires at all.
        if (TextUtils.isEmpty(newName)) {
            return;
        }
        mListener = new WeakReference<>(listener);

        updateStatus(Status.UPDATING);
        new Task(genre, newName).execute();
    }

    private void updateDatabase(Genre genre, String newGenreName, long[] songIds) {
        // check exists
        long newGenreId = GenreUtils.checkExists(newGenreName);

        // merge into the existing genre
        if ((newGenreId > 0) && (newGenreId != genre.mGenreId)) {
            for (int i = 0; i < songIds.length; i++) {
                GenreUtils.moveSongGenre(genre.mGenreId, newGenreId, songIds[i]);
            }
            // flush genre artwork to use the existing genre
            MusicGroupArtworkLoader.getInstance().flush(MusicGroupArtworkLoader.ArtworkType.GENRE, newGenreId);

            // remove previous data
            GenreUtils.removeGenre(genre.mGenreId);

            genre.mGenreId = newGenreId;
        } else {
            GenreUtils.updateGenreName(genre.mGenreId, newGenreName);
            genre.mGenreName = newGenreName;
        }
    }

    private void updateFile(long[] songIds, String newGenreName) {
        for (int i = 0; i < songIds.length; i++) {
            GenreUtils.updateFile(songIds[i], newGenreName);
        }
    }

    public void addRenameListener(OnGenreRenameListener listener) {
        // Only weak references are kept, so a listener stays registered only while the caller
        // holds it elsewhere. The same listener can be added more than once.
        mRenameListeners.add(new WeakReference(listener));
    }

    public void removeRenameListener(OnGenreRenameListener listener) {
        // Removes only the first match found from the end. Scanning backward keeps the indices
        // still to be visited valid.
        for (int i = mRenameListeners.size() - 1; i >= 0; i--) {
            if ((mRenameListeners.get(i).get() != null) && mRenameListeners.get(i).get().equals(listener)) {
                mRenameListeners.remove(i);
                break;
            }
        }
    }

    public void notifyRenamed(long genreId, String newName) {
        // The backward loop lets entries whose listener has been collected be removed in the same
        // pass without skipping any.
        for (int i = mRenameListeners.size() - 1; i >= 0; i--) {
            if (mRenameListeners.get(i).get() != null) {
                mRenameListeners.get(i).get().onRenamed(genreId, newName);
            } else {
                mRenameListeners.remove(i);
            }
        }
    }

    class Task extends AsyncTask<Void, Void, Void> {
        Genre mGenre;
        String mNewName;

        public Task(Genre genre, String newName) {
            mGenre = genre;
            mNewName = newName;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The song ids are read before the database update, because after a merge the old
            // genre no longer lists them.
            long[] songIds = GenreUtils.getGenreSongs(mGenre.mGenreId);

            updateDatabase(mGenre, mNewName, songIds);

            // update genre tag in the files
            updateFile(songIds, mNewName);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            updateStatus(GenreRenameController.Status.SUCCESS);

            // mGenre.mGenreId is read after updateDatabase, so in a merge listeners get the
            // existing genre's id.
            notifyRenamed(mGenre.mGenreId, mNewName);
        }
    }

    public interface OnGenreUpdateListener {
        void onStatusChanged(Status status);
    }

    public interface OnGenreRenameListener {
        void onRenamed(long genreId, String newName);
    }
}
