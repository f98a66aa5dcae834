package com.nortaria.android.controller.chat.share;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.nortaria.android.R;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.controller.chat.ChatMessageSyncController;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.controller.music.LocalMusicInfoController;
import com.nortaria.android.models.LocalMusic;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.controller.task.Database;
import com.nortaria.android.dao.ChatStore;
import com.nortaria.android.fragment.chat.ChatRoomFragment;
import com.nortaria.android.fragment.friendmanage.FragmentFriendSelector;
import com.nortaria.android.lib.http.HttpRequest;
import com.nortaria.android.models.chat.ChatRoom;
import com.nortaria.android.service.Background;
import com.nortaria.android.testing.Accounts;
import com.nortaria.android.testing.Backend;
import com.nortaria.android.testing.HomeScreen;
import com.nortaria.android.testing.Launcher;
import com.nortaria.android.testing.Reply;
import com.nortaria.android.testing.Wait;
import com.nortaria.android.utils.NaviUtils;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Listen together. Both members live in this one process and MusicShareController holds both roles
 * at once, so each side runs through the app's own classes in turn: the friend accepts and plays
 * the relay stream, then the sharer's device takes the accept and streams the file through the
 * relay while playing it.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicShareControllerTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final List<ShadowMediaPlayer> mPlayers = new ArrayList<>();
    private HomeScreen mAra;
    private HomeActivity mBom;
    private long mAraIdx;
    private long mBomIdx;
    private String mAraEmail;
    private String mBomEmail;

    @After
    public void tearDown() {
        MusicShareController.getInstance().stop();
        ShadowMediaPlayer.setCreateListener(null);
        ShadowMediaPlayer.resetStaticState();
        if (mBom != null) {
            mBom.finish();
        }
        if (mAra != null) {
            Launcher.settle(mAra.home);
            mAra.close();
        }
    }

    @Test
    public void aSharedSongIsAcceptedStreamedThroughTheRelayPlayedOnBothSidesAndStoppedOnEach() throws Exception {
        setUpMembers();
        // the stream the friend's player opens plays as long as the song
        final String stream = mApp.getString(R.string.url_stream_receive);
        boolean[] asking = new boolean[1];
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            if (source(ds).startsWith(stream + "?")) {
                return new ShadowMediaPlayer.MediaInfo(180000, 0);
            } else if (asking[0]) {
                return null;
            }
            // the files the host entered (getMediaInfo asks this provider for what it lacks)
            asking[0] = true;
            try {
                return ShadowMediaPlayer.getMediaInfo(ds);
            } finally {
                asking[0] = false;
            }
        });
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(shadow));

        // Ara plays First Light and shares it with Bom from the player
        mAra.tapSong(mAra.songsList(), "First Light");
        assertTrue(MusicUtils.isPlaying());
        ((SlidingUpPanelLayout) mAra.home.findViewById(R.id.sliding_layout)).setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        Launcher.settle(mAra.home);
        mAra.click(R.id.btnShareMusic);
        RecyclerView friends = ((FragmentFriendSelector) mAra.home.getFragment("friend_select_for_share")).getRecyclerView();
        Wait.until("Bom listed", () -> {
            Launcher.settle(mAra.home);
            return HomeScreen.texts(friends, R.id.txtTitle).contains("Bom");
        });
        HomeScreen.row(friends, "Bom").performClick();
        Launcher.settle(mAra.home);
        Wait.until("share sent", () -> actions(mBomIdx).equals(Arrays.asList("SHARE:Y")));

        // Bom's device: the share arrives, Bom accepts in the room and plays the relay stream
        signInAs(mBomEmail, mBomIdx);
        ChatMessageSyncController.getInstance().sync();
        Wait.until("share arrived", () -> actions(mAraIdx).equals(Arrays.asList("SHARE:N")));
        HomeActivity bom = mBom = openRoom(mAraIdx, "Ara");
        shareButton(bom, R.id.btnAccept).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowMediaPlayer receiving = player(stream + "?key=");
        String key = Uri.parse(source(receiving.getDataSource())).getQueryParameter("key");
        assertEquals(String.valueOf(mBomIdx), Uri.parse(source(receiving.getDataSource())).getQueryParameter("mem_idx"));
        Wait.until("receiver plays", () -> playing(receiving) && shown(bom, R.id.btnStop));
        Wait.until("accept and playing sent", () -> actions(mAraIdx).equals(Arrays.asList("SHARE_ACCEPT:R", "SHARE_ACCEPT:Y", "PLAYING:Y")));
        // stopping on Bom's side ends his player and its panel
        stopIn(bom);
        assertFalse(playing(receiving));
        assertFalse(shown(bom, R.id.btnStop));
        // (Bom's device is another phone: its screens go before Ara's device takes over this process)
        bom.finish();
        Launcher.settle(bom);

        // Ara's device: the accept starts the upload through the relay, the playing report the local copy
        signInAs(mAraEmail, mAraIdx);
        ChatMessageSyncController.getInstance().sync();
        FutureTask<byte[]> listener = new FutureTask<>(() -> bytes(stream + "?key=" + key + "&mem_idx=" + mBomIdx));
        new Thread(listener).start();
        Wait.until("streamed", listener::isDone);
        assertTrue(Arrays.equals(Files.readAllBytes(firstLight().toPath()), listener.get()));
        ShadowMediaPlayer local = player("file://" + firstLight().getAbsolutePath());
        Wait.until("sharer plays the local copy", () -> playing(local) && shown(mAra.home, R.id.btnStop));
        assertFalse(MusicUtils.isPlaying());
        // stopping on Ara's side ends her player and its panel
        stopIn(mAra.home);
        assertFalse(playing(local));
        assertFalse(shown(mAra.home, R.id.btnStop));
        assertNull(field(MusicShareController.getInstance(), "mStreamSender"));
    }

    @Test
    public void aRefusedShareIsMarkedDeniedOnBothSidesAndStartsNothing() throws Exception {
        setUpMembers();
        // as the player's share handler does once Bom is chosen
        LocalMusic[] song = new LocalMusic[1];
        new LocalMusicInfoController(LocalMusicInfoController.InfoLevel.BASIC, info -> song[0] = info).load(mAra.playback.songs[0]);
        Wait.until("song loaded", () -> song[0] != null);
        MusicShareController.getInstance().share(new ChatRoom(mBomIdx, "Bom"), song[0].getSong());
        Wait.until("share sent", () -> actions(mBomIdx).equals(Arrays.asList("SHARE:Y")));

        signInAs(mBomEmail, mBomIdx);
        ChatMessageSyncController.getInstance().sync();
        Wait.until("share arrived", () -> actions(mAraIdx).equals(Arrays.asList("SHARE:N")));
        HomeActivity bom = mBom = openRoom(mAraIdx, "Ara");
        shareButton(bom, R.id.btnDeny).performClick();
        Launcher.settle(bom);
        Wait.until("deny sent", () -> actions(mAraIdx).equals(Arrays.asList("DENY:R", "DENY:Y")));
        RecyclerView rows = roomIn(bom).getRecyclerView();
        Wait.until("row shows the refusal", () -> {
            Launcher.settle(bom);
            return HomeScreen.texts(rows, R.id.txtResult).contains(mApp.getString(R.string.label_music_share_denied));
        });
        bom.finish();
        Launcher.settle(bom);

        signInAs(mAraEmail, mAraIdx);
        ChatMessageSyncController.getInstance().sync();
        Wait.until("refusal arrived", () -> {
            Launcher.settle(mAra.home);
            return actions(mBomIdx).equals(Arrays.asList("SHARE:Y", "DENY:N"));
        });
        // no stream was opened or played for it
        assertNull(field(MusicShareController.getInstance(), "mStreamSender"));
        assertNull(field(MusicShareController.getInstance(), "mStreamReceiver"));
    }

    private void setUpMembers() throws Exception {
        mAra = HomeScreen.open();
        Backend.start();
        mAraEmail = Accounts.newEmail("ara");
        mBomEmail = Accounts.newEmail("bom");
        mAraIdx = Accounts.register("Ara", mAraEmail).getMemIdx();
        mBomIdx = Accounts.register("Bom", mBomEmail).getMemIdx();
        signInAs(mAraEmail, mAraIdx);
        friendCall(R.string.url_friend_request, mBomIdx, false);
        signInAs(mBomEmail, mBomIdx);
        friendCall(R.string.url_friend_accept, mAraIdx, true);
        // Ara signs in on her device: the background service syncs her friends
        assertEquals(100, Accounts.signIn(mAraEmail, Accounts.PASSWORD).optInt("result"));
        User.setLogin(mAraIdx, "E");
        ServiceController<Background> background = Robolectric.buildService(Background.class).create();
        Intent started;
        int id = 0;
        while ((started = shadowOf(mApp).getNextStartedService()) != null) {
            if (Background.class.getName().equals(started.getComponent().getClassName())) {
                background.withIntent(started).startCommand(0, ++id);
            }
        }
        Wait.until("friends synced", () -> {
            Launcher.settle(mAra.home);
            Database db = Database.getInstance(mApp);
            db.open();
            try {
                return db.checkFriendExists(mBomIdx);
            } finally {
                db.close();
            }
        });
    }

    private static Object field(Object o, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private File firstLight() {
        return new File(com.nortaria.android.host.HostMedia.musicDirectory(), "first_light.wav");
    }

    /** The player made for a data source that starts so. */
    private ShadowMediaPlayer player(String source) {
        for (ShadowMediaPlayer p : mPlayers) {
            if (p.getDataSource() != null && source(p.getDataSource()).startsWith(source)) {
                return p;
            }
        }
        List<String> sources = new ArrayList<>();
        for (ShadowMediaPlayer p : mPlayers) {
            sources.add(p.getDataSource() == null ? null : source(p.getDataSource()));
        }
        throw new AssertionError("no player for " + source + " in " + sources);
    }

    /** What a player was given to play (a path or URI). */
    private static String source(DataSource ds) {
        try {
            return (String) field(ds, "dataSource");
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static boolean shown(HomeActivity home, int id) {
        return home.findViewById(id) != null && home.findViewById(id).isShown();
    }

    private static boolean playing(ShadowMediaPlayer player) {
        return player.getState() == ShadowMediaPlayer.State.STARTED;
    }

    /** Taps the sharing panel's stop button and confirms. */
    private static void stopIn(HomeActivity home) {
        home.findViewById(R.id.btnStop).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private HomeActivity openRoom(long roomId, String name) {
        Bundle extras = new Bundle();
        extras.putString("kind", "msg");
        extras.putParcelable("CHATROOM", new ChatRoom(roomId, name));
        extras.putInt("MODE", NaviUtils.HomeInitMode.CHAT.ordinal());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(mApp, HomeActivity.class).putExtras(extras)).setup().get();
        Wait.until("room shown", () -> {
            Launcher.settle(home);
            return home.findViewById(R.id.btnSend) != null && home.findViewById(R.id.btnSend).isShown();
        });
        return home;
    }

    private static ChatRoomFragment roomIn(HomeActivity home) {
        for (Fragment f : home.getFragment("chatroom_container").getChildFragmentManager().getFragments()) {
            if (f instanceof ChatRoomFragment) {
                return (ChatRoomFragment) f;
            }
        }
        throw new AssertionError("no chat room");
    }

    /** The accept or deny button of the share row the room shows. */
    private static View shareButton(HomeActivity home, int id) {
        RecyclerView list = roomIn(home).getRecyclerView();
        View[] button = new View[1];
        Wait.until("share row with buttons", () -> {
            Launcher.settle(home);
            for (int i = 0; i < list.getChildCount() && button[0] == null; i++) {
                View b = list.getChildAt(i).findViewById(id);
                button[0] = b != null && b.isShown() ? b : null;
            }
            return button[0] != null;
        });
        return button[0];
    }

    /** ACTION:status of the share messages kept in the room, oldest first. */
    private static List<String> actions(long room) {
        List<String> out = new ArrayList<>();
        Cursor c = ChatStore.getInstance().getChatRoomMessagesInit(String.valueOf(room), 50);
        try {
            while (c.moveToNext()) {
                if ("4".equals(c.getString(c.getColumnIndex(ChatStore.ChatMessageColumns.MSG_TYPE)))) {
                    JSONObject data = new JSONObject(c.getString(c.getColumnIndex(ChatStore.ChatMessageColumns.MSG_DATA)));
                    out.add(data.optString("ACTION") + ":" + c.getString(c.getColumnIndex(ChatStore.ChatMessageColumns.MSG_STATUS)));
                }
            }
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        } finally {
            c.close();
        }
        return out;
    }

    private void signInAs(String email, long memIdx) {
        assertEquals(100, Accounts.signIn(email, Accounts.PASSWORD).optInt("result"));
        User.setLogin(memIdx, "E");
        dropStartedServices();
    }

    /** Drops the background starts of a sign-in whose device's friends are synced already. */
    private void dropStartedServices() {
        while (shadowOf(mApp).getNextStartedService() != null) {
            // nothing more to run
        }
    }

    private static void friendCall(int url, long friend, boolean approve) {
        Reply<JSONObject> reply = new Reply<>();
        HttpRequest<JSONObject> r = new HttpRequest<JSONObject>(Accounts.url(url), JSONObject.class, reply)
                .addParam("friend_idx", String.valueOf(friend));
        if (approve) {
            r.addParam("approve", "Y");
        }
        r.get();
        reply.await("friend call");
    }

    private static byte[] bytes(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setReadTimeout(15000);
        assertEquals(200, c.getResponseCode());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
        return out.toByteArray();
    }
}
