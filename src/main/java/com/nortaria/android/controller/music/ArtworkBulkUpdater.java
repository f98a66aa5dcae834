/*
 * Applies a downloaded cover image to many songs at once, either every song in an album or every
 * song in a folder. updateAlbum and updateFolder both go through downloadImage, whose success
 * callback starts the matching AsyncTask. Each task writes the bitmap into every song's metadata
 * through MetaDataUpdateController and counts successes and failures for a closing toast. The
 * album task also saves the image to the cache directory, replaces the album's MediaStore artwork
 * entry, flushes ArtworkLoader and notifies listeners; the folder task does none of these. The
 * instance is a lazily created singleton, and listeners are held weakly.
 */
package com.nortaria.android.controller.music;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.Toast;

import com.nortaria.android.R;
import com.nortaria.android.SharyApplication;
import com.nortaria.android.controller.artwork.ArtworkLoader;
import com.nortaria.android.controller.image.ArtworkDownloader;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.models.LocalMusic;
import com.nortaria.android.utils.BitmapUtils;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.library.utils.UIUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ArtworkBulkUpdater {
	
	/**
	 * Weak references mean registering never keeps a listener alive; cleared entries are dropped
	 * during notification.
	 */
	private ArrayList<WeakReference<OnAlbumArtworkUpdateListener>> mAlbumListeners = new ArrayList<WeakReference<OnAlbumArtworkUpdateListener>>();
	
	public enum TaskType {
		ALBUM,
		FOLDER
	}

    /**
     * The holder class loads on the first getInstance call, which is when the single instance gets
     * created.
     */
    private static class LazyHolder {
    	private static final ArtworkBulkUpdater INSTANCE = new ArtworkBulkUpdater();
    }

    public static synchronized ArtworkBulkUpdater getInstance() {
        return LazyHolder.INSTANCE;
    }
    
    public interface OnAlbumArtworkUpdateListener {
    	void onArtworkUpdated(long nAlbumID);
    }
    
    public void addListener(OnAlbumArtworkUpdateListener listener) {
    	mAlbumListeners.add(new WeakReference<OnAlbumArtworkUpdateListener>(listener));
    }
    
    private void notifyAlbumUpdate(long albumID) {
    	// Walks backward so removing a cleared reference does not shift the entries still to be
    	// visited.
    	for(int i = mAlbumListeners.size() - 1; i >= 0; --i) {
    		WeakReference<OnAlbumArtworkUpdateListener> listenerRef = mAlbumListeners.get(i);
    		if(listenerRef.get() != null) {
    			listenerRef.get().onArtworkUpdated(albumID);
    		} else {
    			mAlbumListeners.remove(i);
    		}
    	}
    }
    
    public void updateFolder(final File folder, String url) {
		// -1 and null fill the unused album id or folder argument; taskType decides which one the
		// callback reads.
		downloadImage(url, TaskType.FOLDER, -1, folder);
    }
    
    public void updateAlbum(long albumID, String url) {
		downloadImage(url, TaskType.ALBUM, albumID, null);
    }
    
    private void downloadImage(final String url, final TaskType taskType, final long albumID, final File folder) {
		Toast.makeText(SharyApplication.getContext(), R.string.msg_download_large_artwork, Toast.LENGTH_SHORT).show();

		ArtworkDownloader loader = ArtworkDownloader.newInstance();
		loader.download(SharyApplication.getContext(), url, new ArtworkDownloader.OnArtworkDownloadListener() {
			@Override
			public void onDownloadSuccess(Bitmap bitmap) {
				
				// The downloaded bitmap is handed to the task, which reuses it for every song it
				// updates.
				if(taskType == TaskType.ALBUM) {
					new UpdateAlbumTask(albumID, bitmap).execute();
				} else {
					new UpdateFolderSongsTask(folder, bitmap).execute();
				}
				
			}
			
			@Override
			public void onDownloadFailed() {
				Toast.makeText(SharyApplication.getContext(), 
						UIUtils.getStringResource(SharyApplication.getContext(), R.string.msg_download_large_artwork_failed), 
						Toast.LENGTH_SHORT).show();
			}
		});
    }
    
	private class UpdateFolderSongsTask extends AsyncTask<Void, Long, Boolean> {
		private int successCnt = 0, failedCnt = 0, totalCnt = 0;
		private File mFolder;
		private Bitmap mBitmap;
		
		private UpdateFolderSongsTask(File folder, Bitmap bitmap) {
			this.mFolder = folder;
			this.mBitmap = bitmap;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			long[] songs = MusicUtils.getSongListInFolder(SharyApplication.getContext(), mFolder);
			totalCnt = songs.length;
			int i;
			// Each song is loaded in full and written with the same bitmap; a failure only bumps
			// failedCnt and the loop goes on.
			for(i=0;i<songs.length;i++) {
				LocalMusic music = LocalMusicInfoController.loadFull(songs[i]);
				boolean success = MetaDataUpdateController.getInstance().updateFile(music, mBitmap, false, true);
				if(success) {
					successCnt++;
				} else {
					failedCnt++;
				}
			}
			// Always true; the toast then reports the counts, for example 10 songs with 8 updated
			// and 2 failed.
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			String msg = SharyApplication.getContext().getString(R.string.msg_update_artwork_progress, totalCnt, successCnt, failedCnt);
			Toast.makeText(SharyApplication.getContext(), msg, Toast.LENGTH_LONG).show();
		}
	}

	private class UpdateAlbumTask extends AsyncTask<Void, Long, Boolean> {
		private int successCnt = 0, failedCnt = 0, totalCnt = 0;
		private long mAlbumID;
		private Bitmap mBitmap;
		
		private UpdateAlbumTask(long albumID, Bitmap bitmap) {
			this.mAlbumID = albumID;
			this.mBitmap = bitmap;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// If the album artwork entry cannot be replaced, no song is touched and onPostExecute
			// shows the generic error.
			if(!saveImage()) return false;

			long[] songs = MusicUtils.getSongListForAlbum(SharyApplication.getContext(), mAlbumID);
			totalCnt = songs.length;
			int i;
			for(i=0;i<songs.length;i++) {
				LocalMusic music = LocalMusicInfoController.loadFull(songs[i]);
				boolean success = MetaDataUpdateController.getInstance().updateFile(music, mBitmap, false, true);
				if(success) {
					successCnt++;
				} else {
					failedCnt++;
				}
			}
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			if(success) {
				ArtworkLoader artLoader = ArtworkLoader.getInstance();
				// Flushing the album's cached artwork before notifying lets listeners load the new
				// cover instead of the cached one.
				artLoader.flush(-1, mAlbumID);

				notifyAlbumUpdate(mAlbumID);
				String msg = SharyApplication.getContext().getString(R.string.msg_update_artwork_progress, totalCnt, successCnt, failedCnt);
				Toast.makeText(SharyApplication.getContext(), msg, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(SharyApplication.getContext(), R.string.msg_unknown_error, Toast.LENGTH_LONG).show();
			}
		}
		
		private boolean saveImage() {
			// One file per album, for example album 42 saves to album_cover_42.jpg, so a later
			// update of the same album overwrites it.
			String fileName = "album_cover_" + mAlbumID + ".jpg";
			File directory = CommonUtils.getCacheDir();
			File file = new File(directory, fileName);
			BitmapUtils.saveBitmapToFile(mBitmap, file);

			return updateAlbumArt(file.getAbsolutePath());
		}
	
		public boolean updateAlbumArt(String path) {
	        boolean success = false;
	        
	        Uri albumArtUri = MusicUtils.getArtworkUri(SharyApplication.getContext(), -1, mAlbumID);
	        // The old entry is deleted first so the insert below becomes the album's only artwork
	        // row.
	        SharyApplication.getContext().getContentResolver().delete(albumArtUri, null, null);
	        
	        ContentValues values = new ContentValues();

    		values.put("album_id", mAlbumID);
            values.put(MediaStore.MediaColumns.DATA, path);
        	// The row maps album_id to the saved file path; a null URI means the insert failed,
        	// and the method then returns false.
        	Uri newuri = SharyApplication.getContext().getContentResolver().insert(Uri.parse("content://media/external/audio/albumart"), values);
            
        	if(newuri != null) {
	            // Notifying on the album's artwork URI tells observers of that URI to reload it.
	            SharyApplication.getContext().getContentResolver().notifyChange(albumArtUri, null);
	            success = true;
        	}
	
	        return success;
		}

	}
}
