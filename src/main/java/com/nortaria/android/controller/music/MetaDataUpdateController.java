/*
 * Writes edited song metadata to the audio file's tag, the media store, genre data and the recent
 * and favorite stores. It then flushes affected artwork caches and reports the outcome to weakly
 * held listeners. The single instance is created on first use. update posts to the main thread,
 * which starts a TaskUpdater on the serial executor, so edits run one at a time in the order they
 * were requested. In the background, the task writes the file first, which may rename it and
 * change the path, and then the media-store row. Its result decides which toast, if any, is shown
 * and whether listeners are told true or false.
 */
package com.nortaria.android.controller.music;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Toast;

import com.nortaria.android.R;
import com.nortaria.android.SharyApplication;
import com.nortaria.android.controller.artwork.ArtworkLoader;
import com.nortaria.android.controller.artwork.MusicGroupArtworkLoader;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.dao.FavoritesStore;
import com.nortaria.android.dao.RecentSongStore;
import com.nortaria.android.models.Genre;
import com.nortaria.android.models.LocalMusic;
import com.nortaria.library.utils.DateUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldDataInvalidException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;
import org.jaudiotagger.tag.TagOptionSingleton;
import org.jaudiotagger.tag.id3.ID3v24Tag;
import org.jaudiotagger.tag.id3.valuepair.TextEncoding;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.StandardArtwork;

/**
 * Controller class for updating MetaData on both database and mp3 file
 */
public class MetaDataUpdateController {

    /**
     * Called on the main thread with the edited LocalMusic. succeeded is false only when the
     * media-store update matched no row.
     */
    public interface OnMetaTagUpdateListener {
        public void onMetaTagUpdateResult(LocalMusic localMusic, boolean succeeded);
    }

    private enum Result {
        LOADING,
        LOADED,
        SUCCESS,
        FILE_UPDATE_FAILED,
        FAILED
    }

    /**
     * Weak references let screens register without being kept alive by this long-lived singleton;
     * cleared entries are pruned in notifyUpdate.
     */
    private ArrayList<WeakReference<OnMetaTagUpdateListener>> mListeners =
            new ArrayList<WeakReference<OnMetaTagUpdateListener>>();

    private MetaDataUpdateController(){
        // Sets the tag library's Android option once, before any file is read.
        TagOptionSingleton.getInstance().setAndroid(true);
    }

    public static MetaDataUpdateController getInstance(){
        return LazyHolder.INSTANCE;
    }

    public void addListener(OnMetaTagUpdateListener listener){
        mListeners.add(new WeakReference<OnMetaTagUpdateListener>(listener));
    }

    /**
     * Scans from the end and removes only the first match found there, so a listener added twice
     * needs two calls.
     */
    public void removeListener(OnMetaTagUpdateListener listener){
        for(int i = mListeners.size() - 1; i >=0; i--){
            WeakReference<OnMetaTagUpdateListener> item = mListeners.get(i);
            if(item.get() != null && item.get().equals(listener)){
                mListeners.remove(i);
                break;
            }
        }
    }

    private void notifyUpdate(LocalMusic localMusic, boolean result){
        // Iterating backwards lets cleared references be removed during the loop without skipping
        // the next element.
        for(int i = mListeners.size() - 1; i >= 0; i--){
            WeakReference<OnMetaTagUpdateListener> item = mListeners.get(i);
            if(item.get() != null){
                item.get().onMetaTagUpdateResult(localMusic, result);
            } else {
                mListeners.remove(i);
            }
        }
    }

