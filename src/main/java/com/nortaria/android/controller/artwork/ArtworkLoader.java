/*
 * Loads song or album artwork into ImageViews off the UI thread, sized to one of four square
 * presets or a fixed blur size, and optionally rounded and blurred. load works out a pixel size
 * and cache key and cancels any different pending request on the same view. It then sets an
 * AsyncDrawable that points to a new BitmapWorkerTask and runs that task on the application's
 * artwork executor. The task sleeps, checks a not-found history and the shared ImageCache, or else
 * extracts the original via getArtwork, then resizes, blurs and rounds it; the result is set only
 * if the view still points to that task. flush clears cached variants and the not-found history
 * for an id pair.
 */
package com.nortaria.android.controller.artwork;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.nortaria.android.R;
import com.nortaria.android.SharyApplication;
import com.nortaria.android.controller.music.LocalMusicInfoController;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.utils.BitmapUtils;
import com.nortaria.library.utils.UIUtils;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * A single instance, built lazily through LazyHolder, shares the size presets, the not-found
 * history and the ImageCache among all requests.
 */
@SuppressLint("NewApi")
public class ArtworkLoader {
	/**
	 * Picks the square preset used for non-blurred loads; a blurred load ignores it and uses the
	 * fixed blur size.
	 */
	public enum ArtworkSize {
		SMALL, MEDIUM, LARGE, XLARGE
	}

	/**
	 * Ids whose artwork lookup failed, keyed by getHistoryKey; at most 50 entries are kept, so an
	 * old miss can be evicted and then tried again. Only the key's presence matters, and the
	 * stored value is always "1".
	 */
	private LruCache<String, String> notFoundHistoryCache = new LruCache<String, String>(
			50);

	// Const Members
	private int mSmallSizeWidthPx;
	private int mSmallSizeHeightPx;

	private int mMediumSizeWidthPx;
	private int mMediumSizeHeightPx;

	/**
	 * Portrait size used for every blurred load and for the blurred placeholder.
	 */
	private int mBlurLargeSizeWidthPx;
	private int mBlurLargeSizeHeightPx;

	private int mLargeSizeWidthPx;
	private int mLargeSizeHeightPx;

	private int mXLargeSizeWidthPx;
	private int mXLargeSizeHeightPx;

	// Members
	private ImageCache mImageCache = null;

	

	// Singleton
	private static class LazyHolder {
		/**
		 * Created on the first access to LazyHolder, which is the first getInstance call; the
		 * constructor reads SharyApplication, so the application must be set up by then.
		 */
		private static final ArtworkLoader INSTANCE = new ArtworkLoader();
	}

	private ArtworkLoader() {
		// mImageCache may be null; getCachedBitmap and the cache write in BitmapWorkerTask check
		// for that, and flush catches the resulting NullPointerException.
		mImageCache = SharyApplication.getInstance().getArtworkCache();

		Context context = SharyApplication.getContext();

		// Sizes are computed once here by UIUtils.getPixelSize and stay fixed; cache keys embed
		// them, so keys built by load and by flush match only through these same values.
		mSmallSizeWidthPx = UIUtils.getPixelSize(context, 64);
		mSmallSizeHeightPx = UIUtils.getPixelSize(context, 64);

		mMediumSizeWidthPx = UIUtils.getPixelSize(context, 160);
		mMediumSizeHeightPx = UIUtils.getPixelSize(context, 160);

		mBlurLargeSizeWidthPx = UIUtils.getPixelSize(context, 160);
		mBlurLargeSizeHeightPx = UIUtils.getPixelSize(context, 240);

		mLargeSizeWidthPx = UIUtils.getPixelSize(context, 400);
		mLargeSizeHeightPx = UIUtils.getPixelSize(context, 400);

		mXLargeSizeWidthPx = UIUtils.getPixelSize(context, 800);
		mXLargeSizeHeightPx = UIUtils.getPixelSize(context, 800);
	}

	public static synchronized ArtworkLoader getInstance() {
		return LazyHolder.INSTANCE;
	}

	

