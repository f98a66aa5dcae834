/*
 * Turns an audio file into an in-memory array of interleaved 16-bit samples plus a per-frame
 * loudness table, and writes slices of that array back out. create() checks the path, then
 * readFile() picks the WAV parser or the MediaExtractor/MediaCodec decode loop by extension. Both
 * fill mSamples, mChannels, mSampleRate and mNumSamples, after which computeGains() derives
 * mNumFrames and mFrameGains from them. The writers read the same fields and turn a frame range
 * into a sample range through firstSample() and lastSample(), so they only make sense on an
 * instance that create() returned. Progress is reported only while reading, never while writing.
 */
package com.nortaria.android.fragment.ringtone.soundfile;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Locale;

/**
 * The decoded audio of one file: 16-bit PCM, interleaved by channel, plus one gain value for each
 * frame of SAMPLES_PER_FRAME samples, which the waveform draws. WAV files with PCM data are read
 * here directly; the other formats are decoded with MediaExtractor and MediaCodec. A range of
 * frames can be written out again as AAC in an .m4a file (WriteFile) or as a WAV file
 * (WriteWAVFile).
 */
public class SoundFile {

    /**
     * Receives the fraction of the file processed so far, from 0 to 1. Returning false stops the
     * work, and create() then returns null.
     */
    public interface ProgressListener {
        /**
         * Called from the reading loops with a value that reportProgress() has already clamped to
         * 0..1.
         */
        boolean reportProgress(double fractionComplete);
    }

    /**
     * Frame indices passed to the writers are multiplied by this; at 44100 Hz one frame covers
     * about 23 ms.
     */
    private static final int SAMPLES_PER_FRAME = 1024;
    /**
     * Wait in microseconds, 10 ms, for each dequeue call; with MAX_IDLE_LOOPS it bounds an idle
     * codec to roughly 5 to 10 seconds, as a pass can wait on both input and output.
     */
    private static final long TIMEOUT_US = 10000;
    /**
     * Codec loops that make no progress this many times in a row are given up, so a codec that
     * never signals the end of the stream cannot hang the task.
     */
    private static final int MAX_IDLE_LOOPS = 500;
    /**
     * Both the encoder lookup and the encoder's MediaFormat are built from this MIME type.
     */
    private static final String AAC_MIME = "audio/mp4a-latm";
    /**
     * Multiplied by the channel count, so stereo gets 128000 bit/s and mono 64000 bit/s.
     */
    private static final int AAC_BIT_RATE_PER_CHANNEL = 64000;

    /**
     * Extensions without the dot, lower case. RingtoneLoader builds its "%.ext" filters from them.
     */
    private static final String[] SUPPORTED_EXTENSIONS = {"mp3", "wav", "m4a", "aac", "3gp", "amr", "ogg", "flac"};

    /**
     * May be null; reportProgress() then treats every step as permission to go on.
     */
    private ProgressListener mProgressListener;
    /**
     * Set by readFile() before either reader runs; used for the WAV data-length fallback and for
     * byte-based progress when a track has no duration.
     */
    private long mFileSize;
    /**
     * Comes from the WAV fmt chunk or the track format, and is replaced by the decoder's output
     * format when it reports one.
     */
    private int mSampleRate;
    /**
     * Both the stride of mSamples and the divisor in computeGains(); readFile() rejects zero or
     * less.
     */
    private int mChannels;
    /** Samples per channel. */
    private int mNumSamples;
    /** mNumSamples * mChannels values, interleaved. */
    private short[] mSamples;
    /**
     * mNumSamples divided by SAMPLES_PER_FRAME, rounded up, so a partial last frame still gets a
     * gain.
     */
    private int mNumFrames;
    private int[] mFrameGains;

    public static String[] getSupportedExtensions() {
        // Returns a copy, so callers cannot change the list that isFilenameSupported() checks.
        return SUPPORTED_EXTENSIONS.clone();
    }

