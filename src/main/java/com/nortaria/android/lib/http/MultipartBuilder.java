/*
 * Accumulates a multipart/form-data body in one in-memory byte stream. Callers add text fields,
 * bitmaps or Uri-backed files in any mix, and each is written at once as a boundary-delimited
 * part. build() then returns the bytes, and getContentType() supplies the header that tells the
 * receiver the boundary. Headers and field text are encoded with the constructor's charset, while
 * file contents go in as raw bytes. Every file is held fully in memory until the body is sent.
 */
package com.nortaria.android.lib.http;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.nortaria.android.SharyApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Builds a multipart/form-data body (RFC 7578) in memory: text fields and file parts in the order
 * they are added, closed by the final boundary in build().
 */
public class MultipartBuilder {

    private static final String LINE_END = "\r\n";
    private static final int JPEG_QUALITY_COMPRESSED = 80;
    private static final int JPEG_QUALITY_FULL = 100;

    private final String charset;
    private final String boundary;
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();

    public MultipartBuilder(String charset) {
        this.charset = charset;
        // The current time and a random double's bits, both in hex, make the boundary differ per
        // builder and unlikely to occur inside file data. Every part and the closing line use this
        // same value.
        this.boundary = "----SharyBoundary" + Long.toHexString(System.currentTimeMillis())
                + Long.toHexString(Double.doubleToLongBits(Math.random()));
    }

    public String getContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    public void addFormField(String name, String value) throws IOException {
        write("--" + boundary + LINE_END);
        write("Content-Disposition: form-data; name=\"" + name + "\"" + LINE_END);
        write("Content-Type: text/plain; charset=" + charset + LINE_END);
        write(LINE_END);
        // A null value is sent as an empty field rather than the text null.
        write(value != null ? value : "");
        write(LINE_END);
    }

    /**
     * The bitmap goes in as JPEG; compress lowers the quality to keep uploads small.
     */
    public void addBitmap(String fileName, String fieldName, Bitmap bitmap, boolean compress) throws IOException {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // The quality is 80 with compress and 100 without. compress returns false when encoding
        // fails, and that is turned into an IOException so no empty part is added.
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, compress ? JPEG_QUALITY_COMPRESSED : JPEG_QUALITY_FULL, jpeg)) {
            throw new IOException("bitmap could not be encoded");
        }
        addFilePart(fieldName, fileName, "image/jpeg", jpeg.toByteArray());
    }

    /**
     * Reads the whole file behind the Uri: a content:// Uri through the ContentResolver, a file://
     * Uri or a bare path from disk.
     */
    public void addFileUri(String fieldName, Uri uri) throws IOException {
        if (uri == null) {
            throw new FileNotFoundException("no file");
        }
        String scheme = uri.getScheme();
        InputStream in;
        String fileName;
        String mimeType = null;
        if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            ContentResolver resolver = SharyApplication.getContext().getContentResolver();
            in = resolver.openInputStream(uri);
            if (in == null) {
                throw new FileNotFoundException(uri.toString());
            }
            mimeType = resolver.getType(uri);
            fileName = uri.getLastPathSegment();
        } else {
            // Without a scheme the whole Uri string is taken as a path, e.g. /sdcard/a.jpg. With a
            // scheme only the path part is used. A missing file throws FileNotFoundException from
            // FileInputStream.
            String path = scheme == null ? uri.toString() : uri.getPath();
            File file = new File(path);
            in = new FileInputStream(file);
            fileName = file.getName();
        }
        // The filename header needs a value, so an empty name falls back to "file".
        if (TextUtils.isEmpty(fileName)) {
            fileName = "file";
        }
        // When the resolver gave no type, it is guessed from the extension, lower-cased first,
        // e.g. Photo.JPG gives JPG, then jpg, then image/jpeg.
        if (mimeType == null) {
            String ext = MimeTypeMap.getFileExtensionFromUrl(fileName);
            if (!TextUtils.isEmpty(ext)) {
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.US));
            }
        }
        if (mimeType == null) {
            mimeType = "application/octet-stream";
        }

        // The whole stream is read into memory before the part is written. The finally block
        // closes the stream even when a read fails.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                data.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        addFilePart(fieldName, fileName, mimeType, data.toByteArray());
    }

    private void addFilePart(String fieldName, String fileName, String mimeType, byte[] data) throws IOException {
        write("--" + boundary + LINE_END);
        write("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"" + LINE_END);
        write("Content-Type: " + mimeType + LINE_END);
        write("Content-Transfer-Encoding: binary" + LINE_END);
        write(LINE_END);
        // File bytes bypass write(), so binary data is never re-encoded through the charset.
        body.write(data);
        write(LINE_END);
    }

    /**
     * Closes the body with the final boundary and returns it. Call once, after every part.
     */
    public byte[] build() throws IOException {
        // The closing boundary ends in --. Receivers ignore anything after it, so build must come
        // after every part.
        write("--" + boundary + "--" + LINE_END);
        return body.toByteArray();
    }

    private void write(String text) throws IOException {
        // An unsupported charset name makes getBytes throw UnsupportedEncodingException, an
        // IOException, on the first write.
        body.write(text.getBytes(charset));
    }
}
