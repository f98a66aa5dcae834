// Stand-in for the parts of the Android host that Robolectric lacks around media, for the tests and
// the start only: it mounts the external storage, registers the MediaStore provider
// (MediaStoreProvider) under "media", makes a few WAV songs and enters them into it, tells
// Robolectric's MediaPlayer each file's decoder facts (its duration, read from the file), and puts a
// running MediaPlaybackService behind bindService, which Robolectric does not connect to a real
// service by itself.
package com.nortaria.android.host;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;

import com.nortaria.android.controller.musicutils.MediaPlaybackService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

public final class HostMedia {

    private HostMedia() {
    }

    /**
     * Mounts the external storage (Robolectric reports it removed) and registers a fresh
     * MediaStore provider; Robolectric forgets both after each test.
     */
    public static MediaStoreProvider install() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStoreProvider.AUTHORITY);
    }

    /**
     * Where the sample songs go: Music on the external storage, a temporary directory under
     * Robolectric.
     */
    public static File musicDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Music");
    }

    /**
     * Writes three WAV songs of 3, 4 and 5 minutes into musicDirectory() and enters them, two
     * artists on two albums. Returns their ids in that order. Songs of a usual length: the looper
     * clock runs on in every wait (each frame moves it), so a test's song plays on through its steps.
     */
    public static long[] addSampleSongs(Context context) throws IOException {
        File dir = musicDirectory();
        return new long[]{
                addSong(context, WavFiles.write(new File(dir, "first_light.wav"), 180000, 440),
                        "First Light", "Ada Harbor", "Morning Tide", 1, 2014),
                addSong(context, WavFiles.write(new File(dir, "salt_road.wav"), 240000, 523),
                        "Salt Road", "Ada Harbor", "Morning Tide", 2, 2014),
                addSong(context, WavFiles.write(new File(dir, "northern_bells.wav"), 300000, 659),
                        "Northern Bells", "The Quiet Rooms", "Bells", 1, 2016),
        };
    }

    /**
     * Enters an audio file into the MediaStore as music, as the media scanner would, and
     * registers its decoder facts. Returns its id.
     */
    public static long addSong(Context context, File file, String title, String artist, String album,
                               int track, int year) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.ALBUM, album);
        values.put(MediaStore.Audio.Media.TRACK, track);
        values.put(MediaStore.Audio.Media.YEAR, year);
        values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        Uri uri = context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        registerDecoderFacts(file);
        return ContentUris.parseId(uri);
    }

    /**
     * Tells Robolectric's MediaPlayer how long the file plays; it refuses a data source it has no
     * facts for.
     */
    public static void registerDecoderFacts(File file) {
        int duration = WavFiles.durationMs(file);
        if (duration < 0) {
            throw new IllegalArgumentException("not a readable WAV file: " + file);
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(duration, 0));
        // a player may be given the file as its file:// Uri instead of its path
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Uri.fromFile(file).toString()),
                new ShadowMediaPlayer.MediaInfo(duration, 0));
    }

    /**
     * Creates the playback service and makes bindService for it (as MusicUtils.bindToService
     * does it) connect to that instance. The connection arrives when the main looper runs.
     */
    public static ServiceController<MediaPlaybackService> bindPlaybackService(Application application) {
        // The service is created once here, before any client binds, and every bindService for
        // this intent gets the binder from this single onBind call; on a device, a service that is
        // only bound is created by the first bind and destroyed after the last unbind.
        ServiceController<MediaPlaybackService> controller = Robolectric.buildService(MediaPlaybackService.class).create();
        Intent intent = new Intent(application, MediaPlaybackService.class);
        IBinder binder = controller.get().onBind(intent);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(application, MediaPlaybackService.class), binder);
        return controller;
    }
}
