// Stand-in for the app's backend (which can't be had): a small local program that answers the app's
// backend calls from what the app sends, with its state kept in memory.
package nortaria.backend;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stories (the newsfeed): post with a photo, YouTube or song attachment, the home feed (mine, my friends'
 * and the members I follow), a member's own stories, info, delete, likes and likers, comments.
 */
final class StoryApi extends ApiBase {

    static final int NEWSFEED_COMMENT_ADD = 310;
    static final int NEWSFEED_COMMENT_DEL = 311;
    static final int NEWSFEED_DEL = 312;
    /** The app's "delete failed" code, shared with song comments. */
    static final int COMMENT_DEL_FAIL = 302;

    StoryApi(Store st) {
        super(st);
    }

    @Override
    void routes(Map<String, Call> r) {
        r.put("newsfeed_list", this::feed);
        r.put("user_newsfeed", this::userFeed);
        r.put("newsfeed_info", this::info);
        r.put("newsfeed_add", this::add);
        r.put("newsfeed_del", this::del);
        r.put("newsfeed_like", this::like);
        r.put("newsfeed_likelist", this::likeList);
        r.put("newsfeed_comment_list", this::commentList);
        r.put("newsfeed_comment_add", this::commentAdd);
        r.put("newsfeed_comment_del", this::commentDel);
    }

    private Map<String, Object> storyList(Req r, List<Store.Story> newestFirst) {
        Page<Store.Story> p = page(r, newestFirst);
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (Store.Story s : p.items) rows.add(storyRow(r, s, myIdx(r)));
        return list(200, p, rows);
    }

    /** Mine, my friends' and those of members I follow; everyone's when not signed in. */
    private Map<String, Object> feed(Req r) {
        long me = myIdx(r);
        List<Store.Story> out = new ArrayList<Store.Story>();
        for (Store.Story s : reversed(new ArrayList<Store.Story>(st.stories.values()))) {
            if (me == 0 || s.memIdx == me || st.areFriends(me, s.memIdx) || st.follows(me, s.memIdx)) out.add(s);
        }
        return storyList(r, out);
    }

    private Map<String, Object> userFeed(Req r) {
        long who = r.l("mem_idx", -1);
        List<Store.Story> out = new ArrayList<Store.Story>();
        for (Store.Story s : reversed(new ArrayList<Store.Story>(st.stories.values()))) {
            if (s.memIdx == who) out.add(s);
        }
        return storyList(r, out);
    }

    private Store.Story story(Req r) {
        return st.stories.get(r.l("feed_id", -1));
    }

    private Map<String, Object> info(Req r) {
        Store.Story s = story(r);
        if (s == null) return fail("no such story");
        return ok("data", storyRow(r, s, myIdx(r)));
    }

    /**
     * attach_type "" (text), photo (the "file" part becomes {url}), youtube ({id, title, photo} as sent) or
     * music ({id, title, artist} as sent; the "file" part, the song's artwork, becomes its photo).
     */
    private Map<String, Object> add(Req r) {
        Store.Member me = me(r);
        String message = r.text("message");
        String type = r.text("attach_type");
        Map<String, Object> attach = Json.parseObject(r.p("attach_data", ""));
        byte[] file = r.file();
        if (type.equals("photo")) {
            if (file != null) {
                attach = Json.obj("url", st.media.save("s", file));
            } else if (!(attach.get("url") instanceof String)) {
                return fail("photo story without a photo");
            }
        } else if (type.equals("music")) {
            attach.put("photo", file != null ? st.media.save("a", file) : "");
            if (!attach.containsKey("title")) attach.put("title", "");
            if (!attach.containsKey("artist")) attach.put("artist", "");
        } else if (type.equals("youtube")) {
            if (!attach.containsKey("id")) return fail("youtube story without a video id");
            if (!attach.containsKey("title")) attach.put("title", "");
            if (!attach.containsKey("photo")) attach.put("photo", "");
            st.keepVideo(String.valueOf(attach.get("id")), String.valueOf(attach.get("title")), String.valueOf(attach.get("photo")));
        } else {
            type = "";
            attach = Json.obj();
            if (message.isEmpty()) return fail("empty story");
        }
        Store.Story s = addStory(me.idx, message, type, attach, 0);
        for (Store.Member f : st.friendsOf(me.idx)) {
            st.notify(f.idx, "newsfeednew", Json.obj("mem_idx", me.idx, "feed_id", s.id), me.name + " posted a new story.");
        }
        return ok("feed_id", s.id, "data", Json.obj("feed_id", s.id));
    }

