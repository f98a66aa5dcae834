// Stand-in for the app's backend (which can't be had): a small local program that answers the app's
// backend calls from what the app sends, with its state kept in memory.
package nortaria.backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What the endpoint groups share: the signed-in member, the reply shapes (flat keys, a data object, the
 * list envelope with page and nextpage) and the rows for members, songs and stories. Rows read through
 * Gson by the app carry the snake_case keys the app's JSON readers use and, where the reading model is
 * keyed by getter name, the same value under that name too (always with the same JSON type).
 */
abstract class ApiBase {

    /** One backend call: reads the request, changes the store, returns the JSON reply. */
    interface Call {
        Map<String, Object> run(Req r);
    }

    /** Thrown when a call needs a signed-in member and the session cookie names none. */
    static final class NotSignedIn extends RuntimeException {
        private static final long serialVersionUID = 1L;

        NotSignedIn() {
            super("not signed in");
        }
    }

    static final int PAGE_SIZE = 20;

    final Store st;

    ApiBase(Store st) {
        this.st = st;
    }

    abstract void routes(Map<String, Call> routes);

    // ---- session

    static Store.Member me(Req r) {
        if (r.me == null) throw new NotSignedIn();
        return r.me;
    }

    static long myIdx(Req r) {
        return r.me == null ? 0 : r.me.idx;
    }

    // ---- replies

    /** {result, success, ...} with the given pairs appended. */
    static Map<String, Object> reply(int result, boolean success, Object... kv) {
        Map<String, Object> m = Json.obj("result", result, "success", success);
        m.putAll(Json.obj(kv));
        return m;
    }

    static Map<String, Object> ok(Object... kv) {
        return reply(200, true, kv);
    }

    static Map<String, Object> fail(String message) {
        return reply(0, false, "message", message, "data", Json.obj());
    }

    /** A slice of a list for page (from 1) and pagesize (20 by default). */
    static final class Page<T> {
        final List<T> items;
        final int page;
        final int pageSize;
        final boolean next;
        final int total;

        Page(List<T> items, int page, int pageSize, boolean next, int total) {
            this.items = items;
            this.page = page;
            this.pageSize = pageSize;
            this.next = next;
            this.total = total;
        }
    }

    static <T> Page<T> page(Req r, List<T> all) {
        int page = Math.max(1, r.i("page", 1));
        int size = r.i("pagesize", PAGE_SIZE);
        if (size <= 0) size = PAGE_SIZE;
        if (size > 200) size = 200;
        int from = Math.min(all.size(), (page - 1) * size);
        int to = Math.min(all.size(), from + size);
        return new Page<T>(new ArrayList<T>(all.subList(from, to)), page, size, to < all.size(), all.size());
    }

    /** The list envelope: {result, success, page, pagesize, total, nextpage, list}. */
    static Map<String, Object> list(int result, Page<?> p, List<Map<String, Object>> rows) {
        return reply(result, true, "page", p.page, "pagesize", p.pageSize, "total", p.total,
                "nextpage", p.next, "list", rows);
    }

    static <T> List<T> reversed(List<T> l) {
        List<T> out = new ArrayList<T>(l);
        Collections.reverse(out);
        return out;
    }

    // ---- rows

    static String photo(Req r, Store.Member m) {
        return m == null ? "" : r.abs(m.photo);
    }

    static String yn(boolean b) {
        return b ? "Y" : "N";
    }

    /** A member as the friend, search, nearby and follow lists show one; status is as viewer sees them. */
    Map<String, Object> memberRow(Req r, Store.Member m, long viewer) {
        String photo = photo(r, m);
        return Json.obj(
                "mem_idx", m.idx, "id", m.idx,
                "mem_name", m.name, "name", m.name,
                "mem_photo", photo, "photo", photo,
                "mem_city", m.city, "city", m.city,
                "mem_state", m.state, "state", m.state,
                "mem_country", m.country, "country", m.country,
                "mem_phone", m.phone, "phone", m.phone,
                "mem_status", m.status,
                "status", st.friendStatus(viewer, m.idx),
                "lat", m.lat, "lng", m.lng);
    }