    /**
     * Compares only the text after the last dot, lower-cased; a name whose last dot sits before
     * its last slash gets no match.
     */
    public static boolean isFilenameSupported(String filename) {
        if (filename == null) {
            return false;
        }
        String extension = getExtension(filename);
        for (String supported : SUPPORTED_EXTENSIONS) {
            if (supported.equals(extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decodes the whole file. Returns null when the extension is not supported or the listener
     * stopped the work; throws when the file is missing or cannot be decoded.
     */
    public static SoundFile create(String path, ProgressListener progressListener) throws IOException {
        // The existence check runs before the extension check, so a missing file always throws,
        // even with an unsupported extension.
        File file = new File(path);
        if (!file.exists()) {
            throw new FileNotFoundException(path);
        }
        if (!isFilenameSupported(path)) {
            return null;
        }
        SoundFile soundFile = new SoundFile();
        // Set before readFile() so the first read step can already report.
        soundFile.mProgressListener = progressListener;
        // readFile() returns false only when the listener asked to stop; decoding failures arrive
        // as exceptions instead.
        if (!soundFile.readFile(file)) {
            return null;
        }
        return soundFile;
    }

    private SoundFile() {
    }

    public int getSampleRate() {
        return mSampleRate;
    }

    public int getSamplesPerFrame() {
        return SAMPLES_PER_FRAME;
    }

    public int getNumFrames() {
        return mNumFrames;
    }

    /**
     * One RMS value per frame, from 0 to 32767.
     */
    public int[] getFrameGains() {
        // Returns the internal array itself, so a caller that changes it changes this object's
        // gains.
        return mFrameGains;
    }

    /**
     * Writes frames [startFrame, startFrame + numFrames) as AAC-LC in an MPEG-4 (.m4a) file.
     * Throws when no AAC encoder or muxer is available, so the caller can fall back to WAV.
     */
    public void WriteFile(File outputFile, int startFrame, int numFrames) throws IOException {
        // MediaMuxer needs API 18; throwing an IOException gives older devices the same failure
        // type as any other encoder error.
        if (Build.VERSION.SDK_INT < 18) {
            throw new IOException("MediaMuxer is not available before API 18");
        }
        // The frame range is clamped into [0, mNumSamples] first, so a range running past the end
        // just writes fewer samples.
        writeAacFile(outputFile, firstSample(startFrame), lastSample(startFrame, numFrames));
        // Runs after writeAacFile() has stopped and released the muxer, so the extractor opens a
        // finished file.
        checkReadable(outputFile);
    }

    /**
     * Throws unless the platform extractor finds an audio track in the written file, so an
     * encoder or muxer that wrote something unusable leads to the WAV fallback.
     */
    private static void checkReadable(File file) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        try {
            // setDataSource throws IOException for a file the platform cannot parse, which reaches
            // the caller like the missing-track case.
            extractor.setDataSource(file.getPath());
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    return;
                }
            }
            throw new IOException("No audio track in the written file " + file.getPath());
        } finally {
            // Runs on every path, including the return from inside the loop.
            extractor.release();
        }
    }

    /**
     * Writes frames [startFrame, startFrame + numFrames) as a 16-bit PCM WAV file.
     */
    public void WriteWAVFile(File outputFile, int startFrame, int numFrames) throws IOException {
        int start = firstSample(startFrame);
        int end = lastSample(startFrame, numFrames);
        // For example startFrame 2 and numFrames 3 in stereo give samples 2048 to 5120, 3072 per
        // channel, and 3072 * 2 * 2 = 12288 bytes, provided the file has that many samples.
        int dataBytes = (end - start) * mChannels * 2;

        OutputStream out = new BufferedOutputStream(new FileOutputStream(outputFile));
        try {
            // A fixed 44-byte header: the RIFF size counts everything after its first 8 bytes,
            // which is 36 header bytes plus the data, then a 16-byte fmt chunk and the data chunk
            // header.
            byte[] header = new byte[44];
            putAscii(header, 0, "RIFF");
            putLE32(header, 4, 36 + dataBytes);
            putAscii(header, 8, "WAVE");
            putAscii(header, 12, "fmt ");
            putLE32(header, 16, 16);
            putLE16(header, 20, 1);                             // PCM
            putLE16(header, 22, mChannels);
            putLE32(header, 24, mSampleRate);
            // At 44100 Hz stereo this is 176400 bytes per second.
            putLE32(header, 28, mSampleRate * mChannels * 2);   // byte rate
            putLE16(header, 32, mChannels * 2);                 // block align
            putLE16(header, 34, 16);                            // bits per sample
            putAscii(header, 36, "data");
            putLE32(header, 40, dataBytes);
            out.write(header);

            // Converts up to 4096 samples per pass into little-endian bytes, whatever the device's
            // byte order.
            byte[] buffer = new byte[8192];
            // Indices into mSamples count interleaved values, so sample positions are multiplied
            // by the channel count.
            int index = start * mChannels;
            int endIndex = end * mChannels;
            while (index < endIndex) {
                // Half the buffer length because each sample takes two bytes; the last pass takes
                // only what remains.
                int count = Math.min(buffer.length / 2, endIndex - index);
                for (int i = 0; i < count; i++) {
                    short s = mSamples[index + i];
                    buffer[i * 2] = (byte) s;
                    buffer[i * 2 + 1] = (byte) (s >> 8);
                }
                out.write(buffer, 0, count * 2);
                index += count;
            }
        } finally {
            // Closing flushes the buffered bytes; the file is closed even when a write threw.
            out.close();
        }
    }

    private int firstSample(int startFrame) {
        // Multiplies in long so a large frame index cannot overflow before clamping; negative
        // starts become 0, starts past the end become mNumSamples.
        long start = (long) startFrame * SAMPLES_PER_FRAME;
        return (int) Math.max(0, Math.min(start, mNumSamples));
    }

    private int lastSample(int startFrame, int numFrames) {
        // Negative counts act as 0, and the result is never below firstSample(), so end minus
        // start is never negative; with mNumSamples 3000, startFrame 2 and numFrames 5, end is
        // min(7168, 3000) = 3000.
        long end = ((long) startFrame + Math.max(0, numFrames)) * SAMPLES_PER_FRAME;
        return (int) Math.max(firstSample(startFrame), Math.min(end, mNumSamples));
    }

    private boolean reportProgress(double fraction) {
        // Clamps before passing on, because the decode path derives fractions from timestamps or
        // byte counts that can pass the duration or file size.
        return mProgressListener == null || mProgressListener.reportProgress(Math.min(1.0, Math.max(0.0, fraction)));
    }

    private boolean readFile(File file) throws IOException {
        mFileSize = file.length();

        boolean completed;
        // Only the .wav extension selects the direct parser; every other supported extension goes
        // through MediaExtractor.
        if ("wav".equals(getExtension(file.getName()))) {
            completed = readWavFile(file);
        } else {
            completed = decodeFile(file);
        }
        if (!completed) {
            return false;
        }
        // Either reader can finish with zero samples, for example from an empty data chunk; this
        // turns that into an error so computeGains() and the writers never see an empty or
        // channel-less buffer.
        if (mChannels <= 0 || mSampleRate <= 0 || mNumSamples <= 0) {
            throw new IOException("No audio decoded from " + file.getPath());
        }
        computeGains();
        return true;
    }

    // ---------------------------------------------------------------------------------------------
    // WAV

    private boolean readWavFile(File file) throws IOException {
        InputStream in = new BufferedInputStream(new FileInputStream(file));
        try {
            byte[] riff = new byte[12];
            // The first 12 bytes must be the RIFF tag, a size that is not used, and the WAVE tag.
            if (!readFully(in, riff, riff.length) || !"RIFF".equals(ascii(riff, 0)) || !"WAVE".equals(ascii(riff, 8))) {
                throw new IOException("Not a RIFF/WAVE file: " + file.getPath());
            }
            // Bytes consumed so far; later it tells how much of the file follows the data chunk
            // header.
            long position = 12;

            int format = -1;
            int bitsPerSample = 0;
            long dataLength = -1;
            byte[] chunkHeader = new byte[8];
            // Walks chunks until the data chunk; anything after the data is never read.
            while (dataLength < 0) {
                if (!readFully(in, chunkHeader, 8)) {
                    throw new IOException("No data chunk in " + file.getPath());
                }
                position += 8;
                String id = ascii(chunkHeader, 0);
                // Masked to unsigned, since le32() returns a signed int and sizes above 2 GiB
                // would otherwise be negative.
                long size = le32(chunkHeader, 4) & 0xffffffffL;
                if ("fmt ".equals(id)) {
                    // The upper bound keeps a corrupt size from allocating a large array.
                    if (size < 16 || size > 1024) {
                        throw new IOException("Bad fmt chunk in " + file.getPath());
                    }
                    byte[] fmt = new byte[(int) size];
                    if (!readFully(in, fmt, fmt.length)) {
                        throw new IOException("Truncated fmt chunk in " + file.getPath());
                    }
                    position += size;
                    // Offsets inside the fmt body: format tag at 0, channels at 2, sample rate at
                    // 4, bits per sample at 14.
                    format = le16(fmt, 0);
                    mChannels = le16(fmt, 2);
                    mSampleRate = le32(fmt, 4);
                    bitsPerSample = le16(fmt, 14);
                    // WAVE_FORMAT_EXTENSIBLE keeps the real format in the first two bytes of the
                    // sub-format GUID.
                    if (format == 0xFFFE && size >= 26) {
                        format = le16(fmt, 24);
                    }
                    // RIFF pads chunks to an even length, so an odd-sized chunk is followed by one
                    // pad byte.
                    if ((size & 1) != 0) {
                        skipFully(in, 1);
                        position++;
                    }
                } else if ("data".equals(id)) {
                    // The stream now sits at the first data byte, and the loop ends because
                    // dataLength is no longer negative.
                    dataLength = size;
                } else {
                    // Same padding rule: a 5-byte chunk takes 6 bytes in the file.
                    long skip = size + (size & 1);
                    skipFully(in, skip);
                    position += skip;
                }
            }

            // A fmt chunk placed after the data chunk is never reached, so format still holds -1
            // then.
            if (format < 0) {
                throw new IOException("No fmt chunk before the data in " + file.getPath());
            }
            // Accepted encodings are integer PCM (format 1) at 8, 16, 24 or 32 bits and 32-bit
            // float (format 3).
            boolean isFloat = format == 3;
            if (!(format == 1 && (bitsPerSample == 8 || bitsPerSample == 16 || bitsPerSample == 24 || bitsPerSample == 32))
                    && !(isFloat && bitsPerSample == 32)) {
                throw new IOException("Unsupported WAV encoding " + format + "/" + bitsPerSample + " bit");
            }
            if (mChannels <= 0 || mSampleRate <= 0) {
                throw new IOException("Bad WAV header in " + file.getPath());
            }

            // Some writers leave the length at 0 or 0xFFFFFFFF while streaming; the rest of the file
            // is the data then.
            long available = Math.max(0, mFileSize - position);
            // A length larger than the bytes left is cut to what is there, so a truncated file
            // still loads.
            if (dataLength == 0 || dataLength > available) {
                dataLength = available;
            }
            int bytesPerSample = bitsPerSample / 8;
            int blockAlign = bytesPerSample * mChannels;
            // Whole sample frames only; for 24-bit stereo blockAlign is 6, so 1000 data bytes give
            // 166 samples per channel and the last 4 bytes are ignored.
            long numSamples = dataLength / blockAlign;
            // Keeps the interleaved count within what the cast to int and a Java array can hold.
            if (numSamples * mChannels > Integer.MAX_VALUE - 8) {
                throw new IOException("WAV file too long: " + file.getPath());
            }
            mSamples = new short[(int) (numSamples * mChannels)];

            // Holds 4096 sample frames; since both it and remaining are multiples of blockAlign,
            // each request is too.
            byte[] buffer = new byte[blockAlign * 4096];
            int index = 0;
            long remaining = numSamples * blockAlign;
            long total = remaining;
            while (remaining > 0) {
                int want = (int) Math.min(buffer.length, remaining);
                int got = readAtMost(in, buffer, want);
                // Drops a partial frame at end of file, so index stays a multiple of mChannels.
                got -= got % blockAlign;
                if (got <= 0) {
                    break;                      // truncated file: keep what was read
                }
                for (int offset = 0; offset < got; offset += bytesPerSample) {
                    // Channels stay interleaved in file order; each value is cut down to 16 bits
                    // by toShort().
                    mSamples[index++] = toShort(buffer, offset, bitsPerSample, isFloat);
                }
                remaining -= got;
                // Fraction of the expected bytes read; returning false here leaves mNumSamples
                // unset and create() returns null.
                if (!reportProgress((double) (total - remaining) / total)) {
                    return false;
                }
            }
            // Counts what was actually read, which is less than the array length when the file
            // ended early; the array tail stays zero and unused.
            mNumSamples = index / mChannels;
            return true;
        } finally {
            in.close();
        }
    }

    /**
     * Keeps the top 16 bits of each integer sample: 8-bit WAV is unsigned, so 128 is subtracted
     * first, byte 0xFF becoming 127 << 8 = 32512; 24- and 32-bit samples drop their low bytes, and
     * the signed high byte carries the sign.
     */
    private static short toShort(byte[] b, int offset, int bits, boolean isFloat) {
        switch (bits) {
            case 8:
                return (short) (((b[offset] & 0xff) - 128) << 8);
            case 16:
                return (short) ((b[offset] & 0xff) | (b[offset + 1] << 8));
            case 24:
                return (short) ((b[offset + 1] & 0xff) | (b[offset + 2] << 8));
            default:
                if (isFloat) {
                    return floatToShort(Float.intBitsToFloat(le32(b, offset)));
                }
                return (short) ((b[offset + 2] & 0xff) | (b[offset + 3] << 8));
        }
    }

    /**
     * Scales [-1, 1] to 16 bits and saturates instead of wrapping: 0.5f becomes 16383, 1.5f
     * becomes 32767, and NaN fails both tests and converts to 0.
     */
    private static short floatToShort(float value) {
        float scaled = value * 32767f;
        if (scaled > 32767f) {
            return 32767;
        }
        if (scaled < -32768f) {
            return -32768;
        }
        return (short) scaled;
    }

    // ---------------------------------------------------------------------------------------------
    // MediaExtractor / MediaCodec

    private boolean decodeFile(File file) throws IOException {
        // Feeds compressed samples from the extractor into a decoder and appends its PCM to
        // mSamples, growing the array as needed; any codec or extractor failure surfaces as
        // IOException.
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        boolean codecStarted = false;
        try {
            extractor.setDataSource(file.getPath());
            MediaFormat format = null;
            String mime = null;
            // Uses the first audio track only; other tracks stay unselected.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat trackFormat = extractor.getTrackFormat(i);
                String trackMime = trackFormat.getString(MediaFormat.KEY_MIME);
                if (trackMime != null && trackMime.startsWith("audio/")) {
                    extractor.selectTrack(i);
                    format = trackFormat;
                    mime = trackMime;
                    break;
                }
            }
            if (format == null) {
                throw new IOException("No audio track in " + file.getPath());
            }
            // Container values; INFO_OUTPUT_FORMAT_CHANGED below may replace them.
            mChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            mSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            long durationUs = format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) : 0;

            // Room for the expected length; the array grows if the estimate is short.
            long expected = durationUs > 0 ? durationUs * mSampleRate / 1000000L * mChannels : mSampleRate * mChannels * 10L;
            // A 3-minute 44.1 kHz stereo track expects 180 * 44100 * 2 = 15876000 values; one
            // frame per channel is added as slack, at least 4096 are allocated, and a track
            // without a duration starts with room for 10 seconds.
            mSamples = new short[(int) Math.min(Math.max(expected + SAMPLES_PER_FRAME * mChannels, 4096), Integer.MAX_VALUE - 8)];
            int count = 0;

            codec = MediaCodec.createDecoderByType(mime);
            codec.configure(format, null, null, 0);
            codec.start();
            // Tells the finally block whether stop() is needed before release().
            codecStarted = true;

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            boolean floatOutput = false;
            long bytesRead = 0;
            int idleLoops = 0;
            // Each pass offers at most one input buffer and takes at most one output buffer, so
            // the decoder is drained while it is being fed.
            while (true) {
                boolean progressed = false;
                if (!inputDone) {
                    int inIndex = codec.dequeueInputBuffer(TIMEOUT_US);
                    if (inIndex >= 0) {
                        ByteBuffer input = inputBuffer(codec, inIndex);
                        input.clear();
                        int size = extractor.readSampleData(input, 0);
                        // A negative size means the track is exhausted; an empty buffer with the
                        // end-of-stream flag tells the decoder to flush what it holds.
                        if (size < 0) {
                            codec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            long sampleTime = extractor.getSampleTime();
                            // A negative sample time is passed as 0.
                            codec.queueInputBuffer(inIndex, 0, size, Math.max(0, sampleTime), 0);
                            extractor.advance();
                            bytesRead += size;
                            // Timestamp against duration when the duration is known, else bytes
                            // fed against file size; both can exceed 1 and are clamped in
                            // reportProgress().
                            double fraction = durationUs > 0 ? (double) sampleTime / durationUs : (double) bytesRead / Math.max(1, mFileSize);
                            if (!reportProgress(fraction)) {
                                // The finally block still stops and releases the codec and
                                // extractor on this early return.
                                return false;
                            }
                        }
                        progressed = true;
                    }
                }

                int outIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                if (outIndex >= 0) {
                    progressed = true;
                    if (info.size > 0) {
                        ByteBuffer output = outputBuffer(codec, outIndex);
                        output.position(info.offset);
                        output.limit(info.offset + info.size);
                        // Limits the view to the valid bytes, then slices so the short or float
                        // views below start at index 0 in native order, which is how MediaCodec
                        // delivers raw PCM.
                        output = output.slice().order(ByteOrder.nativeOrder());
                        // Counts values, not bytes: 4096 bytes are 2048 16-bit values or 1024
                        // floats.
                        int n = floatOutput ? info.size / 4 : info.size / 2;
                        if (count + n > mSamples.length) {
                            mSamples = grow(mSamples, count + n);
                        }
                        if (floatOutput) {
                            FloatBuffer floats = output.asFloatBuffer();
                            for (int i = 0; i < n; i++) {
                                mSamples[count + i] = floatToShort(floats.get(i));
                            }
                        } else {
                            ShortBuffer shorts = output.asShortBuffer();
                            shorts.get(mSamples, count, n);
                        }
                        count += n;
                    }
                    // Every dequeued buffer is handed back, empty ones too, or the decoder would
                    // run out of output buffers.
                    codec.releaseOutputBuffer(outIndex, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                } else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    progressed = true;
                    // The real PCM layout of the output: its channel count and sample rate replace
                    // the container values, and float output switches the conversion for all later
                    // buffers.
                    MediaFormat outputFormat = codec.getOutputFormat();
                    if (outputFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                        mChannels = outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    }
                    if (outputFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                        mSampleRate = outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    }
                    floatOutput = isFloatPcm(outputFormat);
                }

                // A pass where neither side moved counts as idle; more than MAX_IDLE_LOOPS idle
                // passes in a row end the loop.
                if (progressed) {
                    idleLoops = 0;
                } else if (++idleLoops > MAX_IDLE_LOOPS) {
                    if (inputDone && count > 0) {
                        break;          // the decoder never flagged the end; keep what it gave
                    }
                    // With input unfinished or nothing decoded, a stall is an error rather than an
                    // empty result.
                    throw new IOException("Decoder stalled on " + file.getPath());
                }
            }

            // count is in interleaved values, divided by the output format's channel count if one
            // arrived.
            mNumSamples = mChannels > 0 ? count / mChannels : 0;
            return true;
        } catch (IllegalStateException e) {
            throw new IOException("Cannot decode " + file.getPath(), e);
        } catch (IllegalArgumentException e) {
            throw new IOException("Cannot decode " + file.getPath(), e);
        } finally {
            // Failures in stop() are swallowed so release() always runs and an exception already
            // in flight is not replaced.
            if (codec != null) {
                if (codecStarted) {
                    try {
                        codec.stop();
                    } catch (RuntimeException ignored) {
                    }
                }
                codec.release();
            }
            extractor.release();
        }
    }

    private static boolean isFloatPcm(MediaFormat format) {
        // KEY_PCM_ENCODING exists from API 24; before that, or when the key is absent, output is
        // taken as 16-bit.
        return Build.VERSION.SDK_INT >= 24
                && format.containsKey(MediaFormat.KEY_PCM_ENCODING)
                && format.getInteger(MediaFormat.KEY_PCM_ENCODING) == AudioFormat.ENCODING_PCM_FLOAT;
    }

    @TargetApi(18)
    private void writeAacFile(File outputFile, int startSample, int endSample) throws IOException {
        MediaFormat format = MediaFormat.createAudioFormat(AAC_MIME, mSampleRate, mChannels);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, AAC_BIT_RATE_PER_CHANNEL * mChannels);

        MediaCodec encoder = null;
        boolean encoderStarted = false;
        MediaMuxer muxer = null;
        boolean muxerStarted = false;
        try {
            encoder = MediaCodec.createEncoderByType(AAC_MIME);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            encoderStarted = true;
            // Creates the output file; it is started only when the encoder's format arrives.
            muxer = new MediaMuxer(outputFile.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int track = -1;
            int written = 0;
            int position = startSample;
            boolean inputDone = false;
            int idleLoops = 0;
            while (true) {
                boolean progressed = false;
                if (!inputDone) {
                    int inIndex = encoder.dequeueInputBuffer(TIMEOUT_US);
                    if (inIndex >= 0) {
                        ByteBuffer input = inputBuffer(encoder, inIndex);
                        input.clear();
                        // Timestamps count from the start of the range: at 44100 Hz, 22050 samples
                        // in gives 500000 us.
                        long presentationUs = (long) (position - startSample) * 1000000L / mSampleRate;
                        // As many whole sample frames as the buffer holds, up to the end of the
                        // range; an 8192-byte buffer takes 2048 stereo frames.
                        int n = Math.min(input.remaining() / (2 * mChannels), endSample - position);
                        // Once the range is used up, an empty end-of-stream buffer is queued; an
                        // empty range sends it with the first buffer.
                        if (n <= 0) {
                            encoder.queueInputBuffer(inIndex, 0, 0, presentationUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            // The short view does not move the byte buffer's position, so the byte
                            // size is passed to queueInputBuffer explicitly.
                            input.order(ByteOrder.nativeOrder()).asShortBuffer().put(mSamples, position * mChannels, n * mChannels);
                            encoder.queueInputBuffer(inIndex, 0, n * 2 * mChannels, presentationUs, 0);
                            position += n;
                        }
                        progressed = true;
                    }
                }

                int outIndex = encoder.dequeueOutputBuffer(info, TIMEOUT_US);
                // A started MediaMuxer cannot take another track, so a second format change is
                // treated as an error.
                if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    progressed = true;
                    if (muxerStarted) {
                        throw new IOException("Encoder format changed twice");
                    }
                    track = muxer.addTrack(encoder.getOutputFormat());
                    muxer.start();
                    muxerStarted = true;
                } else if (outIndex >= 0) {
                    progressed = true;
                    ByteBuffer output = outputBuffer(encoder, outIndex);
                    // The codec config (AudioSpecificConfig) already reached the muxer with the
                    // output format.
                    boolean isConfig = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                    // Output that arrives before the muxer started has no track to go to and is
                    // dropped.
                    if (!isConfig && info.size > 0 && muxerStarted) {
                        output.position(info.offset);
                        output.limit(info.offset + info.size);
                        muxer.writeSampleData(track, output, info);
                        // Counts packets so a run in which the encoder only signalled the end is
                        // caught after the loop.
                        written++;
                    }
                    encoder.releaseOutputBuffer(outIndex, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }

                if (progressed) {
                    idleLoops = 0;
                } else if (++idleLoops > MAX_IDLE_LOOPS) {
                    throw new IOException("Encoder stalled");
                }
            }
            // A run where the encoder never reported a format or never produced a packet counts as
            // failure even though no call threw.
            if (!muxerStarted || written == 0) {
                throw new IOException("The AAC encoder produced no audio");
            }
        } catch (IllegalStateException e) {
            throw new IOException("Cannot encode " + outputFile.getPath(), e);
        } catch (IllegalArgumentException e) {
            throw new IOException("Cannot encode " + outputFile.getPath(), e);
        } finally {
            // Encoder first, then muxer; muxer.stop() is what finishes the MPEG-4 file, so it runs
            // whenever the muxer was started, even after an error.
            if (encoder != null) {
                if (encoderStarted) {
                    try {
                        encoder.stop();
                    } catch (RuntimeException ignored) {
                    }
                }
                encoder.release();
            }
            if (muxer != null) {
                if (muxerStarted) {
                    try {
                        muxer.stop();
                    } catch (RuntimeException ignored) {
                    }
                }
                muxer.release();
            }
        }
    }

    @SuppressWarnings("deprecation")
    private static ByteBuffer inputBuffer(MediaCodec codec, int index) {
        if (Build.VERSION.SDK_INT >= 21) {
            return codec.getInputBuffer(index);
        }
        return codec.getInputBuffers()[index];
    }

    @SuppressWarnings("deprecation")
    private static ByteBuffer outputBuffer(MediaCodec codec, int index) {
        if (Build.VERSION.SDK_INT >= 21) {
            return codec.getOutputBuffer(index);
        }
        return codec.getOutputBuffers()[index];
    }

    // ---------------------------------------------------------------------------------------------
    // Gains

    /**
     * One RMS value per frame over the channels' average, so the waveform looks the same for mono
     * and stereo files.
     */
    private void computeGains() {
        // Rounds up: 2500 samples give 3 frames, the last holding 452 samples.
        mNumFrames = (mNumSamples + SAMPLES_PER_FRAME - 1) / SAMPLES_PER_FRAME;
        mFrameGains = new int[mNumFrames];
        for (int frame = 0; frame < mNumFrames; frame++) {
            int first = frame * SAMPLES_PER_FRAME;
            int last = Math.min(first + SAMPLES_PER_FRAME, mNumSamples);
            double sumSquares = 0;
            for (int sample = first; sample < last; sample++) {
                int base = sample * mChannels;
                // Each term is at most 32768 in size, so the sum fits an int for up to 65535
                // channels.
                int sum = 0;
                for (int channel = 0; channel < mChannels; channel++) {
                    sum += mSamples[base + channel];
                }
                // Averaging before squaring means opposite-phase channels cancel out.
                double value = (double) sum / mChannels;
                sumSquares += value * value;
            }
            // Divides by the frame's real length, so a short last frame is not diluted by missing
            // samples.
            mFrameGains[frame] = (int) Math.sqrt(sumSquares / Math.max(1, last - first));
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers

    private static String getExtension(String filename) {
        // A dot before the last slash belongs to a directory, so "a.b/c" has no extension;
        // Locale.US keeps lower-casing the same in every locale, so "x.MP3" always gives "mp3".
        int dot = filename.lastIndexOf('.');
        if (dot < 0 || dot < filename.lastIndexOf('/')) {
            return "";
        }
        return filename.substring(dot + 1).toLowerCase(Locale.US);
    }

    private static short[] grow(short[] array, int minLength) {
        // Grows by half again or to minLength, whichever is larger: a 4096 array needing 5000
        // becomes 6144; the cap keeps the cast to int valid.
        long newLength = Math.max((long) minLength, array.length + (array.length >> 1));
        short[] grown = new short[(int) Math.min(newLength, Integer.MAX_VALUE - 8)];
        System.arraycopy(array, 0, grown, 0, array.length);
        return grown;
    }

    private static boolean readFully(InputStream in, byte[] buffer, int length) throws IOException {
        // True only when all length bytes arrived before end of stream.
        return readAtMost(in, buffer, length) == length;
    }

    /**
     * Loops because read may return fewer bytes than asked; it stops early only at end of stream,
     * so a shorter result means the file ended.
     */
    private static int readAtMost(InputStream in, byte[] buffer, int length) throws IOException {
        int total = 0;
        while (total < length) {
            int n = in.read(buffer, total, length - total);
            if (n < 0) {
                break;
            }
            total += n;
        }
        return total;
    }

    /**
     * skip() may skip fewer bytes or none without being at the end; reading one byte then tells
     * whether the stream really ended.
     */
    private static void skipFully(InputStream in, long count) throws IOException {
        while (count > 0) {
            long skipped = in.skip(count);
            if (skipped <= 0) {
                if (in.read() < 0) {
                    throw new IOException("Unexpected end of file");
                }
                skipped = 1;
            }
            count -= skipped;
        }
    }

    private static String ascii(byte[] b, int offset) {
        // Turns the four bytes at offset into a tag, one char per byte, for comparing with ids
        // such as "fmt ".
        return new String(new char[]{(char) b[offset], (char) b[offset + 1], (char) b[offset + 2], (char) b[offset + 3]});
    }

    private static int le16(byte[] b, int offset) {
        // Unsigned little-endian 16-bit value, 0 to 65535.
        return (b[offset] & 0xff) | ((b[offset + 1] & 0xff) << 8);
    }

    private static int le32(byte[] b, int offset) {
        // Little-endian 32-bit value as a signed int; callers mask with 0xffffffffL when they need
        // it unsigned.
        return (b[offset] & 0xff) | ((b[offset + 1] & 0xff) << 8) | ((b[offset + 2] & 0xff) << 16) | ((b[offset + 3] & 0xff) << 24);
    }

    private static void putAscii(byte[] b, int offset, String s) {
        // Writes exactly four characters, so s must have at least four.
        for (int i = 0; i < 4; i++) {
            b[offset + i] = (byte) s.charAt(i);
        }
    }

    private static void putLE16(byte[] b, int offset, int value) {
        // Low byte first, as RIFF stores numbers.
        b[offset] = (byte) value;
        b[offset + 1] = (byte) (value >> 8);
    }

    private static void putLE32(byte[] b, int offset, int value) {
        // Low byte first; only the low 32 bits of value are kept.
        b[offset] = (byte) value;
        b[offset + 1] = (byte) (value >> 8);
        b[offset + 2] = (byte) (value >> 16);
        b[offset + 3] = (byte) (value >> 24);
    }
}
