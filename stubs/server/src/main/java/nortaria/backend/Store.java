// Stand-in for the app's backend (which can't be had): a small local program that answers the app's
// backend calls from what the app sends, with its state kept in memory.
package nortaria.backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Everything the backend knows, in memory: members and their sessions, friend requests and friendships,
 * follows, undelivered chat messages and read marks, stories with likes and comments, registered songs
 * with likes, comments and listeners, favourites, now-playing, notifications and web-share keys.
 * Callers hold the store's monitor (synchronized on it) while they read or change it.
 */
final class Store {

    // ---- records

    static final class Member {
        long idx;
        String name = "";
        String email = "";
        String pwd = "";
        String status = "";
        String type = "E";
        String facebookId = "";
        String photo = "";
        String cover = "";
        String city = "";
        String state = "";
        String country = "";
        String phone = "";
        double lat;
        double lng;
        boolean located;
        long regdate;
        boolean emailSubscribe = true;
        long deviceIdx = -1;
        String deviceId = "";
        boolean joinTrending = true;
        long trendingSeen;
        NowPlaying now;
        final LinkedHashMap<String, Favorite> favorites = new LinkedHashMap<String, Favorite>();
        /** Songs played, newest first. */
        final List<Listen> recent = new ArrayList<Listen>();
    }

    static final class NowPlaying {
        long localId;
        long musicId;
        String title = "";
        String artist = "";
        boolean playing;
        long start;
        long end;
        long duration;
        long position;
        long updated;
    }

    static final class Listen {
        long localId;
        long musicId;
        long memIdx;
        String title = "";
        String artist = "";
        long start;
        long end;
        long duration;
    }

    static final class Favorite {
        String localId;
        long musicId;
        String title = "";
        String artist = "";
        long date;
    }

    static final class Message {
        String id;
        long date;
        String text = "";
        long senderId;
        String senderName = "";
        String type = "1";
        String file = "";
        String localId = "";
        String msgData = "";
        long receiverId;
    }

    static final class Comment {
        long id;
        long memIdx;
        String text = "";
        long date;
    }

    static final class Story {
        long id;
        long memIdx;
        String comment = "";
        long date;
        String attachType = "";
        Map<String, Object> attach = new LinkedHashMap<String, Object>();
        /** Registered song the story is about (comment, musiclike, musicfavorite); 0 when none. */
        long musicId;
        /** The song comment a "comment" story was made from; 0 when none. */
        long sourceCommentId;
        final LinkedHashMap<Long, Long> likes = new LinkedHashMap<Long, Long>();
        final List<Comment> comments = new ArrayList<Comment>();
    }

    static final class Song {
        long id;
        String title = "";
        String artist = "";
        String album = "";
        String year = "";
        String lyrics = "";
        String filename = "";
        long filesize;
        String artwork = "";
        long registeredBy;
        long date;
        final LinkedHashMap<Long, Long> likes = new LinkedHashMap<Long, Long>();
        final List<Comment> comments = new ArrayList<Comment>();
        /** Last listen per member. */
        final LinkedHashMap<Long, Listen> listeners = new LinkedHashMap<Long, Listen>();
    }

    static final class Notice {
        String id;
        String type;
        String data;
        String alert;
        long date;
    }

    static final class Video {
        String id;
        String title = "";
        String thumb = "";
    }

    static final class WebShare {
        String key;
        long owner;
        long songId;
        String title = "";
        String artist = "";
        long size;
        long date;
    }

    // ---- state

    final Map<Long, Member> members = new LinkedHashMap<Long, Member>();
    final Map<String, Long> sessions = new HashMap<String, Long>();
    /** "a>b" (a asked b to be friends) to the time asked. */
    final Map<String, Long> requests = new LinkedHashMap<String, Long>();
    /** "low-high" member pair to the time they became friends. */
    final Map<String, Long> friendships = new LinkedHashMap<String, Long>();
    /** "a>b" (a follows b) to the time followed. */
    final Map<String, Long> follows = new LinkedHashMap<String, Long>();
    /** Messages waiting to be fetched, per recipient, oldest first. */
    final Map<Long, List<Message>> inbox = new HashMap<Long, List<Message>>();
    /** "sender/local_id" to the message made from it, so a resend is not delivered twice. */
    final Map<String, Message> sentByLocalId = new HashMap<String, Message>();
    /** "reader/room" to the last message id read there. */
    final Map<String, String> reads = new HashMap<String, String>();
    final Map<Long, Story> stories = new LinkedHashMap<Long, Story>();
    final Map<Long, Song> songs = new LinkedHashMap<Long, Song>();
    final Map<Long, List<Notice>> notices = new HashMap<Long, List<Notice>>();
    final Map<String, WebShare> webShares = new HashMap<String, WebShare>();
    /** YouTube videos seen in stories and chats (or added), by id, least recently seen first. */
    final Map<String, Video> videos = new LinkedHashMap<String, Video>();
    final Media media = new Media();
    /** Latest app version; 0 means the highest versionCode any client has reported. */
    int appVersion;
    int highestVersionSeen;

    private long nextMember = 1;
    private long nextStory = 1;
    private long nextComment = 1;
    private long nextSong = 1;
    private long nextDevice = 1;
    private long lastIdMs;
    private long idSeq;

    long newMemberIdx() { return nextMember++; }
    long newStoryId() { return nextStory++; }
    long newCommentId() { return nextComment++; }
    long newSongId() { return nextSong++; }
    long newDeviceIdx() { return nextDevice++; }

