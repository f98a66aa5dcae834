/*
 * Builds one composite artwork bitmap for a playlist, genre or artist and shows it in an
 * ImageView. load derives a cache key for the group, cancels any earlier task on the same view
 * that has a different key, puts a placeholder AsyncDrawable on the view that points to the new
 * BitmapWorkerTask, and starts that task on the shared artwork executor. The task first tries the
 * memory and disk cache; on a miss it collects the group's song ids, gathers up to five song
 * artworks, crops them and merges them into one strip. A freshly built bitmap is saved to the disk
 * cache on a separate executor. The bitmap is then set on the view, fading in, only if the view
 * still holds that task's placeholder.
 */
package com.nortaria.android.music.artwork;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.nortaria.android.R;
import com.nortaria.android.SharyApplication;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.music.database.FavoritesStore;
import com.nortaria.android.utils.BitmapUtils;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.DateUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * AlbumArtLoader for album artwork in PlaylistId,GenreId,ArtistId
 */
public class MusicGroupArtworkLoader {
    /**
     * Most per-song artworks one composite may hold; getArtworks stops scanning songs as soon as
     * it has this many.
     */
    private static final short MAX_ARTWORKS = 5;

    /**
     * Lazily created by the synchronized getInstance, so all callers share one loader, one cache
     * and the same Paint objects.
     */
    static MusicGroupArtworkLoader mInstance;

    public enum ArtworkType {PLAYLIST, GENRE, ARTIST}

    Context mContext;
    ImageCache mImageCache;
    Paint mPaintImage;
    Paint mPaintShade;
    Paint mPaintFade;
    int mShadeRadius;

