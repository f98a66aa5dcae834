/*
 * Uploads a locally stored song to a relay server over a plain TCP socket on a background thread
 * and shows upload progress in a notification. send() signals any earlier upload to cancel, waits
 * for its thread and closes the old socket. It then starts a thread that connects, writes the
 * share key as UTF-8 bytes, and reads lines until the server answers "OK". sendAudio then streams
 * the file in 8 KB chunks and updates the notification's percentage after each chunk; an I/O error
 * while streaming shows "Network Error". The mIsCancelled flag is checked by both the reply loop
 * and the chunk loop.
 */
package com.nortaria.android.controller.chat.share;

import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;

import com.nortaria.android.R;
import com.nortaria.android.controller.gcm.NotificationId;
import com.nortaria.android.controller.music.LocalMusicInfoController;
import com.nortaria.android.utils.LogUtils;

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

public class StreamingWebShareSender {

	/**
	 * Written to the server as the first bytes of each connection.
	 */
	String mShareKey;

    Socket mSocketClient;
    BufferedReader mBufferedReader;

    OutputStream mOutputStream;
	private long mSongId;

	/**
	 * Resolved with InetAddress.getByName on the upload thread, which accepts either a host name
	 * or an IP literal.
	 */
	private String SERVER_IP = "relay.example";

    private final int SERVER_PORT = 8080;
    /**
     * Used both for the read buffer and for the BufferedInputStream wrapping the audio.
     */
    private final int BUFFER_SIZE = 8192;
    private String mTempFile = "";
    /**
     * After each upload and in finalize, the file at this path is deleted if it exists.
     */
    private String mTempFilePath = "";
    /**
     * mTotalSize is the denominator of the progress percentage and mTotalSend the running count of
     * bytes written.
     */
    long mTotalSize;
    long mTotalSend;
    long mBitrate = 1;

    private Context mContext;
    Thread mThread;
    private boolean mIsSending = false;
    NotificationManager mNotifyManager;
    NotificationCompat.Builder mBuilder;
    /**
     * Taken once per sender, so every progress update replaces the same notification.
     */
    int mNotiId;
	/**
	 * Set by send() to stop a running upload; checked after each server line and after each chunk
	 * is read.
	 */
	private boolean mIsCancelled = false;

	/**
	 * Bound to the constructing thread; the upload thread posts its error updates through it.
	 */
	private Handler mHandler = new Handler();

    public StreamingWebShareSender(Context context) {
        mContext = context;
        mThread = null;
        mNotifyManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(mContext);
        mBuilder.setContentTitle(context.getString(R.string.app_name)).setContentText("Sending...").setSmallIcon(R.drawable.ic_notification_message);

        mNotiId = NotificationId.getID();
        // The temp name comes from the current time in milliseconds and is regenerated on every
        // send().
        this.mTempFile = new Date().getTime() + ".mp3";
    }

    @Override
    protected void finalize() throws Throwable {
        if (mTempFilePath != null && new File(mTempFilePath).exists()) new File(mTempFilePath).delete();

        super.finalize();
    }

