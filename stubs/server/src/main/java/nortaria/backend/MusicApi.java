// Stand-in for the app's backend (which can't be had): a small local program that answers the app's
// backend calls from what the app sends, with its state kept in memory.
package nortaria.backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Songs: match a local song to a registered one, register, info, search, likes and likers, comments,
 * recent listeners, favourites, what a member played, now-playing; and trending (who plays what now,
 * video stories, popular and new songs) with its keep-alive.
 */
final class MusicApi extends ApiBase {

    static final int MUSIC_INFO_FOUND = 151;
    static final int MUSIC_INFO_NOTFOUND = 152;
    static final int MUSIC_COMMENT_ADD = 300;
    static final int MUSIC_COMMENT_DEL = 301;
    static final int MUSIC_COMMENT_DEL_FAIL = 302;
    static final int MUSIC_FAVORITE_ADD = 200;
    /** Songs kept per member in "recently played". */
    static final int RECENT_MAX = 100;
    /** A now-playing older than this is left out of trending. */
    static final long TRENDING_WINDOW_MS = 24L * 60 * 60 * 1000;
    static final int TRENDING_LIST_MAX = 20;

    MusicApi(Store st) {
        super(st);
    }

    @Override
    void routes(Map<String, Call> r) {
        r.put("music_check_match", this::checkMatch);
        r.put("music_add", this::add);
        r.put("music_info", this::info);
        r.put("music_search", this::search);
        r.put("music_update_current", this::updateCurrent);
        r.put("music_comment_list", this::commentList);
        r.put("music_comment_add", this::commentAdd);
        r.put("music_comment_del", this::commentDel);
        r.put("music_like", this::like);
        r.put("music_like_list", this::likeList);
        r.put("music_recent_listener", this::recentListeners);
        r.put("music_favorite_add", this::favoriteAdd);
        r.put("music_favorite_del", this::favoriteDel);
        r.put("music_favorite_list", this::favoriteList);
        r.put("user_recentmusic", this::userRecent);
        r.put("trending_connect", this::trendingConnect);
        r.put("trending_keep_alive", this::trendingKeepAlive);
    }

    private Store.Song song(Req r) {
        return st.songs.get(r.l("music_id", -1));
    }

    // ---- match, register, info, search

    private Map<String, Object> checkMatch(Req r) {
        long localId = r.l("local_id", -1);
        Store.Song s = st.matchSong(r.text("title"), r.text("artist"), r.text("filename"), r.l("filesize", 0));
        if (s == null) return reply(MUSIC_INFO_NOTFOUND, true, "found", false, "local_id", localId);
        return reply(MUSIC_INFO_FOUND, true, "found", true, "music_id", s.id, "local_id", localId);
    }

    /** Registers a song, or answers with the registered one that has the same file or title and artist. */
    private Map<String, Object> add(Req r) {
        Store.Member me = me(r);
        long localId = r.l("local_id", -1);
        String title = r.text("title");
        String artist = r.text("artist");
        if (title.isEmpty() || artist.isEmpty()) return fail("title and artist are needed");
        String filename = r.text("filename");
        long filesize = r.l("filesize", 0);
        byte[] file = r.file();
        Store.Song s = st.matchSong(title, artist, filename, filesize);
        if (s == null) {
            s = new Store.Song();
            s.id = st.newSongId();
            s.title = title;
            s.artist = artist;
            s.album = r.text("album");
            s.year = r.text("year");
            s.lyrics = r.p("lyrics", "");
            s.filename = filename;
            s.filesize = filesize;
            s.registeredBy = me.idx;
            s.date = System.currentTimeMillis();
            st.songs.put(s.id, s);
        }
        if (file != null && s.artwork.isEmpty()) s.artwork = st.media.save("a", file);
        return ok("music_id", s.id, "local_id", localId, "data", Json.obj("music_id", s.id, "local_id", localId));
    }

    private Map<String, Object> commentRow(Req r, Store.Song s, Store.Comment c) {
        Store.Member m = st.member(c.memIdx);
        String date = Store.fmt(c.date);
        return Json.obj(
                "music_id", s.id, "id", s.id,
                "com_id", c.id, "comment_id", c.id,
                "com_comment", c.text, "comment", c.text,
                "date", date, "regdate", date,
                "mem_idx", c.memIdx, "mem_name", m == null ? "" : m.name, "mem_photo", photo(r, m));
    }

