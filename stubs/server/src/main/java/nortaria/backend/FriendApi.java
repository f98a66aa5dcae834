// Stand-in for the app's backend (which can't be had): a small local program that answers the app's
// backend calls from what the app sends, with its state kept in memory.
package nortaria.backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Friend requests (request, cancel, accept or decline, unfriend), follows, the follower/following/friend
 * lists, the friend manage list, search, nearby, and the friend sync (full and single).
 * Friend status as the app reads it: Y friends, A they asked me, R I asked them, N none.
 */
final class FriendApi extends ApiBase {

    static final int FOLLOW_OK = 900;
    static final int SYNC_FRIEND_FULL = 201;
    static final int SYNC_FRIEND_PARTIAL = 202;
    static final int SYNC_FRIEND_DELETED = 203;
    /** How far "nearby" reaches, in km. */
    static final double NEARBY_KM = 100;

    FriendApi(Store st) {
        super(st);
    }

    @Override
    void routes(Map<String, Call> r) {
        r.put("friend_request", this::request);
        r.put("friend_cancelrequest", this::cancelRequest);
        r.put("friend_accept", this::accept);
        r.put("friend_unfriend", this::unfriend);
        r.put("follow", this::follow);
        r.put("follow_list", this::followList);
        r.put("friend_list", this::friendList);
        r.put("friend_manage_list", this::manageList);
        r.put("friend_nearby", this::nearby);
        r.put("friend_search", this::search);
        r.put("sync_friend_full", this::syncFull);
        r.put("sync_friend", this::syncOne);
    }

    /** {success, status}: success says whether anything changed; status is the one to show now. */
    private static Map<String, Object> friendReply(boolean success, String status) {
        return reply(200, success, "status", status, "data", Json.obj("status", status));
    }

    private Store.Member target(Req r, String key) {
        return st.member(r.l(key, -1));
    }

    private Map<String, Object> request(Req r) {
        Store.Member me = me(r);
        Store.Member t = target(r, "friend_idx");
        if (t == null || t.idx == me.idx) return friendReply(false, "N");
        String status = st.friendStatus(me.idx, t.idx);
        if (status.equals("A")) {
            // they had asked already: asking back makes friends
            st.makeFriends(me.idx, t.idx);
            st.notify(t.idx, "newfriend", Json.obj("mem_idx", me.idx), me.name + " and you are now friends.");
            return friendReply(true, "Y");
        }
        if (!status.equals("N")) return friendReply(false, status);
        st.requests.put(Store.arrow(me.idx, t.idx), System.currentTimeMillis());
        st.notify(t.idx, "friendrequest", Json.obj("mem_idx", me.idx), me.name + " sent you a friend request.");
        return friendReply(true, "R");
    }

    private Map<String, Object> cancelRequest(Req r) {
        Store.Member me = me(r);
        Store.Member t = target(r, "friend_idx");
        if (t == null) return friendReply(false, "N");
        if (st.requests.remove(Store.arrow(me.idx, t.idx)) != null) return friendReply(true, "N");
        return friendReply(false, st.friendStatus(me.idx, t.idx));
    }

    private Map<String, Object> accept(Req r) {
        Store.Member me = me(r);
        Store.Member t = target(r, "friend_idx");
        if (t == null) return friendReply(false, "N");
        if (!st.friendStatus(me.idx, t.idx).equals("A")) return friendReply(false, st.friendStatus(me.idx, t.idx));
        if (Boolean.TRUE.equals(r.flag("approve"))) {
            st.makeFriends(me.idx, t.idx);
            st.notify(t.idx, "friendaccept", Json.obj("mem_idx", me.idx), me.name + " accepted your friend request.");
            return friendReply(true, "Y");
        }
        st.requests.remove(Store.arrow(t.idx, me.idx));
        return friendReply(true, "N");
    }

    private Map<String, Object> unfriend(Req r) {
        Store.Member me = me(r);
        Store.Member t = target(r, "friend_idx");
        if (t == null) return friendReply(false, "N");
        if (st.friendships.remove(Store.pair(me.idx, t.idx)) == null) {
            return friendReply(false, st.friendStatus(me.idx, t.idx));
        }
        // silent: the other side's app drops the friend from its local list
        st.notify(t.idx, "unfriend", Json.obj("mem_idx", me.idx), "");
        return friendReply(true, "N");
    }

    private Map<String, Object> follow(Req r) {
        Store.Member me = me(r);
        Store.Member t = target(r, "mem_idx");
        if (t == null || t.idx == me.idx) return fail("no such member");
        String key = Store.arrow(me.idx, t.idx);
        if (Boolean.TRUE.equals(r.flag("follow"))) {
            if (!st.follows.containsKey(key)) {
                st.follows.put(key, System.currentTimeMillis());
                st.notify(t.idx, "follower", Json.obj("mem_idx", me.idx), me.name + " started following you.");
            }
        } else {
            st.follows.remove(key);
        }
        String now = yn(st.follows(me.idx, t.idx));
        int cnt = st.followerCount(t.idx);
        return reply(FOLLOW_OK, true, "newstatus", now, "cnt", cnt, "data", Json.obj("newstatus", now, "cnt", cnt));
    }

