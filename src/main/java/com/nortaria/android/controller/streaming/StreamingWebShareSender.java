/*
 * Streams a locally stored song to a remote server over a TCP socket and mirrors the upload in a
 * notification. send() first stops any earlier transfer by raising the cancel flag and joining its
 * worker thread. It then starts a new thread that connects, writes the share key, and reads reply
 * lines until the server answers "OK", then pushes the audio bytes. The caller and the worker
 * share the cancel flag, socket, streams and byte counters as fields, so one instance runs one
 * transfer at a time. Progress, completion and errors all go through showProgress under a single
 * notification id.
 */
package com.nortaria.android.controller.streaming;

import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;

import com.nortaria.android.R;
import com.nortaria.android.controller.gcm.NotificationId;
import com.nortaria.android.controller.music.LocalMusicInfoController;
import com.nortaria.android.utils.CommonUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Date;

/**
 * 웹 browser share
 */
public class StreamingWebShareSender {

    /**
     * Host name resolved on the worker thread for each send; together with SERVER_PORT it gives
     * the endpoint of the socket.
     */
    private String SERVER_IP = "stream.example";
    NotificationManager mNotifyManager;
    NotificationCompat.Builder mBuilder;
    /**
     * Taken once in the constructor, so every progress, completion and error update of this
     * instance replaces the same notification.
     */
    int mNotiId;
    String mShareKey;

    private  final int SERVER_PORT = 8080;
    private long mSongId;

    private final int BUFFER_SIZE = 8192;
    /**
     * mTotalSize is the byte count the audio stream reports before sending, and mTotalSend grows
     * by each chunk written; their ratio is the percentage shown.
     */
    long mTotalSize;
    long mTotalSend;

    /**
     * Opened by the worker and closed by send() before the next transfer, so it is shared across
     * threads.
     */
    Socket mSocketClient;
    OutputStream mOutputStream;
    BufferedReader mBufferedReader;
    Thread mThread;
    private Handler mHandler;
    private Context mContext;
    private String mTempFile = "";
    private String mTempFilePath = "";

    long mBitrate = 1;
    private boolean mIsSending = false;
    /**
     * Written by send() and read by the worker; setting it true stops both the reply loop in run()
     * and the copy loop in sendAudio at their next check.
     */
    private boolean mIsCancelled = false;

    /**
     * The Handler binds to the calling thread's Looper, so the constructor must run on a thread
     * that has one, such as the main thread; error updates posted to it run there.
     */
    public StreamingWebShareSender(final Context context) {
        mHandler = new Handler();
        mContext = context;
        mThread = null;
        mNotifyManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(mContext);
        mBuilder.setContentTitle(context.getString(R.string.app_name)).setContentText("Sending...").setSmallIcon(R.drawable.ic_notification_message);
        mNotiId = NotificationId.getID();

        // The temp name is the current time in milliseconds plus ".mp3"; send() builds a fresh one
        // for each transfer.
        mTempFile = new Date().getTime() + ".mp3";
    }

    /**
     * When the instance is collected, the temp file is deleted if a path is set and the file
     * exists.
     */
    protected void finalize() throws Throwable
    {
        if (mTempFilePath != null && (new File(mTempFilePath).exists())) {
            new File(mTempFilePath).delete();
        }
        super.finalize();
    }