    private Map<String, Object> info(Req r) {
        Store.Song s = song(r);
        if (s == null) return reply(MUSIC_INFO_NOTFOUND, true, "music_id", r.l("music_id", -1));
        Map<String, Object> data = musicRow(r, s, myIdx(r));
        data.put("year", s.year);
        data.put("lyrics", s.lyrics);
        data.put("listener_cnt", s.listeners.size());
        if (Boolean.TRUE.equals(r.flag("recentcomment"))) {
            List<Map<String, Object>> recent = new ArrayList<Map<String, Object>>();
            for (Store.Comment c : reversed(s.comments)) {
                if (recent.size() >= 3) break;
                recent.add(commentRow(r, s, c));
            }
            data.put("comment", recent);
        }
        return reply(MUSIC_INFO_FOUND, true, "music_id", s.id, "data", data);
    }

    /** Registered songs whose title or artist contains, or is contained in, the ones given; best first. */
    private Map<String, Object> search(Req r) {
        final String title = r.text("title").toLowerCase(Locale.ROOT);
        final String artist = r.text("artist").toLowerCase(Locale.ROOT);
        final List<Store.Song> found = new ArrayList<Store.Song>();
        for (Store.Song s : st.songs.values()) {
            if (score(s, title, artist) > 0) found.add(s);
        }
        Collections.sort(found, new Comparator<Store.Song>() {
            @Override
            public int compare(Store.Song a, Store.Song b) {
                int d = score(b, title, artist) - score(a, title, artist);
                return d != 0 ? d : Long.compare(b.id, a.id);
            }
        });
        Page<Store.Song> p = page(r, found);
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (Store.Song s : p.items) rows.add(musicRow(r, s, myIdx(r)));
        return list(200, p, rows);
    }

    private static int score(Store.Song s, String title, String artist) {
        String t = s.title.toLowerCase(Locale.ROOT);
        String a = s.artist.toLowerCase(Locale.ROOT);
        int score = 0;
        if (!title.isEmpty()) {
            if (t.equals(title)) score += 4;
            else if (t.contains(title) || title.contains(t)) score += 2;
        }
        if (!artist.isEmpty()) {
            if (a.equals(artist)) score += 3;
            else if (a.contains(artist) || artist.contains(a)) score += 1;
        }
        return score;
    }

    // ---- now playing

    /**
     * Keeps what I play (for friends, trending and recent listeners), my place when given, and my
     * "recently played" list (the same local song continuing updates its entry).
     */
    private Map<String, Object> updateCurrent(Req r) {
        Store.Member me = me(r);
        long now = System.currentTimeMillis();
        Store.NowPlaying n = new Store.NowPlaying();
        n.localId = r.l("id", -1);
        n.musicId = r.l("music_id", -1);
        n.title = r.p("title", "");
        n.artist = r.p("artist", "");
        n.playing = Boolean.TRUE.equals(r.flag("isplaying"));
        n.duration = r.l("duration", 0);
        n.position = r.l("position", 0);
        n.start = Store.parseDate(r.p("starttime"), now - n.position);
        n.end = Store.parseDate(r.p("endtime"), n.start + n.duration);
        n.updated = now;
        me.now = n;

        if (!r.text("city").isEmpty() || !r.text("country_code").isEmpty()) {
            me.city = r.text("city");
            me.state = r.text("state");
            me.country = r.text("country_code");
        }
        double lat = r.d("lat", 0);
        double lng = r.d("lng", 0);
        if (lat != 0 || lng != 0) {
            me.lat = lat;
            me.lng = lng;
            me.located = true;
        }
        Boolean join = r.flag("joinTrending");
        if (join != null) me.joinTrending = join;

        Store.Listen top = me.recent.isEmpty() ? null : me.recent.get(0);
        Store.Listen l;
        if (top != null && top.localId == n.localId && top.title.equals(n.title)) {
            l = top;
        } else {
            l = new Store.Listen();
            l.start = n.start;
            me.recent.add(0, l);
            while (me.recent.size() > RECENT_MAX) me.recent.remove(me.recent.size() - 1);
        }
        l.localId = n.localId;
        l.musicId = n.musicId;
        l.memIdx = me.idx;
        l.title = n.title;
        l.artist = n.artist;
        l.end = n.end;
        l.duration = n.duration;

        Store.Song s = st.songs.get(n.musicId);
        if (s != null) {
            s.listeners.remove(me.idx);
            s.listeners.put(me.idx, l);
        }
        return ok();
    }

