// Stand-in for a part of the Android host that Robolectric lacks: the media decoder's facts about an
// audio file. Here only PCM WAV files are known: this writes short ones and reads their duration
// from the header, for the MediaStore stand-in and for Robolectric's MediaPlayer.
package com.nortaria.android.host;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public final class WavFiles {

    private static final int SAMPLE_RATE = 8000;

    private WavFiles() {
    }

    /**
     * Writes a mono 16 bit PCM WAV file holding a sine tone of the given length.
     */
    public static File write(File file, int durationMs, int toneHz) throws IOException {
        int samples = (int) ((long) SAMPLE_RATE * durationMs / 1000);
        int dataSize = samples * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataSize);
        b.put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16);
        b.putShort((short) 1)                 // PCM
                .putShort((short) 1)          // mono
                .putInt(SAMPLE_RATE)
                .putInt(SAMPLE_RATE * 2)      // bytes per second
                .putShort((short) 2)          // bytes per frame
                .putShort((short) 16);        // bits per sample
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataSize);
        for (int i = 0; i < samples; i++) {
            b.putShort((short) (Math.sin(2 * Math.PI * toneHz * i / SAMPLE_RATE) * 8000));
        }
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
        return file;
    }

    /**
     * Playing time from the "fmt " and "data" chunks, or -1 when the file is no readable WAV.
     */
    public static int durationMs(File file) {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] id = new byte[4];
            in.readFully(id);
            if (!"RIFF".equals(new String(id, StandardCharsets.US_ASCII))) {
                return -1;
            }
            in.skipBytes(4);
            in.readFully(id);
            if (!"WAVE".equals(new String(id, StandardCharsets.US_ASCII))) {
                return -1;
            }
            long byteRate = -1;
            while (in.getFilePointer() + 8 <= in.length()) {
                in.readFully(id);
                long size = Integer.toUnsignedLong(Integer.reverseBytes(in.readInt()));
                String chunk = new String(id, StandardCharsets.US_ASCII);
                if ("fmt ".equals(chunk)) {
                    byte[] fmt = new byte[(int) size];
                    in.readFully(fmt);
                    byteRate = Integer.toUnsignedLong(ByteBuffer.wrap(fmt, 8, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
                } else if ("data".equals(chunk)) {
                    if (byteRate <= 0) {
                        return -1;
                    }
                    return (int) (size * 1000 / byteRate);
                } else {
                    in.seek(in.getFilePointer() + size + (size & 1));
                }
            }
            return -1;
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }
}