	/**
	 * Builds the key for one processed variant: a song key when song_id is positive, otherwise an
	 * album key, followed by the round flag, size and blur flag. For song 12 at 160 by 160 pixels,
	 * plain, it gives "artwork/song4/12/false/160/160/false"; album_id is ignored whenever song_id
	 * is positive.
	 */
	private String getCacheKey(long width, long height, boolean isRound,
			boolean isBlur, long song_id, long album_id) {

		String cacheKey = "";

		if (song_id > 0) {
			cacheKey = "artwork/song4/" + song_id + "/" + isRound + "/" + width
					+ "/" + height  + "/" + isBlur;
		} else {
			cacheKey = "artwork/album4/" + album_id + "/" + isRound + "/" + width
					+ "/" + height + "/" + isBlur;
		}

		return cacheKey;
	}

	/**
	 * load artwork
	 * 
	 * @param song_id
	 *            ID 
	 * @param album_id
	 * @param artworkSize
	 * @param isRound
	 * @param isBlur
	 * @param delay 
	 * @param imageView
	 */
	public void load(long song_id, long album_id, ArtworkSize artworkSize,
			boolean isRound, boolean isBlur, long delay, ImageView imageView) {

		Context context = SharyApplication.getContext();

			// When neither id is positive nothing happens, not even a placeholder.
			if (song_id > 0 || album_id > 0) {

				long width = 0;
				long height = 0;

				// SMALL keeps these defaults; the switch overwrites them for the other three
				// presets.
				if (!isBlur) {
					width = mSmallSizeWidthPx;
					height = mSmallSizeHeightPx;
					switch (artworkSize) {
					case SMALL:
						break;
					case MEDIUM:
						width = mMediumSizeWidthPx;
						height = mMediumSizeHeightPx;
						break;
					case LARGE:
						width = mLargeSizeWidthPx;
						height = mLargeSizeHeightPx;
						break;
					case XLARGE:
						width = mXLargeSizeWidthPx;
						height = mXLargeSizeHeightPx;
						break;
					}
				} else {
					// Blurred loads always use the fixed blur size, whatever artworkSize is.
					width = mBlurLargeSizeWidthPx;
					height = mBlurLargeSizeHeightPx;
				}

				String cacheKey = getCacheKey(width, height, isRound, isBlur,
						song_id, album_id);

				// Returns false when the view's pending task already carries this exact key, so
				// the running work is reused and no new task starts.
				if (cancelPotentialWork(cacheKey, imageView)) {
					// AsyncTask parameters here are all Long, so the flags travel as 0 or 1 and
					// are turned back into booleans in doInBackground.
					long round = 0;
					if (isRound)
						round = 1;

					long blur = 0;
					if (isBlur)
						blur = 1;

					// The task holds the view only weakly; the view reaches the task through the
					// AsyncDrawable set below, which is how getBitmapWorkerTask and onPostExecute
					// find it later.
					final BitmapWorkerTask task = new BitmapWorkerTask(
							imageView, artworkSize);

					// Plain loads clear the view to an empty AsyncDrawable; onPostExecute later
					// fades the result in with an alpha animation.
					if (!isBlur) {
						// Display temp artwork before load artwork until task
						// finish

						AsyncDrawable asyncDrawable = new AsyncDrawable(
								context.getResources(), null, task);

						imageView.setImageDrawable(asyncDrawable);
					} else {
						// Blurred loads keep the currently shown bitmap inside the AsyncDrawable,
						// so the old image stays visible until setImageBitmapWithFade cross-fades
						// to the new one. After an earlier fade, layer 1 is the image that was
						// faded in.
						if (imageView.getDrawable() instanceof TransitionDrawable) {
							// Extract the second layer before reset
							Drawable drawable = ((TransitionDrawable) imageView
									.getDrawable()).getDrawable(1);
							((TransitionDrawable) imageView.getDrawable())
									.resetTransition();

							// Assign this drawable back to the new
							// transitiondrawable
							AsyncDrawable asyncDrawable = new AsyncDrawable(
									context.getResources(),
									((BitmapDrawable) drawable).getBitmap(),
									task);
							imageView.setImageDrawable(asyncDrawable);
						} else {
						
							// With no current image there is nothing to keep, so the AsyncDrawable
							// holds no bitmap.
							if(imageView.getDrawable() != null) {
								AsyncDrawable asyncDrawable = new AsyncDrawable(
										context.getResources(),
										((BitmapDrawable) imageView.getDrawable())
												.getBitmap(),
										task);
								imageView.setImageDrawable(asyncDrawable);
							} else {
								AsyncDrawable asyncDrawable = new AsyncDrawable(
										context.getResources(),
										null,
										task);
								imageView.setImageDrawable(asyncDrawable);
							}
						}
					}

					// The parameter order here must match the index comments on doInBackground.
					task.executeOnExecutor(SharyApplication.getInstance().getArtworkTaskExecutor(),
							new Long[] { song_id, album_id, width, height,
									round, blur, delay });
				}
			} 
	}

