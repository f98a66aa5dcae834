/*
 * Writes the url-encoded form through MultipartEntityProgress.CountingOutputStream, adapting this
 * class's listener to the listener type that stream expects. The counts are bytes of the encoded
 * form in the given charset.
 */
package com.nortaria.android.controller.jsonhttp;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * An url-encoded form body that reports, while it is written, how many bytes each write sent.
 */
public class UrlEncodedFormEntityProgress extends UrlEncodedFormEntity {

    public interface ProgressListener {
        /**
         * The bytes of one write; the sender adds them up.
         */
        void transferred(long num);
    }

    private final ProgressListener listener;

    public UrlEncodedFormEntityProgress(List<? extends NameValuePair> parameters, String charset,
            ProgressListener listener) throws UnsupportedEncodingException {
        super(parameters, charset);
        this.listener = listener;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        // A null listener stays null, so the counting stream then only forwards bytes; otherwise
        // each count is passed on unchanged.
        super.writeTo(new MultipartEntityProgress.CountingOutputStream(outstream,
                listener == null ? null : new MultipartEntityProgress.ProgressListener() {
                    @Override
                    public void transferred(long num) {
                        listener.transferred(num);
                    }
                }));
    }
}
