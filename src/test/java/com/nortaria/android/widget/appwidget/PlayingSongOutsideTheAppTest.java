/*
 * Plays generated MP3s from Home and checks the places that show playback outside the app: the
 * foreground notification of the playback service and home-screen widgets created through
 * Robolectric's AppWidgetManager. addMp3 writes a tagged file and registers it with Robolectric's
 * media player and the media store. It returns the media-store id, which the tests compare with
 * MusicUtils' current audio id. text reads a widget's applied views. lyrics reaches through
 * private Robolectric and RemoteViews fields to run the widget's lyrics service by hand and lay
 * out its rows.
 */
package com.nortaria.android.widget.appwidget;

import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.MediaStore;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.mpatric.mp3agic.ID3v24Tag;
import com.nortaria.android.R;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.host.HostMedia;
import com.nortaria.android.testing.HomeScreen;
import com.nortaria.android.testing.Launcher;
import com.nortaria.android.testing.Wait;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The playback notification and the home-screen widgets while a song plays from Home: they show
 * it, their buttons move Home's panel along, and the large widget lists the file's lyrics.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayingSongOutsideTheAppTest {

    private HomeScreen mScreen;

    @Before
    public void setUp() throws Exception {
        mScreen = HomeScreen.open();
    }

    @After
    public void tearDown() {
        mScreen.close();
    }

    @Test
    public void notificationAndWidgetsFollowHomeAndTheLargeWidgetListsLyrics() throws Exception {
        File mp3 = new File(HostMedia.musicDirectory(), "harbour_song.mp3");
        long song = addMp3(mp3, "Harbour Song", "Ada Harbor", "Wind on the quay\nLights on the bay");
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(mScreen.home));
        // Both widgets exist before the song is tapped, so any title they show later must come
        // from updates made during playback.
        int large = widgets.createWidget(MediaAppWidgetLargeProvider.class, R.layout.appwidget_large);
        int simple = widgets.createWidget(MediaAppWidgetSimpleProvider.class, R.layout.appwidget_simple);

        mScreen.tapSong(mScreen.songsList(), "Harbour Song");
        // The notification is the one the playback service posted when it went to the foreground,
        // and its title is read from its extras.
        Notification shown = shadowOf(mScreen.playback.service()).getLastForegroundNotification();
        assertEquals("Harbour Song", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Wait.until("widget shows the song", () -> "Harbour Song".equals(text(widgets, large, R.id.title)));

        // Firing the action's PendingIntent does what tapping the button in the shade would; the
        // panel must then move on to the next song.
        shown.actions[2].actionIntent.send(); // next
        Launcher.settle(mScreen.home);
        Wait.until("panel follows the notification", () -> "Northern Bells".equals(mScreen.text(R.id.pane_play_title)));
        mScreen.click(R.id.btnPanelPlayStop); // paused, so the songs stay

        // Prev on the small widget must step back to the generated song. deliverStartedServices
        // hands that command to the playback service.
        widgets.getViewFor(simple).findViewById(R.id.btnPrev).performClick();
        mScreen.playback.deliverStartedServices();
        Launcher.settle(mScreen.home);
        Wait.until("panel follows the widget", () -> "Harbour Song".equals(mScreen.text(R.id.pane_play_title)));
        // The current audio id must equal the media-store row id that addMp3 returned.
        assertEquals(song, MusicUtils.getCurrentAudioId());
        Wait.until("large widget shows the song", () -> "Harbour Song".equals(text(widgets, large, R.id.title)));
        // The lyrics show up only after a later widget update, so the row count is awaited before
        // the lines are compared.
        Wait.until("lyrics listed", () -> lyrics(widgets, large).size() == 2);
        // The tag's lyrics were one string with a newline, and each line becomes its own row, in
        // order.
        assertEquals(Arrays.asList("Wind on the quay", "Lights on the bay"), lyrics(widgets, large));
    }

    @Test
    public void theLargeWidgetShowsTheEmptyQueueWhenItEmptiesWhileTheSongIsLookedUp() throws Exception {
        long song = addMp3(new File(HostMedia.musicDirectory(), "quay_song.mp3"), "Quay Song", "Ada Harbor", "");
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(mScreen.home));
        int large = widgets.createWidget(MediaAppWidgetLargeProvider.class, R.layout.appwidget_large);

        // the song is queued alone and taken out again before its details are read
        MusicUtils.sService.open(new long[]{song}, 0);
        MusicUtils.sService.removeTrack(song);
        Wait.idleFor(600);
        // With the queue empty, the large widget's title must show the empty-playlist text rather
        // than the removed song.
        assertEquals(mScreen.home.getString(R.string.emptyplaylist), text(widgets, large, R.id.title));
    }

    private static String text(ShadowAppWidgetManager widgets, int widget, int view) {
        return ((TextView) widgets.getViewFor(widget).findViewById(view)).getText().toString();
    }

    /**
     * The rows a launcher shows in the widget's list: it connects the list to the service that
     * the widget's last update names (Robolectric applies widget views outside a launcher's host
     * view, so it leaves the list unconnected), and lays out the rows the service makes.
     */
    private List<String> lyrics(ShadowAppWidgetManager widgets, int widget) throws Exception {
        // widgetInfos is a private map in the shadow keyed by widget id, and lastRemoteViews is
        // the last RemoteViews applied to that widget.
        Map<?, ?> infos = (Map<?, ?>) field(widgets, "widgetInfos");
        RemoteViews views = (RemoteViews) field(infos.get(widget), "lastRemoteViews");
        Intent intent = null;
        // Each RemoteViews action is scanned for Intent fields declared on its own class. Each
        // find overwrites the last, so with several the last action's Intent is used.
        for (Object action : (List<?>) field(views, "mActions")) {
            for (Field f : action.getClass().getDeclaredFields()) {
                if (f.getType() == Intent.class) {
                    f.setAccessible(true);
                    intent = (Intent) f.get(action);
                }
            }
        }
        List<String> lines = new ArrayList<>();
        // No action carried an Intent, so no list service is named and no rows are returned.
        if (intent == null) {
            return lines;
        }
        // The service is built with the widget's own intent, so it sees the same extras that a
        // launcher would pass.
        RemoteViewsService service = Robolectric.buildService(WidgetLyricsService.class, intent).create().get();
        RemoteViewsService.RemoteViewsFactory rows = service.onGetViewFactory(intent);
        // onCreate comes before onDataSetChanged, so getCount reflects the loaded data.
        rows.onCreate();
        rows.onDataSetChanged();
        for (int i = 0; i < rows.getCount(); i++) {
            RemoteViews row = rows.getViewAt(i);
            // Each row is inflated against a throwaway parent, and its lyrics text is read.
            lines.add(((TextView) row.apply(mScreen.home, new FrameLayout(mScreen.home)).findViewById(R.id.txtLyrics)).getText().toString());
        }
        return lines;
    }

    private static Object field(Object o, String name) throws Exception {
        // Walks from the runtime class up to Object and returns the first field with that name. A
        // subclass field therefore hides a same-named one above it.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // declared higher up
            }
        }
        // Reached only when no class in the chain declares the name.
        throw new NoSuchFieldException(name);
    }

    /**
     * Writes an MP3 file (an ID3v2 tag with the lyrics, then three minutes of silent MPEG-1 Layer III
     * frames at 128 kbit/s) and enters it into the media store as the scanner would.
     */
    private long addMp3(File file, String title, String artist, String lyrics) throws Exception {
        ID3v24Tag tag = new ID3v24Tag();
        tag.setTitle(title);
        tag.setArtist(artist);
        tag.setLyrics(lyrics);
        // Creates the music directory if needed, since opening the output stream fails without it.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(tag.toBytes());
            // Every frame is the same 417 bytes: the four header bytes set below, then zeros. It
            // is written 6891 times after the tag.
            byte[] frame = new byte[417];
            frame[0] = (byte) 0xFF;
            frame[1] = (byte) 0xFB;
            frame[2] = (byte) 0x90;
            frame[3] = (byte) 0x44;
            for (int i = 0; i < 6891; i++) {
                out.write(frame);
            }
        }
        // Registers the file's path with Robolectric's MediaPlayer with a duration of 180010 ms
        // and no preparation delay, so the player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(180010, 0));
        ContentValues values = new ContentValues();
        // The album is the same for every generated file; only path, title and artist vary.
        values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.ALBUM, "Morning Tide");
        values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        // insert returns the new row's URI, and parseId takes its trailing id, the value later
        // compared with the player's current audio id.
        return android.content.ContentUris.parseId(mScreen.home.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values));
    }
}