    /**
     * direction F: who follows mem_idx; I: whom mem_idx follows. A row is the follow {follower_idx, mem_idx
     * (the one followed)}; name and photo are of the listed member.
     */
    private Map<String, Object> followList(Req r) {
        long who = r.l("mem_idx", -1);
        boolean followers = !r.text("direction").equalsIgnoreCase("I");
        Page<Store.Member> p = page(r, st.followList(who, followers));
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (Store.Member m : p.items) {
            Map<String, Object> row = memberRow(r, m, myIdx(r));
            row.put("follower_idx", followers ? m.idx : who);
            row.put("mem_idx", followers ? who : m.idx);
            rows.add(row);
        }
        return list(200, p, rows);
    }

    private Map<String, Object> friendList(Req r) {
        long who = r.l("mem_idx", -1);
        Page<Store.Member> p = page(r, st.friendsOf(who));
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (Store.Member m : p.items) {
            Map<String, Object> row = memberRow(r, m, myIdx(r));
            row.put("follower_idx", m.idx);
            rows.add(row);
        }
        return list(200, p, rows);
    }

    /** Requests to me (A) first, then my requests (R), then my friends (Y). */
    private Map<String, Object> manageList(Req r) {
        Store.Member me = me(r);
        List<Store.Member> all = new ArrayList<Store.Member>();
        List<Store.Member> sent = new ArrayList<Store.Member>();
        for (String k : reversed(new ArrayList<String>(st.requests.keySet()))) {
            String[] ab = k.split(">");
            long from = Long.parseLong(ab[0]);
            long to = Long.parseLong(ab[1]);
            if (to == me.idx && st.member(from) != null) all.add(st.member(from));
            if (from == me.idx && st.member(to) != null) sent.add(st.member(to));
        }
        all.addAll(sent);
        all.addAll(st.friendsOf(me.idx));
        return memberList(r, all);
    }

    private Map<String, Object> memberList(Req r, List<Store.Member> all) {
        Page<Store.Member> p = page(r, all);
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (Store.Member m : p.items) rows.add(memberRow(r, m, myIdx(r)));
        return list(200, p, rows);
    }

    /** Members with a known place within NEARBY_KM of lat/lng (also kept as my own place), nearest first. */
    private Map<String, Object> nearby(Req r) {
        final Store.Member me = me(r);
        final double lat = r.d("lat", 0);
        final double lng = r.d("lng", 0);
        if (lat != 0 || lng != 0) {
            me.lat = lat;
            me.lng = lng;
            me.located = true;
        }
        if (!me.located) return memberList(r, new ArrayList<Store.Member>());
        List<Store.Member> near = new ArrayList<Store.Member>();
        for (Store.Member m : st.members.values()) {
            if (m.idx != me.idx && m.located && km(me.lat, me.lng, m.lat, m.lng) <= NEARBY_KM) near.add(m);
        }
        Collections.sort(near, new Comparator<Store.Member>() {
            @Override
            public int compare(Store.Member a, Store.Member b) {
                return Double.compare(km(me.lat, me.lng, a.lat, a.lng), km(me.lat, me.lng, b.lat, b.lng));
            }
        });
        Page<Store.Member> p = page(r, near);
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (Store.Member m : p.items) {
            Map<String, Object> row = memberRow(r, m, me.idx);
            row.put("distance", Math.round(km(me.lat, me.lng, m.lat, m.lng) * 10) / 10.0);
            rows.add(row);
        }
        return list(200, p, rows);
    }

    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Members whose name or e-mail contains the keyword (any case); never me. */
    private Map<String, Object> search(Req r) {
        String kw = r.text("keyword").toLowerCase(Locale.ROOT);
        List<Store.Member> found = new ArrayList<Store.Member>();
        if (!kw.isEmpty()) {
            for (Store.Member m : st.members.values()) {
                if (m.idx == myIdx(r)) continue;
                if (m.name.toLowerCase(Locale.ROOT).contains(kw) || m.email.toLowerCase(Locale.ROOT).contains(kw)) {
                    found.add(m);
                }
            }
        }
        return memberList(r, found);
    }

    /** A friend with what they play now, as the app's local friend table stores it. */
    private Map<String, Object> syncRow(Req r, Store.Member m) {
        Store.NowPlaying n = m.now;
        String title = n == null ? "" : n.title;
        String artist = n == null ? "" : n.artist;
        String start = n == null ? "" : Store.fmt(n.start);
        String end = n == null ? "" : Store.fmt(n.end);
        long duration = n == null ? 0 : n.duration;
        boolean playing = n != null && n.playing && n.end > System.currentTimeMillis();
        return Json.obj(
                "mem_idx", m.idx, "mem_name", m.name, "mem_photo", photo(r, m),
                "current_song_title", title, "current_song_artist", artist,
                "current_song_starttime", start, "current_song_endtime", end,
                "current_song_duration", duration,
                "current_song_isplaying", yn(playing));
    }

    private Map<String, Object> syncFull(Req r) {
        Store.Member me = me(r);
        Page<Store.Member> p = page(r, st.friendsOf(me.idx));
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (Store.Member m : p.items) rows.add(syncRow(r, m));
        return list(SYNC_FRIEND_FULL, p, rows);
    }

    private Map<String, Object> syncOne(Req r) {
        Store.Member me = me(r);
        long idx = r.l("mem_idx", -1);
        Store.Member m = st.member(idx);
        if (m == null || !st.areFriends(me.idx, idx)) {
            return reply(SYNC_FRIEND_DELETED, true, "id", idx);
        }
        return reply(SYNC_FRIEND_PARTIAL, true, "data", syncRow(r, m));
    }
}
