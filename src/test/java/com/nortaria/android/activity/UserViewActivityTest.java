/*
 * Robolectric tests that drive member profiles and the story photo viewer against a backend
 * replacement, with two members joined afresh for each test. Each test signs in with signInAs,
 * which sets both the Social actor and the User login, and then opens a profile with profile(),
 * which waits until the name is filled in. tab() selects a tab by the fragment type wanted and
 * returns that fragment from the support fragment manager. titles() and assertShowsEmpty() then
 * wait on that fragment's adapter and views. write(), download() and imageFilter() stand in for
 * the gallery, the crop app and the stored cover, so the cover flow runs without real apps.
 */
package com.nortaria.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortaria.android.R;
import com.nortaria.android.SharyApplication;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.fragment.base.RecyclerViewFragmentBase;
import com.nortaria.android.fragment.userview.FragmentUserFavoriteSongs;
import com.nortaria.android.fragment.userview.FragmentUserRecentSong;
import com.nortaria.android.fragment.userview.FragmentUserStory;
import com.nortaria.android.lib.http.HttpRequest;
import com.nortaria.android.models.response.SimpleResponse;
import com.nortaria.android.testing.Accounts;
import com.nortaria.android.testing.Backend;
import com.nortaria.android.testing.FileProviderPaths;
import com.nortaria.android.testing.FreshApp;
import com.nortaria.android.testing.Reply;
import com.nortaria.android.testing.Social;
import com.nortaria.android.testing.Ticking;
import com.nortaria.android.testing.Wait;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A member's profile: the tabs list what the backend holds for that member, the own cover photo is
 * changed through the photo selector, and a story photo opened in the viewer can be shared.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserViewActivityTest {

    /**
     * Recreated in setUp for every test, so content seeded in one test never shows in another.
     */
    private Social.Member mAra;
    private Social.Member mBom;

    @Before
    public void setUp() {
        // The app and backend are reset before any member joins, so both members start on an empty
        // backend.
        FreshApp.reset();
        Backend.start();
        FileProviderPaths.forget();
        mAra = Social.join("Ara");
        mBom = Social.join("Bom");
    }

    @Test
    public void tabsListTheMembersRecentSongsStoriesAndFavourites() {
        // Bom's data is seeded straight through the backend URLs rather than the UI: one current
        // song, one favourite and one text story.
        Social.actAs(mBom);
        Social.get(R.string.url_music_update_current, "id", 7, "music_id", -1, "title", "Salt Road",
                "artist", "Ada Harbor", "isplaying", "Y", "duration", 180000, "position", 0);
        Social.get(R.string.url_music_favorite_add, "local_id", 9, "music_id", -1, "title", "Low Tide", "artist", "Mara Lind");
        Social.postStory("bom was here");

        // Ara views Bom's profile, so the tabs show another member's content.
        signInAs(mAra);
        UserViewActivity bom = profile(mBom.idx);
        // singletonList asserts the exact row texts, so a duplicate or extra row would fail the
        // test, not just a missing one.
        assertEquals(Collections.singletonList("Salt Road"), titles(tab(bom, FragmentUserRecentSong.class), R.id.txtTitle));
        assertEquals(Collections.singletonList("Low Tide"), titles(tab(bom, FragmentUserFavoriteSongs.class), R.id.txtTitle));
        // newest first: the text story (the story the favourite made follows)
        assertEquals("bom was here", titles(tab(bom, FragmentUserStory.class), R.id.txtLabel3).get(0));

        // Ara's own profile: nothing played, posted or liked, each tab says so
        UserViewActivity ara = profile(mAra.idx);
        // Each empty tab must show its own message and hold no items; the message is looked up per
        // fragment with getString.
        assertShowsEmpty(tab(ara, FragmentUserRecentSong.class), R.string.empty_user_recent_songs);
        assertShowsEmpty(tab(ara, FragmentUserStory.class), R.string.empty_user_story);
        assertShowsEmpty(tab(ara, FragmentUserFavoriteSongs.class), R.string.empty_user_favorite_songs);
    }

    @Test
    public void ownCoverChangedFromTheGalleryIsStoredOnTheBackend() throws Exception {
        signInAs(mAra);
        UserViewActivity ara = profile(mAra.idx);
        // a crop app is installed
        ComponentName crop = new ComponentName("org.example.crop", "org.example.crop.Crop");
        shadowOf(ara.getPackageManager()).addActivityIfNotPresent(crop);
        shadowOf(ara.getPackageManager()).addIntentFilterForActivity(crop, imageFilter("com.android.camera.action.CROP"));

        ara.findViewById(R.id.btnEditCover).performClick();
        Wait.idleFor(100);
        // Item 1 of the chooser dialog is the gallery; the next assertion proves it by the
        // ACTION_GET_CONTENT action.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult gallery = shadowOf(ara).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        // the gallery answers with a content Uri of a picture
        File picture = new File(ara.getCacheDir(), "beach.png");
        // Uri.fromFile gives a file scheme, so write() uses a FileOutputStream here. The 900x600
        // red source differs in size and colour from the crop result checked later.
        write(Uri.fromFile(picture), Color.RED, 900, 600);
        // The authority is the package name plus ".provider"; the app receives a content Uri, as
        // from a real gallery.
        Uri content = FileProvider.getUriForFile(ara, ara.getPackageName() + ".provider", picture);
        shadowOf(ara).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(content));

        // the crop app is asked for 3:2 and writes its result where it is told
        ShadowActivity.IntentForResult cropping = shadowOf(ara).getNextStartedActivityForResult();
        assertNotNull("no crop started", cropping);
        // The crop request must carry aspectX 3 and aspectY 2; the fake crop then writes 600x400,
        // which is that 3:2 ratio.
        assertEquals(3, cropping.intent.getIntExtra("aspectX", 0));
        assertEquals(2, cropping.intent.getIntExtra("aspectY", 0));
        // The output Uri may be file or content; write() handles both schemes.
        write((Uri) cropping.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), Color.BLUE, 600, 400);
        // The crop result carries no data Intent, because the picture is already at EXTRA_OUTPUT.
        shadowOf(ara).receiveResult(cropping.intent, Activity.RESULT_OK, null);

        // Polls the member info until cover_photo is non-empty, since the upload finishes
        // asynchronously.
        Wait.until("cover stored", () -> !Social.get(R.string.url_user_info, "mem_idx", mAra.idx)
                .getJSONObject("data").optString("cover_photo").isEmpty());
        String cover = Social.get(R.string.url_user_info, "mem_idx", mAra.idx).getJSONObject("data").getString("cover_photo");
        Bitmap stored = download(cover);
        // Width 600 and a blue pixel at (300,200), the centre of 600x400, prove that the stored
        // cover is the crop output and not the 900x600 red original.
        assertEquals(600, stored.getWidth());
        int pixel = stored.getPixel(300, 200);
        assertTrue("the cropped picture: " + Integer.toHexString(pixel), Color.blue(pixel) > 200 && Color.red(pixel) < 50);
        // The cover counts as shown once picView1 holds a BitmapDrawable.
        Wait.until("cover shown", () -> ((ImageView) ara.findViewById(R.id.picView1)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void aStoryPhotoOpenedInTheViewerCanBeShared() throws Exception {
        signInAs(mBom);
        // A 320x240 green bitmap, so the shared file can later be told apart by its size and
        // colour.
        Bitmap photo = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GREEN);
        Reply<SimpleResponse> reply = new Reply<>();
        new HttpRequest<SimpleResponse>(Accounts.url(R.string.url_newsfeed_add), SimpleResponse.class, reply)
                .addParam("message", "sunset").addParam("attach_type", "photo").addParam("attach_data", "")
                .attachImage("file", photo, true).post(true);
        // Waits for the post to finish before reading the feed back.
        reply.await("photo story");
        // The first entry of Bom's newsfeed list is taken as the story just posted.
        String feed = Social.get(R.string.url_user_newsfeed, "mem_idx", mBom.idx).getJSONArray("list").getJSONObject(0).getString("feed_id");

        // The viewer runs as Ara, so she opens a story that someone else posted.
        signInAs(mAra);
        Intent open = new Intent(SharyApplication.getContext(), NewsFeedViewActivity.class).putExtra("feed_id", feed);
        NewsFeedViewActivity story = Robolectric.buildActivity(NewsFeedViewActivity.class, open).setup().get();
        Wait.until("story shown", () -> story.findViewById(R.id.picView2) != null);
        story.findViewById(R.id.picView2).performClick();
        // The intent started by the click is reused to build the viewer, so the viewer gets the
        // same extras the app passed.
        Intent zoom = shadowOf(story).getNextStartedActivity();
        assertEquals(PhotoZoomActivity.class.getName(), zoom.getComponent().getClassName());

        PhotoZoomActivity viewer = Robolectric.buildActivity(PhotoZoomActivity.class, zoom).setup().get();
        ImageView image = (ImageView) viewer.findViewById(R.id.image);
        Ticking.until("photo loaded", () -> image.getDrawable() instanceof BitmapDrawable);
        viewer.findViewById(R.id.btnShare).performClick();
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        // The SEND intent is wrapped in a chooser and read back from EXTRA_INTENT.
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // handed out through the app's FileProvider with read access (a file:// Uri would be refused)
        assertEquals("content", stream.getScheme());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Bitmap shared;
        // The stream is read through the viewer's ContentResolver, so the shared Uri must actually
        // resolve. A width of 320 and a green centre at (160,120) show it is the posted photo.
        try (InputStream in = viewer.getContentResolver().openInputStream(stream)) {
            shared = BitmapFactory.decodeStream(in);
        }
        assertEquals(320, shared.getWidth());
        assertTrue(Color.green(shared.getPixel(160, 120)) > 200);
    }

    @Test
    public void aProfileTheUserComesBackToKeepsItsOwnMember() {
        signInAs(mAra);
        Intent intent = new Intent(SharyApplication.getContext(), UserViewActivity.class).putExtra("mem_idx", mAra.idx);
        // The ActivityController is kept so the lifecycle of Ara's profile can be driven by hand.
        ActivityController<UserViewActivity> ara = Robolectric.buildActivity(UserViewActivity.class, intent).setup();
        TextView name = (TextView) ara.get().findViewById(R.id.txtName);
        Wait.until("own profile", () -> name.getText().length() > 0);
        // Pausing and stopping first matches another activity covering this one before Bom's
        // profile opens.
        ara.pause().stop();
        profile(mBom.idx);

        // back from Bom's profile, Ara's reloads and is the one in front again
        ara.restart().start().resume();
        Wait.idleFor(100);
        // currentViewMemIdx is static and so shared by every UserViewActivity; the resumed profile
        // must name Ara in it again.
        assertEquals(mAra.idx, UserViewActivity.currentViewMemIdx);
        // The visible cover edit button shows that the activity treats the profile as the
        // signed-in member's own.
        assertEquals(android.view.View.VISIBLE, ara.get().findViewById(R.id.btnEditCover).getVisibility());
    }

    /**
     * Both are needed: the Social calls act as the member, and the app reads its login from User.
     */
    private static void signInAs(Social.Member m) {
        Social.actAs(m);
        User.setLogin(m.idx, "E");
    }

    /**
     * Each call builds a new, resumed activity. A non-empty txtName is taken as the sign that the
     * profile data has loaded.
     */
    private static UserViewActivity profile(long memIdx) {
        Intent intent = new Intent(SharyApplication.getContext(), UserViewActivity.class).putExtra("mem_idx", memIdx);
        UserViewActivity activity = Robolectric.buildActivity(UserViewActivity.class, intent).setup().get();
        TextView name = (TextView) activity.findViewById(R.id.txtName);
        Wait.until("profile " + memIdx, () -> name.getText().length() > 0);
        return activity;
    }

    /** Taps the profile's tab showing the list of that type and returns the list. */
    private static <F extends RecyclerViewFragmentBase> F tab(UserViewActivity profile, Class<F> type) {
        // Recent songs is at 0 and stories at 1; any other type maps to 2. For example,
        // FragmentUserFavoriteSongs falls through to 2, so a new fragment type would land there
        // too unless it is added here.
        int position = type == FragmentUserRecentSong.class ? 0 : type == FragmentUserStory.class ? 1 : 2;
        TabLayout tabs = (TabLayout) profile.findViewById(R.id.tabLayout);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(position).performClick();
        Wait.idleFor(50);
        // Returns the first attached fragment of the type, and fails the test if none is attached.
        for (Fragment f : profile.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no tab " + type.getSimpleName());
    }

    /** The texts of the rows once the tab has loaded something. */
    private static java.util.List<String> titles(RecyclerViewFragmentBase tab, int id) {
        // Needs a non-null adapter, at least one item and at least one laid-out row. An empty tab
        // therefore times out here, and assertShowsEmpty is used for empty tabs instead.
        Wait.until(tab.getClass().getSimpleName() + " rows", () -> tab.getAdapter() != null && tab.getAdapter().getItemCount() > 0
                && tab.getRecyclerView().getChildCount() > 0);
        RecyclerView list = tab.getRecyclerView();
        return Social.texts(list, id);
    }

    private static void assertShowsEmpty(RecyclerViewFragmentBase tab, int message) {
        String text = tab.getString(message);
        // getView is null until the fragment's view is created, so it is checked before the tree
        // is searched.
        Wait.until(text, () -> tab.getView() != null && shows(tab.getView(), text));
        assertEquals(0, tab.getAdapter().getItemCount());
    }

    /**
     * A depth-first search for a TextView with exactly this text. Only the matching view's own
     * visibility is checked, not that of its parents.
     */
    private static boolean shows(android.view.View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.getVisibility() == android.view.View.VISIBLE) {
            return true;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                if (shows(((android.view.ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * BitmapFactory.decodeStream returns null if the bytes are not an image, so a null here means
     * the URL did not serve a picture.
     */
    private static Bitmap download(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /**
     * Writes a solid w x h PNG of one colour. File Uris are opened directly and every other scheme
     * goes through the app's ContentResolver. The quality value is ignored for PNG.
     */
    private static void write(Uri uri, int color, int w, int h) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        OutputStream out = "file".equals(uri.getScheme()) ? new FileOutputStream(uri.getPath())
                : SharyApplication.getContext().getContentResolver().openOutputStream(uri);
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    /**
     * CATEGORY_DEFAULT is needed for an implicit startActivity to match the filter. The checked
     * MIME exception is rethrown as an AssertionError.
     */
    private static IntentFilter imageFilter(String action) {
        IntentFilter f = new IntentFilter(action);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            f.addDataType("image/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        return f;
    }
}
