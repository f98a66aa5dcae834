/*
 * Holds one upload entry: a form key plus exactly one source, picked by the constructor used. The
 * unused source is always null, so a non-null getUri or getBitmap tells which kind the entry is.
 */
package com.nortaria.android.lib.http;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * One file to upload with a request: either a Uri (a stored file) or a Bitmap in memory.
 * compress asks for a smaller JPEG when the bitmap is encoded.
 */
public class FileParam {
    private final String key;
    private final Uri uri;
    private final Bitmap bitmap;
    private final boolean compress;

    public FileParam(String key, Uri uri, boolean compress) {
        this.key = key;
        this.uri = uri;
        this.bitmap = null;
        this.compress = compress;
    }

    public FileParam(String key, Bitmap bitmap, boolean compress) {
        this.key = key;
        this.uri = null;
        this.bitmap = bitmap;
        this.compress = compress;
    }

    public String getKey() {
        return key;
    }

    public Uri getUri() {
        return uri;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public boolean isCompress() {
        return compress;
    }
}
