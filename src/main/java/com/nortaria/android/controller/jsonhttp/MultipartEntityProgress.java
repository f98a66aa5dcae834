/*
 * Wraps the output stream given to writeTo in CountingOutputStream, which forwards every write
 * unchanged and reports its size to the listener. The stream class is package visible so
 * UrlEncodedFormEntityProgress can reuse it, and a null listener means the bytes only pass
 * through.
 */
package com.nortaria.android.controller.jsonhttp;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A multipart body that reports, while it is written, how many bytes each write sent.
 */
public class MultipartEntityProgress extends MultipartEntity {

    public interface ProgressListener {
        /**
         * The bytes of one write; the sender adds them up.
         */
        void transferred(long num);
    }

    private final ProgressListener listener;

    public MultipartEntityProgress(HttpMultipartMode mode, ProgressListener listener) {
        super(mode);
        this.listener = listener;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        // The superclass writes the whole multipart body through the counting wrapper, so every
        // byte it writes is counted once.
        super.writeTo(new CountingOutputStream(outstream, listener));
    }

    /**
     * Passes every byte on and tells the listener how many went through.
     */
    static class CountingOutputStream extends FilterOutputStream {
        private final ProgressListener listener;

        CountingOutputStream(OutputStream out, ProgressListener listener) {
            super(out);
            this.listener = listener;
        }

        /**
         * FilterOutputStream would otherwise split an array write into single-byte writes; this
         * override passes the block on at once and reports its length, so one 4096-byte write
         * reports 4096.
         */
        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            if (listener != null) {
                // Reported only after the write returned, so bytes whose write threw are not
                // counted.
                listener.transferred(len);
            }
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            if (listener != null) {
                listener.transferred(1);
            }
        }
    }
}
