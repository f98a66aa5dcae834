// Stand-in for the app's backend (which can't be had): a small local program that answers the app's
// backend calls from what the app sends, with its state kept in memory.
package nortaria.backend;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Sign-in, register, profile, cover, sign-out, e-mail subscription, user info, device registration,
 * app version and the notification sync.
 */
final class MemberApi extends ApiBase {

    /** Result codes the app compares with (res/values/integers.xml and literals in the callers). */
    static final int SIGNIN_OK = 100;
    static final int SIGNIN_BAD = 101;
    static final int REGISTER_EMAIL_DBL = 102;
    static final int REGISTER_OK = 105;
    static final int EDITINFO_OK = 110;
    static final int UPDATE_OK = 111;
    static final int USER_INFO = 200;
    static final int DEVICE_REGISTER_OK = 200;

    private static final SecureRandom RANDOM = new SecureRandom();

    MemberApi(Store st) {
        super(st);
    }

    @Override
    void routes(Map<String, Call> r) {
        r.put("signin", this::signin);
        r.put("register", this::register);
        r.put("member_editinfo", this::editInfo);
        r.put("member_update", this::update);
        r.put("member_update_cover", this::updateCover);
        r.put("member_signout", this::signout);
        r.put("member_email_subscribe", this::emailSubscribe);
        r.put("user_info", this::userInfo);
        r.put("register_device", this::registerDevice);
        r.put("app_version", this::appVersion);
        r.put("sync_notification", this::syncNotification);
    }

    // ---- session

    /** Opens a session for m and sets its cookie on the reply. */
    private void startSession(Req r, Store.Member m) {
        byte[] b = new byte[18];
        RANDOM.nextBytes(b);
        StringBuilder sid = new StringBuilder();
        for (byte x : b) sid.append(String.format("%02x", x & 0xff));
        st.sessions.put(sid.toString(), m.idx);
        r.exchange.getResponseHeaders().add("Set-Cookie", "SID=" + sid + "; Path=/; HttpOnly");
        r.me = m;
    }

    /** The reply after sign-in or register: flat keys and the same in data. */
    private Map<String, Object> signedIn(Req r, Store.Member m, int code) {
        Map<String, Object> fields = Json.obj(
                "mem_idx", m.idx,
                "mem_name", m.name,
                "mem_photo", photo(r, m),
                "mem_email", m.email,
                "mem_type", m.type,
                "mem_status", m.status,
                "device_idx", m.deviceIdx,
                "regdate", Store.fmt(m.regdate),
                "emailsubscribe", yn(m.emailSubscribe));
        Map<String, Object> out = reply(code, true);
        out.putAll(fields);
        out.put("data", new LinkedHashMap<String, Object>(fields));
        return out;
    }

    // ---- calls

    private Map<String, Object> signin(Req r) {
        String type = r.text("type");
        String id = r.text("id");
        String password = r.p("password", "");
        Store.Member m;
        if (type.equals("F")) {
            m = st.byFacebookId(id);
        } else {
            m = st.byEmail(id);
            if (m != null && (m.pwd.isEmpty() || !m.pwd.equals(password))) m = null;
        }
        if (m == null) return reply(SIGNIN_BAD, false, "message", "wrong e-mail or password");
        startSession(r, m);
        return signedIn(r, m, SIGNIN_OK);
    }

    private Map<String, Object> register(Req r) {
        String type = r.text("mem_type").equals("F") ? "F" : "E";
        String name = r.text("mem_name");
        String email = r.text("mem_email");
        String pwd = r.p("mem_pwd", "").trim();
        String status = r.text("mem_status");
        String facebookId = r.text("mem_facebook_id");
        byte[] file = r.file();

        Store.Member m;
        if (type.equals("F")) {
            // create-or-login: the Facebook id, else an account with the same e-mail gets linked
            if (facebookId.isEmpty()) return fail("mem_facebook_id missing");
            m = st.byFacebookId(facebookId);
            if (m == null && !email.isEmpty()) {
                m = st.byEmail(email);
                if (m != null) m.facebookId = facebookId;
            }
            if (m == null) {
                m = newMember(name.isEmpty() ? "Facebook user" : name, email, "", status, "F");
                m.facebookId = facebookId;
            }
        } else {
            if (email.isEmpty() || pwd.isEmpty()) return fail("mem_email and mem_pwd are needed");
            if (st.byEmail(email) != null) return reply(REGISTER_EMAIL_DBL, false, "message", "e-mail in use");
            m = newMember(name.isEmpty() ? email.split("@")[0] : name, email, pwd, status, "E");
        }
        if (file != null && m.photo.isEmpty()) m.photo = st.media.save("p", file);
        startSession(r, m);
        return signedIn(r, m, REGISTER_OK);
    }

    private Store.Member newMember(String name, String email, String pwd, String status, String type) {
        Store.Member m = new Store.Member();
        m.idx = st.newMemberIdx();
        m.name = name;
        m.email = email;
        m.pwd = pwd;
        m.status = status;
        m.type = type;
        m.regdate = System.currentTimeMillis();
        st.members.put(m.idx, m);
        return m;
    }

    private Map<String, Object> editInfo(Req r) {
        Store.Member m = me(r);
        Map<String, Object> fields = Json.obj(
                "mem_idx", m.idx, "mem_name", m.name, "mem_email", m.email,
                "mem_type", m.type, "mem_status", m.status, "mem_photo", photo(r, m));
        Map<String, Object> out = reply(EDITINFO_OK, true);
        out.putAll(fields);
        out.put("data", fields);
        return out;
    }

