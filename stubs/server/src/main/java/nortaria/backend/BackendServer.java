// Stand-in for the app's backend (which can't be had): a small local program that answers the app's
// backend calls from what the app sends, with its state kept in memory.
package nortaria.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The backend the app's R.string.url_* point at (http://127.0.0.1:8090/KEY, KEY being the resource name
 * without "url_"; url_youtube_search names /youtube/v3/search, the path of the search it stands in for) and
 * the stream relay its senders connect to (TCP 8080).
 *
 * Run alone: java nortaria.backend.BackendServer [httpPort=8090] [relayPort=8080] [bind=127.0.0.1]
 * In a test: BackendServer.Handle h = BackendServer.start(8090, 8080); ... h.stop();
 *
 * Every JSON call answers HTTP 200 with Content-Type application/json; charset=utf-8. Parameters come from
 * the query string or the body (form-encoded or multipart) on any method. The member is known by the
 * SID cookie set at sign-in or register.
 */
public final class BackendServer {

    /** A running backend and relay. */
    public static final class Handle {
        private final HttpServer http;
        private final Relay relay;
        private final ExecutorService pool;
        private final Store store;

        Handle(HttpServer http, Relay relay, ExecutorService pool, Store store) {
            this.http = http;
            this.relay = relay;
            this.pool = pool;
            this.store = store;
        }

        public int httpPort() {
            return http.getAddress().getPort();
        }

        public int relayPort() {
            return relay.port();
        }

        /** The latest app version app_version reports; 0 (the default) reports the highest versionCode seen. */
        public void setAppVersion(int version) {
            synchronized (store) {
                store.appVersion = version;
            }
        }

        public void stop() {
            relay.stop();
            http.stop(0);
            pool.shutdownNow();
            try {
                pool.awaitTermination(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private BackendServer() {
    }

    public static Handle start(int httpPort, int relayPort) throws IOException {
        return start(httpPort, relayPort, "127.0.0.1");
    }

    public static Handle start(int httpPort, int relayPort, String bindAddress) throws IOException {
        System.setProperty("java.awt.headless", "true");
        InetAddress bind = InetAddress.getByName(bindAddress);
        final AtomicInteger n = new AtomicInteger();
        ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "backend-" + n.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        });
        Store store = new Store();
        Relay relay = new Relay(pool);
        relay.start(bind, relayPort);
        HttpServer http;
        try {
            http = HttpServer.create(new InetSocketAddress(bind, httpPort), 64);
        } catch (IOException e) {
            relay.stop();
            pool.shutdownNow();
            throw e;
        }
        http.createContext("/", new Dispatcher(store, relay));
        http.setExecutor(pool);
        http.start();
        return new Handle(http, relay, pool, store);
    }

    public static void main(String[] args) throws IOException {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        int relayPort = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        String bind = args.length > 2 ? args[2] : "127.0.0.1";
        final Handle h = start(httpPort, relayPort, bind);
        System.out.println("backend on http://" + bind + ":" + h.httpPort() + "/ , stream relay on tcp " + bind + ":" + h.relayPort());
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                h.stop();
            }
        }));
    }

    /** Routes a call to its endpoint, or serves an image, a stream or the web-share page. */
    static final class Dispatcher implements HttpHandler {
        private final Store store;
        private final Relay relay;
        private final Map<String, ApiBase.Call> routes = new HashMap<String, ApiBase.Call>();

        Dispatcher(Store store, Relay relay) {
            this.store = store;
            this.relay = relay;
            new MemberApi(store).routes(routes);
            new FriendApi(store).routes(routes);
            new ChatApi(store).routes(routes);
            new StoryApi(store).routes(routes);
            new MusicApi(store).routes(routes);
            new YoutubeApi(store).routes(routes);
            new ITunesApi(store).routes(routes);
        }

        @Override
        public void handle(HttpExchange ex) throws IOException {
            try {
                Req r = new Req(ex);
                if (r.path.equals("stream_receive")) {
                    relay.serve(ex, r.p("key"));
                    return;
                }
                if (r.path.startsWith("files/")) {
                    byte[] img = store.media.get(r.path.substring("files/".length()));
                    sendImage(ex, img);
                    return;
                }
                if (r.path.startsWith("itunes_art/")) {
                    sendImage(ex, ITunesApi.art(store, r.path));
                    return;
                }
                if (r.path.equals("member_photo")) {
                    byte[] img = null;
                    synchronized (store) {
                        Store.Member m = store.member(r.l("mem_idx", -1));
                        if (m != null) img = store.media.getPathVariant(m.photo, r.p("size"));
                    }
                    sendImage(ex, img);
                    return;
                }
                if (r.path.equals("webshare")) {
                    sendWebSharePage(ex, r);
                    return;
                }
                ApiBase.Call call = routes.get(r.path);
                Map<String, Object> out;
                if (call == null) {
                    out = ApiBase.reply(404, false, "message", "unknown call: /" + r.path, "data", Json.obj());
                } else {
                    synchronized (store) {
                        if (r.sessionId != null) {
                            Long idx = store.sessions.get(r.sessionId);
                            r.me = idx == null ? null : store.member(idx);
                        }
                        try {
                            out = call.run(r);
                        } catch (ApiBase.NotSignedIn e) {
                            out = ApiBase.reply(999, false, "message", "not signed in", "data", Json.obj());
                        }
                    }
                }
                sendJson(ex, out);
            } catch (RuntimeException e) {
                e.printStackTrace();
                sendJson(ex, ApiBase.reply(500, false, "message", String.valueOf(e), "data", Json.obj()));
            } finally {
                ex.close();
            }
        }

        private static void sendJson(HttpExchange ex, Map<String, Object> out) throws IOException {
            byte[] body = Json.write(out).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.getResponseHeaders().set("Cache-Control", "no-cache");
            ex.sendResponseHeaders(200, body.length);
            OutputStream os = ex.getResponseBody();
            os.write(body);
            os.close();
        }

        private static void sendImage(HttpExchange ex, byte[] img) throws IOException {
            if (img == null) {
                byte[] msg = "no such image".getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
                ex.sendResponseHeaders(404, msg.length);
                ex.getResponseBody().write(msg);
                return;
            }
            ex.getResponseHeaders().set("Content-Type", Media.contentType(img));
            ex.sendResponseHeaders(200, img.length);
            OutputStream os = ex.getResponseBody();
            os.write(img);
            os.close();
        }

        /** The page a web-share link opens: the song's title and a player on the relay stream. */
        private void sendWebSharePage(HttpExchange ex, Req r) throws IOException {
            String key = r.p("key", "");
            Store.WebShare w;
            String owner = "";
            synchronized (store) {
                w = store.webShares.get(key);
                if (w != null && store.member(w.owner) != null) owner = store.member(w.owner).name;
            }
            String html;
            int code;
            if (w == null) {
                code = 404;
                html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Not found</title></head>"
                        + "<body><p>This share link is unknown.</p></body></html>";
            } else {
                code = 200;
                String src = "/stream_receive?key=" + esc(w.key) + "&amp;mem_idx=0";
                html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(w.title) + "</title></head><body>"
                        + "<h1>" + esc(w.title) + "</h1><h2>" + esc(w.artist) + "</h2>"
                        + "<p>Shared by " + esc(owner) + "</p>"
                        + "<audio controls autoplay preload=\"none\" src=\"" + src + "\"></audio>"
                        + "</body></html>";
            }
            byte[] body = html.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            ex.sendResponseHeaders(code, body.length);
            OutputStream os = ex.getResponseBody();
            os.write(body);
            os.close();
        }

        private static String esc(String s) {
            return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        }
    }
}
