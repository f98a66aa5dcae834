/*
 * Loads song or album artwork into ImageViews in the background, scaled to one of three pixel
 * sizes and optionally blurred or rounded, showing a default bitmap when none exists. loadArtwork
 * picks the size and builds a cache key. It cancels any task already bound to the view for a
 * different key, then installs an AsyncDrawable that weakly holds a new BitmapWorkerTask and runs
 * that task on the application's artwork executor. The task checks a static no-artwork history,
 * then the ImageCache memory and disk layers, then getArtwork, which decodes and caches the
 * original picture. The size fields and default bitmaps are static and are filled by the
 * constructor that getInstance calls once.
 */
package com.nortaria.android.music.artwork;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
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

import com.crashlytics.android.Crashlytics;
import com.nortaria.android.R;
import com.nortaria.android.SharyApplication;
import com.nortaria.android.controller.music.LocalMusicInfoController;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.utils.BitmapUtils;
import com.nortaria.android.utils.CommonUtils;

import java.io.ByteArrayInputStream;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

@SuppressLint("NewApi")
public class ArtworkLoader {

	/**
	 * Holds the application context, because getInstance passes getApplicationContext() rather
	 * than the caller's context.
	 */
	Context context;
	/**
	 * Records, by history key, each song or album whose artwork lookup found nothing, with "1" as
	 * a plain marker. At most 50 entries are kept. While a key is present, the task and getArtwork
	 * skip the lookup, until flush removes the key or the LruCache evicts it.
	 */
	private static LruCache<String, String> history;
	static {
		history = new LruCache<String, String>(50);
	}

	/**
	 * Converts the dp sizes to pixels: 80x80 for small, 130x130 for medium and 160x240 for large.
	 * It also decodes each default bitmap the first time, since they are static and shared. The
	 * small, medium and round defaults come from default_artwork_medium, and the blur default
	 * comes from default_artwork_large.
	 */
	private ArtworkLoader(Context context, ImageCache imageCache) {
		this.context = context;
		mImageCache = imageCache;

		mSmallSizeWidthPx = CommonUtils.getPixelSize(context, 80);
		mSmallSizeHeightPx = CommonUtils.getPixelSize(context, 80);

		mMediumSizeWidthPx = CommonUtils.getPixelSize(context, 130);
		mMediumSizeHeightPx = CommonUtils.getPixelSize(context, 130);

		mLargeSizeWidthPx = CommonUtils.getPixelSize(context, 160);
		mLargeSizeHeightPx = CommonUtils.getPixelSize(context, 240);

		if (DEFAULT_ARTWORK_SMALL == null) {
			DEFAULT_ARTWORK_SMALL = BitmapUtils.decodeSampledBitmapFromResource(this.context.getResources(),
					R.drawable.default_artwork_medium, mSmallSizeWidthPx, mSmallSizeHeightPx);
		}

		if (DEFAULT_ARTWORK_MEDIUM == null) {
			DEFAULT_ARTWORK_MEDIUM = BitmapUtils.decodeSampledBitmapFromResource(this.context.getResources(),
					R.drawable.default_artwork_medium, mMediumSizeWidthPx, mMediumSizeHeightPx);
		}

		if (DEFAULT_ARTWORK_ROUND == null) {
			DEFAULT_ARTWORK_ROUND = BitmapUtils.getRoundedBitmap(BitmapUtils.decodeSampledBitmapFromResource(
					this.context.getResources(), R.drawable.default_artwork_medium, mMediumSizeWidthPx,
					mMediumSizeHeightPx), mMediumSizeWidthPx);
		}
		if (DEFAULT_ARTWORK_BLUR == null) {
			DEFAULT_ARTWORK_BLUR = BitmapUtils.decodeSampledBitmapFromResource(this.context.getResources(),
					R.drawable.default_artwork_large, mLargeSizeWidthPx, mLargeSizeHeightPx);
		}

	}

	private static ArtworkLoader sInstance = null;

