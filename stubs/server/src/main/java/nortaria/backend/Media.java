// Stand-in for the app's backend (which can't be had): a small local program that answers the app's
// backend calls from what the app sends, with its state kept in memory.
package nortaria.backend;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Uploaded images (the multipart part "file"): each is stored once under a short name and served as
 * /files/NAME.jpg, with the size variants the app opens made on first request: NAME_s.jpg (small),
 * NAME_m.jpg (medium: story photos and artwork in lists), NAME_l.jpg (large: profile photo, artwork,
 * story photo viewer) and l_NAME.jpg (large: chat photos).
 */
final class Media {

    static final int SMALL = 200;
    static final int MEDIUM = 640;
    static final int LARGE = 1280;

    private static final Pattern SUFFIX = Pattern.compile("^([a-z]+[0-9]+)_([sml])$");
    private static final Pattern PREFIX = Pattern.compile("^l_([a-z]+[0-9]+)$");
    private static final Pattern PLAIN = Pattern.compile("^([a-z]+[0-9]+)$");

    private final Map<String, byte[]> originals = new HashMap<String, byte[]>();
    private final Map<String, byte[]> variants = new HashMap<String, byte[]>();
    private long seq = 1;

    /** Stores the bytes and returns the path the app gets back (made absolute by Req.abs). */
    synchronized String save(String kind, byte[] data) {
        String name = kind + (seq++);
        originals.put(name, data);
        return "/files/" + name + ".jpg";
    }

    /** Bytes for a variant path such as "/files/p3.jpg", "/files/p3_l.jpg" or "/files/l_c4.jpg". */
    synchronized byte[] get(String fileName) {
        String n = fileName;
        int dot = n.lastIndexOf('.');
        if (dot > 0) n = n.substring(0, dot);
        Matcher m;
        if ((m = PLAIN.matcher(n)).matches()) {
            return originals.get(m.group(1));
        }
        String baseName;
        int max;
        if ((m = SUFFIX.matcher(n)).matches()) {
            baseName = m.group(1);
            String s = m.group(2);
            max = s.equals("s") ? SMALL : s.equals("m") ? MEDIUM : LARGE;
        } else if ((m = PREFIX.matcher(n)).matches()) {
            baseName = m.group(1);
            max = LARGE;
        } else {
            return null;
        }
        byte[] original = originals.get(baseName);
        if (original == null) return null;
        String key = baseName + "@" + max;
        byte[] v = variants.get(key);
        if (v == null) {
            v = scaled(original, max);
            variants.put(key, v);
        }
        return v;
    }

    /** The image stored under NAME (such as "a3") shrunk to fit max x max, for the iTunes artwork URLs. */
    synchronized byte[] fitted(String name, int max) {
        byte[] original = originals.get(name);
        if (original == null) return null;
        String key = name + "@" + max;
        byte[] v = variants.get(key);
        if (v == null) {
            v = scaled(original, max);
            variants.put(key, v);
        }
        return v;
    }

    /** Variant of a stored path for a size letter (s, m, l); the original for anything else. */
    synchronized byte[] getPathVariant(String path, String size) {
        if (path == null || !path.startsWith("/files/")) return null;
        String file = path.substring("/files/".length());
        if (size != null && (size.equals("s") || size.equals("m") || size.equals("l"))) {
            file = file.replace(".jpg", "_" + size + ".jpg");
        }
        return get(file);
    }

    /** Shrinks to fit max x max and re-encodes as JPEG; bytes that aren't a readable image stay as they are. */
    private static byte[] scaled(byte[] data, int max) {
        try {
            BufferedImage src = ImageIO.read(new ByteArrayInputStream(data));
            if (src == null) return data;
            int w = src.getWidth();
            int h = src.getHeight();
            double f = Math.min(1.0, Math.min((double) max / w, (double) max / h));
            int nw = Math.max(1, (int) Math.round(w * f));
            int nh = Math.max(1, (int) Math.round(h * f));
            BufferedImage out = new BufferedImage(nw, nh, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = out.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.setColor(java.awt.Color.WHITE);
            g.fillRect(0, 0, nw, nh);
            g.drawImage(src, 0, 0, nw, nh, null);
            g.dispose();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            if (!ImageIO.write(out, "jpg", bos)) return data;
            return bos.toByteArray();
        } catch (IOException e) {
            return data;
        } catch (RuntimeException e) {
            return data;
        }
    }

    static String contentType(byte[] data) {
        if (data.length >= 8 && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') return "image/png";
        if (data.length >= 6 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F') return "image/gif";
        if (data.length >= 12 && data[0] == 'R' && data[1] == 'I' && data[2] == 'F' && data[3] == 'F'
                && data[8] == 'W' && data[9] == 'E' && data[10] == 'B' && data[11] == 'P') return "image/webp";
        return "image/jpeg";
    }
}
