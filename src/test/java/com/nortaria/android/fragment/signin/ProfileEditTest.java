/*
 * Checks how the signed-in member edits their profile from Home's side menu. setUp prepares media
 * hosting and sample songs, registers a member, clears the registration session and signs in
 * through the launcher, so Home opens with a session the app got itself. mHome and mMember are
 * shared by every test. openProfile taps the menu's profile row and returns the register dialog's
 * view once it has loaded the email. Each test edits that form, presses register and then checks
 * User, the menu row and the user info the backend stores.
 */
package com.nortaria.android.fragment.signin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.nortaria.android.R;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.fragment.FragmentLeftMenu;
import com.nortaria.android.host.HostMedia;
import com.nortaria.android.lib.http.HttpRequest;
import com.nortaria.android.testing.Accounts;
import com.nortaria.android.testing.Backend;
import com.nortaria.android.testing.Drawer;
import com.nortaria.android.testing.FileProviderPaths;
import com.nortaria.android.testing.FreshApp;
import com.nortaria.android.testing.Launcher;
import com.nortaria.android.testing.Reply;
import com.nortaria.android.testing.Ticking;
import com.nortaria.android.testing.Wait;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The profile a member edits from the menu's profile row: the backend replacement keeps the
 * change and the menu shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileEditTest {

    /**
     * Home activity reached after signing in; every dialog in these tests is looked up in its
     * fragment manager.
     */
    private HomeActivity mHome;
    /**
     * mem_idx the backend gave the registered member, used to ask the backend for its stored info.
     */
    private long mMember;

    @Before
    public void setUp() throws Exception {
        FreshApp.reset();
        Backend.start();
        FileProviderPaths.forget();
        Application app = RuntimeEnvironment.getApplication();
        // Media hosting, the sample songs and the playback service are ready before Home is
        // launched below.
        HostMedia.install();
        HostMedia.addSampleSongs(app);
        HostMedia.bindPlaybackService(app);
        String email = Accounts.newEmail("wen");
        mMember = Accounts.register("Wen", email).getMemIdx();
        ((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
        FragmentActivity launcher = Launcher.launch(app);
        Launcher.signIn(launcher, email, Accounts.PASSWORD);
        mHome = Launcher.followToHome(launcher);
        Launcher.settle(mHome);
    }

    @Test
    public void aNewNameIsKeptByTheBackendAndShownInTheMenu() throws Exception {
        View form = openProfile();
        ((EditText) form.findViewById(R.id.txtName)).setText("Wen Li");
        form.findViewById(R.id.btnRegister).performClick();
        // The register dialog goes away once the save has gone through, so its absence marks that
        // the save is done.
        Wait.until("saved", () -> Launcher.dialog(mHome, "register") == null);

        assertEquals("Wen Li", User.getUserName());
        // Drawer.profileLabel reads the text of the menu's profile row, showing that the new name
        // reached the menu.
        assertEquals("Wen Li", Drawer.profileLabel(mHome));
        Reply<JSONObject> info = new Reply<>();
        // The backend's stored info is read with a separate request, so this check does not depend
        // on the name the app keeps.
        new HttpRequest<JSONObject>(Accounts.url(R.string.url_user_info), JSONObject.class, info)
                .addParam("mem_idx", String.valueOf(mMember)).get();
        assertEquals("Wen Li", info.await("user info").getJSONObject("data").getString("mem_name"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aNewPhotoFromTheGalleryIsKeptByTheBackendAndShownInTheMenu() throws Exception {
        View form = openProfile();
        form.findViewById(R.id.picView).performClick();
        Launcher.settle(mHome);
        // The photo picker shows a list dialog; item 1 is the one that opens the gallery, as the
        // GET_CONTENT action of the next started intent confirms.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult gallery = shadowOf(mHome).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        // the gallery hands back a content Uri; no crop app is installed, so the picture is used as read
        File picture = new File(mHome.getCacheDir(), "me.png");
        // A large picture that is red all over, so any pixel sampled later is red however the
        // image is resized.
        Bitmap red = Bitmap.createBitmap(1600, 1600, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (OutputStream out = new FileOutputStream(picture)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Served through the app's FileProvider under the .provider authority, so the result
        // carries a content Uri as a gallery would.
        Uri content = FileProvider.getUriForFile(mHome, mHome.getPackageName() + ".provider", picture);
        // Hands the picked image back to the activity as the gallery's result for the request it
        // started.
        shadowOf(mHome).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(content));
        Wait.until("photo picked", () -> Launcher.dialog(mHome, "photoselector") == null);

        form.findViewById(R.id.btnRegister).performClick();
        Wait.until("saved", () -> Launcher.dialog(mHome, "register") == null);
        Reply<JSONObject> info = new Reply<>();
        new HttpRequest<JSONObject>(Accounts.url(R.string.url_user_info), JSONObject.class, info)
                .addParam("mem_idx", String.valueOf(mMember)).get();
        // mem_photo is the URL of the stored picture, and the app's User must hold the same URL.
        String photo = info.await("user info").getJSONObject("data").getString("mem_photo");
        assertEquals(photo, User.getPhoto());
        Bitmap stored;
        // Downloads the stored picture and checks that a pixel near the middle is mostly red; the
        // pixel's hex value is the failure message.
        try (InputStream in = new URL(photo).openStream()) {
            stored = BitmapFactory.decodeStream(in);
        }
        assertTrue(Integer.toHexString(stored.getPixel(512, 512)), Color.red(stored.getPixel(512, 512)) > 200);
        // the menu's profile row shows the new picture
        ImageView icon = (ImageView) Drawer.row(mHome, FragmentLeftMenu.POS_MY_PROFILE).findViewById(R.id.row_icon);
        // The menu loads the picture asynchronously, so Ticking.until retries until the row's
        // drawable is a bitmap with a red centre; any drawable that is not a BitmapDrawable counts
        // as not loaded yet.
        Ticking.until("menu photo", () -> {
            if (!(icon.getDrawable() instanceof BitmapDrawable)) {
                return false;
            }
            Bitmap shown = ((BitmapDrawable) icon.getDrawable()).getBitmap();
            return Color.red(shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2)) > 200;
        });
    }

    @Test
    public void anEmptyNameIsAskedForAndNothingChanges() {
        View form = openProfile();
        ((EditText) form.findViewById(R.id.txtName)).setText("  ");
        form.findViewById(R.id.btnRegister).performClick();
        // The input_username toast shows during the click itself, so it can be checked without
        // waiting.
        assertEquals(mHome.getString(R.string.input_username), ShadowToast.getTextOfLatestToast());
        // A short idle gives any request time to run before the test shows the dialog stayed open
        // and the name did not change.
        Wait.idleFor(200);
        assertTrue(Launcher.dialog(mHome, "register").isAdded());
        assertEquals("Wen", User.getUserName());
    }

    /** Taps the menu's profile row and waits for the dialog to show the member's details. */
    private View openProfile() {
        Drawer.choose(mHome, FragmentLeftMenu.POS_MY_PROFILE);
        // The email field fills only when the member's details arrive, so a non-empty email marks
        // the load as done.
        Wait.until("profile loaded", () -> Launcher.dialog(mHome, "register") != null
                && !((EditText) Launcher.dialog(mHome, "register").getView().findViewById(R.id.txtEmail)).getText().toString().isEmpty());
        return Launcher.dialog(mHome, "register").getView();
    }
}