    private Map<String, Object> update(Req r) {
        Store.Member m = me(r);
        String email = r.text("mem_email");
        if (!email.isEmpty()) {
            Store.Member other = st.byEmail(email);
            if (other != null && other.idx != m.idx) {
                return reply(REGISTER_EMAIL_DBL, false, "message", "e-mail in use", "data", Json.obj());
            }
            m.email = email;
        }
        if (r.has("mem_name") && !r.text("mem_name").isEmpty()) m.name = r.text("mem_name");
        if (r.has("mem_status")) m.status = r.text("mem_status");
        String pwd = r.p("mem_pwd", "").trim();
        if (!pwd.isEmpty()) m.pwd = pwd;
        byte[] file = r.file();
        if (file != null) m.photo = st.media.save("p", file);
        Map<String, Object> fields = Json.obj("mem_name", m.name, "mem_photo", photo(r, m));
        Map<String, Object> out = reply(UPDATE_OK, true);
        out.putAll(fields);
        out.put("data", fields);
        return out;
    }

    private Map<String, Object> updateCover(Req r) {
        Store.Member m = me(r);
        byte[] file = r.file();
        if (file == null) return fail("no file part");
        m.cover = st.media.save("v", file);
        return ok("cover_photo", r.abs(m.cover), "large_cover_photo", r.abs(m.cover.replace(".jpg", "_l.jpg")),
                "data", Json.obj("cover_photo", r.abs(m.cover)));
    }

    private Map<String, Object> signout(Req r) {
        if (r.sessionId != null) st.sessions.remove(r.sessionId);
        if (r.me != null) {
            // the device no longer belongs to a signed-in member
            r.me.deviceIdx = -1;
            r.me.deviceId = "";
        }
        r.exchange.getResponseHeaders().add("Set-Cookie", "SID=; Path=/; Max-Age=0");
        return ok("data", Json.obj());
    }

    /** subscribe Y or N sets it; anything else (the app sends "") flips it, as the app asks only after its switch changed. */
    private Map<String, Object> emailSubscribe(Req r) {
        Store.Member m = me(r);
        Boolean want = r.flag("subscribe");
        m.emailSubscribe = want != null ? want : !m.emailSubscribe;
        return ok("emailsubscribe", yn(m.emailSubscribe), "data", Json.obj("emailsubscribe", yn(m.emailSubscribe)));
    }

    private Map<String, Object> userInfo(Req r) {
        Store.Member m = st.member(r.l("mem_idx", -1));
        if (m == null) return fail("no such member");
        long viewer = myIdx(r);
        int followers = st.followerCount(m.idx);
        int following = st.followList(m.idx, false).size();
        int friends = st.friendsOf(m.idx).size();
        String photo = photo(r, m);
        String cover = r.abs(m.cover);
        String largeCover = m.cover.isEmpty() ? "" : r.abs(m.cover.replace(".jpg", "_l.jpg"));
        String isFollow = yn(viewer > 0 && st.follows(viewer, m.idx));
        String isFriend = st.friendStatus(viewer, m.idx);
        Map<String, Object> info = Json.obj(
                "mem_idx", m.idx, "id", m.idx,
                "mem_name", m.name, "name", m.name,
                "mem_photo", photo, "photo", photo,
                "mem_status", m.status,
                "mem_city", m.city, "city", m.city,
                "mem_state", m.state, "state", m.state,
                "mem_country", m.country, "country", m.country,
                "follower_cnt", followers, "followerCnt", followers,
                "following_cnt", following, "followingCnt", following,
                "friends_cnt", friends, "friendsCnt", friends,
                "is_follow", isFollow, "isFollow", isFollow,
                "is_friend", isFriend, "isFriend", isFriend, "friend_status", isFriend,
                "cover_photo", cover,
                "large_cover_photo", largeCover, "largeCoverPhoto", largeCover,
                "regdate", Store.fmt(m.regdate));
        return reply(USER_INFO, true, "data", info);
    }

    private Map<String, Object> registerDevice(Req r) {
        Store.Member m = me(r);
        String deviceId = r.text("device_id");
        if (deviceId.isEmpty()) return fail("device_id missing");
        if (!deviceId.equals(m.deviceId) || m.deviceIdx < 0) {
            m.deviceIdx = st.newDeviceIdx();
            m.deviceId = deviceId;
        }
        return reply(DEVICE_REGISTER_OK, true, "device_idx", m.deviceIdx, "data", Json.obj("device_idx", m.deviceIdx));
    }

    private Map<String, Object> appVersion(Req r) {
        String vc = r.header("versionCode");
        if (vc != null) {
            try {
                st.highestVersionSeen = Math.max(st.highestVersionSeen, Integer.parseInt(vc.trim()));
            } catch (NumberFormatException ignored) {
                // a client without a readable version adds nothing
            }
        }
        int version = st.appVersion > 0 ? st.appVersion : st.highestVersionSeen;
        return ok("version", version, "data", Json.obj("version", version));
    }

    /**
     * Notifications newer than last_id, newest first. Without a session the member can't be known, so the
     * only item is force_logout (the app then signs itself out).
     */
    private Map<String, Object> syncNotification(Req r) {
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        if (r.me == null) {
            long now = System.currentTimeMillis();
            rows.add(Json.obj("id", st.newSortableId(), "type", "force_logout", "data", "{}", "alert", "",
                    "date", Store.fmt(now)));
            return ok("list", rows);
        }
        String last = r.text("last_id");
        List<Store.Notice> all = st.notices.get(r.me.idx);
        if (all != null) {
            for (Store.Notice n : reversed(all)) {
                if (n.id.compareToIgnoreCase(last) <= 0) continue;
                rows.add(Json.obj("id", n.id, "type", n.type, "data", n.data, "alert", n.alert,
                        "date", Store.fmt(n.date)));
            }
        }
        return ok("list", rows);
    }
}