    public static synchronized MusicGroupArtworkLoader getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new MusicGroupArtworkLoader(context);
        }
        return mInstance;
    }

    private MusicGroupArtworkLoader(Context context) {
        // Keeps the application context rather than the caller's, so a passed-in Activity is not
        // held by the singleton.
        mContext = context.getApplicationContext();
        mImageCache = SharyApplication.getContext().getArtworkCache();
        // Width in pixels of the dark gradient drawn at the left edge of each stacked strip,
        // obtained from CommonUtils.getPixelSize with 5.
        mShadeRadius = CommonUtils.getPixelSize(context, 5);

        mPaintImage = new Paint();
        mPaintImage.setAntiAlias(true);
        mPaintImage.setFilterBitmap(true);
        mPaintImage.setDither(true);
        mPaintShade = new Paint();
        mPaintShade.setAntiAlias(true);
        mPaintShade.setDither(true);
        mPaintFade = new Paint();
        mPaintFade.setAntiAlias(true);
        mPaintFade.setDither(true);
        // DST_OUT clears the already drawn pixels in proportion to the alpha of whatever this
        // paint draws, which is how the fade step erases the image.
        mPaintFade.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
    }

    private String getWorkerKey(ArtworkType artworkType, long id) {
        if (artworkType == ArtworkType.PLAYLIST) {
            // Id -1 falls to the last-added branch of getPlaylistSongList; putting today's date in
            // its key means the cached entry is missed on a new day and the artwork is rebuilt.
            if (id == -1) {
                //last update key
                return "playlist2:" + DateUtils.getTodayString() + ":" + id;
            } else {
                return "playlist2:" + id;
            }
        } else if (artworkType == ArtworkType.GENRE) {
            return "genre2:" + id;
        } else if (artworkType == ArtworkType.ARTIST) {
            return "artist2:" + id;
        }
        // Reached only when artworkType matches none of the three constants, for example null;
        // getSongList then returns no songs and the default artwork is drawn.
        return "artwork:group";
    }


    public void load(ArtworkType artworkType, long id, ImageView imageView, int width, int height, boolean fade) {
        String workerKey = getWorkerKey(artworkType, id);
        // Returns false when this view already has a task running for the same key, so repeated
        // binds of one group start no duplicate work.
        if (cancelPotentialWork(workerKey, imageView)) {
            final BitmapWorkerTask task = new BitmapWorkerTask(artworkType, workerKey, imageView, width, height, fade);
            //set AsyncDrawable temporary drawable
            final AsyncDrawable asyncDrawable = new AsyncDrawable(
                    mContext.getResources(), null, task);
            // The placeholder has no bitmap; it exists so cancelPotentialWork and onPostExecute
            // can find which task currently owns this view.
            imageView.setImageDrawable(asyncDrawable);
            // execute task
            task.executeOnExecutor(
                    SharyApplication.getContext().getArtworkTaskExecutor(),
                    id);
        }
    }

    private static boolean cancelPotentialWork(String workerKey, ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
        if (bitmapWorkerTask != null) {
            final String bitmapData = bitmapWorkerTask.dataKey;
            // Any other task on the view is cancelled with interruption, which wakes its 200 ms
            // sleep early so its isCancelled checks end it.
            if (!bitmapData.equals("") && bitmapData.equals(workerKey)) {
                // The same work is already in progress.
                return false;
            } else {
                // Cancel previous task
                bitmapWorkerTask.cancel(true);
            }
        }
        // The same work is not in progress.
        return true;
    }

    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            // Views showing a finished bitmap or any other drawable report no task, so a new load
            // on them never cancels anything.
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }

    public static class AsyncDrawable extends BitmapDrawable {
        /**
         * Weak, so a view holding this drawable does not keep a finished or abandoned task alive;
         * the task likewise holds the view weakly.
         */
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap,
                             BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }

    public class BitmapWorkerTask extends AsyncTask<Long, Bitmap, Bitmap> {

        private final WeakReference<ImageView> imageViewReference;
        private int viewWidth;
        private int viewHeight;
        private ArtworkType artworkType;
        /**
         * The cache key for this load; cancelPotentialWork compares it to tell same work from
         * stale work, and it is also the key used to read and write the cache.
         */
        private String dataKey = "";
        private boolean fade;

        public BitmapWorkerTask(ArtworkType artworkType, String workerKey, ImageView imageView,
                                int width, int height, boolean fade) {
            imageViewReference = new WeakReference<ImageView>(imageView);
            this.artworkType = artworkType;
            this.viewWidth = width;
            this.viewHeight = height;
            this.dataKey = workerKey;
            this.fade = fade;
        }

        @Override
        protected Bitmap doInBackground(Long... params) {
            long id = params[0];
            // A cache hit skips all building and also skips publishProgress, so only newly built
            // bitmaps are written back to the disk cache.
            Bitmap albumArt = getCache(dataKey, false);
            if (albumArt == null) {
                // brief pause before loading
                try {
                    // Short delay before the expensive work so that a view rebound quickly, such
                    // as while scrolling, can cancel this task first.
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    CommonUtils.log("cancelled:InterruptedException");
                }
                // Cancellation is checked after each costly step because the work itself does not
                // stop when the task is cancelled.
                if (isCancelled()) {
                    CommonUtils.log("cancelled:artwork load");
                    return null;
                }

                long[] songList = getSongList(artworkType, id);
                if (isCancelled()) {
                    return null;
                }

                // Each artwork comes back already cropped to width by height; resizeArtworks then
                // re-crops them to the shape mergeBitmap expects for the count.
                ArrayList<Bitmap> albumArts = getArtworks(songList, viewWidth, viewHeight);
                if (isCancelled()) {
                    return null;
                }

                resizeArtworks(albumArts, viewWidth, viewHeight);
                if (isCancelled()) {
                    return null;
                }

                albumArt = mergeBitmap(albumArts, viewWidth, viewHeight, fade);
                if (isCancelled()) {
                    return null;
                }

                // Used here only to hand the finished bitmap to onProgressUpdate, which starts the
                // disk cache save while the result is still being delivered.
                publishProgress(albumArt);
            }
            return albumArt;
        }

        @Override
        protected void onProgressUpdate(Bitmap... values) {
            super.onProgressUpdate(values);
            new TaskDiskCacheSave(values[0], dataKey).executeOnExecutor(SharyApplication.getContext()
                    .getArtworkDiskCacheSaveExecutor());
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A cancelled task or a failed build leaves the placeholder untouched.
            if (isCancelled() || imageViewReference == null || bitmap == null) {
                return;
            }
            ImageView imageView = imageViewReference.get();
            BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

            // If the view has since been given another load, its placeholder points to a different
            // task, and this result is dropped instead of overwriting the newer content.
            if (this == bitmapWorkerTask && imageView != null) {
                imageView.setImageBitmap(bitmap);
                //fade
                final ObjectAnimator anim = ObjectAnimator.ofFloat(imageView, View.ALPHA, 0, 1);
                anim.setDuration(500);
                anim.start();
            }
        }
    }


    private class TaskDiskCacheSave extends android.os.AsyncTask<Void, Void, Void> {
        Bitmap bitmap;
        String key;

        public TaskDiskCacheSave(Bitmap bitmap, String key) {
            this.bitmap = bitmap;
            this.key = key;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on the disk cache save executor so writing the bitmap does not delay the task
            // that built it.
            mImageCache.addBitmapToCache(key, new BitmapDrawable(mContext.getResources(), bitmap), false, true);
            return null;
        }
    }

    /**
     * Looks in memory first, then on disk; returns null when both miss or when no cache is
     * available. The reusable flag does not change the lookup.
     */
    private Bitmap getCache(String key, boolean reusable) {
        Bitmap bitmap = null;
        if (mImageCache != null) {
            BitmapDrawable bd = mImageCache.getBitmapFromMemCache(key);
            if (bd == null) {
                bitmap = mImageCache.getBitmapFromDiskCache(key);
                if (bitmap == null) {
                    bitmap = null;
                }
            } else {
                bitmap = bd.getBitmap();
            }
        }
        return bitmap;
    }


    private Bitmap mergeBitmap(ArrayList<Bitmap> albumArts, int width, int height, boolean fade) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawARGB(0, 0, 0, 0);

        // With no artwork at all, the bundled default artwork is decoded, center-cropped and
        // stretched over the whole bitmap.
        if (albumArts.size() == 0) {
            Bitmap albumArt = BitmapUtils.decodeSampledBitmapFromResource(mContext.getResources(),
                    R.drawable.default_artwork_medium, width, height);
            // crop square area
            albumArt = BitmapUtils.scaleCenterCrop(albumArt, width, height);
            Rect dstImageRect = new Rect(0, 0, albumArt.getWidth(), albumArt.getHeight());
            Rect dst = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            canvas.drawBitmap(albumArt, dstImageRect, dst, mPaintImage);
        } else if (albumArts.size() > 1) {
            // Layout for several artworks: the first square fills the left height by height area
            // and the others share the remaining width as equal strips. Example: width 300, height
            // 100 and 5 artworks give wOverlap 200 / 4 = 50.
            int wOverlap = (width - height) / (albumArts.size() - 1);
            for (int i = albumArts.size() - 1; i >= 0; i--) {
                Bitmap albumArt = albumArts.get(i);
                Rect src;
                Rect dst;
                if (i > 0) {
                    // Continuing the example, i = 4 gives start 250, i = 3 gives 200, i = 2 gives
                    // 150 and i = 1 gives 100, which lines up with the right edge of the first
                    // square.
                    int start = width - (albumArts.size() - i) * wOverlap;
                    // Each strip shows the rightmost wOverlap columns of its square, so with
                    // height 100 and wOverlap 50 that is source x from 50 to 100.
                    src = new Rect(height - wOverlap, 0, albumArt.getWidth(), height);
                    dst = new Rect(start, 0, start + wOverlap, height);
                    canvas.drawBitmap(albumArt, src, dst, mPaintImage);

                    //shade
                    LinearGradient shader = new LinearGradient(start, 0, start + mShadeRadius, 0,
                            0xAA000000, 0, Shader.TileMode.CLAMP);
                    mPaintShade.setShader(shader);
                    canvas.drawRect(dst, mPaintShade);
                } else {
                    // album art
                    src = new Rect(0, 0, height, height);
                    dst = new Rect(0, 0, height, albumArt.getHeight());
                    canvas.drawBitmap(albumArt, src, dst, mPaintImage);
                }
            }
        } else {
            // crop square area
            Bitmap albumArt = BitmapUtils.scaleCenterCrop(albumArts.get(0), width, height);
            Rect dstImageRect = new Rect(0, 0, albumArt.getWidth(), albumArt.getHeight());
            Rect dst = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            canvas.drawBitmap(albumArt, dstImageRect, dst, mPaintImage);
        }

        // fade out
        if (fade) {
            // The mask alpha stays 0 over the left half and rises to full at the right edge, so
            // with DST_OUT the image is kept on the left and erased progressively to fully
            // transparent at the right edge.
            final LinearGradient shader = new LinearGradient(0, 0, width, 0,
                    new int[]{0x00FFFFFF, 0x00FFFFFF, 0xFFFFFFFF}, new float[]{0, 0.5f, 1},
                    Shader.TileMode.CLAMP);
            Rect rect = new Rect(0, 0, width, height);
            mPaintFade.setShader(shader);
            canvas.drawRect(rect, mPaintFade);
        }

        return bitmap;
    }

    private long[] getSongList(ArtworkType artworkType, long id) {
        if (artworkType == ArtworkType.PLAYLIST) {
            return getPlaylistSongList(id);
        } else if (artworkType == ArtworkType.GENRE) {
            return getGenreSongs(id);
        } else if (artworkType == ArtworkType.ARTIST) {
            return getArtistSongs(id);
        }
        return new long[0];
    }

    private long[] getPlaylistSongList(long playlistId) {
        long[] songIds = null;
        // Positive ids are real playlists. -4 selects favorites, -5 selects recently played, and
        // every other id of zero or below, including -1, selects last added.
        if (playlistId > 0) {
            songIds = MusicUtils.getSongListForPlaylistForArtwork(mContext, playlistId);
        } else if (playlistId == -4L) {
            songIds = FavoritesStore.getInstance(mContext).getSongList();
        } else if (playlistId == -5L) {
            songIds = MusicUtils.getSongListForRecentlyPlayed(mContext);
        } else {
            songIds = MusicUtils.getSongListForLastAdded(mContext);
        }
        return songIds;
    }

    private long[] getGenreSongs(long id) {
        return MusicUtils.getSongListForGenre(mContext, id);
    }

    private long[] getArtistSongs(long id) {
        return MusicUtils.getSongListForArtist(mContext, id);
    }

    private ArrayList<Bitmap> getArtworks(long[] songs, int width, int height) {
        final ArrayList<Bitmap> bitmapList = new ArrayList<Bitmap>(MAX_ARTWORKS);
        for (int i = 0; i < songs.length; i++) {
            //get artwork from song
            Bitmap albumArt = ArtworkLoader.getInstance(mContext).getArtwork(
                    songs[i], -1L);
            // Songs without artwork are skipped, so the composite uses the first songs that have
            // one, in list order, not the first five songs.
            if (albumArt != null) {
                //crop square area
                albumArt = BitmapUtils.scaleCenterCrop(albumArt, width, height);
                bitmapList.add(albumArt);

                if (bitmapList.size() == MAX_ARTWORKS) {
                    return bitmapList;
                }
            }
        }
        return bitmapList;
    }

    private void resizeArtworks(ArrayList<Bitmap> bitmapList, int width, int height) {
        // Several artworks are cropped to height by height squares to match the geometry in
        // mergeBitmap; a single artwork keeps the full width by height.
        if (bitmapList.size() > 1) {
            for (int i = 0; i < bitmapList.size(); i++) {
                bitmapList.set(i, BitmapUtils.scaleCenterCrop(bitmapList.get(i), height, height));
            }
        } else if (bitmapList.size() == 1) {
            bitmapList.set(0, BitmapUtils.scaleCenterCrop(bitmapList.get(0), width, height));
        }
    }


    public void flush(ArtworkType artworkType, long id) {
        // Uses the same key that load reads from and the save task writes to; for playlist -1 that
        // is only the entry for today's date.
        String key = getWorkerKey(artworkType, id);
        try {
            mImageCache.flush(key);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