    public void send(String share_key, long song_id) {
        this.mSongId = song_id;
        this.mShareKey = share_key;
        // join() blocks the caller until the earlier thread's run() returns.
        if (this.mThread != null) {
        	mIsCancelled = true;
        	try {
				mThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
            mThread = null;
        }

        if (mSocketClient != null) {
            try {
                mSocketClient.close();
                mSocketClient = null;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Cleared only after the old thread has finished, so the new thread does not start out
        // cancelled.
        this.mIsCancelled = false;
        
        
        this.mTempFile = new Date().getTime() + ".mp3";

        mThread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    InetAddress serverAddr = InetAddress.getByName(SERVER_IP);

                    mSocketClient = new Socket(serverAddr, SERVER_PORT);
                    mOutputStream = mSocketClient.getOutputStream();
                    // used for waiting for "OK", so it stays open until the audio is sent
                    mBufferedReader = new BufferedReader(new InputStreamReader(mSocketClient.getInputStream()));

                    // The key is written with no delimiter, and the server's replies are then read
                    // line by line.
                    sendShareKey(mOutputStream);

                    // wait for "OK" from the server in this blocking loop
                    while (!mIsCancelled) {
                        String message = mBufferedReader.readLine();
                        
                        // A null line means the server closed the connection, so the loop ends
                        // without sending audio.
                        if (message == null) break;
                        LogUtils.log("socket message:" + message);
                        if (message.equals("OK")) {
                            // Audio goes out only after "OK"; any other line is logged and the
                            // loop waits again.
                            sendAudio();
                            mBufferedReader.close();
                            break;
                        }
                    }
                    
                    // The stream and socket are closed whether or not audio was sent.
                    mOutputStream.flush();
                    mOutputStream.close();
                    if (mSocketClient != null) mSocketClient.close();

                } catch (IOException e1) {
                    e1.printStackTrace();
                    // Posts a 0 percent progress update on the handler's thread.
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

    private void sendShareKey(OutputStream out) {
        try {
            // A key of 12 ASCII characters becomes 12 bytes; failures are only logged, and the
            // thread still waits for a reply.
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

        if (audio != null) {
            DataOutputStream outputStream;

            try {
                outputStream = new DataOutputStream(mSocketClient.getOutputStream());

                byte[] buffer = new byte[BUFFER_SIZE];
                // available() gives the bytes readable without blocking, and that count is used as
                // the total for the percentage.
                mTotalSize = audio.available();
                mTotalSend = 0;
                int bytesRead = 0;
                int cnt = 0;

                BufferedInputStream bis = new BufferedInputStream(audio, BUFFER_SIZE);

                while ((bytesRead = bis.read(buffer)) != -1) {
                    // Cancellation is checked after a read, so the chunk just read is not written.
                    if(this.mIsCancelled) break;
                	
                    outputStream.write(buffer, 0, bytesRead);
                    mTotalSend += bytesRead;
                    LogUtils.log(mTotalSend);
                   // With 3 chunks of 8192 bytes sent out of 245760, the rate is 24576 / 245760 ×
                   // 100 = 10; reaching the total gives 100, which shows "Sending complete".
                   showProgress((int) ( ((float) mTotalSend) / mTotalSize * 100f), false);
                    cnt++;
                }

                outputStream.flush();

                audio.close();

            } catch (IOException e) {
                e.printStackTrace();
                // A write or read failure switches the notification to "Network Error".
                showProgress(0, true);
            } finally {
            	// Runs after both success and failure.
            	if(new File(mTempFilePath).exists()) new File(mTempFilePath).delete();
            }

        }

    }

    private void retry() {
    }

	private InputStream getAudioStream(long song_id) {
		// Returns null when the file cannot be opened, and sendAudio then sends nothing.
		InputStream in = null;
		try {
			String path = LocalMusicInfoController.getFilePath(song_id);
			Uri audioUri = Uri.fromFile(new File(path));
			
			in = mContext.getContentResolver().openInputStream(audioUri);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return in;
	}

   

    private void showProgress(int rate, boolean isFailed) {
        if (!isFailed) {

            if (rate < 100) {
                // A determinate bar with a maximum of 100, so the rate is a percentage.
                mBuilder.setProgress(100, rate, false);
                mNotifyManager.notify(mNotiId, mBuilder.build());
            } else {
                // setProgress(0, 0, false) removes the bar when the upload is complete.
                mBuilder.setContentText("Sending complete").setProgress(0, 0, false);
                mNotifyManager.notify(mNotiId, mBuilder.build());
            }
        } else {
            mBuilder.setContentText("Network Error").setProgress(0, 0, false);
            mNotifyManager.notify(mNotiId, mBuilder.build());
        }

    }

}
