/*
 * Writes MP3 test files and registers them for playback tests. write puts an optional ID3v2.3 tag,
 * built by id3v23 from two textFrame calls, before a run of identical silent frames. add records a
 * path in MediaStore and gives Robolectric's MediaPlayer a duration for it. Each call stands
 * alone, and nothing is shared between them.
 */
package com.nortaria.android.testing;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Small valid MP3 files for the tag editor's jaudiotagger and mp3agic paths: MPEG-1 Layer III
 * frames of silence (128 kbit/s, 44.1 kHz, mono), each a frame header with an all-zero payload,
 * optionally behind an ID3v2.3 tag with text frames in the given charset (as old players wrote
 * tags in local code pages).
 */
public final class Mp3Files {

    /** 144 * 128000 / 44100 bytes per frame, without padding. */
    private static final int FRAME_BYTES = 417;
    /** 1152 samples at 44.1 kHz. */
    private static final double FRAME_MS = 1152 * 1000.0 / 44100;

    private Mp3Files() {
    }

    /** Writes about durationMs of silent frames, after an ID3v2.3 tag when title is not null. */
    public static File write(File file, int durationMs, String title, String artist, String charset) throws IOException {
        // A file with no parent path makes getParentFile return null and throws here.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            // With a title, artist must be non-null as well, since id3v23 encodes both.
            if (title != null) {
                out.write(id3v23(title, artist, charset));
            }
            byte[] frame = new byte[FRAME_BYTES];
            frame[0] = (byte) 0xFF;
            frame[1] = (byte) 0xFB;
            frame[2] = (byte) 0x90;
            frame[3] = (byte) 0xC0;
            // The frame count is durationMs / FRAME_MS truncated, with at least 8 frames: 3000 ms
            // gives 114 frames (47538 bytes), and 0 ms still gives 8 frames, about 209 ms.
            for (int i = 0; i < Math.max(8, (int) (durationMs / FRAME_MS)); i++) {
                out.write(frame);
            }
        } finally {
            out.close();
        }
        return file;
    }

    /** Enters the file into the MediaStore as music, as the media scanner would. Returns its id. */
    public static long add(Context context, File file, String title, String artist, String album, int year, int durationMs) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.ALBUM, album);
        values.put(MediaStore.Audio.Media.YEAR, year);
        values.put(MediaStore.Audio.Media.DURATION, durationMs);
        values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        Uri uri = context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // ShadowMediaPlayer needs info registered for a data source before a MediaPlayer can play
        // it; here that info is durationMs with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        return ContentUris.parseId(uri);
    }

    /** TIT2 and TPE1 frames with encoding byte 0 (ISO-8859-1), their bytes in the given charset. */
    private static byte[] id3v23(String title, String artist, String charset) throws IOException {
        java.io.ByteArrayOutputStream frames = new java.io.ByteArrayOutputStream();
        // The text bytes come from the caller's charset, although textFrame marks them as
        // ISO-8859-1.
        textFrame(frames, "TIT2", title.getBytes(charset));
        textFrame(frames, "TPE1", artist.getBytes(charset));
        byte[] body = frames.toByteArray();
        java.io.ByteArrayOutputStream tag = new java.io.ByteArrayOutputStream();
        tag.write(new byte[]{'I', 'D', '3', 3, 0, 0});
        int size = body.length;
        // The size counts the frames only, not the 10-byte header, and is stored seven bits per
        // byte: a 300-byte body gives 0, 0, 2, 44.
        tag.write(new byte[]{(byte) ((size >> 21) & 0x7F), (byte) ((size >> 14) & 0x7F), (byte) ((size >> 7) & 0x7F), (byte) (size & 0x7F)});
        tag.write(body);
        return tag.toByteArray();
    }

    private static void textFrame(java.io.ByteArrayOutputStream out, String id, byte[] text) throws IOException {
        // The size is the text plus the encoding byte, with no terminator: "Song" gives 5, which
        // makes a 15-byte frame.
        int size = text.length + 1;
        out.write(id.getBytes("ISO-8859-1"));
        // The size is a plain big-endian number, unlike the tag's, followed by two zero flag bytes
        // and the zero encoding byte.
        out.write(new byte[]{(byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size, 0, 0, 0});
        out.write(text);
    }
}
