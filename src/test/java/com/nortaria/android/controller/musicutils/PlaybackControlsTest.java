/*
 * Starts the playback service with its three songs and checks the simple and large home-screen
 * widgets and the foreground notification against the playing song. Their buttons are pressed to
 * move through the queue and to pause. The static fields of MusicBroadcastReceiver are checked
 * alongside, since they mirror the play state and the title. A widget click starts a service that
 * Robolectric only queues, so each click is followed by delivering those starts. Notification
 * buttons are sent as pending intents, followed by an idle of the main looper.
 */
package com.nortaria.android.controller.musicutils;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.widget.TextView;

import com.nortaria.android.R;
import com.nortaria.android.service.MusicBroadcastReceiver;
import com.nortaria.android.testing.Playback;
import com.nortaria.android.testing.Wait;
import com.nortaria.android.widget.appwidget.MediaAppWidgetLargeProvider;
import com.nortaria.android.widget.appwidget.MediaAppWidgetSimpleProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the home screen widgets and the playback notification show of the playing song, and what
 * their buttons do; also the current-song facts the app keeps for code that does not bind.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackControlsTest {

    private Playback mPlayback;
    private ShadowAppWidgetManager mWidgets;
    private ShadowNotificationManager mNotifications;

    @Before
    public void setUp() throws Exception {
        mPlayback = Playback.start();
        mWidgets = shadowOf(AppWidgetManager.getInstance(mPlayback.app));
        mNotifications = shadowOf((NotificationManager) mPlayback.app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void tearDown() {
        mPlayback.stop();
    }

    @Test
    public void widgetsShowThePlayingSongAndTheirButtonsActOnIt() {
        int simple = mWidgets.createWidget(MediaAppWidgetSimpleProvider.class, R.layout.appwidget_simple);
        int large = mWidgets.createWidget(MediaAppWidgetLargeProvider.class, R.layout.appwidget_large);
        // Queue order: index 0 is First Light, 1 is Salt Road and 2 is Northern Bells. The simple
        // widget is checked at once, while the large one is polled because it updates later.
        MusicUtils.playAll(mPlayback.app, mPlayback.songs, 0);
        assertEquals("First Light", text(simple, R.id.title));
        assertEquals("Ada Harbor", text(simple, R.id.artist));
        Wait.until("large widget", () -> "First Light".equals(text(large, R.id.title)));
        assertTrue(MusicBroadcastReceiver.mPlayerIsPlaying);
        assertEquals("First Light", MusicBroadcastReceiver.mCurrentSongTitle);

        click(simple, R.id.btnNext);
        assertEquals("Salt Road", text(simple, R.id.title));
        Wait.until("large widget next", () -> "Salt Road".equals(text(large, R.id.title)));
        click(large, R.id.btnPrev);
        assertEquals("First Light", text(simple, R.id.title));
        click(simple, R.id.btnPlayStop);
        // Play/stop on a playing song pauses it, and the receiver's static flag follows.
        assertFalse(MusicUtils.isPlaying());
        assertFalse(MusicBroadcastReceiver.mPlayerIsPlaying);
    }

    @Test
    public void notificationShowsThePlayingSongAndItsButtonsActOnIt() throws Exception {
        MusicUtils.playAll(mPlayback.app, mPlayback.songs, 0);
        assertEquals("First Light", title(notification()));
        assertEquals("Ada Harbor", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        press(2);
        // Button 2 is next, so the current audio id moves from songs[0] to songs[1].
        assertEquals(mPlayback.songs[1], MusicUtils.getCurrentAudioId());
        assertEquals("Salt Road", title(notification()));
        press(0);
        assertEquals("First Light", title(notification()));
        press(1);
        // Button 1 pauses, and with playback paused the notification manager holds no notification
        // at all.
        assertFalse(MusicUtils.isPlaying());
        assertEquals(0, mNotifications.size());
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void aWidgetPlacedDuringPlaybackShowsTheSong() {
        MusicUtils.playAll(mPlayback.app, mPlayback.songs, 2);
        // The widget is created after playback has started at index 2; idling the looper lets its
        // first update arrive.
        int simple = mWidgets.createWidget(MediaAppWidgetSimpleProvider.class, R.layout.appwidget_simple);
        Wait.idleFor(0);
        assertEquals("Northern Bells", text(simple, R.id.title));
    }

    @Test
    public void notificationNextSkipsTheSongBeingRepeated() throws Exception {
        MusicUtils.playAll(mPlayback.app, mPlayback.songs, 0);
        // With REPEAT_CURRENT set, next from the notification still moves to songs[1] instead of
        // replaying songs[0].
        MusicUtils.sService.setRepeatMode(MediaPlaybackService.REPEAT_CURRENT);
        press(2);
        assertEquals(mPlayback.songs[1], MusicUtils.getCurrentAudioId());
    }

    private String text(int widgetId, int viewId) {
        // getViewFor returns the widget's current views, so the text is read as the widget shows
        // it now.
        return ((TextView) mWidgets.getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    private void click(int widgetId, int viewId) {
        mWidgets.getViewFor(widgetId).findViewById(viewId).performClick();
        // The button's intent starts the playback service, which Robolectric only queues;
        // delivering the queued starts applies the command before the caller asserts.
        mPlayback.deliverStartedServices();
    }

    private Notification notification() {
        // Reads the service's latest foreground notification, so each call sees the state after
        // the most recent press.
        return shadowOf(mPlayback.service()).getLastForegroundNotification();
    }

    private static String title(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    /** Presses the notification's button: previous, play or pause, next. */
    private void press(int action) throws Exception {
        // send fires the action's pending intent, and idleFor(0) runs the queued main-looper work
        // so the change shows before the check.
        notification().actions[action].actionIntent.send();
        Wait.idleFor(0);
    }
}
