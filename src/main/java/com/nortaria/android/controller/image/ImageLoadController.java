/*
 * Static helpers that build a fresh Picasso request on every call, from a url or a drawable
 * resource, and send it into an ImageView, a Target or the calling thread. request turns an empty
 * url into null, so an empty url shows the placeholder where an overload sets one instead of
 * failing. The placeholder overloads use the same drawable while loading and on error. The rounded
 * variants add one shared circle transformation, and removeCache drops a url from Picasso's memory
 * cache so the next load reads it from disk or the network.
 */
package com.nortaria.android.controller.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.DrawableRes;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nortaria.android.utils.BitmapUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import java.io.IOException;

/**
 * Loads remote images (profile photos, artwork, story photos) through Picasso. An empty or null
 * url shows the placeholder, if one is given.
 */
public class ImageLoadController {

    /**
     * Cuts the image to a circle, for profile photos.
     */
    private static final Transformation ROUNDED = new Transformation() {
        @Override
        public Bitmap transform(Bitmap source) {
            // The circle's diameter is the shorter side: a 300 x 200 source gives 200.
            int size = Math.min(source.getWidth(), source.getHeight());
            Bitmap result = BitmapUtils.getRoundedBitmap(source, size);
            // Picasso expects a transformation that returns a new bitmap to recycle the source
            // itself; when the helper hands back the source unchanged, that bitmap is the result
            // and must stay alive.
            if (result != source) {
                source.recycle();
            }
            return result;
        }

        @Override
        public String key() {
            // Picasso puts this key into the request's cache key, so the rounded and the plain
            // image of one url are cached apart.
            return "rounded";
        }
    };

    private ImageLoadController() {
    }

    private static RequestCreator request(Context context, String url) {
        // Picasso refuses an empty path; a null path only sets the placeholder.
        return Picasso.with(context).load(TextUtils.isEmpty(url) ? null : url);
    }

    public static void load(Context context, String url, ImageView imageView) {
        request(context, url).into(imageView);
    }

    public static void load(Context context, @DrawableRes int resId, ImageView imageView) {
        Picasso.with(context).load(resId).into(imageView);
    }

    public static void load(Context context, String url, @DrawableRes int placeholder, ImageView imageView) {
        // error uses the same drawable, so a failed or empty url looks the same as one still
        // loading.
        request(context, url).placeholder(placeholder).error(placeholder).into(imageView);
    }

    public static void load(Context context, String url, ImageView imageView, Callback callback) {
        request(context, url).into(imageView, callback);
    }

    /**
     * Shows the progress bar until the image has loaded or failed.
     */
    public static void load(Context context, String url, final ProgressBar progressBar, ImageView imageView) {
        if (progressBar != null) {
            // Shown before the request starts; both callbacks below hide it again, whatever the
            // outcome.
            progressBar.setVisibility(View.VISIBLE);
        }
        request(context, url).into(imageView, new Callback() {
            @Override
            public void onSuccess() {
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError() {
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    public static void loadRounded(Context context, @DrawableRes int resId, ImageView imageView) {
        Picasso.with(context).load(resId).transform(ROUNDED).into(imageView);
    }

    public static void loadRounded(Context context, String url, @DrawableRes int placeholder, ImageView imageView) {
        request(context, url).placeholder(placeholder).error(placeholder).transform(ROUNDED).into(imageView);
    }

    /**
     * Fetches the image into the target. Picasso holds targets weakly, so the caller keeps it.
     */
    public static void download(Context context, String url, Target target) {
        request(context, url).into(target);
    }

    /**
     * Fetches the image on the calling thread; never call it from the main thread.
     */
    public static Bitmap downloadSync(Context context, String url) throws IOException {
        // An empty url returns null without a request, unlike the asynchronous loads, which show
        // the placeholder instead.
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        // get() blocks until the bitmap is decoded and throws IOException when it cannot be
        // loaded.
        return Picasso.with(context).load(url).get();
    }

    /**
     * Drops the memory cached image of the url, so the next load fetches it again.
     */
    public static void removeCache(Context context, String url) {
        // An empty or null url has nothing cached, so nothing is invalidated.
        if (!TextUtils.isEmpty(url)) {
            Picasso.with(context).invalidate(url);
        }
    }
}