    // ---- comments

    private Map<String, Object> commentList(Req r) {
        Store.Song s = song(r);
        List<Store.Comment> all = s == null ? new ArrayList<Store.Comment>() : reversed(s.comments);
        Page<Store.Comment> p = page(r, all);
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (Store.Comment c : p.items) rows.add(commentRow(r, s, c));
        return list(200, p, rows);
    }

    /** Adds the comment and a "comment" story about the song. */
    private Map<String, Object> commentAdd(Req r) {
        Store.Member me = me(r);
        Store.Song s = song(r);
        if (s == null) return fail("no such song");
        String text = r.text("comment");
        if (text.isEmpty()) return fail("empty comment");
        Store.Comment c = new Store.Comment();
        c.id = st.newCommentId();
        c.memIdx = me.idx;
        c.text = text;
        c.date = System.currentTimeMillis();
        s.comments.add(c);
        Store.Story story = addStory(me.idx, text, "comment", Json.obj("music_id", s.id, "title", s.title, "artist", s.artist), s.id);
        story.sourceCommentId = c.id;
        String date = Store.fmt(c.date);
        return reply(MUSIC_COMMENT_ADD, true, "com_id", c.id, "comment_id", c.id, "date", date, "total", s.comments.size(),
                "data", Json.obj("com_id", c.id, "date", date, "total", s.comments.size()));
    }

    /** The writer may delete a comment; its story goes with it. */
    private Map<String, Object> commentDel(Req r) {
        Store.Member me = me(r);
        Store.Song s = song(r);
        if (s == null) return reply(MUSIC_COMMENT_DEL_FAIL, false, "total", 0);
        long id = r.l("com_id", -1);
        for (Iterator<Store.Comment> it = s.comments.iterator(); it.hasNext(); ) {
            Store.Comment c = it.next();
            if (c.id == id && c.memIdx == me.idx) {
                it.remove();
                for (Iterator<Store.Story> si = st.stories.values().iterator(); si.hasNext(); ) {
                    if (si.next().sourceCommentId == c.id) si.remove();
                }
                return reply(MUSIC_COMMENT_DEL, true, "total", s.comments.size());
            }
        }
        return reply(MUSIC_COMMENT_DEL_FAIL, false, "total", s.comments.size());
    }

    // ---- likes

    /** Like Y adds the like and a "musiclike" story; N takes both back. */
    private Map<String, Object> like(Req r) {
        Store.Member me = me(r);
        Store.Song s = song(r);
        if (s == null) return fail("no such song");
        if (Boolean.TRUE.equals(r.flag("like"))) {
            if (!s.likes.containsKey(me.idx)) {
                s.likes.put(me.idx, System.currentTimeMillis());
                if (findStory(me.idx, "musiclike", s.id, null) == null) {
                    addStory(me.idx, "", "musiclike", Json.obj("music_id", s.id, "title", s.title, "artist", s.artist), s.id);
                }
            }
        } else if (s.likes.remove(me.idx) != null) {
            Store.Story story = findStory(me.idx, "musiclike", s.id, null);
            if (story != null) st.stories.remove(story.id);
        }
        String now = yn(s.likes.containsKey(me.idx));
        return ok("newstatus", now, "likes", s.likes.size(), "data", Json.obj("newstatus", now, "likes", s.likes.size()));
    }

    private Map<String, Object> likeList(Req r) {
        Store.Song s = song(r);
        List<Long> who = new ArrayList<Long>();
        if (s != null) who.addAll(reversed(new ArrayList<Long>(s.likes.keySet())));
        Page<Long> p = page(r, who);
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (Long idx : p.items) {
            Store.Member m = st.member(idx);
            if (m == null) continue;
            Map<String, Object> row = memberRow(r, m, myIdx(r));
            String date = Store.fmt(s.likes.get(idx));
            row.put("regdate", date);
            row.put("date", date);
            rows.add(row);
        }
        return list(200, p, rows);
    }

