/*
 * Decodes, resizes, crops, rounds, blurs and saves Android bitmaps through static helpers.
 * Decoding from a resource or a content uri first reads only the bounds, picks a power-of-two
 * sample size with calculateInSampleSize and then decodes again at that size.
 * getBitmapOrientationNormal adds an EXIF-driven rotation on top of getBitmap. getRoundedBitmap
 * builds on scaleCenterCrop, getBlurImage runs a separable box blur over the pixel array through
 * boxBlur, index and clamp, and the save methods write JPEG and return a file uri. Calls share no
 * state apart from the blur radius constant.
 */
package com.nortaria.android.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BitmapUtils {

    /**
     * Radius in pixels of the blur behind the player and the artwork backgrounds.
     */
    private static final int BLUR_RADIUS = 8;

    /**
     * The largest power of two that keeps both sides of the decoded image at least as large as
     * the requested ones.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Both sides come from a bounds-only decode. With a zero or negative requested side the
        // method returns 1, and the image is decoded at full size.
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (reqWidth > 0 && reqHeight > 0 && (height > reqHeight || width > reqWidth)) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // Each doubling is tested against half the size, so the result never drops below the
            // request. For a 4000x3000 image and 500x500 the halves are 2000x1500. The loop passes
            // at 1 and 2 and stops at 4, because 1500/4 is 375, so 4 is returned and the decode
            // comes out 1000x750.
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds the decode fills only outWidth and outHeight and returns no
        // pixels, so this first call only measures the image.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // Must be cleared before the second decode, or that decode would also return no pixels.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * Decodes the image behind the uri, sampled down towards the requested size. Null when the
     * uri cannot be read or holds no image.
     */
    public static Bitmap getBitmap(Context context, Uri uri, int reqWidth, int reqHeight) {
        ContentResolver resolver = context.getContentResolver();
        InputStream in = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            in = resolver.openInputStream(uri);
            if (in == null) {
                return null;
            }
            BitmapFactory.decodeStream(in, null, options);
            // Closed here because in is reassigned below; the finally block only closes the second
            // stream.
            in.close();

            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            in = resolver.openInputStream(uri);
            if (in == null) {
                return null;
            }
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Like getBitmap, then turned upright as the EXIF orientation of the image says (camera
     * photos are stored sideways).
     */
    public static Bitmap getBitmapOrientationNormal(Context context, Uri uri, int reqWidth, int reqHeight) {
        Bitmap bitmap = getBitmap(context, uri, reqWidth, reqHeight);
        if (bitmap == null) {
            return null;
        }
        // The orientation is read from a separate stream of the same uri, after the bitmap is
        // decoded.
        int degrees = getExifRotation(context, uri);
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // The rotation is applied to the already sampled bitmap. At 90 or 270 degrees width and
        // height swap, so a 1000x750 decode comes back as 750x1000.
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // The input is recycled only when createBitmap made a new bitmap, so the returned bitmap
        // is never freed here.
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }

    private static int getExifRotation(Context context, Uri uri) {
        ExifInterface exif = null;
        InputStream in = null;
        try {
            // File uris are read by path. Other uris need the stream constructor of ExifInterface,
            // which the platform offers only from Android N, so on older versions the rotation is
            // 0.
            if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                exif = new ExifInterface(uri.getPath());
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                in = context.getContentResolver().openInputStream(uri);
                if (in != null) {
                    exif = new ExifInterface(in);
                }
            }
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(in);
        }
        if (exif == null) {
            return 0;
        }
        // Only the three plain rotations are mapped. Mirrored or transposed orientations and a
        // missing tag give 0.
        switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Scales the bitmap down so that it fits into maxWidth x maxHeight, keeping its aspect ratio.
     * A bitmap that already fits is returned as it is.
     */
    public static Bitmap resizeBitmapWithRatio(Bitmap bitmap, int maxWidth, int maxHeight) {
        if (bitmap == null || maxWidth <= 0 || maxHeight <= 0) {
            return bitmap;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width <= maxWidth && height <= maxHeight) {
            return bitmap;
        }
        // The smaller ratio wins, so both sides fit. A 2000x1000 bitmap into 500x500 gives
        // min(0.25, 0.5) = 0.25 and a 500x250 result.
        float ratio = Math.min((float) maxWidth / width, (float) maxHeight / height);
        // Rounding can reach 0 for a very thin image: 10000x1 into 100x100 gives a height of
        // round(0.01) = 0. Each side is therefore held at 1 or more.
        int newWidth = Math.max(1, Math.round(width * ratio));
        int newHeight = Math.max(1, Math.round(height * ratio));
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    /**
     * Scales the bitmap to cover newWidth x newHeight and cuts off what sticks out on either side,
     * so the centre stays.
     */
    public static Bitmap scaleCenterCrop(Bitmap source, int newWidth, int newHeight) {
        if (source == null || newWidth <= 0 || newHeight <= 0) {
            return source;
        }
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();

        // The larger ratio wins, so the scaled image covers the target. A 200x100 source into
        // 50x50 scales by 0.5 to 100x50, with left at -25 and top at 0, and the canvas clips 25
        // pixels on each side.
        float scale = Math.max((float) newWidth / sourceWidth, (float) newHeight / sourceHeight);
        float scaledWidth = scale * sourceWidth;
        float scaledHeight = scale * sourceHeight;
        float left = (newWidth - scaledWidth) / 2;
        float top = (newHeight - scaledHeight) / 2;
        RectF targetRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);

        // getConfig can return null for some bitmaps; ARGB_8888 is used then.
        Bitmap.Config config = source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888;
        Bitmap dest = Bitmap.createBitmap(newWidth, newHeight, config);
        Canvas canvas = new Canvas(dest);
        canvas.drawBitmap(source, null, targetRect, new Paint(Paint.FILTER_BITMAP_FLAG));
        return dest;
    }

    /**
     * A circle of the given diameter cut out of the centre of the bitmap; outside the circle is
     * transparent.
     */
    public static Bitmap getRoundedBitmap(Bitmap bitmap, int diameter) {
        if (bitmap == null || diameter <= 0) {
            return bitmap;
        }
        Bitmap square = scaleCenterCrop(bitmap, diameter, diameter);
        Bitmap output = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        // Clears the new bitmap to fully transparent before the mask is drawn.
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawCircle(diameter / 2f, diameter / 2f, diameter / 2f, paint);
        // After the opaque circle is drawn, SRC_IN keeps the square's pixels only where the circle
        // left alpha, and the anti-aliased edge blends them.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        final Rect rect = new Rect(0, 0, diameter, diameter);
        canvas.drawBitmap(square, rect, rect, paint);
        return output;
    }

    /**
     * A blurred copy of the bitmap: three passes of a box blur, which come close to a gaussian
     * blur of the same radius.
     */
    public static Bitmap getBlurImage(Context context, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        int[] buffer = new int[pixels.length];
        // Each pass runs horizontally from pixels into buffer and vertically from buffer back into
        // pixels, so the result is in pixels after every pass.
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, buffer, width, height, BLUR_RADIUS, true);
            boxBlur(buffer, pixels, width, height, BLUR_RADIUS, false);
        }

        // The output is always ARGB_8888, whatever the config of the input.
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        output.setPixels(pixels, 0, width, 0, 0, width, height);
        return output;
    }

    /**
     * One box blur pass along rows (horizontal) or columns, clamping at the edges.
     */
    private static void boxBlur(int[] in, int[] out, int width, int height, int radius, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        // With radius 8 the window holds 17 pixels.
        int window = radius * 2 + 1;
        for (int line = 0; line < lines; line++) {
            int a = 0, r = 0, g = 0, b = 0;
            // The starting sum is the window around position 0. Clamping counts the first pixel
            // again for the positions before the start.
            for (int i = -radius; i <= radius; i++) {
                int p = in[index(line, clamp(i, length), width, horizontal)];
                // The unsigned shift keeps the alpha from sign-extending into a negative value.
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                // Each channel is written as the window's average: a run of 17 pixels with red 255
                // sums to 4335 and comes out as 255.
                out[index(line, i, width, horizontal)] =
                        ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);
                // Slides the window one step. The pixel at i - radius leaves and the one at i +
                // radius + 1 enters, which gives the window for i + 1; clamping repeats the edge
                // pixels past both ends.
                int pOut = in[index(line, clamp(i - radius, length), width, horizontal)];
                int pIn = in[index(line, clamp(i + radius + 1, length), width, horizontal)];
                a += (pIn >>> 24) - (pOut >>> 24);
                r += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
                g += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
                b += (pIn & 0xff) - (pOut & 0xff);
            }
        }
    }

    private static int index(int line, int i, int width, boolean horizontal) {
        // width is the row stride in both cases. A vertical line is a column, so its i-th pixel
        // lies in row i.
        return horizontal ? line * width + i : i * width + line;
    }

    private static int clamp(int i, int length) {
        return i < 0 ? 0 : (i >= length ? length - 1 : i);
    }

    /**
     * Writes the bitmap as JPEG to the file, creating its folder. Returns the file's uri, or null
     * when it could not be written.
     */
    public static Uri saveBitmapToFile(Bitmap bitmap, File file) {
        if (bitmap == null || file == null) {
            return null;
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // Quality 100. A false return from compress means no usable image was written, and
            // null is returned.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                return null;
            }
            out.flush();
            // A file-scheme uri, which getExifRotation can read by path.
            return Uri.fromFile(file);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * Saves under the given name in the app's cache folder (CommonUtils.getCacheDir).
     */
    public static Uri saveBitmapToFile(Bitmap bitmap, String fileName) {
        return saveBitmapToFile(bitmap, new File(CommonUtils.getCacheDir(), fileName));
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        // A null closeable is skipped, so callers can pass a stream that was never opened.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }
}
