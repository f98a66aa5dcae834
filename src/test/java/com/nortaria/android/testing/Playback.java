/*
 * Sets up a fresh app with sample songs and a bound playback service, then drives that service.
 * start resets the app, grants storage access, installs the host media and binds. stop unbinds,
 * destroys the service and cancels the pending save, and restart rebinds after it. Between
 * assertions, deliverStartedServices hands over recorded start intents and advance moves the
 * clock. The start id carries on across restarts.
 */
package com.nortaria.android.testing;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;

import com.nortaria.android.controller.musicutils.MediaPlaybackService;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.controller.task.TaskRecentSongSaver;
import com.nortaria.android.host.HostMedia;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's media parts with the three sample songs, and a running playback service that
 * MusicUtils is bound to, as a screen binds it. Robolectric connects bindService but does not
 * deliver startService, so deliverStartedServices hands the intents sent since (widget buttons)
 * to the service.
 */
public final class Playback {

    public final Application app = RuntimeEnvironment.getApplication();
    public long[] songs;
    private ServiceController<MediaPlaybackService> mService;
    private MusicUtils.ServiceToken mToken;
    /**
     * Start id for each delivered intent, counting up from 1; restart does not reset it.
     */
    private int mStartId;

    public static Playback start() throws IOException {
        FreshApp.reset();
        Playback p = new Playback();
        shadowOf(p.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        HostMedia.install();
        p.songs = HostMedia.addSampleSongs(p.app);
        p.bind();
        return p;
    }

    private void bind() {
        mService = HostMedia.bindPlaybackService(app);
        mToken = MusicUtils.bindToService(app, null);
        // Runs the main looper so the binding's connection callback arrives before start returns.
        shadowOf(getMainLooper()).idle();
        // getNextStartedService takes each recorded intent off the queue, so
        // deliverStartedServices later sees only intents sent after binding.
        while (shadowOf(app).getNextStartedService() != null) {
            // bindToService's own start: the service runs already
        }
    }

    public MediaPlaybackService service() {
        return mService.get();
    }

    /** The service goes (as the system ends it) and a new one starts and is bound again. */
    public void restart() {
        stop();
        bind();
    }

    /**
     * Also drops the recent-song save still pending, which would otherwise land in the next
     * test's store.
     */
    public void stop() {
        MusicUtils.unbindFromService(mToken);
        mService.destroy();
        try {
            // A missing or renamed field fails the test through the AssertionError below.
            Field f = TaskRecentSongSaver.class.getDeclaredField("task");
            f.setAccessible(true);
            AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) f.get(TaskRecentSongSaver.getInstance());
            if (task != null) {
                // cancel(true) also interrupts the task if it is already running.
                task.cancel(true);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public void deliverStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Each intent gets the next start id; after the loop, the looper runs whatever the
            // commands posted.
            mService.withIntent(intent).startCommand(0, ++mStartId);
        }
        shadowOf(getMainLooper()).idle();
    }

    /** Lets the songs play on for the given time of the main looper's clock. */
    public static void advance(long ms) {
        // Advances the paused clock by ms and runs every message that falls due up to then.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