    private Map<String, Object> del(Req r) {
        Store.Member me = me(r);
        Store.Story s = story(r);
        if (s == null || s.memIdx != me.idx) return fail("not your story");
        st.stories.remove(s.id);
        return reply(NEWSFEED_DEL, true, "feed_id", s.id);
    }

    private Map<String, Object> like(Req r) {
        Store.Member me = me(r);
        Store.Story s = story(r);
        if (s == null) return fail("no such story");
        if (Boolean.TRUE.equals(r.flag("like"))) {
            if (!s.likes.containsKey(me.idx)) {
                s.likes.put(me.idx, System.currentTimeMillis());
                if (s.memIdx != me.idx) {
                    st.notify(s.memIdx, "newsfeedlike", Json.obj("mem_idx", me.idx, "feed_id", s.id), me.name + " liked your story.");
                }
            }
        } else {
            s.likes.remove(me.idx);
        }
        String now = yn(s.likes.containsKey(me.idx));
        int likes = s.likes.size();
        return ok("newstatus", now, "likes", likes, "total_likes", likes,
                "data", Json.obj("newstatus", now, "likes", likes));
    }

    private Map<String, Object> likeList(Req r) {
        Store.Story s = story(r);
        List<Long> who = new ArrayList<Long>();
        if (s != null) who.addAll(reversed(new ArrayList<Long>(s.likes.keySet())));
        Page<Long> p = page(r, who);
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (Long idx : p.items) {
            Store.Member m = st.member(idx);
            if (m == null) continue;
            Map<String, Object> row = memberRow(r, m, myIdx(r));
            row.put("regdate", Store.fmt(s.likes.get(idx)));
            rows.add(row);
        }
        return list(200, p, rows);
    }

    /** Newest first (the app reverses the page as it shows it). */
    private Map<String, Object> commentList(Req r) {
        Store.Story s = story(r);
        List<Store.Comment> all = s == null ? new ArrayList<Store.Comment>() : reversed(s.comments);
        Page<Store.Comment> p = page(r, all);
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (Store.Comment c : p.items) {
            Store.Member m = st.member(c.memIdx);
            rows.add(Json.obj(
                    "feed_id", s.id, "comment_id", c.id, "comment", c.text, "date", Store.fmt(c.date),
                    "mem_idx", c.memIdx, "mem_name", m == null ? "" : m.name, "mem_photo", photo(r, m)));
        }
        return list(200, p, rows);
    }

    private Map<String, Object> commentAdd(Req r) {
        Store.Member me = me(r);
        Store.Story s = story(r);
        if (s == null) return fail("no such story");
        String text = r.text("comment");
        if (text.isEmpty()) return fail("empty comment");
        Store.Comment c = new Store.Comment();
        c.id = st.newCommentId();
        c.memIdx = me.idx;
        c.text = text;
        c.date = System.currentTimeMillis();
        s.comments.add(c);
        if (s.memIdx != me.idx) {
            st.notify(s.memIdx, "newsfeedcomment", Json.obj("mem_idx", me.idx, "feed_id", s.id), me.name + " commented on your story.");
        }
        return reply(NEWSFEED_COMMENT_ADD, true, "comment_id", c.id, "date", Store.fmt(c.date), "total", s.comments.size());
    }

    /** The comment's writer or the story's owner may delete it. */
    private Map<String, Object> commentDel(Req r) {
        Store.Member me = me(r);
        Store.Story s = story(r);
        if (s == null) return reply(COMMENT_DEL_FAIL, false, "total", 0);
        long id = r.l("comment_id", -1);
        for (Iterator<Store.Comment> it = s.comments.iterator(); it.hasNext(); ) {
            Store.Comment c = it.next();
            if (c.id == id && (c.memIdx == me.idx || s.memIdx == me.idx)) {
                it.remove();
                return reply(NEWSFEED_COMMENT_DEL, true, "total", s.comments.size());
            }
        }
        return reply(COMMENT_DEL_FAIL, false, "total", s.comments.size());
    }
}