    /** A registered song as lists and infos show it. */
    Map<String, Object> musicRow(Req r, Store.Song s, long viewer) {
        String artwork = r.abs(s.artwork);
        return Json.obj(
                "music_id", s.id,
                "title", s.title, "artist", s.artist, "album", s.album,
                "artwork", artwork,
                "like", yn(viewer > 0 && s.likes.containsKey(viewer)),
                "like_cnt", s.likes.size(), "likeCnt", s.likes.size(),
                "comment_cnt", s.comments.size(), "commentCnt", s.comments.size());
    }

    /** The attach object with absolute URLs; "id" is always text (a YouTube id or a local song id). */
    Map<String, Object> attachOf(Req r, Store.Story s) {
        Map<String, Object> a = new LinkedHashMap<String, Object>(s.attach);
        for (String k : new String[]{"url", "photo"}) {
            Object v = a.get(k);
            if (v instanceof String) a.put(k, r.abs((String) v));
        }
        if (a.containsKey("id") && a.get("id") != null) a.put("id", String.valueOf(a.get("id")));
        if (s.attachType.equals("music") && a.containsKey("id")) {
            a.put("local_music_id", parseLong(a.get("id")));
        } else if (a.containsKey("local_id")) {
            a.put("local_music_id", parseLong(a.get("local_id")));
        }
        return a;
    }

    static long parseLong(Object o) {
        if (o instanceof Number) return ((Number) o).longValue();
        try {
            return Long.parseLong(String.valueOf(o).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A story row (newsfeed lists, story info, trending video stories). */
    Map<String, Object> storyRow(Req r, Store.Story s, long viewer) {
        Store.Member m = st.member(s.memIdx);
        String name = m == null ? "" : m.name;
        String photo = photo(r, m);
        String date = Store.fmt(s.date);
        String liked = yn(viewer > 0 && s.likes.containsKey(viewer));
        Map<String, Object> attach = attachOf(r, s);
        Map<String, Object> row = Json.obj(
                "feed_id", s.id, "feedId", s.id, "id", s.id,
                "mem_idx", s.memIdx, "memIdx", s.memIdx,
                "mem_name", name, "memName", name,
                "mem_photo", photo, "memPhoto", photo,
                "comment", s.comment,
                "regdate", date, "date", date,
                "like_cnt", s.likes.size(), "likeCnt", s.likes.size(),
                "comment_cnt", s.comments.size(), "commentCnt", s.comments.size(),
                "liked", liked, "isLiked", liked,
                "attach_type", s.attachType, "attachType", s.attachType,
                "attach_data", s.attachType.isEmpty() ? "" : Json.write(attach),
                "attach", attach);
        Store.Song song = s.musicId > 0 ? st.songs.get(s.musicId) : null;
        if (song != null) {
            Map<String, Object> music = musicRow(r, song, viewer);
            row.put("music", music);
            row.put("attach_music", music);
            row.put("attachMusic", music);
        }
        return row;
    }

    // ---- stories made by other actions

    Store.Story addStory(long memIdx, String comment, String type, Map<String, Object> attach, long musicId) {
        Store.Story s = new Store.Story();
        s.id = st.newStoryId();
        s.memIdx = memIdx;
        s.comment = comment == null ? "" : comment;
        s.date = System.currentTimeMillis();
        s.attachType = type == null ? "" : type;
        if (attach != null) s.attach = attach;
        s.musicId = musicId;
        st.stories.put(s.id, s);
        return s;
    }

    /** The newest story of a member with this type and song (and attach local_id when given). */
    Store.Story findStory(long memIdx, String type, long musicId, String localId) {
        Store.Story found = null;
        for (Store.Story s : st.stories.values()) {
            if (s.memIdx != memIdx || !s.attachType.equals(type)) continue;
            if (localId != null) {
                if (!localId.equals(String.valueOf(s.attach.get("local_id")))) continue;
            } else if (s.musicId != musicId) {
                continue;
            }
            found = s;
        }
        return found;
    }
}