    /**
     * 곡 전송
     * @param share_key
     * @param song_id
     */
    public void send(final String share_key, final long song_id) {

        mSongId = song_id;

        mShareKey = share_key;

        // A running transfer is cancelled and joined first, so the old worker has left its loops
        // before its socket and stream fields are replaced; join blocks the caller until then.
        if (mThread != null) {
            mIsCancelled = true;
            try {
                mThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mThread = null;
        }

        // Drops the previous connection after the old worker ends, before the new worker opens its
        // own.
        if (mSocketClient != null) {
            try {
                mSocketClient.close();
                mSocketClient = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Cleared only after the join; clearing it earlier could let the old worker miss the
        // cancellation.
        mIsCancelled = false;
        // 임시 파일명
        mTempFile = new Date().getTime() + ".mp3";

        mThread = new Thread( new Runnable() {

            @Override
            public void run() {
                try {
                    InetAddress serverAddr = InetAddress.getByName(SERVER_IP);

                    //create a socket to make the connection with the server
                    mSocketClient = new Socket(serverAddr, SERVER_PORT);

                    //sends the message to the server
                    mOutputStream = mSocketClient.getOutputStream();

                    //receives the message which the server sends back
                    mBufferedReader = new BufferedReader(new InputStreamReader(mSocketClient.getInputStream()));

                    // The key goes out as raw UTF-8 bytes with no terminator or length prefix, and
                    // the loop below then reads the server's reply line by line.
                    sendShareKey(mOutputStream);

                    // Lines other than "OK" are logged and ignored; a null line means the server
                    // closed its side, which ends the loop without sending audio.
                    while (!mIsCancelled) {
                        String message = mBufferedReader.readLine();

                        if (message == null) {
                            break;
                        }

                        CommonUtils.log("socket message:" + message);

                        // After an "OK", the audio goes out on the same socket, then the reader is
                        // closed and the loop ends.
                        if (message.equals("OK")) {
                            sendAudio();
                            mBufferedReader.close();
                            break;
                        }
                    }

                    mOutputStream.flush();
                    mOutputStream.close();
                    if (mSocketClient != null) {
                        mSocketClient.close();
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                    // Failures on the worker are posted to the handler, so the notification update
                    // runs on the thread that created this sender.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showProgress(0, false);
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showProgress(0, false);
                        }
                    });
                }
            }
        });

        mThread.start();
    }

    /**
     * Encoding and write errors are only logged, so run() goes on to wait for a reply even if the
     * key was not written.
     */
    private void sendShareKey(OutputStream out) {
        try {
            byte[] utf8bytes = mShareKey.getBytes("UTF-8");
            out.write(utf8bytes);
            out.flush();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void sendAudio() throws InterruptedException {
        InputStream audio = getAudioStream(mSongId);

        // No stream means the song file could not be opened; the method returns and run() closes
        // the connection without sending data.
        if (audio == null) {
            return;
        }

        try {
            DataOutputStream outputStream = new DataOutputStream(mSocketClient.getOutputStream());
            byte[] buffer = new byte[BUFFER_SIZE];
            int bytesRead;

            // Read before any byte is consumed and used as the total for the percentage.
            mTotalSize = audio.available();
            mTotalSend = 0;

            BufferedInputStream bis = new BufferedInputStream(audio, BUFFER_SIZE);
            int cnt = 0;

            // Cancellation is checked after each read, so once cancelled, at most one more chunk
            // is read but not written.
            while (((bytesRead = bis.read(buffer)) != -1) && !mIsCancelled) {
                outputStream.write(buffer, 0, bytesRead);
                mTotalSend += bytesRead;
                CommonUtils.log(mTotalSend);
                // Float division, then truncation to int: 8192 sent of 20000 gives 40.96, shown as
                // 40; once the sum reaches the total, rate 100 switches the notification to its
                // complete state.
                showProgress((int) (((float)mTotalSend / mTotalSize) * 100.0f), false);
                cnt++;
            }

            outputStream.flush();
            audio.close();

        } catch(IOException e){
            e.printStackTrace();
            // A read or write failure on the socket or the file turns the notification into
            // "Network Error".
            showProgress(0, true);
        }
        finally {
            // Runs on success and on failure; the temp file is removed if it exists.
            if (new File(mTempFilePath).exists()) {
                new File(mTempFilePath).delete();
            }
        }
    }

    private void retry() {
    }

    /**
     * Resolves the song id to a local path and opens it through the content resolver as a file
     * Uri; any IOException is logged and null is returned.
     */
    private InputStream getAudioStream(long song_id) {
        InputStream inputStream = null;

        try {
            String filePath = LocalMusicInfoController.getFilePath(song_id);
            Uri mySong = Uri.fromFile(new File(filePath));

            inputStream = mContext.getContentResolver().openInputStream(mySong);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return inputStream;
    }

    /**
     * Three outcomes: a progress bar below 100; "Sending complete" with the bar removed at 100 or
     * more; or "Network Error" with the bar removed when isFailed is set.
     */
    private void showProgress(int rate, boolean isFailed) {
        if (!isFailed) {
            if (rate < 100) {
                mBuilder.setProgress(100, rate, false);
                mNotifyManager.notify(mNotiId, mBuilder.build());
            } else {
                // When the loop is finished, updates the notification
                mBuilder.setContentText("Sending complete")
                        // Removes the progress bar
                        .setProgress(0,0,false);
                mNotifyManager.notify(mNotiId, mBuilder.build());
            }
        } else {
            mBuilder.setContentText("Network Error")
                    // Removes the progress bar
                    .setProgress(0,0,false);
            mNotifyManager.notify(mNotiId, mBuilder.build());
        }
    }
}