    public void update(final LocalMusic localMusic, final Bitmap artwork, final boolean rename){
        // Posting to the main looper makes sure the AsyncTask is created and executed on the main
        // thread, whichever thread calls update.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                new TaskUpdater(localMusic, artwork, rename).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            }
        });
    }

    /**
     * Returns the number of media-store rows changed, which is 1 for an existing id and 0 if none
     * matched or a constraint exception was thrown. When rename is true, the file path and display
     * name are written too, so updateFile must have run first.
     */
    public int updateDatabase(Context context, LocalMusic localMusic, boolean rename){
        int i = 0;
        try {

            ContentValues vals = new ContentValues();
            vals.put(MediaStore.Audio.Media.ARTIST, localMusic.getArtist());
            vals.put(MediaStore.Audio.Media.TITLE, localMusic.getTitle());
            vals.put(MediaStore.Audio.Media.ALBUM, localMusic.getAlbum());

            // The year is written only when it is both valid and positive, so a 0 year leaves the
            // stored one unchanged.
            if (DateUtils.isValidYear(localMusic.getYear()) && localMusic.getYear() > 0) {
                vals.put(MediaStore.Audio.Media.YEAR, localMusic.getYear());
            }

            vals.put(MediaStore.Audio.Media.TRACK, localMusic.getTrack());

            if(rename){
                vals.put(MediaStore.Audio.Media.DATA, localMusic.getFilePath());
                vals.put(MediaStore.Audio.Media.DISPLAY_NAME, localMusic.getFileName());
            }
            String mSelectionClause = MediaStore.Audio.Media._ID + "=?";
            String[] mSelectionArgs = {(localMusic.getId() + "")};
            i = context.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, vals, mSelectionClause, mSelectionArgs);
        } catch (SQLiteConstraintException e){
            e.printStackTrace();
        }
        return i;
    }

    /**
     * Returns true once the tag is committed, even if the rename is skipped. It returns false for
     * any listed read, write or tag exception and for any other RuntimeException. With updateUI
     * true it also notifies listeners of success on the main thread.
     */
    public boolean updateFile(final LocalMusic localMusic, Bitmap artwork, boolean rename, boolean updateUI){
        try {
            final AudioFile f = AudioFileIO.read(new File(localMusic.getFilePath()));
            Tag tag = f.getTagOrCreateAndSetDefault();
            // Older ID3 tags are swapped for a new ID3v2.4 tag. Fields not set below are lost.
            if(tag.getClass().getSimpleName().startsWith("ID3") && ! (tag.getClass().getSimpleName().equals("Mp4Tag") || tag.getClass().getSimpleName().contains("ID3v24Tag"))){
                // An ID3 tag older than v2.4: replace it with a new ID3v2.4 tag, keeping the first artwork.
                Tag newTag = new ID3v24Tag();
                if(tag.getArtworkList().size() > 0){
                    newTag.setField(tag.getArtworkList().get(0));
                }
                f.setTag(newTag);
            }

            TextEncoding textencoding = TextEncoding.getInstanceOf();
            TagOptionSingleton tagoptions = TagOptionSingleton.getInstance();
            // New ID3v2.4 text frames are written as UTF-8.
            tagoptions.setId3v24DefaultTextEncoding(textencoding.getIdForValue("UTF-8").byteValue());
            tag = f.getTag();

            tag.setField(FieldKey.TITLE, localMusic.getTitle());
            tag.setField(FieldKey.ARTIST, localMusic.getArtist());
            tag.setField(FieldKey.ALBUM, localMusic.getAlbum());
            tag.setField(FieldKey.YEAR, String.valueOf(localMusic.getYear()));
            tag.setField(FieldKey.TRACK, String.valueOf(localMusic.getTrack()));
            tag.setField(FieldKey.LYRICS, localMusic.getLyrics());
            // Only the first genre is written to the tag; an empty or null list removes the genre
            // field.
            if(localMusic.getGenres() != null && localMusic.getGenres().size() > 0){
                tag.setField(FieldKey.GENRE, localMusic.getGenres().get(0).mGenreName);
            } else {
                tag.deleteField(FieldKey.GENRE);
            }
            if(null != artwork){
                tag.deleteArtworkField();
                // Overriding setImageFromData to return true makes the artwork report success
                // without processing the bytes.
                Artwork jatArtwork = new StandardArtwork(){
                    @Override
                    public boolean setImageFromData() {
                        return true;
                    }
                };
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                // The bitmap is stored as a JPEG at quality 100, replacing every existing artwork
                // field removed just before.
                artwork.compress(Bitmap.CompressFormat.JPEG, 100, os);
                byte[] byteArray = os.toByteArray();
                jatArtwork.setBinaryData(byteArray);
                tag.addField(jatArtwork);
            }

            f.commit();
            if(rename){
                String newFileName = getNewFileName(localMusic);
                if(!localMusic.getFileName().equals(newFileName)){
                    // The new path is built by replacing the old file name inside the full path.
                    // For example, "/music/a.mp3" with name "a.mp3" becomes "/music/AC
                    // DC-Hello.mp3".
                    String newFilePath = localMusic.getFilePath().replace(localMusic.getFileName(), newFileName);
                    // If the target exists or the rename fails, the path is kept and the method still returns true.
                    if(!new File(newFilePath).exists() && new File(localMusic.getFilePath()).renameTo(new File(newFilePath))){
                        localMusic.setFilePath(newFilePath);
                    }
                }
            }
            if(updateUI){
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        notifyUpdate(localMusic, true);
                    }
                });

            }
            return true;

        } catch (FieldDataInvalidException e) {
            e.printStackTrace();
        } catch (CannotReadException e) {
            e.printStackTrace();
        } catch (TagException e) {
            e.printStackTrace();
        } catch (ReadOnlyFileException e) {
            e.printStackTrace();
        } catch (InvalidAudioFrameException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (CannotWriteException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RuntimeException e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The first genre's artwork is flushed both before and after GenreUtil.update, so whichever
     * genre is first at either moment is cleared. Flushing happens only when new artwork was
     * supplied.
     */
    private void updateGenre(LocalMusic localMusic, boolean updateArtwork){
        if(updateArtwork && localMusic.getGenres().size() > 0){
            MusicGroupArtworkLoader.getInstance().flush(MusicGroupArtworkLoader.ArtworkType.GENRE, localMusic.getGenres().get(0).mGenreId);
        }
        GenreUtil.update(localMusic);
        if(updateArtwork && localMusic.getGenres().size() > 0){
            MusicGroupArtworkLoader.getInstance().flush(MusicGroupArtworkLoader.ArtworkType.GENRE, localMusic.getGenres().get(0).mGenreId);
        }
    }

    public void updateRecent(Context context, LocalMusic localMusic, boolean updateArtwork) {
        RecentSongStore.getInstance(context).updateSong(localMusic.getId(), localMusic.getTitle(), localMusic.getArtist(), localMusic.getAlbum(), updateArtwork);
    }

    public void updateFavorite(Context context, LocalMusic localMusic, boolean updateArtwork){
        FavoritesStore.getInstance(context).updateSong(localMusic.getId(), localMusic.getTitle(), localMusic.getArtist(), localMusic.getAlbum(), updateArtwork);
    }

    /**
     * Builds "artist-title.ext", turns underscores into spaces, then strips the listed
     * punctuation. For example, artist "AC_DC" and title "Hello?" with extension mp3 give "AC
     * DC-Hello.mp3".
     */
    public String getNewFileName(LocalMusic localMusic){
        String newFileName = localMusic.getArtist() + "-" + localMusic.getTitle() + "." + localMusic.getFileExtenstion();
        newFileName = newFileName.replace("_", " ");
        newFileName = newFileName.replaceAll("[~`!@#$%^&*()+=<>?:\\\"{}|,/;'\\[\\]]","");
        return newFileName;
    }

    /**
     * Runs one playlistHasSong check per playlist and flushes the artwork of each playlist that
     * contains the song.
     */
    private void updatePlaylistArtwork(long songId){
        long[] ids = MusicUtils.getPlaylistIds(SharyApplication.getContext());
        for(int i = 0; i < ids.length; i++){
            if(MusicUtils.playlistHasSong(SharyApplication.getContext(), ids[i], songId)){
                MusicGroupArtworkLoader.getInstance().flush(MusicGroupArtworkLoader.ArtworkType.PLAYLIST, ids[i]);
            }
        }
    }

    private class TaskUpdater extends AsyncTask<Void, Integer, Result> {

        private LocalMusic mLocalMusic;
        private Bitmap mArtWork;
        private boolean mRename;

        private TaskUpdater(LocalMusic localMusic, Bitmap artwork, boolean rename){
            mLocalMusic = localMusic;
            mArtWork = artwork;
            mRename = rename;
        }

        @Override
        protected Result doInBackground(Void... params) {
            // FAILED overrides FILE_UPDATE_FAILED because the database check comes second. If both
            // steps fail, the result is FAILED.
            Result result = Result.SUCCESS;

            if(mArtWork != null){
                // The song's artwork cache is cleared before the file is rewritten, and only when
                // new artwork is supplied.
                ArtworkLoader.getInstance().flush(mLocalMusic.getId(), -1);
            }

            // updateUI is false here because onPostExecute sends the notification itself.
            boolean fileUpdateResult = updateFile(mLocalMusic, mArtWork, mRename, false);
            if(!fileUpdateResult){
                result = Result.FILE_UPDATE_FAILED;
            }

            // Runs after updateFile so a rename's new path, set on mLocalMusic, is what gets
            // stored.
            int updateCnt = updateDatabase(SharyApplication.getContext(), mLocalMusic, mRename);
            if(updateCnt == 0){
                result = Result.FAILED;
            }

            // Genre, recent, favorite and playlist updates run whatever the file and database
            // results were.
            updateGenre(mLocalMusic, mArtWork != null);
            updateRecent(SharyApplication.getContext(), mLocalMusic, mArtWork != null);
            updateFavorite(SharyApplication.getContext(), mLocalMusic, mArtWork != null);
            updatePlaylistArtwork(mLocalMusic.getId());
            // Artist artwork is flushed only for a positive artist id.
            if(mLocalMusic.getArtistId() > 0){
                MusicGroupArtworkLoader.getInstance().flush(MusicGroupArtworkLoader.ArtworkType.ARTIST, mLocalMusic.getArtistId());
            }

            return result;
        }

        @Override
        protected void onPostExecute(Result result) {
            super.onPostExecute(result);

            if(result == Result.SUCCESS){
                notifyUpdate(mLocalMusic, true);
            } else if(result == Result.FILE_UPDATE_FAILED){
                Toast.makeText(SharyApplication.getContext(), R.string.dialog_message_metadata_file_update_failed, Toast.LENGTH_LONG).show();
                notifyUpdate(mLocalMusic, true);
            } else {
                Toast.makeText(SharyApplication.getContext(), R.string.msg_unknown_error, Toast.LENGTH_LONG).show();
                notifyUpdate(mLocalMusic, false);
            }
        }
    }

    /**
     * The JVM builds INSTANCE when getInstance first touches this holder class, giving lazy,
     * thread-safe creation without locking.
     */
    private static class LazyHolder {
        private static final MetaDataUpdateController INSTANCE = new MetaDataUpdateController();
    }



}
