/*
 * Stores artwork bitmaps by string key in a size-bounded memory LruCache and as files in one
 * folder, each file named with the MD5 hex of its key. Memory reads are cheap and return
 * drawables. Disk reads decode a Bitmap and block, and all disk work shares one lock so a read, a
 * write and a delete never overlap. A caller usually checks memory first, then disk, and then
 * fills both with addBitmapToCache.
 */
package com.nortaria.android.controller.artwork;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Artwork cache in two levels: a memory LruCache sized in kilobytes, and a folder on disk with
 * one file per key. Bitmaps with transparency (round artwork) are stored as PNG, the others as
 * JPEG. Keys are hashed into file names.
 */
public class ImageCache {

    /**
     * Quality passed to compress. The PNG path ignores it, so it affects JPEG files only.
     */
    private static final int DISK_CACHE_QUALITY = 90;

    private final LruCache<String, BitmapDrawable> mMemoryCache;
    private final File mDiskCacheDir;
    /**
     * One lock covers the whole folder, not each key separately.
     */
    private final Object mDiskCacheLock = new Object();

    /**
     * @param diskCacheDir folder of the disk cache; created when missing
     * @param memCacheSizeKb size of the memory cache in kilobytes
     */
    public ImageCache(File diskCacheDir, int memCacheSizeKb) {
        mDiskCacheDir = diskCacheDir;
        // The floor of 1 keeps the cache valid when the size given is zero or negative.
        mMemoryCache = new LruCache<String, BitmapDrawable>(Math.max(1, memCacheSizeKb)) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                Bitmap bitmap = value.getBitmap();
                // Sizes are whole kilobytes: a 300x300 ARGB_8888 bitmap is 360000 bytes, counted
                // as 351. A bitmap under 1 KB rounds to 0 and is counted as 1, so every entry uses
                // some of the budget.
                int size = bitmap == null ? 0 : bitmap.getByteCount() / 1024;
                return size == 0 ? 1 : size;
            }
        };
    }

    /**
     * Stores the bitmap under the key in memory and/or on disk. Writing to disk blocks, so callers
     * that ask for it run off the main thread.
     */
    public void addBitmapToCache(String data, BitmapDrawable value, boolean addToMemCache, boolean addToDiskCache) {
        // A drawable without a bitmap has nothing to size or compress, so it is dropped.
        if (data == null || value == null || value.getBitmap() == null) {
            return;
        }
        if (addToMemCache) {
            mMemoryCache.put(data, value);
        }
        if (addToDiskCache) {
            synchronized (mDiskCacheLock) {
                File file = getDiskCacheFile(data);
                // Null means the folder could not be made; any copy already put in memory stays
                // there.
                if (file == null) {
                    return;
                }
                Bitmap bitmap = value.getBitmap();
                // JPEG has no alpha channel, so a bitmap with transparency goes to PNG to keep it.
                Bitmap.CompressFormat format = bitmap.hasAlpha() ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
                // The temp file is written next to the target so the rename stays within one
                // folder.
                File temp = new File(file.getPath() + ".tmp");
                OutputStream out = null;
                boolean written = false;
                try {
                    out = new FileOutputStream(temp);
                    written = bitmap.compress(format, DISK_CACHE_QUALITY, out);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            // A failed close may leave the file incomplete, so the write is
                            // counted as failed.
                            written = false;
                        }
                    }
                }
                // Readers never see a half written file: the finished file replaces the old one.
                if (!written || !temp.renameTo(file)) {
                    // When the write or the rename fails, only the temp file is removed.
                    temp.delete();
                }
            }
        }
    }

    public BitmapDrawable getBitmapFromMemCache(String data) {
        if (data == null) {
            return null;
        }
        // A hit also marks the entry as most recently used.
        return mMemoryCache.get(data);
    }

    /**
     * Reads the bitmap stored on disk under the key, or null. Blocks on file access.
     */
    public Bitmap getBitmapFromDiskCache(String data) {
        if (data == null) {
            return null;
        }
        synchronized (mDiskCacheLock) {
            File file = getDiskCacheFile(data);
            if (file == null || !file.exists()) {
                return null;
            }
            // Also returns null when the file cannot be decoded.
            return BitmapFactory.decodeFile(file.getPath());
        }
    }

    /**
     * Removes the key from memory and from disk.
     *
     * @throws IOException when the file on disk cannot be deleted
     */
    public void flush(String data) throws IOException {
        if (data == null) {
            return;
        }
        // The memory entry is removed even if the disk delete that follows fails.
        mMemoryCache.remove(data);
        synchronized (mDiskCacheLock) {
            File file = getDiskCacheFile(data);
            if (file != null && file.exists() && !file.delete()) {
                throw new IOException("cannot delete " + file);
            }
        }
    }

    private File getDiskCacheFile(String data) {
        if (mDiskCacheDir == null) {
            return null;
        }
        // The folder is made on first need, so a cleared cache directory is created again.
        if (!mDiskCacheDir.exists() && !mDiskCacheDir.mkdirs()) {
            return null;
        }
        return new File(mDiskCacheDir, hashKeyForDisk(data));
    }

    private static String hashKeyForDisk(String key) {
        try {
            // MD5 gives 16 bytes, written as 32 lowercase hex characters, so the name uses only
            // 0-9 and a-f whatever characters the key holds.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(key.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            // Falls back to the key's hashCode written in decimal.
            return String.valueOf(key.hashCode());
        }
    }
}
