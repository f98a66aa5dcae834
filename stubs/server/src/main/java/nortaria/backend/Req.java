// Stand-in for the app's backend (which can't be had): a small local program that answers the app's
// backend calls from what the app sends, with its state kept in memory.
package nortaria.backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One call as the app sends it: parameters from the query string and from the body (form-encoded or
 * multipart, on any method), the multipart file parts, the session cookie and the base URL the app
 * reached us by (used to build the image and link URLs handed back).
 */
final class Req {

    static final int MAX_BODY = 64 * 1024 * 1024;

    /** One multipart part that carried a file (or any part with a file name). */
    static final class Part {
        final String name;
        final String fileName;
        final String contentType;
        final byte[] data;

        Part(String name, String fileName, String contentType, byte[] data) {
            this.name = name;
            this.fileName = fileName;
            this.contentType = contentType;
            this.data = data;
        }
    }

    final HttpExchange exchange;
    final String path;
    final String base;
    final Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
    final List<Part> files = new ArrayList<Part>();
    final String sessionId;
    /** The signed-in member, set by the server from the session cookie; null when none. */
    Store.Member me;

    Req(HttpExchange ex) throws IOException {
        this.exchange = ex;
        String p = ex.getRequestURI().getPath();
        while (p.startsWith("/")) p = p.substring(1);
        while (p.endsWith("/")) p = p.substring(0, p.length() - 1);
        this.path = p;

        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null || host.isEmpty()) {
            host = ex.getLocalAddress().getHostString() + ":" + ex.getLocalAddress().getPort();
        }
        this.base = "http://" + host;

        parseUrlEncoded(ex.getRequestURI().getRawQuery());

        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body = readAll(ex.getRequestBody());
        if (body.length > 0) {
            String lct = ct == null ? "" : ct.toLowerCase(Locale.ROOT);
            if (lct.startsWith("multipart/")) {
                parseMultipart(body, boundaryOf(ct));
            } else if (lct.isEmpty() || lct.startsWith("application/x-www-form-urlencoded") || lct.startsWith("text/plain")) {
                parseUrlEncoded(new String(body, StandardCharsets.UTF_8));
            }
        }
        this.sessionId = cookie("SID");
    }

    // ---- parameters

    String p(String key) {
        List<String> l = params.get(key);
        return l == null || l.isEmpty() ? null : l.get(l.size() - 1);
    }

    String p(String key, String def) {
        String v = p(key);
        return v == null ? def : v;
    }

    /** Trimmed text, "" when missing. */
    String text(String key) {
        String v = p(key);
        return v == null ? "" : v.trim();
    }

    boolean has(String key) {
        return p(key) != null;
    }

    long l(String key, long def) {
        String v = p(key);
        if (v == null) return def;
        v = v.trim();
        try {
            return Long.parseLong(v);
        } catch (NumberFormatException e) {
            try {
                return (long) Double.parseDouble(v);
            } catch (NumberFormatException e2) {
                return def;
            }
        }
    }

    int i(String key, int def) {
        return (int) l(key, def);
    }

    double d(String key, double def) {
        String v = p(key);
        if (v == null) return def;
        try {
            return Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** Y/N flags; also accepts true/false and 1/0. */
    Boolean flag(String key) {
        String v = p(key);
        if (v == null) return null;
        v = v.trim();
        if (v.equalsIgnoreCase("Y") || v.equalsIgnoreCase("true") || v.equals("1")) return Boolean.TRUE;
        if (v.equalsIgnoreCase("N") || v.equalsIgnoreCase("false") || v.equals("0")) return Boolean.FALSE;
        return null;
    }

    /** The first non-empty part sent under the field name "file" (any file part if none is so named). */
    byte[] file() {
        for (Part part : files) {
            if ("file".equals(part.name) && part.data.length > 0) return part.data;
        }
        for (Part part : files) {
            if (part.data.length > 0) return part.data;
        }
        return null;
    }

    String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    /** Makes a stored path such as "/files/p3.jpg" absolute for the app; "" stays "". */
    String abs(String path) {
        if (path == null || path.isEmpty()) return "";
        if (path.startsWith("/")) return base + path;
        return path;
    }

    // ---- parsing

    private String cookie(String name) {
        List<String> headers = exchange.getRequestHeaders().get("Cookie");
        if (headers == null) return null;
        String found = null;
        for (String h : headers) {
            for (String c : h.split(";")) {
                int eq = c.indexOf('=');
                if (eq > 0 && c.substring(0, eq).trim().equals(name)) {
                    found = c.substring(eq + 1).trim();
                }
            }
        }
        return found;
    }

    private void add(String k, String v) {
        List<String> l = params.get(k);
        if (l == null) {
            l = new ArrayList<String>();
            params.put(k, l);
        }
        l.add(v);
    }

    private void parseUrlEncoded(String s) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            add(decode(k), decode(v));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static String boundaryOf(String contentType) {
        for (String piece : contentType.split(";")) {
            String t = piece.trim();
            if (t.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
                String b = t.substring("boundary=".length());
                if (b.startsWith("\"") && b.endsWith("\"") && b.length() >= 2) b = b.substring(1, b.length() - 1);
                return b;
            }
        }
        return null;
    }

    private void parseMultipart(byte[] body, String boundary) {
        if (boundary == null) return;
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            // "--" after the delimiter closes the body
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            // skip the line end after the delimiter
            if (start + 1 < body.length && body[start] == '\r' && body[start + 1] == '\n') start += 2;
            else if (start < body.length && body[start] == '\n') start += 1;
            int next = indexOf(body, delim, start);
            if (next < 0) next = body.length;
            int end = next;
            // the line end before the next delimiter belongs to the delimiter
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') end -= 2;
            else if (end >= 1 && body[end - 1] == '\n') end -= 1;
            if (end > start) readPart(body, start, end);
            pos = next < body.length ? next : -1;
        }
    }

    private void readPart(byte[] body, int start, int end) {
        int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
        int dataStart;
        if (headerEnd >= 0 && headerEnd < end) {
            dataStart = headerEnd + 4;
        } else {
            headerEnd = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0 || headerEnd >= end) return;
            dataStart = headerEnd + 2;
        }
        String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
        String name = null;
        String fileName = null;
        String contentType = null;
        for (String line : headers.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon < 0) continue;
            String hn = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
            String hv = line.substring(colon + 1).trim();
            if (hn.equals("content-disposition")) {
                name = attr(hv, "name");
                fileName = attr(hv, "filename");
            } else if (hn.equals("content-type")) {
                contentType = hv;
            }
        }
        if (name == null) return;
        byte[] data = new byte[Math.max(0, end - dataStart)];
        System.arraycopy(body, dataStart, data, 0, data.length);
        boolean isText = contentType == null || contentType.toLowerCase(Locale.ROOT).startsWith("text/");
        if (fileName == null && isText) {
            add(name, new String(data, StandardCharsets.UTF_8));
        } else {
            files.add(new Part(name, fileName, contentType, data));
        }
    }

    private static String attr(String header, String attr) {
        for (String piece : header.split(";")) {
            String t = piece.trim();
            int eq = t.indexOf('=');
            if (eq > 0 && t.substring(0, eq).trim().equalsIgnoreCase(attr)) {
                String v = t.substring(eq + 1).trim();
                if (v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2) v = v.substring(1, v.length() - 1);
                return v;
            }
        }
        return null;
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16 * 1024];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
            if (out.size() > MAX_BODY) throw new IOException("body too large");
        }
        return out.toByteArray();
    }
}