    private Map<String, Object> recentListeners(Req r) {
        Store.Song s = song(r);
        List<Store.Listen> all = new ArrayList<Store.Listen>();
        if (s != null) all.addAll(s.listeners.values());
        Collections.sort(all, new Comparator<Store.Listen>() {
            @Override
            public int compare(Store.Listen a, Store.Listen b) {
                return Long.compare(b.end, a.end);
            }
        });
        Page<Store.Listen> p = page(r, all);
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (Store.Listen l : p.items) {
            Store.Member m = st.member(l.memIdx);
            if (m == null) continue;
            Map<String, Object> row = memberRow(r, m, myIdx(r));
            int followers = st.followerCount(m.idx);
            row.put("start", Store.fmt(l.start));
            row.put("end", Store.fmt(l.end));
            row.put("duration", l.duration);
            row.put("follower_cnt", followers);
            row.put("followerCnt", followers);
            rows.add(row);
        }
        return list(200, p, rows);
    }

    // ---- favourites and recently played

    /** Adds a favourite (keyed by the local song id) and a "musicfavorite" story. */
    private Map<String, Object> favoriteAdd(Req r) {
        Store.Member me = me(r);
        String localId = r.text("local_id");
        if (localId.isEmpty()) return fail("local_id missing");
        Store.Favorite f = me.favorites.remove(localId);
        if (f == null) f = new Store.Favorite();
        f.localId = localId;
        f.title = r.p("title", "");
        f.artist = r.p("artist", "");
        f.musicId = st.songs.containsKey(r.l("music_id", -1)) ? r.l("music_id", -1) : 0;
        f.date = System.currentTimeMillis();
        me.favorites.put(localId, f);
        Store.Story story = findStory(me.idx, "musicfavorite", 0, localId);
        if (story == null) {
            addStory(me.idx, "", "musicfavorite", Json.obj("local_id", localId, "title", f.title, "artist", f.artist), f.musicId);
        }
        return reply(MUSIC_FAVORITE_ADD, true);
    }

    private Map<String, Object> favoriteDel(Req r) {
        Store.Member me = me(r);
        String localId = r.text("local_id");
        me.favorites.remove(localId);
        Store.Story story = findStory(me.idx, "musicfavorite", 0, localId);
        if (story != null) st.stories.remove(story.id);
        return ok();
    }

    private Map<String, Object> favoriteList(Req r) {
        Store.Member m = st.member(r.l("mem_idx", -1));
        List<Store.Favorite> all = m == null ? new ArrayList<Store.Favorite>()
                : reversed(new ArrayList<Store.Favorite>(m.favorites.values()));
        Page<Store.Favorite> p = page(r, all);
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (Store.Favorite f : p.items) {
            long localId = parseLong(f.localId);
            String date = Store.fmt(f.date);
            Map<String, Object> row = Json.obj(
                    "local_id", localId, "local_song_id", localId,
                    "music_id", f.musicId, "remote_song_id", f.musicId,
                    "title", f.title, "artist", f.artist,
                    "regdate", date, "date", date);
            Store.Song s = st.songs.get(f.musicId);
            if (s != null) {
                Map<String, Object> music = musicRow(r, s, myIdx(r));
                row.put("music", music);
                row.put("registered_song", music);
            }
            rows.add(row);
        }
        return list(200, p, rows);
    }

    private Map<String, Object> userRecent(Req r) {
        Store.Member m = st.member(r.l("mem_idx", -1));
        List<Store.Listen> all = m == null ? new ArrayList<Store.Listen>() : m.recent;
        Page<Store.Listen> p = page(r, all);
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (Store.Listen l : p.items) {
            Store.Song s = st.songs.get(l.musicId);
            rows.add(Json.obj(
                    "music_id", s == null ? -1 : s.id, "registered_song_id", s == null ? -1 : s.id,
                    "local_music_id", l.localId, "local_id", l.localId,
                    "title", l.title, "artist", l.artist,
                    "artwork", s == null ? "" : r.abs(s.artwork),
                    "start", Store.fmt(l.start), "end", Store.fmt(l.end), "duration", l.duration));
        }
        return list(200, p, rows);
    }

