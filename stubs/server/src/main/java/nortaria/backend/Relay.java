// Stand-in for the app's backend (which can't be had): a small local program that answers the app's
// backend calls from what the app sends, with its state kept in memory.
package nortaria.backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * The stream relay. A sender connects by TCP, writes its share key (raw UTF-8, no terminator), waits for
 * the line "OK" and then writes the song's bytes until it closes. Listeners pull the same bytes over HTTP
 * from /stream_receive?key=KEY&mem_idx=N as audio/mpeg, from the start, as they arrive (a listener may
 * come before or after the sender; a Range request resumes at an offset).
 */
final class Relay {

    /** Quiet time that ends the key when the sender sends no line end. */
    static final int KEY_GAP_MS = 300;
    static final int KEY_MAX = 256;
    /** How long a sender may take to send its key at all. */
    static final int KEY_TIMEOUT_MS = 30000;
    /** How long a listener waits for the sender before the answer 404 (the player then retries). */
    static final long LISTENER_WAIT_MS = 6000;
    /** How long a finished stream stays for late listeners. */
    static final long KEEP_MS = 30L * 60 * 1000;

    /** One share key's bytes, growing while the sender writes. */
    static final class Stream {
        final String key;
        private byte[] data = new byte[64 * 1024];
        private int size;
        private boolean done;
        long finishedAt;

        Stream(String key) {
            this.key = key;
        }

        synchronized void append(byte[] b, int n) {
            if (size + n > data.length) data = Arrays.copyOf(data, Math.max(data.length * 2, size + n));
            System.arraycopy(b, 0, data, size, n);
            size += n;
            notifyAll();
        }

        synchronized void finish() {
            done = true;
            finishedAt = System.currentTimeMillis();
            notifyAll();
        }

        synchronized boolean isDone() {
            return done;
        }

        synchronized int size() {
            return size;
        }

        /** Copies bytes from offset into buf, waiting for more up to waitMs; -1 at the end. */
        synchronized int read(int offset, byte[] buf, long waitMs) throws InterruptedException {
            long until = System.currentTimeMillis() + waitMs;
            while (offset >= size && !done) {
                long left = until - System.currentTimeMillis();
                if (left <= 0) return 0;
                wait(left);
            }
            if (offset >= size) return -1;
            int n = Math.min(buf.length, size - offset);
            System.arraycopy(data, offset, buf, 0, n);
            return n;
        }
    }

    private final Map<String, Stream> streams = new HashMap<String, Stream>();
    private final ExecutorService pool;
    private ServerSocket server;
    private Thread acceptor;
    private volatile boolean running;

    Relay(ExecutorService pool) {
        this.pool = pool;
    }

    void start(InetAddress bind, int port) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(bind, port));
        running = true;
        acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                while (running) {
                    try {
                        final Socket s = server.accept();
                        pool.execute(new Runnable() {
                            @Override
                            public void run() {
                                handleSender(s);
                            }
                        });
                    } catch (IOException e) {
                        if (!running) return;
                    }
                }
            }
        }, "relay-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    int port() {
        return server.getLocalPort();
    }

    void stop() {
        running = false;
        try {
            if (server != null) server.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        synchronized (streams) {
            for (Stream s : streams.values()) s.finish();
        }
    }

    Stream stream(String key) {
        synchronized (streams) {
            return streams.get(key);
        }
    }

    /** Waits up to waitMs for a sender with this key. */
    Stream awaitStream(String key, long waitMs) throws InterruptedException {
        long until = System.currentTimeMillis() + waitMs;
        synchronized (streams) {
            while (true) {
                Stream s = streams.get(key);
                if (s != null) return s;
                long left = until - System.currentTimeMillis();
                if (left <= 0) return null;
                streams.wait(left);
            }
        }
    }

    private void handleSender(Socket socket) {
        Stream stream = null;
        try {
            socket.setSoTimeout(KEY_TIMEOUT_MS);
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream keyBytes = new ByteArrayOutputStream();
            int b = in.read();
            if (b < 0) return;
            keyBytes.write(b);
            // the key has no terminator: it ends with a line end, or when the sender goes quiet
            socket.setSoTimeout(KEY_GAP_MS);
            try {
                while (keyBytes.size() < KEY_MAX) {
                    b = in.read();
                    if (b < 0 || b == '\n' || b == '\r') break;
                    keyBytes.write(b);
                }
            } catch (SocketTimeoutException quiet) {
                // the whole key has arrived
            }
            String key = new String(keyBytes.toByteArray(), StandardCharsets.UTF_8).trim();
            if (key.isEmpty()) return;

            stream = new Stream(key);
            synchronized (streams) {
                sweep();
                Stream old = streams.put(key, stream);
                if (old != null) old.finish();
                streams.notifyAll();
            }
            OutputStream out = socket.getOutputStream();
            out.write("OK\n".getBytes(StandardCharsets.UTF_8));
            out.flush();

            socket.setSoTimeout(0);
            byte[] buf = new byte[16 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) stream.append(buf, n);
        } catch (SocketException e) {
            // the sender went away; what arrived stays playable
        } catch (IOException e) {
            // same
        } finally {
            if (stream != null) stream.finish();
            try {
                socket.close();
            } catch (IOException ignored) {
                // closing anyway
            }
        }
    }

    /** Drops streams that finished long ago. Caller holds the streams monitor. */
    private void sweep() {
        long now = System.currentTimeMillis();
        for (Iterator<Stream> it = streams.values().iterator(); it.hasNext(); ) {
            Stream s = it.next();
            if (s.isDone() && now - s.finishedAt > KEEP_MS) it.remove();
        }
    }

    /** GET /stream_receive?key=KEY&mem_idx=N: the key's bytes as audio/mpeg, as they arrive. */
    void serve(HttpExchange ex, String key) throws IOException {
        Stream s;
        try {
            s = key == null || key.isEmpty() ? null : awaitStream(key, LISTENER_WAIT_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            s = null;
        }
        if (s == null) {
            byte[] msg = "no stream for this key (yet)".getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            ex.sendResponseHeaders(404, msg.length);
            ex.getResponseBody().write(msg);
            ex.close();
            return;
        }
        int offset = 0;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.trim().startsWith("bytes=")) {
            String r = range.trim().substring("bytes=".length());
            int dash = r.indexOf('-');
            try {
                offset = Integer.parseInt(dash >= 0 ? r.substring(0, dash).trim() : r.trim());
            } catch (NumberFormatException e) {
                offset = 0;
            }
        }
        ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
        if (s.isDone()) {
            int total = s.size();
            if (offset > total) offset = total;
            if (offset > 0) {
                ex.getResponseHeaders().set("Content-Range", "bytes " + offset + "-" + (total - 1) + "/" + total);
            }
            ex.sendResponseHeaders(offset > 0 ? 206 : 200, head ? -1 : Math.max(total - offset, 0) == 0 ? -1 : total - offset);
        } else {
            if (offset > 0) ex.getResponseHeaders().set("Content-Range", "bytes " + offset + "-*/*");
            ex.sendResponseHeaders(offset > 0 ? 206 : 200, head ? -1 : 0);
        }
        if (head) {
            ex.close();
            return;
        }
        OutputStream out = ex.getResponseBody();
        byte[] buf = new byte[16 * 1024];
        try {
            while (true) {
                int n = s.read(offset, buf, 1000);
                if (n < 0) break;
                if (n == 0) continue;
                out.write(buf, 0, n);
                out.flush();
                offset += n;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            // the listener went away
        } finally {
            try {
                out.close();
            } catch (IOException ignored) {
                // closing anyway
            }
            ex.close();
        }
    }
}