	/**
	 * Lazily creates the single instance. The context and cache from the first call are kept, and
	 * later context arguments are only used when no instance exists.
	 */
	public static ArtworkLoader getInstance(Context context) {
		if (sInstance == null) {
			ImageCache cache = SharyApplication.getContext().getArtworkCache();
			sInstance = new ArtworkLoader(context.getApplicationContext(), cache);
		}
		return sInstance;
	}

	/**
	 * Builds the derived-image key from the song id when it is positive, otherwise from the album
	 * id, followed by the round flag, the pixel size and the blur flag. For song 12, unrounded,
	 * 240x240, unblurred, the key is "artwork/song4/12/false/240/240/false". Sizes are in pixels,
	 * so keys differ between screen densities.
	 */
	private String getCacheKey(long width, long height, boolean round, boolean blur, long song_id, long album_id) {
		String key;
		if (song_id > 0) {
			key = "artwork/song4/" + song_id + "/" + round + "/" + width + "/" + height + "/" + blur;
		} else {
			key = "artwork/album4/" + album_id + "/" + round + "/" + width + "/" + height + "/" + blur;
		}
		return key;
	}

	public static enum ArtworkSize {
		SMALL, MEDIUM, LARGE
	}

	private static Bitmap DEFAULT_ARTWORK_ROUND = null;
	private static Bitmap DEFAULT_ARTWORK_SMALL = null;
	private static Bitmap DEFAULT_ARTWORK_MEDIUM = null;
	private static Bitmap DEFAULT_ARTWORK_BLUR = null;

	/**
	 * Returns the medium default for every size; the argument is not read.
	 */
	public Bitmap getDefaultArtwork(ArtworkSize artworkSize) {
		return DEFAULT_ARTWORK_MEDIUM;
	}

	private static int mSmallSizeWidthPx;
	private static int mSmallSizeHeightPx;

	private static int mMediumSizeWidthPx;
	private static int mMediumSizeHeightPx;

	private static int mLargeSizeWidthPx;
	private static int mLargeSizeHeightPx;

	Bitmap mPlaceHolderBitmap = null;

	/**
	 * Load the artwork of a song or album into an ImageView.
	 * 
	 * @param imageView
	 *            The ImageView to bind the artwork to.
	 */

	public void loadArtwork(long song_id, long album_id, ArtworkSize artworkSize, boolean round, boolean blur,
			long delayMillis, ImageView imageView) {

		// Does nothing when neither id is positive, and leaves the view as it is.
		if (song_id > 0 || album_id > 0) {

			// Small is the size used for any value other than MEDIUM or LARGE.
			long width = mSmallSizeWidthPx;
			long height = mSmallSizeHeightPx;

			if (artworkSize == ArtworkSize.MEDIUM) {
				width = mMediumSizeWidthPx;
				height = mMediumSizeHeightPx;
			} else if (artworkSize == ArtworkSize.LARGE) {
				width = mLargeSizeWidthPx;
				height = mLargeSizeHeightPx;
			}

			String workerKey = getCacheKey(width, height, round, blur, song_id, album_id);

			// Proceeds only when the view has no task, or has one for another key, which has just
			// been cancelled.
			if (cancelPotentialWork(workerKey, imageView)) {
				// AsyncTask parameters here are all Long, so the flags travel as 1 or 0 and
				// doInBackground turns them back into booleans.
				long mRound;
				if (round) {
					mRound = 1;
				} else {
					mRound = 0;
				}
				long mBlur;
				if (blur) {
					mBlur = 1;
				} else {
					mBlur = 0;
				}

				final BitmapWorkerTask task = new BitmapWorkerTask(imageView, artworkSize);
				// Without blur, the view is blanked with an AsyncDrawable that has no bitmap.
				// onPostExecute later sets the result and fades the view's alpha in.
				if (!blur) {
					if (!round) {
						if (width == mSmallSizeWidthPx) {
							mPlaceHolderBitmap = DEFAULT_ARTWORK_SMALL;
						} else if (width == mMediumSizeWidthPx) {
							mPlaceHolderBitmap = DEFAULT_ARTWORK_MEDIUM;
						} else {
							mPlaceHolderBitmap = null;
						}
					} else {
						mPlaceHolderBitmap = null;
					}
					final AsyncDrawable asyncDrawable = new AsyncDrawable(context.getResources(), null, task);
					imageView.setImageDrawable(asyncDrawable);
				} else if (imageView.getDrawable() instanceof TransitionDrawable) {
					final Drawable currentDrawable = ((TransitionDrawable) imageView.getDrawable()).getDrawable(1);
					((TransitionDrawable) imageView.getDrawable()).resetTransition();
					final AsyncDrawable asyncDrawable = new AsyncDrawable(context.getResources(),
							((BitmapDrawable) currentDrawable).getBitmap(), task);
					imageView.setImageDrawable(asyncDrawable);
				} else if (imageView.getDrawable() != null) {
					final AsyncDrawable asyncDrawable = new AsyncDrawable(context.getResources(),
							((BitmapDrawable) imageView.getDrawable()).getBitmap(), task);
					imageView.setImageDrawable(asyncDrawable);
				} else {
					final AsyncDrawable asyncDrawable = new AsyncDrawable(context.getResources(), mPlaceHolderBitmap,
							task);
					imageView.setImageDrawable(asyncDrawable);
				}

				// The order of the values must match the indices 0 to 6 that doInBackground reads.
				task.executeOnExecutor(SharyApplication.getContext().getArtworkTaskExecutor(), song_id, album_id,
						width, height, mRound, mBlur, delayMillis);

			}
		}

	}

