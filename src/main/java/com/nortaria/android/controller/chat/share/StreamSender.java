/*
 * Uploads a local song to a relay server over a plain socket on a background AsyncTask. The task
 * connects to a fixed host and port, writes the share key, then reads lines until the server
 * answers "OK". It then streams the file in 8 KB chunks, publishing a percentage after each one.
 * Progress reaches the listener on the main thread through onProgressUpdate, and errors through a
 * posted runnable. onSent is called from onCancelled, so it follows a stop that cancels the task.
 */
package com.nortaria.android.controller.chat.share;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.nortaria.android.R;
import com.nortaria.android.SharyApplication;
import com.nortaria.android.controller.music.LocalMusicInfoController;
import com.nortaria.android.models.chat.ChatMessageShareData;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.Executors;

public class StreamSender {
    private ChatMessageShareData mShareData;
    private OnStreamSenderListener mListener;
    private TaskSend mTask;

    public interface OnStreamSenderListener {
        void onSending(int percent);

        void onSent();

        void onSendError(String message);
    }

    public StreamSender(ChatMessageShareData chatMessageShareData, OnStreamSenderListener listener) {
        mShareData = chatMessageShareData;
        mListener = listener;
    }

    public void start() {
        // Cancels any earlier task first; each start runs on a new single-thread executor.
        stop();
        mTask = new TaskSend(mShareData);
        mTask.executeOnExecutor(Executors.newSingleThreadExecutor());
    }

    public void stop() {
        if (mTask != null) {
            // Cancelling with interruption makes the Thread.sleep in sendAudio throw
            // InterruptedException, which is caught without reporting an error; onCancelled then
            // closes the socket and reports onSent.
            mTask.cancel(true);
            mTask = null;
        }
    }

    private class TaskSend extends AsyncTask<Void, Integer, Void> {
        private final String SERVER_IP = "relay.example";
        private final int SERVER_PORT = 8080;
        private final int BUFFER_SIZE = 8 * 1024;
        private ChatMessageShareData mShareData;

        private Socket mSocketClient;
        private OutputStream mOutputStream;
        private BufferedReader mBufferedReader;

        private TaskSend(ChatMessageShareData chatMessageShareData) {
            mShareData = chatMessageShareData;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                openSocket();
                sendShareKey();
                // Lines other than "OK" are read and ignored; the loop also exits when the task is
                // cancelled.
                while (true) {
                    if (isCancelled())
                        break;
                    String response = mBufferedReader.readLine();
                    // A null line means the server closed the connection; this is reported as a
                    // network error through the IOException handler.
                    if (response == null) {
                        mSocketClient.close();
                        throw new IOException();
                    }
                    if (response != null && response.equals("OK")) {
                        sendAudio();
                        mBufferedReader.close();
                        break;
                    }

                }
                closeSocket();
            } catch (FileNotFoundException e) {
                // A missing song path throws FileNotFoundException with no message, so the
                // listener may receive a null message.
                e.printStackTrace();
                throwError(e.getLocalizedMessage());
            } catch (IOException e) {
                e.printStackTrace();
                throwError(SharyApplication.getContext().getString(R.string.error_network_message));
            } catch (InterruptedException e) {
                // An interruption, such as from cancel(true), ends the task without any error
                // report.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            // Runs on the main thread; values[0] is the percent computed in sendAudio.
            mListener.onSending(values[0]);
        }

        /**
         * Byte counts for the current upload, used only by the progress calculation.
         */
        long mTotalSize;
        long mTotalSend;

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // The socket is closed here so a blocked read or write in doInBackground fails and the
            // task can end.
            if (mSocketClient != null) {
                try {
                    mSocketClient.close();
                    mSocketClient = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            mListener.onSent();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }

        private void openSocket() throws IOException {
            InetAddress serverAddr = InetAddress.getByName(SERVER_IP);
            mSocketClient = new Socket(serverAddr, SERVER_PORT);
            mOutputStream = mSocketClient.getOutputStream();
            mBufferedReader = new BufferedReader(new InputStreamReader(mSocketClient.getInputStream()));
        }

        /**
         * Flushes and closes the output stream first, then the socket.
         */
        private void closeSocket() throws IOException {
            mOutputStream.flush();
            mOutputStream.close();

            if (mSocketClient != null) {
                mSocketClient.close();
            }
        }

        private void sendShareKey() throws IOException {
            // The key is written as raw UTF-8 bytes, with no newline or length prefix.
            byte[] bytes = mShareData.getShareKey().getBytes("UTF-8");
            mOutputStream.write(bytes);
            mOutputStream.flush();
        }

        private void sendAudio() throws IOException, InterruptedException {
            InputStream audioInputStream = getAudioStream();
            DataOutputStream dataOutputStream = new DataOutputStream(mSocketClient.getOutputStream());
            int read;
            byte[] buffer = new byte[BUFFER_SIZE];
            // The total comes from available() on the opened stream, taken before any bytes are
            // read.
            mTotalSize = audioInputStream.available();
            mTotalSend = 0;

            BufferedInputStream bufferedInputStream = new BufferedInputStream(audioInputStream, BUFFER_SIZE);
            while ((read = bufferedInputStream.read(buffer)) != -1) {
                if (isCancelled())
                    break;
                dataOutputStream.write(buffer, 0, read);
                mTotalSend += read;
                // Percent is rounded up; for example 4096 of 10000 bytes gives 40.96, reported as
                // 41.
                publishProgress((int) Math.ceil(((float) mTotalSend / (float) mTotalSize) * 100f));
                // Pauses 2 ms after each chunk, which spaces out the writes; it is also the point
                // where an interrupt from cancel(true) is raised.
                Thread.sleep(2);
            }
            dataOutputStream.flush();
            audioInputStream.close();
        }

        private InputStream getAudioStream() throws FileNotFoundException {
            // The song id is turned into a file path through LocalMusicInfoController; the file is
            // then opened through the content resolver as a file URI.
            String path = LocalMusicInfoController.getFilePath(mShareData.getSongId());
            if (path == null)
                throw new FileNotFoundException();
            Uri uri = Uri.fromFile(new File(path));
            return SharyApplication.getContext().getContentResolver().openInputStream(uri);
        }

        private void throwError(final String message) {
            // doInBackground runs off the main thread, so the error is posted to the main looper
            // before it reaches the listener.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onSendError(message);
                }
            });
        }
    }


}
