package com.nortaria.android.controller.music;

import com.nortaria.android.R;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.host.HostMedia;
import com.nortaria.android.host.WavFiles;
import com.nortaria.android.lib.http.HttpJob;
import com.nortaria.android.lib.http.HttpRequest;
import com.nortaria.android.lib.http.SerializedHttpPool;
import com.nortaria.android.models.response.MusicRegisterResponse;
import com.nortaria.android.models.response.UserSignInResponse;
import com.nortaria.android.testing.Accounts;
import com.nortaria.android.testing.Backend;
import com.nortaria.android.testing.HomeScreen;
import com.nortaria.android.testing.Launcher;
import com.nortaria.android.testing.Playback;
import com.nortaria.android.testing.Reply;
import com.nortaria.android.testing.Wait;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;

/**
 * Now playing with the backend replacement: the playing song is matched with the one a member
 * registered, its like and comment counts show on the expanded panel, and the app reports what
 * the signed-in member plays (the first report of a song may go out before the match, so it is
 * read back by member first, and by song once the match is in).
 */
@RunWith(RobolectricTestRunner.class)
public class NowPlayingTest {

    private Playback mPlayback;
    private HomeScreen mScreen;

    @Before
    public void setUp() throws Exception {
        mPlayback = Playback.start();
        Backend.start();
        // the app's singletons for uploads outlive a test in this JVM: start them afresh
        SerializedHttpPool.httpPool = null;
        Field controller = CurrentMusicUpdateController.class.getDeclaredField("mInstance");
        controller.setAccessible(true);
        controller.set(null, null);
    }

    @After
    public void tearDown() {
        if (mScreen != null) {
            mScreen.close();
        }
    }

    @Test
    public void thePlayingSongShowsItsCountsAndIsReported() throws Exception {
        String artist = "Tide " + System.nanoTime();
        long song = HostMedia.addSong(mPlayback.app, WavFiles.write(new File(HostMedia.musicDirectory(), "harbour_lights.wav"), 120000, 392),
                "Harbour Lights", artist, "Quay", 1, 2019);

        // another member registered the song, likes it and comments on it
        Accounts.register("Noor", Accounts.newEmail("noor"));
        Reply<MusicRegisterResponse> added = new Reply<>();
        new HttpRequest<MusicRegisterResponse>(Accounts.url(R.string.url_music_add), MusicRegisterResponse.class, added)
                .addParam("local_id", "7").addParam("title", "Harbour Lights").addParam("artist", artist)
                .addParam("album", "Quay").addParam("year", "2019").addParam("lyrics", "")
                .addParam("filename", "other_copy").addParam("filesize", "1").post(true);
        String musicId = String.valueOf(added.await("song registered").getRemoteSongId());
        send(R.string.url_music_like, null, "music_id", musicId, "like", "Y");
        send(R.string.url_music_comment_add, false, "music_id", musicId, "comment", "Lovely");

        // this member is signed in on the device
        UserSignInResponse me = Accounts.register("Lea", Accounts.newEmail("lea"));
        // the queue the app comes back to holds the song, which Home loads at its start: she plays it
        // at once, and both loads of the song end before the screen takes in either
        MusicUtils.sService.open(new long[]{song}, 0);
        User.setLogin(me.getMemIdx(), "E");
        mScreen = HomeScreen.open(mPlayback, home -> {
            home.findViewById(R.id.btnPanelPlayStop).performClick();
            try {
                Thread.sleep(600);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        ((SlidingUpPanelLayout) mScreen.home.findViewById(R.id.sliding_layout)).setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        Launcher.settle(mScreen.home);
        Wait.until("counts on the panel", () -> mScreen.home.findViewById(R.id.btnLike).isShown()
                && "1".equals(mScreen.text(R.id.btnLike)) && "1".equals(mScreen.text(R.id.btnComment)));

        // the report of what Lea plays reaches the backend: her recently played list
        String lea = String.valueOf(me.getMemIdx());
        Wait.until("now playing reported", () -> send(R.string.url_user_recentmusic, null, "mem_idx", lea)
                .getJSONArray("list").length() == 1);
        JSONObject played = send(R.string.url_user_recentmusic, null, "mem_idx", lea).getJSONArray("list").getJSONObject(0);
        assertEquals("Harbour Lights", played.getString("title"));
        assertEquals(artist, played.getString("artist"));

        // once matched, Lea pauses and plays on: the reports carry the registered song
        ((SlidingUpPanelLayout) mScreen.home.findViewById(R.id.sliding_layout)).setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        Launcher.settle(mScreen.home);
        mScreen.click(R.id.btnPanelPlayStop);
        mScreen.click(R.id.btnPanelPlayStop);
        Wait.until("the song reported", () -> {
            Playback.advance(100);   // the report goes out a second after the song's info is in
            return musicId.equals(send(R.string.url_user_recentmusic, null, "mem_idx", lea)
                    .getJSONArray("list").getJSONObject(0).optString("music_id"));
        });
        JSONObject listener = send(R.string.url_music_recent_listener, null, "music_id", musicId).getJSONArray("list").getJSONObject(0);
        assertEquals(lea, listener.optString("mem_idx"));
    }

    @Test
    public void aReportQueuedByAnotherReportsHandlerGoesOutAfterItAndTheFirstGoesOutOnce() {
        User.setLogin(Accounts.register("Ida", Accounts.newEmail("ida")).getMemIdx(), "E");
        String url = Accounts.url(R.string.url_user_recentmusic);
        AtomicInteger firstHandled = new AtomicInteger();
        Reply<JSONObject> second = new Reply<>();
        SerializedHttpPool.getInstance().addJob(new HttpJob(url, HttpJob.HttpMethod.GET, new HttpRequest.RequestListener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject root) {
                if (firstHandled.incrementAndGet() == 1) {
                    SerializedHttpPool.getInstance().addJob(new HttpJob(url, HttpJob.HttpMethod.GET, second, null, 5L, false));
                }
            }

            @Override
            public void onFailed() {
                firstHandled.incrementAndGet();
            }
        }, null, 5L, false));

        second.await("the queued report");
        assertEquals(1, firstHandled.get());
    }

    /** Sends the request as the app does (GET, or POST multipart / form) and waits for its reply. */
    private static JSONObject send(int url, Boolean multipart, String... params) {
        Reply<JSONObject> reply = new Reply<>();
        HttpRequest<JSONObject> request = new HttpRequest<>(Accounts.url(url), JSONObject.class, reply);
        for (int i = 0; i < params.length; i += 2) {
            request.addParam(params[i], params[i + 1]);
        }
        if (multipart == null) {
            request.get();
        } else {
            request.post(multipart);
        }
        return reply.await("backend reply");
    }
}