	/**
	 * clear cache and reload
	 * 
	 * @param song_id
	 * @param album_id
	 */
	public void flush(long song_id, long album_id ) {
		// Removes the original-artwork entries for the combined, song-only and album-only keys,
		// then a fixed list of processed variants, then the not-found history, so the next load
		// fetches again. Only the size, round and blur combinations listed are removed; any other
		// variant stays in mImageCache.
		try {

			// original
			mImageCache.flush(getOriginArtworkCacheKey(song_id, album_id));
			mImageCache.flush(getOriginArtworkCacheKey(song_id, -1));
			mImageCache.flush(getOriginArtworkCacheKey(-1, album_id));

			// blurred image
			mImageCache.flush(getCacheKey(mBlurLargeSizeWidthPx,
					mBlurLargeSizeHeightPx, false, true, song_id, -1));

			// from song_id
			mImageCache.flush(getCacheKey(mSmallSizeWidthPx, mSmallSizeHeightPx, false, false, song_id, -1));
			mImageCache.flush(getCacheKey(mMediumSizeWidthPx, mMediumSizeHeightPx, false, false, song_id, -1));
			mImageCache.flush(getCacheKey(mMediumSizeWidthPx, mMediumSizeHeightPx, true, false, song_id, -1));
			mImageCache.flush(getCacheKey(mLargeSizeWidthPx, mLargeSizeHeightPx, true, false, song_id, -1));

			// from album_id
			mImageCache.flush(getCacheKey(mSmallSizeWidthPx, mSmallSizeHeightPx, false, false, -1, album_id));
			mImageCache.flush(getCacheKey(mMediumSizeWidthPx, mMediumSizeHeightPx, false, false, -1, album_id));
			mImageCache.flush(getCacheKey(mLargeSizeWidthPx, mLargeSizeHeightPx, true, false, -1, album_id));


			// remove album art not found history
			notFoundHistoryCache.remove(getHistoryKey(song_id, album_id));
			// Clearing history matters because doInBackground and getArtwork return nothing while
			// a key is still recorded.
			notFoundHistoryCache.remove(getHistoryKey(song_id, -1));
			notFoundHistoryCache.remove(getHistoryKey(-1, album_id));

		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A task's mCacheKey stays empty until doInBackground finishes its delay, so a task that is
	 * still waiting is always cancelled and replaced, even for the same key. cancel(true) also
	 * interrupts the sleep, which doInBackground treats as an end with no bitmap.
	 */
	private static boolean cancelPotentialWork(final String cacheKey,
			final ImageView imageView) {
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

		if (bitmapWorkerTask != null) {
			final String bitmapData = bitmapWorkerTask.mCacheKey;
			// If bitmapData is not yet set or it differs from the new data
			if (bitmapData.equals("") || !bitmapData.equals(cacheKey)) {
				// Cancel previous task
				bitmapWorkerTask.cancel(true);
			} else {
				// The same work is already in progress
				return false;
			}
		}
		// No task associated with the ImageView, or an existing task was
		// cancelled
		return true;
	}

	/**
	 * Get BitmapWorkerTask associated with ImageView.
	 * 
	 * @param imageView
	 * @return BitmapWorkerTask
	 */
	private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
		// Only views whose drawable is one of this class's async drawables have a task; the weak
		// reference can also yield null once the task has been collected.
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getBitmapWorkerTask();
			} else if (drawable instanceof AsyncTransitionDrawable) {
				final AsyncTransitionDrawable asyncDrawable = (AsyncTransitionDrawable) drawable;
				return asyncDrawable.getBitmapWorkerTask();
			}
		}
		return null;
	}

	/**
	 * Runs one load request and does not use the progress type. Between costly steps it checks for
	 * cancellation and returns without a bitmap; a cancelled AsyncTask delivers its result to
	 * onCancelled rather than onPostExecute.
	 */
	private class BitmapWorkerTask extends AsyncTask<Long, Bitmap, Bitmap> {

		// const members
		private final WeakReference<ImageView> mImageViewReference;

		// Members
		private long mSongId = 0;
		private long mAlbumId = 0;
		private long mWidth;
		private long mHeight;
		private boolean mIsRound = false;
		private boolean mIsBlur = false;
		/**
		 * Delay in milliseconds to sleep before loading, raised to at least 100.
		 */
		private long mIsDelay = 0;

		/**
		 * Empty until doInBackground builds it after the delay; cancelPotentialWork reads it from
		 * the UI thread.
		 */
		private String mCacheKey = "";
		private ArtworkSize mArtworkSize;

		public BitmapWorkerTask(ImageView imageView, ArtworkSize artworkSize) {
			mImageViewReference = new WeakReference<ImageView>(imageView);
			mArtworkSize = artworkSize;
		}

		// parameters[0] : song_id LONG
		// parameters[1] : album art : LONG
		// parameters[2] : width : LONG
		// parameters[3] : height : LONG
		// parameters[4] : isRound : LONG
		// parameters[5] : isBlur, LONG
		// parameters[6] : Delay, LONG
		@Override
		protected Bitmap doInBackground(Long... params) {

			// Setup members

			mSongId = params[0];
			mAlbumId = params[1];
			mWidth = params[2].intValue();
			mHeight = params[3].intValue();
			mIsRound = (params[4] == 1);
			mIsBlur = (params[5] == 1);
			// Every load then waits at least 100 ms: a delay of 0 sleeps 100 ms, and 300 sleeps
			// 300 ms. This gives a rebind of the same view time to cancel the task before any work
			// starts.
			mIsDelay = params[6];

			// Constraint Delay
			if (mIsDelay < 100)
				mIsDelay = 100;

			Bitmap bitmap = null;

			try {
				// An interrupt, such as from cancel(true), ends the task with no bitmap.
				Thread.sleep(mIsDelay);
			} catch (InterruptedException e) {
				return bitmap;
			}

			if (isCancelled()) {
				return bitmap;
			}

			// Make Cache Key
			mCacheKey = getCacheKey(mWidth, mHeight, mIsRound, mIsBlur,
					mSongId, mAlbumId);

			// Return if album art not found
			if (checkNotFoundHistory(mSongId, mAlbumId)) {
				// A recorded miss skips both the cache and extraction until flush clears it.
				return bitmap;
			}

			// Try Get Cache
			bitmap = getCachedBitmap(mCacheKey, !mIsBlur);

			// A hit under the variant key, from memory or disk, is returned without reprocessing.
			if (bitmap != null) {
				return bitmap;
			}

			if (isCancelled()) {
				return bitmap;
			}

			// original image
			Context context = SharyApplication.getContext();
			// Extracts the full-size original, the expensive blocking step.
			Bitmap bitmapOrigin = getArtwork(context, mImageCache, mSongId,
					mAlbumId);

			if (isCancelled()) {
				return bitmap;
			}

			// Cancel when bitmap is null
			if (bitmapOrigin != null) {
				// noop
			} else {
				// add artwork not found history
				addArtworkNotFoundHistory(mSongId, mAlbumId);
				// The miss recorded just above makes later requests for the same song, or the same
				// album when no song id is given, stop early until flush.
				return bitmap;
			}

			// *** resize ***

			bitmapOrigin = BitmapUtils.resizeBitmapWithRatio(bitmapOrigin,
					(int) mWidth, (int) mHeight);

			if (isCancelled()) {
				return bitmap;
			}

			// *** blur ***

			if (mIsBlur) {
				bitmapOrigin = BitmapUtils.getBlurImage(context, bitmapOrigin);
			}

			if (isCancelled()) {
				return bitmap;
			}

			// *** round ***

			if (mIsRound) {
				bitmapOrigin = BitmapUtils.getRoundedBitmap(bitmapOrigin,
						(int) mWidth);
			}

			if (isCancelled()) {
				return bitmap;
			}

			// *** convert plain artwork to RGB_565 ***

			if (!mIsRound && !mIsBlur) {
				// Plain artwork is copied to RGB_565, which uses two bytes per pixel and has no
				// alpha; rounded and blurred results keep the bitmap BitmapUtils produced.
				bitmap = bitmapOrigin.copy(Bitmap.Config.RGB_565, false);
			} else {
				bitmap = bitmapOrigin;
			}

			if (isCancelled()) {
				return null;
			}

			// *** Create Cache ***

			if (mImageCache != null && mIsBlur) {
				// Only blurred results are written to mImageCache here; plain and rounded results
				// are returned without being stored by this task.
				mImageCache
						.addBitmapToCache(mCacheKey,
								new BitmapDrawable(context.getResources(),
										bitmap), false, true);
			}

			if (isCancelled()) {
				return null;
			}

			return bitmap;
		}

		@Override
		// Once complete, see if ImageView is still around and set bitmap.
		protected void onPostExecute(Bitmap bitmap) {
			super.onPostExecute(bitmap);

			if (isCancelled() || mImageViewReference == null) {
				return;
			}

			final ImageView imageView = mImageViewReference.get();
			final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
			// The view's current drawable must still point to this task; otherwise the view has
			// since been given another request, and this result is dropped.
			if (this.equals(bitmapWorkerTask) && imageView != null) {
				// Blurred results cross-fade over the image kept by load; a missing blurred result
				// falls back to the blurred placeholder, since getPlaceHolderBitmap ignores the
				// size when isBlur is true.
				if (mIsBlur) {
					if (bitmap != null) {
						setImageBitmapWithFade(imageView, bitmap);
					} else {
						setImageBitmapWithFade(imageView,
								getPlaceHolderBitmap(ArtworkSize.LARGE, true,
										false));
					}
				} else {
					// Plain results, or the placeholder matching size and roundness, are set
					// directly and then faded in from fully transparent over 500 ms.
					if (bitmap != null) {
						imageView.setImageBitmap(bitmap);
					} else {
						// set temp artwork
						imageView.setImageBitmap(getPlaceHolderBitmap(
								mArtworkSize, mIsBlur, mIsRound));
					}

					// animation
					ObjectAnimator.ofFloat(imageView, View.ALPHA, 0.0f, 1.0f)
							.setDuration(500).start();
				}
			}
		}
	}

	/**
	 * Chooses a bundled default: blur takes precedence over round, and round over size, so every
	 * round request gets the rounded medium default whatever its size.
	 */
	private Bitmap getPlaceHolderBitmap(ArtworkSize artworkSize,
			boolean isBlur, boolean isRound) {
		Bitmap tempBitmap;
		if (!isBlur) {
			if (!isRound) {
				switch (artworkSize) {
				case SMALL:
				default:
					tempBitmap = getDefaultSmall();
					break;
				case MEDIUM:
					tempBitmap = getDefaultMedium();
					break;
				case LARGE:
					tempBitmap = getDefaultLarge();
					break;
				}
			} else {
				tempBitmap = getDefaultMediumRound();
			}
		} else {
			tempBitmap = getDefaultLargeBlur();
		}

		return tempBitmap;
	}
	

	/**
	 * Carries a weak task reference like AsyncDrawable, so getBitmapWorkerTask can also find a
	 * task behind a transition drawable.
	 */
	private class AsyncTransitionDrawable extends TransitionDrawable {
		private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

		public AsyncTransitionDrawable(Drawable[] layers,
				BitmapWorkerTask bitmapWorkerTask) {
			super(layers);
			bitmapWorkerTaskReference = new WeakReference<ArtworkLoader.BitmapWorkerTask>(
					bitmapWorkerTask);
		}

		public BitmapWorkerTask getBitmapWorkerTask() {
			return bitmapWorkerTaskReference.get();
		}
	}

	/**
	 * Placeholder drawable, possibly holding the previous bitmap, that ties a view to its pending
	 * task; the weak reference lets a finished or dropped task be collected.
	 */
	private static class AsyncDrawable extends BitmapDrawable {
		private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

		public AsyncDrawable(Resources res, Bitmap bitmap,
				BitmapWorkerTask bitmapWorkerTask) {
			super(res, bitmap);
			bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(
					bitmapWorkerTask);
		}

		public BitmapWorkerTask getBitmapWorkerTask() {
			return bitmapWorkerTaskReference.get();
		}
	}

	/**
	 * Song 5 gives "song:5"; song 0 with album 7 gives "album:7".
	 */
	private static String getHistoryKey(long song_id, long album_id) {
		if (song_id > 0) {
			return "song:" + song_id;
		} else {
			return "album:" + album_id;
		}
	}

	private boolean checkNotFoundHistory(long song_id, long album_id) {
		boolean isFound = false;

		String key = getHistoryKey(song_id, album_id);
		String history = notFoundHistoryCache.get(key);
		if (history != null) {
			isFound = true;
		}

		return isFound;
	}

	private void addArtworkNotFoundHistory(long song_id, long album_id) {
		notFoundHistoryCache.put(getHistoryKey(song_id, album_id), "1");
	}

	/**
	 * Returns the bitmap of a memory-cache hit, or else whatever the disk cache yields, or null
	 * when mImageCache is null or both miss.
	 */
	private Bitmap getCachedBitmap(String cacheKey, boolean useCache) {
		Bitmap tempBitmap = null;

		if (mImageCache != null) {
			// try to get artwork from memory cache
			BitmapDrawable artwork = mImageCache.getBitmapFromMemCache(cacheKey);
			if (artwork == null) {
				// try to get artwork from disk cache
				tempBitmap = mImageCache.getBitmapFromDiskCache(cacheKey);
				if (tempBitmap == null) {
					// Not found cache
				}
			} else {
				tempBitmap = artwork.getBitmap();
			}
		}

		return tempBitmap;
	}

	/**
	 * Key for the unprocessed original, preferring the song id: song 5 gives "ARTWORK_song_5",
	 * song -1 with album 7 gives "ARTWORK_album_7", and both non-positive give null.
	 */
	private static String getOriginArtworkCacheKey(long song_id, long album_id) {
		String cacheKey = null;

		cacheKey = "ARTWORK";

		if(song_id > 0) {
			cacheKey += "_song_" + song_id;
		} else if (album_id > 0) {
			cacheKey += "_album_" + album_id;
		} else {
			cacheKey = null;
		}

		return cacheKey;
	}
	
	/**
	 * 
	 * DO NOT DIRECTLY CALL FROM UI THREAD
	 * 
	 * @param context
	 * @param imageCache
	 * @param song_id
	 * @param album_id
	 * @return
	 */
	public Bitmap getArtwork(Context context, ImageCache imageCache, long song_id,
			long album_id) {
		// Returns the decoded original, or null when a miss is already recorded, the source cannot
		// be read or decoding fails; it does not record misses itself, which doInBackground does.
		Bitmap original = null;

		// Return if album art not found
		if (checkNotFoundHistory(song_id, album_id)) {
			return original;
		}

		// A song uses the picture embedded in its file; otherwise the album artwork is read
		// through MusicUtils.getArtworkUri and the content resolver.
		if (song_id > 0) {
			// from song_id

			try {
				// get file path from song_id
				String mFilePath = LocalMusicInfoController.getFilePath(song_id);
				if (mFilePath != null) {
					// first, extracts embedded art

					MediaMetadataRetriever mmr = new MediaMetadataRetriever();
					try {
						mmr.setDataSource(mFilePath);
						byte[] art = mmr.getEmbeddedPicture();
						if (art != null) {
							InputStream is = null;
							BitmapFactory.Options options = new BitmapFactory.Options();
							try {

								is = new ByteArrayInputStream(art);
								// Two-pass decode: the first pass reads only the dimensions, from
								// which calculateInSampleSize picks a subsampling factor for the
								// extra-large size; the stream is reopened because the first pass
								// consumed it.
								options.inJustDecodeBounds = true;
								BitmapFactory
										.decodeStream(is, null, options);
								options.inSampleSize = BitmapUtils
										.calculateInSampleSize(options,
												mXLargeSizeWidthPx,
												mXLargeSizeHeightPx);

								is.close();

								is = new ByteArrayInputStream(art);
								options.inJustDecodeBounds = false;

								original = BitmapFactory.decodeStream(
										is, null, options);
							} catch (OutOfMemoryError e) {
								e.printStackTrace();
								return original;
							} catch (IllegalStateException e) {
								e.printStackTrace();
							} catch (NullPointerException e) {
								e.printStackTrace();
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
						return original;
					} finally {
						// release runs on every path, including the early returns after
						// OutOfMemoryError.
						mmr.release();
					}
				}
			} catch (IllegalStateException e) {
			} catch (Exception e) {
			}
		} else {
			// from album_id

			try {
				Uri uri = MusicUtils.getArtworkUri(context, -1, album_id);

				ContentResolver res = context.getContentResolver();

				ParcelFileDescriptor pfd;
			
					// Opening a descriptor first checks that the artwork exists; a missing one
					// throws FileNotFoundException, caught below, leaving the result null, while
					// the bitmap itself is decoded from the uri by BitmapUtils.getBitmap.
					pfd = res.openFileDescriptor(uri, "r");
					if (pfd != null) {
						original = BitmapUtils.getBitmap(context, uri, mXLargeSizeWidthPx, mXLargeSizeWidthPx);
						try {
							pfd.close();
						} catch (IOException e) {
						}
					} 
				
			} catch (SecurityException | NullPointerException | IllegalStateException | FileNotFoundException e) {
			}
		}

		return original;
	}

	/**
	 * Uses the application context and the shared cache; like the other overload, it blocks.
	 */
	public Bitmap getArtwork(long song_id, long album_id) {
		Context context = SharyApplication.getContext();
		return getArtwork(context, mImageCache, song_id, album_id);
	}

	/**
	 * Set Image With Fade
	 */
	private void setImageBitmapWithFade(ImageView imageView, Bitmap bitmap) {
		Resources res = imageView.getResources();
		BitmapDrawable drawable = new BitmapDrawable(res, bitmap);

		setImageDrawableWithFade(imageView, drawable);
	}

	/**
	 * When a drawable is already shown, cross-fades from it to the new one over 350 ms. If it is
	 * itself a transition, its layer 1, the image last faded in, becomes the start layer, so
	 * transitions never nest.
	 */
	private void setImageDrawableWithFade(ImageView imageView, Drawable drawable) {
		final Drawable currentDrawable = imageView.getDrawable();
		if (currentDrawable != null) {
			Drawable fisrtDrawable = null;
			if (currentDrawable instanceof TransitionDrawable) {
				// Extract the second layer before reset
				fisrtDrawable = ((TransitionDrawable) currentDrawable)
						.getDrawable(1);
				((TransitionDrawable) currentDrawable).resetTransition();
			} else {
				fisrtDrawable = currentDrawable;
			}

			Drawable[] array = new Drawable[] { fisrtDrawable, drawable };
			TransitionDrawable transitionDrawable = new TransitionDrawable(array);

			imageView.setImageDrawable(transitionDrawable);
			transitionDrawable.startTransition(350);
		} else {
			imageView.setImageDrawable(drawable);
		}
	}

	/**
	 * Same bitmap as the medium placeholder.
	 */
	public Bitmap getDefaultArtwork() {
		return getDefaultMedium();
	}

	/**
	 * Each default is decoded from a resource at its preset size on every call, with nothing kept;
	 * the small and large defaults reuse the medium resource.
	 */
	private Bitmap getDefaultSmall() {
		return BitmapUtils.decodeSampledBitmapFromResource(SharyApplication.getContext().getResources(),
				R.drawable.default_artwork_medium, mSmallSizeWidthPx,
				mSmallSizeHeightPx);
	}

	private Bitmap getDefaultMedium() {
		return BitmapUtils.decodeSampledBitmapFromResource(
				SharyApplication.getContext().getResources(),
				R.drawable.default_artwork_medium, mMediumSizeWidthPx,
				mMediumSizeHeightPx);
	}

	private Bitmap getDefaultMediumRound() {
		return BitmapUtils.getRoundedBitmap(BitmapUtils
				.decodeSampledBitmapFromResource(
						SharyApplication.getContext().getResources(),
						R.drawable.default_artwork_medium, mMediumSizeWidthPx,
						mMediumSizeHeightPx), mMediumSizeWidthPx);
	}

	/**
	 * Only the blurred default uses the large resource, decoded at the portrait blur size.
	 */
	private Bitmap getDefaultLargeBlur() {
		return BitmapUtils.decodeSampledBitmapFromResource(
				SharyApplication.getContext().getResources(),
				R.drawable.default_artwork_large, mBlurLargeSizeWidthPx,
				mBlurLargeSizeHeightPx);
	}

	private Bitmap getDefaultLarge() {
		return BitmapUtils.decodeSampledBitmapFromResource(
				SharyApplication.getContext().getResources(),
				R.drawable.default_artwork_medium, mLargeSizeWidthPx,
				mLargeSizeHeightPx);
	}
}
