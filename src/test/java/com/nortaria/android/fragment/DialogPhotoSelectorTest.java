/*
 * Drives DialogPhotoSelector through its chooser items against a host activity, acting as the
 * camera, gallery and crop apps by writing PNG files and feeding results back with Robolectric's
 * receiveResult. Each photo path ends in a crop request, and the test checks the bitmap passed to
 * the callback given to newInstance. setUp clears FileProvider's static cache, registers a crop
 * activity and shows the dialog, so every test starts at the chooser.
 */
package com.nortaria.android.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import com.nortaria.android.testing.Library;
import com.nortaria.android.testing.Ticking;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * NATIVE graphics mode makes bitmaps hold real pixels, so getPixel can tell the cropped picture
 * from the original.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DialogPhotoSelectorTest {

    private Library mLib;
    /**
     * Set by the selector's callback; null until a photo has been handed over.
     */
    private Bitmap mPicked;

    @Before
    public void setUp() throws Exception {
        mLib = Library.open();
        // FileProvider keeps the paths of the first app it served (an earlier test's cache directory).
        java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        // A crop app is installed.
        shadowOf(mLib.home.getPackageManager()).addActivityIfNotPresent(new ComponentName("org.example.crop", "org.example.crop.Crop"));
        shadowOf(mLib.home.getPackageManager()).addIntentFilterForActivity(new ComponentName("org.example.crop", "org.example.crop.Crop"),
                filter("com.android.camera.action.CROP"));
        // Asks for a 400 by 400 output at a 1:1 aspect; the crop step checks aspectX and writes a
        // picture of that size.
        DialogPhotoSelector.newInstance(400, 400, 1, 1, bitmap -> mPicked = bitmap)
                .show(mLib.home.getSupportFragmentManager(), "photo");
        // Lets the dialog show before choose reads the latest dialog.
        mLib.settle();
    }

    @Test
    public void aGalleryPhotoIsCroppedAndHandedToTheCaller() throws Exception {
        // In the chooser's order item 0 is the camera, item 1 the gallery and item 2 the Facebook
        // path.
        choose(1);
        ShadowActivity.IntentForResult gallery = shadowOf(mLib.home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        File photo = new File(mLib.home.getCacheDir(), "gallery.png");
        // The original is red 800 by 600, so a red centre after cropping would mean the uncropped
        // photo was passed on.
        write(Uri.fromFile(photo), Color.RED, 800, 600);
        // The gallery result carries the file URI as its data, as a picker returns it.
        shadowOf(mLib.home).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        crop(Color.BLUE);
        assertNotNull("picked", mPicked);
        int pixel = mPicked.getPixel(mPicked.getWidth() / 2, mPicked.getHeight() / 2);
        // The centre pixel must be blue from the crop output, with almost no red left from the
        // original.
        assertTrue("the cropped picture, not the original: " + Integer.toHexString(pixel), Color.blue(pixel) > 240 && Color.red(pixel) < 16);
    }

    @Test
    public void aCameraPhotoIsCroppedAndHandedToTheCaller() throws Exception {
        // The host's media store holds audio only, so the copy into the gallery stays off.
        android.preference.PreferenceManager.getDefaultSharedPreferences(mLib.home).edit()
                .putBoolean(mLib.home.getString(com.nortaria.android.R.string.setting_key_savephoto), false).commit();
        choose(0);
        ShadowActivity.IntentForResult camera = shadowOf(mLib.home).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera writes to the output URI the capture intent named and its result carries no
        // data, so the selector has to find the photo at that URI.
        write((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), Color.RED, 800, 600);
        shadowOf(mLib.home).receiveResult(camera.intent, Activity.RESULT_OK, null);

        crop(Color.GREEN);
        assertNotNull("picked", mPicked);
    }

    @Test
    public void theFacebookPathRunsUpToTheFacebookLogin() {
        choose(2);
        DialogPhotoSelector selector = (DialogPhotoSelector) mLib.home.getSupportFragmentManager().findFragmentByTag("photo");
        // Runs the child transaction now so the Facebook dialog can be found by its tag.
        selector.getChildFragmentManager().executePendingTransactions();
        assertTrue(selector.getChildFragmentManager().findFragmentByTag("facebook_photo_dialog")
                instanceof com.nortaria.android.fragment.facebook.FacebookPhotoDialog);
    }

    private void choose(int item) {
        // The chooser is the newest dialog Robolectric recorded.
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(chooser).clickOnItem(item);
    }

    /** Acts as the crop app: writes a square picture where it is told and answers OK. */
    private void crop(int color) throws Exception {
        ShadowActivity.IntentForResult crop = shadowOf(mLib.home).getNextStartedActivityForResult();
        assertNotNull("no crop started", crop);
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(1, crop.intent.getIntExtra("aspectX", 0));
        // The crop output is a 400 by 400 square in the given colour, written to the URI the
        // request named.
        write((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), color, 400, 400);
        shadowOf(mLib.home).receiveResult(crop.intent, Activity.RESULT_OK, null);
        // Waits until the callback has set mPicked.
        Ticking.until("photo handed over", () -> mPicked != null);
    }

    private void write(Uri uri, int color, int w, int h) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        // file: URIs are written straight to their path; any other scheme, such as a FileProvider
        // content URI, goes through the content resolver.
        OutputStream out = "file".equals(uri.getScheme()) ? new FileOutputStream(uri.getPath())
                : mLib.home.getContentResolver().openOutputStream(uri);
        // PNG is lossless and ignores the quality value, so the pixels read back exactly.
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    private static IntentFilter filter(String action) {
        IntentFilter f = new IntentFilter(action);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            f.addDataType("image/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // The MIME type is fixed, so the checked exception is rethrown as an AssertionError
            // rather than declared.
            throw new AssertionError(e);
        }
        return f;
    }
}
