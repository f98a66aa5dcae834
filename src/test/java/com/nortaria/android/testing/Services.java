/*
 * Plays the system's part for started services in tests. deliver drains the intents the app
 * started and passes each to start, which routes it by target class. Background keeps one
 * controller and gets every intent as a new start command. Each GcmIntentService intent gets a
 * fresh instance that handles it at once and is then destroyed. push feeds GcmIntentService
 * directly, and until combines delivery with Wait's polling.
 */
package com.nortaria.android.testing;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import com.nortaria.android.controller.gcm.GcmIntentService;
import com.nortaria.android.controller.sync.SyncNotification;
import com.nortaria.android.service.Background;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric only records startService; this plays the system's part: the app's started services
 * get the intents the app sent them, one running instance per service as on a device. Pushes
 * reach GcmIntentService as GcmBroadcastReceiver hands them on.
 */
public final class Services {

    /**
     * Only Background is ever put here, and its controller lives as long as this object.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> mRunning = new HashMap<>();

    public Services() {
        // the notification sync keeps its last id and time in statics, which outlive a test
        setStatic(SyncNotification.class, "last_notification_id", "");
        setStatic(SyncNotification.class, "last_time_sync_notification", 0L);
    }

    /** Hands every intent started so far (and those they start in turn) to its service. */
    public void deliver() {
        Application app = RuntimeEnvironment.getApplication();
        Intent next;
        // Polling until the queue is empty also picks up the intents that delivered services start
        // in turn.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            start(next);
        }
    }

    /** Keeps delivering started services while waiting for the condition. */
    public void until(String what, Wait.Condition condition) {
        Wait.until(what, () -> {
            // Delivering before each check lets services react to intents that the looper work has
            // just started.
            deliver();
            return condition.holds();
        });
    }

    /** A push as the GCM receiver hands it on: kind "noti" with its payload as a JSON string. */
    public void push(JSONObject data) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GcmIntentService.class);
        intent.putExtra("kind", "noti");
        intent.putExtra("data", data.toString());
        // Handled synchronously, without going through the started-service queue.
        start(intent);
    }

    /** The Background service as it runs now (started if need be). */
    public Background background() {
        if (!mRunning.containsKey(Background.class)) {
            mRunning.put(Background.class, Robolectric.buildService(Background.class).create());
        }
        return (Background) mRunning.get(Background.class).get();
    }

    private void start(Intent intent) {
        // getComponent is null for an implicit intent, which throws here; intents for any other
        // class are taken off the queue and dropped.
        String name = intent.getComponent().getClassName();
        if (name.equals(Background.class.getName())) {
            background();
            ((ServiceController<?>) mRunning.get(Background.class)).withIntent(intent).startCommand(0, 1);
        } else if (name.equals(GcmIntentService.class.getName())) {
            // an IntentService handles its intents one by one on its worker
            ServiceController<GcmIntentService> gcm = Robolectric.buildService(GcmIntentService.class, intent).create();
            try {
                // onHandleIntent is protected, so reflection calls it on this thread; because the
                // instance is destroyed after one intent, no instance carries over between pushes.
                java.lang.reflect.Method handle = GcmIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(gcm.get(), intent);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            gcm.destroy();
        }
    }

    private static void setStatic(Class<?> c, String name, Object value) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            // The message names the class and field that could not be set.
            throw new AssertionError(c.getName() + "." + name, e);
        }
    }
}