	/**
	 * Flush cached artwork of the given song and album.
	 */

	public void flush(long song_id, long album_id) {
		// Evicts the cached originals for the song-and-album, song-only and album-only keys. It
		// then evicts the derived keys for the size and flag combinations listed below. Any other
		// combination stays cached. Finally it clears the no-artwork history so the next load
		// looks the artwork up again.
		try {
			// origin artwork

			mImageCache.flush(getOriginArtworkCacheKey(song_id, album_id));
			mImageCache.flush(getOriginArtworkCacheKey(song_id, -1));
			mImageCache.flush(getOriginArtworkCacheKey(-1, album_id));

			// song artwork

			/* LARGE */mImageCache.flush(getCacheKey(mLargeSizeWidthPx, mLargeSizeHeightPx, false, true, song_id, -1));

			/* SMALL */mImageCache.flush(getCacheKey(mSmallSizeWidthPx, mSmallSizeHeightPx, false, false, song_id, -1));

			/* MEDIUM */mImageCache
					.flush(getCacheKey(mMediumSizeWidthPx, mMediumSizeHeightPx, false, false, song_id, -1));
			mImageCache.flush(getCacheKey(mMediumSizeWidthPx, mMediumSizeHeightPx, true, false, song_id, -1));

			// album artwork

			/* SMALL */final boolean round = false;
			final boolean blur = false;
			mImageCache.flush(getCacheKey(mSmallSizeWidthPx, mSmallSizeHeightPx, round, blur, -1, album_id));
			/* MEDIUM */mImageCache.flush(getCacheKey(mMediumSizeWidthPx, mMediumSizeHeightPx, round, blur, -1,
					album_id));
			mImageCache.flush(getCacheKey(mMediumSizeWidthPx, mMediumSizeHeightPx, !round, blur, -1, album_id));

			history.remove(getHistoryKey(song_id, album_id));
			history.remove(getHistoryKey(song_id, -1));
			history.remove(getHistoryKey(-1, album_id));
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true when a new task should start. A bound task whose dataKey is still "" has not
	 * yet reached doInBackground, so it is cancelled even when it is for the same request. For
	 * example, a view whose task holds key A and is asked for A again returns false; asked for B,
	 * it interrupts the task with cancel(true) and returns true.
	 */
	private static boolean cancelPotentialWork(String data, ImageView imageView) {
		boolean isTaskNeeded = true;
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
		if (bitmapWorkerTask != null) {
			final String bitmapData = bitmapWorkerTask.dataKey;
			if (bitmapData.equals("") || !bitmapData.equals(data)) {
				bitmapWorkerTask.cancel(true);
			} else {
				isTaskNeeded = false;
			}
		}
		return isTaskNeeded;
	}

	/**
	 * Finds the task through the view's drawable. Because the drawables hold only weak references,
	 * the result can be null even while an AsyncDrawable is shown.
	 */
	private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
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
	 * Blur takes priority over round. An unblurred, unrounded LARGE request gets the medium
	 * default.
	 */
	private Bitmap getPlaceHolderBitmap(ArtworkSize artworkSize, boolean blur, boolean round) {
		Bitmap rtn;
		if (blur) {
			rtn = DEFAULT_ARTWORK_BLUR;
		} else if (round) {
			rtn = DEFAULT_ARTWORK_ROUND;

		} else {
			switch (artworkSize) {
			case MEDIUM: {
				rtn = DEFAULT_ARTWORK_MEDIUM;
				break;
			}
			case LARGE: {
				rtn = DEFAULT_ARTWORK_MEDIUM;
				break;
			}
			default: {
				rtn = DEFAULT_ARTWORK_SMALL;
				break;
			}
			}

		}

		return rtn;
	}

	/**
	 * Uses the song id when it is positive, otherwise the album id, so (5, 9) gives "song:5" and
	 * (-1, 9) gives "album:9".
	 */
	private static String getHistoryKey(long song_id, long album_id) {
		final String key;
		if (song_id > 0) {
			key = "song:" + song_id;
		} else {
			key = "album:" + album_id;
		}

		return key;
	}

	/**
	 * LruCache.get also marks a hit as recently used, which keeps frequently checked misses from
	 * being evicted.
	 */
	private static boolean checkHistory(long song_id, long album_id) {
		String key = getHistoryKey(song_id, album_id);
		String result = (String) history.get(key);
		if (result == null) {
			return false;
		} else {
			return true;
		}
	}

	private static void addNoArtworkHistory(long song_id, long album_id) {
		history.put(getHistoryKey(song_id, album_id), "1");
	}

	/**
	 * An inner class, so it uses the loader's context, cache and getCacheKey. Its request fields
	 * are filled only in doInBackground. Until then dataKey stays "", and cancelPotentialWork
	 * reads it from the UI thread.
	 */
	public class BitmapWorkerTask extends AsyncTask<Long, Bitmap, Bitmap> {

		private ArtworkSize mArtworkSize;

		/**
		 * A weak reference, so a pending task does not keep a discarded view alive.
		 */
		private final WeakReference<ImageView> imageViewReference;
		private long song_id = 0;
		private long album_id = 0;
		private long width;
		private long height;
		private boolean round = false;
		private boolean blur = false;
		private long delay = 0;
		private String dataKey = "";

		public BitmapWorkerTask(ImageView imageView, ArtworkSize artworkSize) {
			imageViewReference = new WeakReference<ImageView>(imageView);
			mArtworkSize = artworkSize;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			CommonUtils.log("cancel task:cancelled");

		}

		@Override
		protected Bitmap doInBackground(Long... params) {

			this.song_id = params[0];
			this.album_id = params[1];
			this.width = params[2];
			this.height = params[3];
			// Decodes the 1 or 0 flags that loadArtwork encoded.
			this.round = (params[4] == 1) ? true : false;
			this.blur = (params[5] == 1) ? true : false;
			this.delay = params[6];

			// Cancellation is checked between every costly stage, so a task cancelled for a
			// recycled view stops before the next decode, resize or blur.
			if (isCancelled()) {
				return null;
			}

			Bitmap bitmap = null;

			// Built from the same inputs as workerKey in loadArtwork, so cancelPotentialWork can
			// match the two.
			dataKey = getCacheKey(width, height, round, blur, song_id, album_id);

			// For a known miss, a default is chosen. An unblurred, unrounded width that matches
			// neither small nor medium leaves the bitmap null, and onPostExecute then falls back
			// to the placeholder.
			if (checkHistory(song_id, album_id)) {
				if (round) {
					bitmap = DEFAULT_ARTWORK_ROUND;
				} else if (blur) {
					bitmap = DEFAULT_ARTWORK_BLUR;
				} else if (width == mSmallSizeWidthPx) {
					bitmap = DEFAULT_ARTWORK_SMALL;
				} else if (width == mMediumSizeWidthPx) {
					bitmap = DEFAULT_ARTWORK_MEDIUM;
				}
			} else {
				// Look up memory and disk cache
				bitmap = getCachedBitmap(dataKey, !blur);

				if (bitmap == null) {

					if (isCancelled()) {
						return null;
					}

					// GET ORIGINAL BITMAP

					bitmap = getArtwork(context, mImageCache, song_id, album_id);

					if (bitmap == null) {

						// Records the miss so later requests for this id go straight to a default.
						addNoArtworkHistory(song_id, album_id);
						// DEFAULT ARTWORK

						if (round) {
							bitmap = DEFAULT_ARTWORK_ROUND;
						} else if (blur) {
							bitmap = DEFAULT_ARTWORK_BLUR;
						} else if (width == mSmallSizeWidthPx) {
							bitmap = DEFAULT_ARTWORK_SMALL;
						} else {
							bitmap = DEFAULT_ARTWORK_MEDIUM;
						}
					} else {
						if (isCancelled()) {
							return null;
						}

						// Resize

						bitmap = BitmapUtils.resizeBitmapWithRatio(bitmap, (int) width, (int) height);

						if (isCancelled()) {
							return null;
						}

						if (blur) {
							bitmap = BitmapUtils.getBlurImage(context, bitmap);
						}

						if (isCancelled()) {
							return null;
						}

						// Round

						if (round) {
							bitmap = BitmapUtils.getRoundedBitmap(bitmap, (int) width);
						}

						if (isCancelled()) {
							return null;
						}

						if (!round && !blur) { // resized only
							// Plain resized images are copied to RGB_565, which uses two bytes per
							// pixel instead of four and has no alpha channel.
							bitmap = bitmap.copy(Bitmap.Config.RGB_565, false);
						}

						if (isCancelled()) {
							CommonUtils.log("cancelled:cache");
							return null;
						}

						// Save the new cache file

						if (mImageCache != null) {
							// Only blurred results are stored. Other sizes are rebuilt from the
							// cached original on each load.
							if (blur) { // store only blur
								mImageCache.addBitmapToCache(dataKey,
										new BitmapDrawable(context.getResources(), bitmap), false, true);
							}
						}
					}
					if (isCancelled()) {
						return null;
					}

				}
			}

			return bitmap;
		}

		/**
		 * Draws only if the view still exists and still points to this task; otherwise a recycled
		 * view would show another item's artwork. Blurred results crossfade in, and other results
		 * are set and then faded in through alpha from 0 to 1 over 500 ms.
		 */
		@Override
		protected void onPostExecute(Bitmap result) {

			if (isCancelled()) {
				CommonUtils.log("cancel task8: cancelled ");

				return;
			}

			if (imageViewReference != null) {
				final ImageView imageView = imageViewReference.get();
				final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
				if (this == bitmapWorkerTask && imageView != null) {

					if (blur) {
						if (result != null) {
							setImageBitmapWithFade(imageView, result);
						} else {
							// A blurred load with no result still crossfades, to the blur default.
							setImageBitmapWithFade(imageView, getPlaceHolderBitmap(ArtworkSize.LARGE, true, false));
						}
					} else {
						if (result != null) {
							imageView.setImageBitmap(result);
						} else {
							// Place Holder

							Bitmap placeHolderBitmap = getPlaceHolderBitmap(mArtworkSize, blur, round);
							// A null result can happen for a LARGE unblurred, unrounded miss,
							// which then shows the medium default.
							imageView.setImageBitmap(placeHolderBitmap);
						}

						ObjectAnimator.ofFloat(imageView, View.ALPHA, 0f, 1f).setDuration(500).start();
					}

				}
			}

		}
	}

	/**
	 * A TransitionDrawable that also carries a weak reference to a task, so getBitmapWorkerTask
	 * can find the task while a transition is shown.
	 */
	class AsyncTransitionDrawable extends TransitionDrawable {
		private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

		public AsyncTransitionDrawable(Drawable[] layers, BitmapWorkerTask bitmapWorkerTask) {
			super(layers);
			bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
		}

		public BitmapWorkerTask getBitmapWorkerTask() {
			return bitmapWorkerTaskReference.get();
		}
	}

	/**
	 * Stands in on the view while a task runs; it shows its bitmap, if any, and lets callers reach
	 * the task bound to the view.
	 */
	public static class AsyncDrawable extends BitmapDrawable {
		private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

		public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
			super(res, bitmap);
			bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
		}

		public BitmapWorkerTask getBitmapWorkerTask() {
			return bitmapWorkerTaskReference.get();
		}
	}

	/**
	 * Looks in the memory cache first and falls back to the disk cache. It returns null when there
	 * is no cache or neither layer holds the key. It is called from doInBackground, so the disk
	 * read stays off the UI thread.
	 */
	private Bitmap getCachedBitmap(String key, boolean isMemoryCache) {
		Bitmap bitmap = null;

		if (mImageCache != null) {
			final BitmapDrawable drawable = mImageCache.getBitmapFromMemCache(key);
			if (drawable == null) {

				// Check disk cache in background thread
				bitmap = mImageCache.getBitmapFromDiskCache(key);
			} else {
				bitmap = drawable.getBitmap();
			}
		}
		return bitmap;

	}

	/**
	 * Gives "ARTWORK_song_12" for song 12, "ARTWORK_album_7" for album 7 when the song id is not
	 * positive, and null when neither id is positive.
	 */
	private static String getOriginArtworkCacheKey(long song_id, long album_id) {
		String artwork_origin_cache_key;

		artwork_origin_cache_key = "ARTWORK";

		if (song_id > 0) {
			artwork_origin_cache_key = artwork_origin_cache_key + "_song_" + song_id;
		} else if (album_id > 0) {
			artwork_origin_cache_key = artwork_origin_cache_key + "_album_" + album_id;
		} else {
			artwork_origin_cache_key = null;
		}
		return artwork_origin_cache_key;
	}

	/**
	 * Set once in the constructor from the application's artwork cache.
	 */
	private ImageCache mImageCache = null;

	/**
	 * Returns null right away for ids in the history, but does not add misses to it; only the
	 * worker task does that. Otherwise it tries the cached original. A song's embedded picture is
	 * read from its file path, and an album's picture from the artwork URI. A newly decoded bitmap
	 * is cached under the origin key.
	 */
	public static Bitmap getArtwork(Context context, ImageCache imageCache, long song_id, long album_id) {

		Bitmap bitmap = null;
		if (!checkHistory(song_id, album_id)) {
			String artwork_origin_cache_key = getOriginArtworkCacheKey(song_id, album_id);
			if (artwork_origin_cache_key == null) {
				return null;
			}

			if (imageCache != null) {
				bitmap = imageCache.getBitmapCache(artwork_origin_cache_key);
			}

			if (bitmap == null) {
				if (song_id > 0) {
					try {
						String path = LocalMusicInfoController.getFilePath(song_id);
						if (path != null) {
							MediaMetadataRetriever mmr = new MediaMetadataRetriever();
							try {
								mmr.setDataSource(path);
								byte[] art = mmr.getEmbeddedPicture();

								if (art != null) {
									BitmapFactory.Options options = new BitmapFactory.Options();

									try {
										InputStream isBm = new ByteArrayInputStream(art);
										// The first pass only reads the dimensions into the
										// options without allocating pixels. The second pass needs
										// a fresh stream because the first one has been consumed.
										options.inJustDecodeBounds = true;
										BitmapFactory.decodeStream(isBm, null, options);
										isBm.close();

										// Passes 600x600 as the target size to
										// BitmapUtils.calculateInSampleSize, which sets the
										// reduction factor for the second decode.
										options.inSampleSize = BitmapUtils.calculateInSampleSize(options, 600, 600);

										InputStream isBm2 = new ByteArrayInputStream(art);
										options.inJustDecodeBounds = false;
										bitmap = BitmapFactory.decodeStream(isBm2, null, options);

									} catch (OutOfMemoryError error) {
										Crashlytics.logException(error);
										error.printStackTrace();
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
							} finally {

								// Releases the retriever in finally so it is freed whether or not
								// decoding succeeds.
								mmr.release();

							}
						}
					} catch (Exception e) {
					}
				} else {
					try {
						final Uri uri = MusicUtils.getArtworkUri(context, -1, album_id);
						// The descriptor is opened only to confirm that artwork exists for the
						// URI. openFileDescriptor throws FileNotFoundException when none exists;
						// that exception is caught, so the method returns null. The actual decode
						// goes through BitmapUtils.getBitmap with the same URI.
						final ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");
						if (pfd != null) {
							bitmap = BitmapUtils.getBitmap(context, uri, 600, 600);
							try {
								pfd.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					} catch (SecurityException | NullPointerException | IllegalStateException | FileNotFoundException e) {
					}
				}

				// Caches the full original so other sizes and flags for the same id skip the file
				// or content read.
				if (bitmap != null && imageCache != null) {
					// save in cache
					imageCache.addBitmapToCache(artwork_origin_cache_key,
							new BitmapDrawable(context.getResources(), bitmap), true, false);
				}

			}
		}
		return bitmap;
	}

	/**
	 * Uses this instance's context and cache.
	 */
	public Bitmap getArtwork(long song_id, long album_id) {
		return getArtwork(context, mImageCache, song_id, album_id);
	}

	/**
	 * Decodes twice from the same descriptor: first for bounds only, then at the computed sample
	 * size. When a cache is given, it may decode into a reusable bitmap from that cache.
	 */
	public static Bitmap decodeSampledBitmapFromDescriptor(FileDescriptor fileDescriptor, int reqWidth, int reqHeight,
			ImageCache cache) {

		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);

		// Calculate inSampleSize
		options.inSampleSize = BitmapUtils.calculateInSampleSize(options, reqWidth, reqHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		if (Utils.hasHoneycomb() && cache != null) {
			addInBitmapOptions(options, cache);
		}
		return BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
	}

	/**
	 * inBitmap needs a mutable target, so inMutable is set even when no reusable bitmap is found.
	 * In that case the decoder allocates a new bitmap.
	 */
	@TargetApi(11)
	private static void addInBitmapOptions(BitmapFactory.Options options, ImageCache cache) {
		// inBitmap only works with mutable bitmaps so force the decoder to
		// return mutable bitmaps.
		options.inMutable = true;

		if (cache != null) {
			// Try and find a bitmap to use for inBitmap
			Bitmap inBitmap = cache.getBitmapFromReusableSet(options);

			if (inBitmap != null) {
				options.inBitmap = inBitmap;
			}
		}
	}

	private void setImageBitmapWithFade(ImageView imageView, Bitmap bitmap) {
		final Resources resources = imageView.getResources();
		final BitmapDrawable bitmapDrawable = new BitmapDrawable(resources, bitmap);
		setImageDrawableWithFade(imageView, bitmapDrawable);
	}

	/**
	 * Crossfades from the current image over 350 ms, or sets the drawable directly on an empty
	 * view. When the current drawable is itself a TransitionDrawable, its top layer becomes the
	 * start image, so transitions do not nest inside each other.
	 */
	private void setImageDrawableWithFade(ImageView imageView, Drawable drawable) {

		Drawable currentDrawable = imageView.getDrawable();
		if (currentDrawable != null) {
			// fade
			if (currentDrawable instanceof TransitionDrawable) {
				currentDrawable = ((TransitionDrawable) currentDrawable).getDrawable(1);
				((TransitionDrawable) imageView.getDrawable()).resetTransition();
			}
			final Drawable[] arrayDrawable = new Drawable[2];
			arrayDrawable[0] = currentDrawable;
			arrayDrawable[1] = drawable;
			final TransitionDrawable transitionDrawable = new TransitionDrawable(arrayDrawable);
			imageView.setImageDrawable(transitionDrawable);
			transitionDrawable.startTransition(350);
		} else {
			imageView.setImageDrawable(drawable);
		}
	}

}
