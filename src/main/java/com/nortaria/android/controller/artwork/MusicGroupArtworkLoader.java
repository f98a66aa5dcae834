/*
 * Builds one composite artwork bitmap for a playlist, genre or artist and shows it in an ImageView
 * without blocking the main thread. load turns the type and id into a key, cancels any task
 * already bound to the view for a different key, and puts an AsyncDrawable on the view that weakly
 * points at a new BitmapWorkerTask. The task tries the memory cache, then the disk cache; on a
 * miss it collects song ids, fetches up to five song artworks, crops them and merges them,
 * optionally fading the right side to transparent. A fresh merge is handed to a second task for
 * disk caching, and it is shown with a fade-in only if the view still points at the task that made
 * it.
 */
package com.nortaria.android.controller.artwork;

import android.animation.ObjectAnimator;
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
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.nortaria.android.R;
import com.nortaria.android.SharyApplication;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.dao.FavoritesStore;
import com.nortaria.android.utils.BitmapUtils;
import com.nortaria.android.utils.LogUtils;
import com.nortaria.library.utils.DateUtils;
import com.nortaria.library.utils.UIUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MusicGroupArtworkLoader {

    /**
     * Caps how many song artworks getArtworks collects, and sizes its list.
     */
    private final short MAX_ARTWORKS = 5;

    private ImageCache mImageCache;

    /**
     * Width in pixels of the dark gradient drawn on the left edge of each background artwork in
     * mergeBitmap, converted from 5 by UIUtils.getPixelSize.
     */
    private int mShadeRadius;
    private Paint mPaintImage;
    private Paint mPaintShade;
    /**
     * DST_OUT erases what is already on the canvas in proportion to this paint's alpha, so drawing
     * a gradient with it makes the image fade to transparent.
     */
    private Paint mPaintFade;


    /**
     * Runs once, when LazyHolder is first touched; the cache and the three paints are shared by
     * every load.
     */
    private MusicGroupArtworkLoader() {
        mImageCache = SharyApplication.getInstance().getArtworkCache();
        mShadeRadius = UIUtils.getPixelSize(SharyApplication.getContext(), 5);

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
        mPaintFade.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
    }

    /**
     * The holder class is initialised on first access, so the instance is built lazily and only
     * once.
     */
    public static synchronized MusicGroupArtworkLoader getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * The key serves both as the cache key and as the task's identity in cancelPotentialWork. For
     * example, playlist 12 gives "playlist2:12" and artist 7 gives "artist2:7". Playlist -1 also
     * includes today's date string, so its cached image changes from day to day; a null type falls
     * through to the shared key "artwork:group".
     */
    private String getWorkerKey(ArtworkType type, long id) {
        String key;
        if (type == ArtworkType.PLAYLIST) {
            // プレイリストID -1 は日付ごとにキーを変える
            if (id == -1L) {
                key = "playlist2:" + DateUtils.getTodayString() + ":" + id;
            } else {
                key = "playlist2:" + id;
            }
        } else if (type == ArtworkType.GENRE) {
            key = "genre2:" + id;
        } else if (type == ArtworkType.ARTIST) {
            key = "artist2:" + id;
        } else {
            key = "artwork:group";
        }
        return key;
    }

    /**
     * Does nothing when the view already runs a task for the same key. The drawable is set before
     * the task starts, so onPostExecute can later find this exact task on the view; its bitmap is
     * null, so the view shows nothing until the merge arrives.
     */
    public void load(ArtworkType type, long id, ImageView imageView, int width, int height, boolean fade) {
        String dataKey = getWorkerKey(type, id);
        if (cancelPotentialWork(dataKey, imageView)) {
            final BitmapWorkerTask task = new BitmapWorkerTask(type, dataKey, imageView, width, height, fade);
            final Resources res = SharyApplication.getContext().getResources();
            final AsyncDrawable asyncDrawable = new AsyncDrawable(res, null, task);
            imageView.setImageDrawable(asyncDrawable);
            task.executeOnExecutor(SharyApplication.getInstance().getArtworkTaskExecutor(), id);
        }
    }

    /**
     * Returns false only when the view's current task has the same non-empty key, so duplicate
     * work is skipped. Any other bound task is cancelled with interruption and true is returned; a
     * null view or a view without an AsyncDrawable also gives true.
     */
    private static boolean cancelPotentialWork(String dataKey, ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null) {
            final String currentDataKey = bitmapWorkerTask.dataKey;
            if (currentDataKey.equals("") || !currentDataKey.equals(dataKey)) {
                bitmapWorkerTask.cancel(true);
            } else {
                return false;
            }
        }
        return true;
    }

    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }

    /**
     * Synchronised on the loader; memory is checked first, and the disk cache only on a memory
     * miss. Returns null when there is no cache or neither layer has the key.
     */
    private synchronized Bitmap getCache(String key) {
        Bitmap bitmap = null;
        if (mImageCache != null) {
            BitmapDrawable drawable = mImageCache.getBitmapFromMemCache(key);
            if (drawable == null) {
                bitmap = mImageCache.getBitmapFromDiskCache(key);
            } else {
                bitmap = drawable.getBitmap();
            }
        }

        return bitmap;
    }

    /**
     * Draws onto a new transparent width x height bitmap. No artworks gives the default artwork,
     * one artwork fills the whole area, and several give a square main artwork on the left with
     * strips of the others to its right.
     */
    private Bitmap mergeBitmap(ArrayList<Bitmap> list, int width, int height, boolean fade) {

        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        canvas.drawARGB(0x00, 0x00, 0x00, 0x00);

        if (list.size() == 0) {
            Bitmap bitmap = BitmapUtils.decodeSampledBitmapFromResource(SharyApplication.getContext().getResources(),
                    R.drawable.default_artwork_medium, width, height);
            bitmap = BitmapUtils.scaleCenterCrop(bitmap, width, height);
            Rect rectSrc = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            Rect rectDst = new Rect(0, 0, output.getWidth(), output.getHeight());
            canvas.drawBitmap(bitmap, rectSrc, rectDst, mPaintImage);

        } else if (list.size() > 1) {
            // Size is at least 2 here, so the divisor is never zero. With width 300, height 100
            // and three artworks, each strip is (300 - 100) / 2 = 100 pixels wide.
            int artworkWidth = (width - height) / (list.size() - 1);
            int artworkHeight = height;
            int marginLeft = 0;

            // Drawn from last to first. In that example, i = 2 lands at x 200 to 300, i = 1 at 100
            // to 200, and i = 0 fills the 100 x 100 square at x 0.
            for (int i = (list.size() - 1); 0 <= i; i--) {
                Bitmap bitmap = list.get(i);

                if (0 < i) {
                    // 2枚目以降、背景にぼんやり写っている部分
                    marginLeft = width - ((list.size() - i) * artworkWidth);

                    // Takes the rightmost artworkWidth columns of the height-square source, so
                    // each strip shows that image's right side.
                    Rect rectSrc = new Rect(height - artworkWidth, 0, bitmap.getWidth(), artworkHeight);
                    Rect rectDst = new Rect(marginLeft, 0, marginLeft + artworkWidth, artworkHeight);
                    canvas.drawBitmap(bitmap, rectSrc, rectDst, mPaintImage);

                    // 左端に影を描画
                    LinearGradient shader = new LinearGradient(marginLeft, 0, mShadeRadius + marginLeft, 0, 0xaa000000, 0x00000000, Shader.TileMode.CLAMP);
                    mPaintShade.setShader(shader);
                    canvas.drawRect(rectDst, mPaintShade);
                } else {
                    // アートワークの描画
                    Rect rectSrc = new Rect(0, 0, height, artworkHeight);
                    Rect rectDst = new Rect(0, 0, height, bitmap.getHeight());
                    canvas.drawBitmap(bitmap, rectSrc, rectDst, mPaintImage);
                }
            }
        } else if (list.size() == 1) {
            // 通常の表示
            Bitmap bitmap = list.get(0);
            // リサイズ済みなのでCenterCropだけでOK
            bitmap = BitmapUtils.scaleCenterCrop(bitmap, width, height);
            Rect rectSrc = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            Rect rectDst = new Rect(0, 0, output.getWidth(), output.getHeight());
            canvas.drawBitmap(bitmap, rectSrc, rectDst, mPaintImage);
        }

        //フェードアウトを描画
        if (fade) {
            // Alpha stays 0 across the left half and then climbs to full at the right edge.
            // Through DST_OUT, the left half is untouched and the right edge is fully erased; at
            // three quarters of the width, about half the opacity is removed.
            LinearGradient shader = new LinearGradient(0, 0, width, 0, new int[]{0x00FFFFFF,
                    0x00FFFFFF, 0xFFFFFFFF}, new float[]{0, 0.5f, 1},
                    Shader.TileMode.CLAMP);

            final Rect fadeRect = new Rect(0, 0, width, height);
            mPaintFade.setShader(shader);
            canvas.drawRect(fadeRect, mPaintFade);
        }

        return output;
    }

    /**
     * Any other type, such as null, yields an empty list, so mergeBitmap draws the default
     * artwork.
     */
    private long[] getSongList(ArtworkType artworkType, long id) {
        if (artworkType == ArtworkType.PLAYLIST) {
            return getPlaylistSongList(id);
        } else if (artworkType == ArtworkType.GENRE) {
            return getGenreSongs(id);
        } else if (artworkType == ArtworkType.ARTIST) {
            return getArtistSongs(id);
        } else {
            return new long[]{};
        }
    }

    private long[] getPlaylistSongList(long playlistId) {
        // プレイリストに登録されている曲一覧
        long[] songList;
        // Positive ids are real playlists, -4 is favorites and -5 is recently played. Every other
        // id, including -1, falls to last added.
        if (playlistId > 0) {
            songList = MusicUtils.getSongListForPlaylistForArtwork(SharyApplication.getContext(), playlistId);
        } else if (playlistId == -4L) {
            FavoritesStore store = FavoritesStore.getInstance(SharyApplication.getContext());
            songList = store.getSongList();
        } else if (playlistId == -5L) {
            songList = MusicUtils.getSongListForRecentlyPlayed(SharyApplication.getContext());
        } else {
            songList = MusicUtils.getSongListForLastAdded(SharyApplication.getContext());
        }
        return songList;
    }

    private long[] getGenreSongs(long genreId) {
        return MusicUtils.getSongListForGenre(SharyApplication.getContext(), genreId);
    }

    private long[] getArtistSongs(long artistId) {
        return MusicUtils.getSongListForArtist(SharyApplication.getContext(), artistId);
    }

    private ArrayList<Bitmap> getArtworks(long[] songList, int width, int height) {
        ArrayList<Bitmap> list = new ArrayList<>(MAX_ARTWORKS);
        // Walks songs in order and skips those without artwork, stopping at five. An empty song
        // list gives an empty list.
        for (int i = 0; i < songList.length; i++) {
            Bitmap bitmap = ArtworkLoader.getInstance().getArtwork(songList[i], -1L);
            if (bitmap != null) {
                bitmap = BitmapUtils.scaleCenterCrop(bitmap, width, height);
                list.add(bitmap);
                if (list.size() == MAX_ARTWORKS) {
                    break;
                }
            }
        }
        return list;
    }

    // 必要なサイズにResizeしておく
    private void resizeArtworks(ArrayList<Bitmap> list, int width, int height) {
        // With several artworks, each becomes a height x height square, matching the rectangles
        // mergeBitmap uses; a single artwork is cropped to the full view size.
        if (list.size() > 1) {
            for (int i = 0; i < list.size(); i++) {
                list.set(i, BitmapUtils.scaleCenterCrop(list.get(i), height, height));
            }
        } else if (list.size() == 1) {
            list.set(0, BitmapUtils.scaleCenterCrop(list.get(0), width, height)
            );
        }
    }

    /**
     * Uses the same key load would build, so the next load for this type and id starts from a
     * cache miss. An IOException is only printed.
     */
    public void flush(ArtworkType type, long id) {
        String key = getWorkerKey(type, id);
        try {
            mImageCache.flush(key);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The weak reference lets a cancelled or finished task be collected while the drawable still
     * sits on the view.
     */
    private static class AsyncDrawable extends BitmapDrawable {

        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(
                Resources res,
                Bitmap bitmap,
                BitmapWorkerTask task) {
            super(res, bitmap);
            bitmapWorkerTaskReference = new WeakReference<>(task);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }

    private static class LazyHolder {
        private static final MusicGroupArtworkLoader INSTANCE = new MusicGroupArtworkLoader();
    }

    /**
     * Gets the id as its parameter, publishes a freshly merged bitmap as progress so it can be
     * disk-cached, and returns the bitmap for the view.
     */
    private class BitmapWorkerTask extends AsyncTask<Long, Bitmap, Bitmap> {

        private final WeakReference<ImageView> imageViewReference;
        /**
         * cancelPotentialWork treats an empty key as never matching.
         */
        private String dataKey = "";

        private ArtworkType artworkType;
        private int viewWidth;
        private int viewHeight;
        private boolean fade;

        public BitmapWorkerTask(
                ArtworkType artworkType,
                String dataKey,
                ImageView imageView,
                int width,
                int height,
                boolean fade) {
            imageViewReference = new WeakReference<>(imageView);
            this.artworkType = artworkType;
            this.viewWidth = width;
            this.viewHeight = height;
            this.dataKey = dataKey;
            this.fade = fade;
        }

        @Override
        protected Bitmap doInBackground(Long... params) {
            long id = params[0];
            Bitmap bitmap = getCache(dataKey);

            if (bitmap == null) {

                try {
                    // A short pause in which a task for a rebound view can be cancelled before any
                    // query runs; cancel(true) interrupts the sleep.
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    LogUtils.log("cancelled:InterruptedException");
                }

                // Cancellation is checked after each stage, so a cancelled task stops at the next
                // boundary and returns null.
                if (isCancelled()) {
                    LogUtils.log("cancelled:artwork load");
                    bitmap = null;
                } else {
                    // 楽曲一覧
                    final long[] songList = getSongList(artworkType, id);
                    if (isCancelled()) {
                        bitmap = null;
                    } else {
                        // ArtworkLoader経由でアートワーク取得
                        ArrayList<Bitmap> list = getArtworks(songList, viewWidth, viewHeight);
                        if (isCancelled()) {
                            bitmap = null;
                        } else {
                            // アートワークをリサイズ
                            resizeArtworks(list, viewWidth, viewHeight);
                            if (isCancelled()) {
                                bitmap = null;
                            } else {
                                // 合成
                                final Bitmap merged_bitmap = mergeBitmap(list, viewWidth, viewHeight, fade);
                                if (isCancelled()) {
                                    bitmap = null;
                                } else {
                                    bitmap = merged_bitmap;
                                    // Only fresh merges are published, so cache hits are not
                                    // written back to disk.
                                    publishProgress(merged_bitmap);
                                }
                            }
                        }
                    }
                }
            }
            return bitmap;
        }

        @Override
        protected void onProgressUpdate(Bitmap... values) {
            // Runs on the main thread and hands the save to the disk-cache executor, so the save
            // runs apart from the merge tasks.
            super.onProgressUpdate(values);
            // 合成結果をディスクキャッシュへ保存
            new TaskDiskCacheSave(values[0], dataKey).executeOnExecutor(SharyApplication.getInstance().getArtworkDiskCacheSaveExecutor());
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // Cancelled or failed tasks leave the view as it is.
            if (isCancelled() || imageViewReference == null || bitmap == null) {
            } else {
                final ImageView imageView = imageViewReference.get();
                final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
                // The view may since have been given another task's drawable, or already a final
                // bitmap. Only when its drawable still points at this task does the result apply,
                // fading in from alpha 0 to 1 over 500 ms.
                if (this.equals(bitmapWorkerTask) && imageView != null) {
                    imageView.setImageBitmap(bitmap);
                    ObjectAnimator.ofFloat(imageView, View.ALPHA, 0, 1)
                            .setDuration(500).start();
                }
            }
        }
    }

    private class TaskDiskCacheSave extends AsyncTask<Void, Void, Void> {

        Bitmap bitmap;
        String key;

        public TaskDiskCacheSave(Bitmap bitmap, String key) {
            this.bitmap = bitmap;
            this.key = key;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Wraps the merged bitmap in a drawable and stores it under the key BitmapWorkerTask
            // used.
            mImageCache.addBitmapToCache(key, new BitmapDrawable(SharyApplication.getContext().getResources(), bitmap), false, true);
            return null;
        }
    }

    public enum ArtworkType {
        PLAYLIST, GENRE, ARTIST
    }

}
