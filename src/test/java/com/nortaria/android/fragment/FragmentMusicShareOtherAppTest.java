/*
 * Follows a shared song from link to stream: FragmentMusicShareOtherApp asks the backend for a
 * link, the send button wraps it in a share chooser, the link's page is fetched over HTTP, and a
 * webshare push is fed to GcmIntentService. That service starts the Background service, which the
 * test runs by hand because Robolectric only records service starts. A separate thread then pulls
 * the relay stream, and its bytes must equal the song file in the media store.
 */
package com.nortaria.android.fragment;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.widget.TextView;

import com.nortaria.android.R;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.controller.gcm.GcmIntentService;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.host.HostMedia;
import com.nortaria.android.service.Background;
import com.nortaria.android.testing.Accounts;
import com.nortaria.android.testing.Backend;
import com.nortaria.android.testing.FreshApp;
import com.nortaria.android.testing.Launcher;
import com.nortaria.android.testing.Wait;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Scanner;
import java.util.concurrent.FutureTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A song shared as a web link: the backend replacement makes the link, a share chooser offers it,
 * and when the link is opened (the "webshare" push, handed to the service as the GCM receiver
 * hands it) the background service uploads the song through the stream relay the page plays from.
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentMusicShareOtherAppTest {

    @Test
    public void sharedLinkIsOfferedAndOpeningItStreamsTheSongFileThroughTheRelay() throws Exception {
        FreshApp.reset();
        Backend.start();
        Application app = RuntimeEnvironment.getApplication();
        // Storage permissions are granted up front so the app can read the song file.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HostMedia.install();
        // The first sample song is the one shared, titled First Light.
        long song = HostMedia.addSampleSongs(app)[0];
        String email = Accounts.newEmail("ara");
        long ara = Accounts.register("Ara", email).getMemIdx();
        Accounts.signIn(email, Accounts.PASSWORD);
        // Marks the registered member as logged in on the app side; the sign-in above runs through
        // the Accounts helper.
        User.setLogin(ara, "E");

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Launcher.settle(home);
        // as the player, queue and friend-selector share actions open it
        home.addContentFragment(FragmentMusicShareOtherApp.newInstance(song), "share_link");
        // The link view is filled asynchronously, so its text is polled until it holds the share
        // address.
        TextView link = (TextView) home.getFragment("share_link").getView().findViewById(R.id.txtShareLink);
        Wait.until("link made", () -> link.getText().toString().startsWith("http://127.0.0.1:8090/webshare?key="));
        String url = link.getText().toString();
        home.getFragment("share_link").getView().findViewById(R.id.btnSendLink).performClick();
        Launcher.settle(home);
        // The send button starts a chooser, with the actual send intent inside EXTRA_INTENT.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The share text must end with a blank line and then the link.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).endsWith("\n\n" + url));

        // someone opens the link: the page names the song and plays the relay stream
        String page = text(url);
        assertTrue(page, page.contains("<h1>First Light</h1>"));
        // The key is everything after "key=", skipping the 4 characters of that marker.
        String key = url.substring(url.indexOf("key=") + 4);
        // Built as the GCM receiver delivers it: kind noti, with a JSON data string of type
        // webshare whose own data holds the key and the song id.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(app, GcmIntentService.class)
                .putExtra("kind", "noti")
                .putExtra("data", new JSONObject().put("type", "webshare")
                        .put("data", new JSONObject().put("key", key).put("song_id", song)).toString());
        // Drains the starts recorded so far, so the next one seen comes from the push.
        while (shadowOf(app).getNextStartedService() != null) {
            // the Home screen's own starts, gone before the push
        }
        // Runs one command on the service directly; the Background start it makes is only
        // recorded.
        Robolectric.buildService(GcmIntentService.class, push).create().startCommand(0, 1);
        // The push is handled asynchronously, so the test waits until a start is recorded.
        Wait.until("background command", () -> shadowOf(app).peekNextStartedService() != null);
        Intent command = shadowOf(app).getNextStartedService();
        assertEquals(Background.class.getName(), command.getComponent().getClassName());
        // Runs the recorded command so the upload to the relay begins.
        Robolectric.buildService(Background.class, command).create().startCommand(0, 1);

        // the page's player pulls the stream while the app runs on
        FutureTask<byte[]> listener = new FutureTask<>(() -> bytes("http://127.0.0.1:8090/stream_receive?key=" + key + "&mem_idx=0"));
        new Thread(listener).start();
        Wait.until("streamed", listener::isDone);
        // The streamed bytes must match the file at the media store path byte for byte.
        assertTrue(Arrays.equals(Files.readAllBytes(Paths.get(path(app, song))), listener.get()));
    }

    private static String path(Application app, long song) {
        // Looks up the DATA path of the song by id; try-with-resources closes the cursor.
        try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.DATA}, MediaStore.Audio.Media._ID + "=?", new String[]{String.valueOf(song)}, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    private static String text(String url) throws Exception {
        // The \A delimiter makes the Scanner return the whole stream as one token.
        try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.next();
        }
    }

    private static byte[] bytes(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // A 15 second read timeout makes a stalled stream fail the read instead of hanging the
        // test.
        c.setReadTimeout(15000);
        assertEquals(200, c.getResponseCode());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] buf = new byte[8192];
            int n;
            // read returns -1 at end of stream, which ends the loop.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
        return out.toByteArray();
    }
}
