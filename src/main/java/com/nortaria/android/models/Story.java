/*
 * Newsfeed story model that Gson fills from the server's keys. attach_data arrives as a raw JSON
 * string and is decoded only when getAttach is first called, into an Attach cached on the story.
 * The registered song, when sent, is decoded straight into AttachMusic along with the rest of the
 * story. Several getters replace null with "" so list code can use the values directly.
 */
package com.nortaria.android.models;

import android.text.TextUtils;

import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.nortaria.android.lib.http.GsonParser;
import com.nortaria.android.models.base.BaseRecyclerViewItemModel;

/**
 * A newsfeed story (row of the story lists). attach_type tells what hangs on it: "" (text only),
 * photo, youtube, music, comment, musiclike or musicfavorite. attach_data is a JSON string whose
 * keys depend on the type (see Attach); comment, musiclike and musicfavorite about a registered
 * song also carry that song as "music".
 */
public class Story extends BaseRecyclerViewItemModel {
    @SerializedName("feed_id")              String feedId;
    @SerializedName("mem_idx")              long memIdx;
    @SerializedName("mem_name")             String memName;
    @SerializedName("mem_photo")            String memPhoto;
    @SerializedName("comment")              String comment;
    /**
     * Server date format, UTC.
     */
    @SerializedName("regdate")              String date;
    @SerializedName("like_cnt")             int likeCnt;
    @SerializedName("comment_cnt")          int commentCnt;
    /**
     * "Y" when the current user likes the story.
     */
    @SerializedName("liked")                String isLiked;
    @SerializedName("attach_type")          String attachType;
    @SerializedName("attach_data")          String attachData;
    @SerializedName("music")                AttachMusic attachMusic;

    /**
     * attach_data, parsed on first use.
     */
    private transient Attach attach;

    public String getFeedId() {
        return feedId;
    }

    public long getMemIdx() {
        return memIdx;
    }

    public String getMemName() {
        return memName;
    }

    public String getMemPhoto() {
        // Like getAttachType and the Attach url, this returns "" instead of null.
        return memPhoto != null ? memPhoto : "";
    }

    public String getComment() {
        return comment;
    }

    public String getDate() {
        return date;
    }

    public int getLikeCnt() {
        return likeCnt;
    }

    /**
     * The like count and the liked flag can be changed in place; the comment count has no setter.
     */
    public void setLikeCnt(int likeCnt) {
        this.likeCnt = likeCnt;
    }

    public int getCommentCnt() {
        return commentCnt;
    }

    /**
     * Returned raw, null included; only "Y" marks a liked story.
     */
    public String getIsLiked() {
        return isLiked;
    }

    public void setIsLiked(String isLiked) {
        this.isLiked = isLiked;
    }

    public String getAttachType() {
        return attachType != null ? attachType : "";
    }

    /**
     * Never null: a story without (readable) attach_data gives an empty Attach.
     */
    public Attach getAttach() {
        // Parses at most once per story, because the result, even an empty Attach, is kept in a
        // transient field that Gson neither fills nor writes out.
        if (attach == null) {
            attach = Attach.parse(attachData);
        }
        return attach;
    }

    /**
     * The registered song the story is about, or null when there is none.
     */
    public AttachMusic getAttachMusic() {
        return attachMusic;
    }

    /**
     * What attach_data holds, by attach type:
     * photo {url}; youtube {id, title, photo}; music {id (local song id), title, artist, photo};
     * musicfavorite {local_id, title, artist}.
     */
    public static class Attach {
        @SerializedName("id")               String id;
        /**
         * A primitive, so it reads 0 when attach_data has no local_id.
         */
        @SerializedName("local_id")         long localMusicId;
        @SerializedName("title")            String title;
        @SerializedName("artist")           String artist;
        @SerializedName("photo")            String photo;
        @SerializedName("url")              String url;

        /**
         * Every failure path ends in an empty Attach: null or "" input skips Gson, malformed JSON
         * is caught as JsonParseException, and a literal "null", which Gson maps to null, is
         * replaced too.
         */
        static Attach parse(String json) {
            Attach attach = null;
            if (!TextUtils.isEmpty(json)) {
                try {
                    attach = GsonParser.getInstance().fromJson(json, Attach.class);
                } catch (JsonParseException e) {
                    attach = null;
                }
            }
            return attach != null ? attach : new Attach();
        }

        public String getId() {
            return id;
        }

        public long getLocalMusicId() {
            return localMusicId;
        }

        public String getTitle() {
            return title;
        }

        public String getArtist() {
            return artist;
        }

        public String getPhoto() {
            return photo;
        }

        /**
         * Only url gets a "" fallback here; the other Attach getters can return null.
         */
        public String getUrl() {
            return url != null ? url : "";
        }
    }

    /**
     * The registered song of a comment, musiclike or musicfavorite story.
     */
    public static class AttachMusic {
        /**
         * Filled by Gson from the nested "music" object; the counts stay 0 when their keys are
         * absent.
         */
        @SerializedName("music_id")         long id;
        @SerializedName("title")            String title;
        @SerializedName("artist")           String artist;
        @SerializedName("artwork")          String artwork;
        @SerializedName("like_cnt")         int likeCnt;
        @SerializedName("comment_cnt")      int commentCnt;

        public String getTitle() {
            return title;
        }

        public String getArtist() {
            return artist;
        }

        /**
         * Empty, never null, when the song has no artwork.
         */
        public String getArtwork() {
            return artwork != null ? artwork : "";
        }

        public int getLikeCnt() {
            return likeCnt;
        }

        public int getCommentCnt() {
            return commentCnt;
        }
    }
}
