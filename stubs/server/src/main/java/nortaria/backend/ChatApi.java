// Stand-in for the app's backend (which can't be had): a small local program that answers the app's
// backend calls from what the app sends, with its state kept in memory.
package nortaria.backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Chat: send (text, YouTube, photo from the "file" part, music-share actions in msg_data), the sync that
 * hands each undelivered message to its recipient exactly once, read marks; and the web-share keys.
 * Without push the recipient's app fetches through the sync.
 */
final class ChatApi extends ApiBase {

    ChatApi(Store st) {
        super(st);
    }

    @Override
    void routes(Map<String, Call> r) {
        r.put("message_send", this::send);
        r.put("message_sync", this::sync);
        r.put("message_read", this::read);
        r.put("web_share_create", this::webShareCreate);
    }

    private Map<String, Object> sentReply(Req r, Store.Message m, int result) {
        Map<String, Object> data = Json.obj(
                "msg_id", m.id, "msg_date", Store.fmt(m.date), "msg_file", r.abs(m.file), "local_id", m.localId);
        Map<String, Object> out = reply(result, result == 200);
        out.putAll(data);
        out.put("data", data);
        return out;
    }

    /**
     * A 1:1 room names its recipient in msg_receiver_id. A group send names none (the app sends no room
     * members), so it is kept but reaches nobody; the reply still carries the data the app needs.
     */
    private Map<String, Object> send(Req r) {
        Store.Member me = me(r);
        String localId = r.text("local_id");
        String dedupe = me.idx + "/" + localId;
        if (!localId.isEmpty() && st.sentByLocalId.containsKey(dedupe)) {
            // a resend after a lost reply: same message, not delivered twice
            return sentReply(r, st.sentByLocalId.get(dedupe), 200);
        }
        Store.Message m = new Store.Message();
        m.id = st.newSortableId();
        m.date = System.currentTimeMillis();
        m.text = r.p("msg_text", "");
        m.senderId = me.idx;
        m.senderName = me.name;
        m.type = r.text("msg_type").isEmpty() ? "1" : r.text("msg_type");
        m.msgData = r.p("msg_data", "");
        m.localId = localId;
        byte[] file = r.file();
        if (file != null) m.file = st.media.save("c", file);
        m.receiverId = r.l("msg_receiver_id", -1);
        if (!localId.isEmpty()) st.sentByLocalId.put(dedupe, m);
        if (m.type.equals("2")) {
            Map<String, Object> video = Json.parseObject(m.msgData);
            if (video.get("id") instanceof String) st.keepVideo((String) video.get("id"), m.text, java.util.Objects.toString(video.get("thumb_url"), ""));
        }

        Store.Member to = st.member(m.receiverId);
        if (to == null || to.idx == me.idx) return sentReply(r, m, 0);
        List<Store.Message> box = st.inbox.get(to.idx);
        if (box == null) {
            box = new ArrayList<Store.Message>();
            st.inbox.put(to.idx, box);
        }
        box.add(m);
        return sentReply(r, m, 200);
    }

    /** Every message waiting for me, oldest first; once handed out they are gone from the queue. */
    private Map<String, Object> sync(Req r) {
        if (r.me == null) return reply(999, false, "message", "not signed in", "list", new ArrayList<Object>());
        List<Store.Message> box = st.inbox.remove(r.me.idx);
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        if (box != null) {
            for (Store.Message m : box) {
                Store.Member sender = st.member(m.senderId);
                rows.add(Json.obj(
                        "msg_id", m.id,
                        "msg_date", Store.fmt(m.date),
                        "msg_text", m.text,
                        "msg_sender_id", m.senderId,
                        "msg_sender_name", sender == null ? m.senderName : sender.name,
                        "msg_type", m.type,
                        // 1:1: "" and the app files it under the sender's room
                        "msg_room_id", "",
                        "msg_file", r.abs(m.file),
                        "local_id", m.localId,
                        "msg_data", m.msgData));
            }
        }
        return ok("list", rows);
    }

    /** Marks messages read up to last_msg_id in a room; the reply names the last id read there. */
    private Map<String, Object> read(Req r) {
        Store.Member me = me(r);
        String room = r.text("msg_room_id");
        if (room.isEmpty()) room = r.text("msg_receiver_id");
        String last = r.text("last_msg_id");
        String key = me.idx + "/" + room;
        String before = st.reads.get(key);
        if (before == null || last.compareToIgnoreCase(before) > 0) {
            st.reads.put(key, last);
        } else {
            last = before;
        }
        return reply(200, true, "status", 200, "last_msg_id", last, "data", Json.obj("last_msg_id", last));
    }

    /**
     * A key and the link to a page that plays the song from the relay once its owner uploads it under
     * that key (the owner was told through push, which can't be had here).
     */
    private Map<String, Object> webShareCreate(Req r) {
        Store.Member me = me(r);
        long ms = System.currentTimeMillis();
        String key = me.idx + "_" + ms;
        while (st.webShares.containsKey(key)) key = me.idx + "_" + (++ms);
        Store.WebShare w = new Store.WebShare();
        w.key = key;
        w.owner = me.idx;
        w.songId = r.l("song_id", 0);
        w.title = r.p("title", "");
        w.artist = r.p("artist", "");
        w.size = r.l("size", 0);
        w.date = System.currentTimeMillis();
        st.webShares.put(key, w);
        String link = r.base + "/webshare?key=" + key;
        return ok("link", link, "key", key, "data", Json.obj("link", link, "key", key, "song_id", w.songId));
    }
}
