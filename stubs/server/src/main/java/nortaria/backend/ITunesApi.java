// Stand-in for the iTunes Search API the app's artwork search calls (which can't be reached here): it
// searches the album artwork this backend holds.
package nortaria.backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * GET /search?term=...&entity=album (the path of the iTunes Search API, under the app's url_itunes)
 * over the albums whose artwork this backend holds: the artwork of songs members registered
 * (music_add with a file) and albums added with itunes_album_add (artist, album, the image as the
 * multipart part "file"). Every word of term must occur in the artist or album name; added albums
 * first, newest first; at most limit (50) results. Answers {resultCount, results: [{wrapperType
 * "collection", collectionType "Album", collectionId, artistName, collectionName, artworkUrl60,
 * artworkUrl100}]}; the artwork URLs end in /itunes_art/NAME/100x100bb.jpg like the real ones, and
 * any WxH there serves the image shrunk to fit that size.
 */
final class ITunesApi extends ApiBase {

    private static final Pattern ART = Pattern.compile("^itunes_art/([a-z]+[0-9]+)/([0-9]+)x([0-9]+)bb\\.jpg$");

    /** Albums added with itunes_album_add: {artist, album, artwork path}. */
    private final List<String[]> added = new ArrayList<String[]>();

    ITunesApi(Store st) {
        super(st);
    }

    @Override
    void routes(Map<String, Call> r) {
        r.put("search", this::search);
        r.put("itunes_album_add", this::add);
    }

    private Map<String, Object> add(Req r) {
        byte[] file = r.file();
        if (r.text("artist").isEmpty() || r.text("album").isEmpty() || file == null) {
            return fail("artist, album and file are needed");
        }
        String path = st.media.save("a", file);
        added.add(new String[]{r.text("artist"), r.text("album"), path});
        return ok("artwork", r.abs(path));
    }

    /**
     * Only term and limit are read here; entity and every other parameter are ignored, so each
     * call answers with album rows, whereas the iTunes Search API returns whatever kind of item
     * entity names (songs for entity=song, for example).
     */
    private Map<String, Object> search(Req r) {
        String[] words = r.text("term").toLowerCase(Locale.ROOT).split("\\s+");
        Map<String, String[]> albums = new LinkedHashMap<String, String[]>();
        for (String[] a : reversed(added)) {
            albums.put(a[0] + "\n" + a[1], a);
        }
        for (Store.Song s : reversed(new ArrayList<Store.Song>(st.songs.values()))) {
            String key = s.artist + "\n" + s.album;
            if (!s.artwork.isEmpty() && !albums.containsKey(key)) {
                albums.put(key, new String[]{s.artist, s.album, s.artwork});
            }
        }
        int limit = Math.max(0, Math.min(200, r.i("limit", 50)));
        List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
        for (String[] a : albums.values()) {
            if (results.size() >= limit) break;
            if (!matches((a[0] + " " + a[1]).toLowerCase(Locale.ROOT), words)) continue;
            String name = a[2].substring("/files/".length(), a[2].lastIndexOf('.'));
            String art = r.base + "/itunes_art/" + name + "/";
            // Each row carries only these seven fields, while iTunes Search API rows carry more,
            // such as collectionViewUrl, releaseDate, trackCount and primaryGenreName.
            results.add(Json.obj(
                    "wrapperType", "collection",
                    "collectionType", "Album",
                    "collectionId", Long.parseLong(name.replaceAll("[^0-9]", "")),
                    "artistName", a[0],
                    "collectionName", a[1],
                    "artworkUrl60", art + "60x60bb.jpg",
                    "artworkUrl100", art + "100x100bb.jpg"));
        }
        return Json.obj("resultCount", results.size(), "results", results);
    }

    private static boolean matches(String text, String[] words) {
        for (String w : words) {
            if (!w.isEmpty() && !text.contains(w)) return false;
        }
        return true;
    }

    /** The image for a path such as "itunes_art/a3/200x200bb.jpg", fit into that size; null when unknown. */
    static byte[] art(Store st, String path) {
        Matcher m = ART.matcher(path);
        if (!m.matches()) return null;
        return st.media.fitted(m.group(1), Math.max(1, Math.min(Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)))));
    }
}