    // ---- trending

    private Map<String, Object> playerRow(Req r, Store.Member m) {
        Store.NowPlaying n = m.now;
        Store.Song s = st.songs.get(n.musicId);
        boolean playing = n.playing && n.end > System.currentTimeMillis();
        int likes = s == null ? 0 : s.likes.size();
        int comments = s == null ? 0 : s.comments.size();
        String end = Store.fmt(n.end);
        return Json.obj(
                "id", s == null ? -1 : s.id, "music_id", s == null ? -1 : s.id, "local_id", n.localId,
                "mem_idx", m.idx, "memIdx", m.idx,
                "mem_name", m.name, "memName", m.name,
                "mem_photo", photo(r, m),
                "title", n.title, "artist", n.artist,
                "artwork", s == null ? "" : r.abs(s.artwork),
                "duration", n.duration,
                "start", Store.fmt(n.start), "end", end, "endtime", end,
                "like_cnt", likes, "likeCnt", likes, "comment_cnt", comments, "commentCnt", comments,
                "isplaying", playing, "is_playing", playing, "isPlaying", playing,
                "city", m.city, "state", m.state, "country", m.country, "lat", m.lat, "lng", m.lng);
    }

    /**
     * Members in trending who played something in the last day (playing ones first, then by end time),
     * the latest YouTube stories, the most liked songs and the newest registered songs.
     */
    private Map<String, Object> trendingConnect(Req r) {
        long now = System.currentTimeMillis();
        if (r.me != null) r.me.trendingSeen = now;

        List<Store.Member> players = new ArrayList<Store.Member>();
        for (Store.Member m : st.members.values()) {
            if (m.joinTrending && m.now != null && now - m.now.updated <= TRENDING_WINDOW_MS) players.add(m);
        }
        final long t = now;
        Collections.sort(players, new Comparator<Store.Member>() {
            @Override
            public int compare(Store.Member a, Store.Member b) {
                boolean pa = a.now.playing && a.now.end > t;
                boolean pb = b.now.playing && b.now.end > t;
                if (pa != pb) return pa ? -1 : 1;
                return Long.compare(b.now.end, a.now.end);
            }
        });
        List<Map<String, Object>> playerRows = new ArrayList<Map<String, Object>>();
        for (Store.Member m : players) playerRows.add(playerRow(r, m));

        List<Map<String, Object>> stories = new ArrayList<Map<String, Object>>();
        for (Store.Story s : reversed(new ArrayList<Store.Story>(st.stories.values()))) {
            if (stories.size() >= TRENDING_LIST_MAX) break;
            if (s.attachType.equals("youtube")) stories.add(storyRow(r, s, myIdx(r)));
        }

        List<Store.Song> popular = new ArrayList<Store.Song>();
        for (Store.Song s : st.songs.values()) {
            if (!s.likes.isEmpty() || !s.comments.isEmpty()) popular.add(s);
        }
        Collections.sort(popular, new Comparator<Store.Song>() {
            @Override
            public int compare(Store.Song a, Store.Song b) {
                int d = b.likes.size() - a.likes.size();
                if (d == 0) d = b.comments.size() - a.comments.size();
                return d != 0 ? d : Long.compare(b.id, a.id);
            }
        });
        List<Map<String, Object>> popularRows = new ArrayList<Map<String, Object>>();
        for (Store.Song s : popular) {
            if (popularRows.size() >= TRENDING_LIST_MAX) break;
            popularRows.add(musicRow(r, s, myIdx(r)));
        }
        List<Map<String, Object>> newRows = new ArrayList<Map<String, Object>>();
        for (Store.Song s : reversed(new ArrayList<Store.Song>(st.songs.values()))) {
            if (newRows.size() >= TRENDING_LIST_MAX) break;
            newRows.add(musicRow(r, s, myIdx(r)));
        }
        return ok("nextpage", false, "players", playerRows, "stories", stories,
                "popularMusics", popularRows, "newSongs", newRows);
    }

    private Map<String, Object> trendingKeepAlive(Req r) {
        if (r.me != null) r.me.trendingSeen = System.currentTimeMillis();
        return ok();
    }
}
