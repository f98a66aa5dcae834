/*
 * Checks sending a chat text with no network. The test makes the device report no connection,
 * starts the Background service and installs a ProxySelector that counts send attempts and routes
 * every connection to a closed port. It then sends a text, sees it fail, lets simulated time pass
 * to count the retries, and restores the proxy. Last, it reports the network back, broadcasts the
 * connectivity change, expects the text to go out and checks that Bom receives it exactly once.
 */
package com.nortaria.android.fragment.chat;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;

import com.nortaria.android.R;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.controller.chat.ChatMessageSyncController;
import com.nortaria.android.service.Background;
import com.nortaria.android.testing.Accounts;
import com.nortaria.android.testing.Backend;
import com.nortaria.android.testing.FreshApp;
import com.nortaria.android.testing.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static com.nortaria.android.testing.ChatRooms.openRoomWith;
import static com.nortaria.android.testing.ChatRooms.roomIn;
import static com.nortaria.android.testing.ChatRooms.rows;
import static com.nortaria.android.testing.ChatRooms.signInAs;
import static com.nortaria.android.testing.ChatRooms.texts;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A text sent while the network is down: it shows as failed, is retried on a timer until the
 * retries run out, and goes out once when the network returns (the connectivity broadcast the
 * background service's receiver takes).
 */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomSendRetryTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void aTextSentOfflineFailsIsRetriedFiveTimesAndGoesOutOnceWhenTheNetworkReturns() throws Exception {
        FreshApp.reset();
        Backend.start();
        String araEmail = Accounts.newEmail("ara");
        String bomEmail = Accounts.newEmail("bom");
        long ara = Accounts.register("Ara", araEmail).getMemIdx();
        long bom = Accounts.register("Bom", bomEmail).getMemIdx();
        signInAs(araEmail, ara);
        HomeActivity home = openRoomWith(bom, "Bom");
        ChatRoomFragment room = roomIn(home);

        // the network goes down: no connection reaches the backend, the device reports no network
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The connected network info is kept so it can be put back when the network returns.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // The service is created so that its connectivity receiver is registered before the
        // broadcast that follows later.
        Robolectric.buildService(Background.class).create();
        AtomicInteger sendAttempts = new AtomicInteger();
        ProxySelector network = ProxySelector.getDefault();
        // The JVM-wide default proxy selector is replaced; every HTTP connection in the process
        // goes through it until it is restored.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only message_send paths are counted, so other calls such as syncs do not inflate
                // the attempt count.
                if (uri.getPath().endsWith("/message_send")) {
                    sendAttempts.incrementAndGet();
                }
                // nothing listens there
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
        try {
            EditText input = (EditText) room.getView().findViewById(R.id.txtMessage);
            input.setText("are you there");
            room.getView().findViewById(R.id.btnSend).performClick();
            // "F" is the status the row shows for a failed send.
            Wait.until("failed", () -> rows(room).equals(Arrays.asList("date", "are you there:F")));
            // one retry every 3 s, five tries in all, then it waits
            for (int i = 0; i < 6; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
                Wait.until("failed again", () -> rows(room).equals(Arrays.asList("date", "are you there:F")));
            }
            assertEquals(5, sendAttempts.get());
        } finally {
            // The selector is restored even if an assertion fails, so later tests can reach the
            // backend again.
            ProxySelector.setDefault(network);
        }

        // the network returns
        shadowOf(cm).setActiveNetworkInfo(online);
        // The broadcast is what the Background service's receiver reacts to by sending the failed
        // text again.
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Wait.until("sent", () -> rows(room).equals(Arrays.asList("date", "are you there:Y")));
        signInAs(bomEmail, bom);
        // a sync still in flight for the last member drops this call: it is asked again until one runs
        Wait.until("arrived once", () -> {
            ChatMessageSyncController.getInstance().sync();
            // The check needs exactly one copy of the text; a duplicate send would make it never
            // match, and the wait would fail.
            return texts(ara).equals(Arrays.asList("are you there"));
        });
    }
}
