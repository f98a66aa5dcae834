/*
 * Checks a picture the backend serves. download fetches the bytes over HTTP, and assertPicture
 * decodes them into a Bitmap, then checks its size and the colour of its centre pixel.
 */
package com.nortaria.android.testing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Pictures the backend serves, fetched as an image view would and compared with what was uploaded
 * (needs @GraphicsMode(NATIVE) for real JPEG coding).
 */
public final class Served {

    private Served() {
    }

    public static void assertPicture(String url, int width, int height, int color) throws Exception {
        byte[] jpeg = download(url);
        Bitmap served = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertNotNull(url + " is no picture", served);
        assertEquals(width, served.getWidth());
        assertEquals(height, served.getHeight());
        // Only the centre pixel is compared, each channel within 11 of the expected colour to
        // allow for JPEG loss, with alpha ignored: expected 0x336699 accepts 0x3A6394, which
        // differs by 7, 3 and 5.
        int pixel = served.getPixel(width / 2, height / 2);
        assertTrue(url + " colour " + Integer.toHexString(pixel),
                Math.abs(Color.red(pixel) - Color.red(color)) < 12
                        && Math.abs(Color.green(pixel) - Color.green(color)) < 12
                        && Math.abs(Color.blue(pixel) - Color.blue(color)) < 12);
    }

    private static byte[] download(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Any status other than 200 fails before the body is read.
        assertEquals(url, 200, c.getResponseCode());
        InputStream in = c.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        // read returns -1 at the end of the stream, which ends the loop.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