    /**
     * Ids that the app compares as text (message and notification ids): fixed width, so text order is
     * time order. "0001700000000123_000000042" sorts after every earlier one.
     */
    String newSortableId() {
        long now = System.currentTimeMillis();
        if (now < lastIdMs) now = lastIdMs;
        lastIdMs = now;
        idSeq++;
        return String.format(Locale.ROOT, "%013d_%09d", now, idSeq);
    }

    // ---- dates

    private static final ThreadLocal<SimpleDateFormat> UTC = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return f;
        }
    };

    static String fmt(long ms) {
        return UTC.get().format(new Date(ms));
    }

    /** Parses the app's UTC format; def when empty or unreadable. */
    static long parseDate(String s, long def) {
        if (s == null || s.trim().isEmpty()) return def;
        try {
            return UTC.get().parse(s.trim()).getTime();
        } catch (java.text.ParseException e) {
            return def;
        }
    }

    // ---- members and relations

    Member member(long idx) {
        return members.get(idx);
    }

    Member byEmail(String email) {
        for (Member m : members.values()) {
            if (!email.isEmpty() && m.email.equalsIgnoreCase(email)) return m;
        }
        return null;
    }

    Member byFacebookId(String id) {
        for (Member m : members.values()) {
            if (!id.isEmpty() && m.facebookId.equals(id)) return m;
        }
        return null;
    }

    static String pair(long a, long b) {
        return Math.min(a, b) + "-" + Math.max(a, b);
    }

    static String arrow(long from, long to) {
        return from + ">" + to;
    }

    boolean areFriends(long a, long b) {
        return friendships.containsKey(pair(a, b));
    }

    /**
     * Friend status of target as viewer sees it: Y friends, A target asked viewer, R viewer asked target,
     * N none.
     */
    String friendStatus(long viewer, long target) {
        if (viewer <= 0 || viewer == target) return "N";
        if (areFriends(viewer, target)) return "Y";
        if (requests.containsKey(arrow(target, viewer))) return "A";
        if (requests.containsKey(arrow(viewer, target))) return "R";
        return "N";
    }

    void makeFriends(long a, long b) {
        requests.remove(arrow(a, b));
        requests.remove(arrow(b, a));
        friendships.put(pair(a, b), System.currentTimeMillis());
    }

    /** Friends of m, most recent friendship first. */
    List<Member> friendsOf(long m) {
        List<Member> out = new ArrayList<Member>();
        List<String> keys = new ArrayList<String>(friendships.keySet());
        Collections.reverse(keys);
        for (String k : keys) {
            String[] ab = k.split("-");
            long a = Long.parseLong(ab[0]);
            long b = Long.parseLong(ab[1]);
            if (a == m || b == m) {
                Member other = members.get(a == m ? b : a);
                if (other != null) out.add(other);
            }
        }
        return out;
    }

    boolean follows(long from, long to) {
        return follows.containsKey(arrow(from, to));
    }

    /** Who follows m (direction F) or whom m follows (direction I), most recent first. */
    List<Member> followList(long m, boolean followers) {
        List<Member> out = new ArrayList<Member>();
        List<String> keys = new ArrayList<String>(follows.keySet());
        Collections.reverse(keys);
        for (String k : keys) {
            String[] ab = k.split(">");
            long from = Long.parseLong(ab[0]);
            long to = Long.parseLong(ab[1]);
            if (followers && to == m) {
                Member x = members.get(from);
                if (x != null) out.add(x);
            } else if (!followers && from == m) {
                Member x = members.get(to);
                if (x != null) out.add(x);
            }
        }
        return out;
    }

    int followerCount(long m) {
        return followList(m, true).size();
    }

    // ---- notifications

    /** Queues a notification for a member; data becomes the JSON string the app parses. */
    void notify(long to, String type, Map<String, Object> data, String alert) {
        if (members.get(to) == null) return;
        Notice n = new Notice();
        n.id = newSortableId();
        n.type = type;
        n.data = Json.write(data);
        n.alert = alert == null ? "" : alert;
        n.date = System.currentTimeMillis();
        List<Notice> l = notices.get(to);
        if (l == null) {
            l = new ArrayList<Notice>();
            notices.put(to, l);
        }
        l.add(n);
    }

    // ---- songs

    /** A registered song with the same file (name and size) or, failing that, the same title and artist. */
    Song matchSong(String title, String artist, String filename, long filesize) {
        if (!filename.isEmpty() && filesize > 0) {
            for (Song s : songs.values()) {
                if (s.filesize == filesize && s.filename.equalsIgnoreCase(filename)) return s;
            }
        }
        if (!title.isEmpty() && !artist.isEmpty()) {
            for (Song s : songs.values()) {
                if (s.title.trim().equalsIgnoreCase(title) && s.artist.trim().equalsIgnoreCase(artist)) return s;
            }
        }
        return null;
    }

    // ---- videos

    /** Keeps a YouTube video as the most recently seen; an empty title or thumbnail keeps the known one. */
    void keepVideo(String id, String title, String thumb) {
        if (id == null || id.isEmpty()) return;
        Video v = videos.remove(id);
        if (v == null) {
            v = new Video();
            v.id = id;
        }
        if (title != null && !title.isEmpty()) v.title = title;
        if (thumb != null && !thumb.isEmpty()) v.thumb = thumb;
        videos.put(id, v);
    }
}
