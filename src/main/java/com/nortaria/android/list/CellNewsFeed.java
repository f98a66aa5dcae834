/*
 * Binds news feed rows from JSONObject items held by a ListAdapter. getItemViewType sorts each
 * item into one of eight row types by its attach_type field, and for musicfavorite also by whether
 * a music object is present. getLayoutResource maps that type to a light or dark row layout
 * depending on the adapter mode. display then fills the row's ListCellWrapper and buttons from the
 * same item. Like state goes through a NewsFeedLikeHelper whose listener writes new values back
 * into the item JSON. On the signed-in user's own posts, a delete button asks for confirmation,
 * calls the delete URL and removes the item when the expected result code comes back.
 */
package com.nortaria.android.list;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import com.nortaria.android.R;
import com.nortaria.android.common.ImageLoader;
import com.nortaria.android.common.Lib;
import com.nortaria.android.helper.MusicShareHelper;
import com.nortaria.android.helper.NewsFeedLikeHelper;
import com.nortaria.android.lib.jsonhttp.JsonHttp;
import com.nortaria.android.lib.jsonhttp.JsonHttpHandler;
import com.nortaria.android.member.User;

import org.json.JSONException;
import org.json.JSONObject;

public class CellNewsFeed extends AbsCellWriter {

    /**
     * Both fields are read by display and by the click listeners it creates. The adapter also
     * supplies the items, the mode and the Context used for strings and the current user.
     */
    Context context;
    ListAdapter adapter;

    public CellNewsFeed(Context context, ListAdapter adapter) {
        super(context, adapter);
        this.context = context;
        this.adapter = adapter;
    }

    @Override
    public boolean isClickable(int row) {
        // Rows are reported as not clickable, and onClick below is empty. All interaction comes
        // from the per-view listeners that display sets on images and buttons.
        return false;
    }

    @Override
    public void onClick(AdapterView<?> l, View v, int position) {

    }

    @Override
    public void display(AdapterView<?> l, int position, View v) {
        // The wrapper is taken from the row's tag and is only read here. The Button lookups below
        // use findViewById on the same row.
        ListCellWrapper wrapper = (ListCellWrapper) v.getTag();
        final JSONObject json = (JSONObject) adapter.getItem(position);

        // Each getX call throws JSONException if a key is missing or has the wrong type. The
        // single catch at the end then skips the rest of the binding, so views not yet set keep
        // their earlier content.
        try {
            final long mem_idx = json.getLong("mem_idx");
            String mem_name = json.getString("mem_name");
            String mem_photo = json.getString("mem_photo");
            final String feed_id = json.getString("feed_id");
            String attach_data = json.getString("attach_data");
            String comment = json.getString("comment");
            String regdate = json.getString("regdate");
            String likeStatus = json.getString("liked");
            int like_cnt = json.getInt("like_cnt");
            int comment_cnt = json.getInt("comment_cnt");

            final Button btnLike = (Button) v.findViewById(R.id.btnLike);
            final Button btnLikes = (Button) v.findViewById(R.id.btnLikes);
            final Button btnDelete = (Button) v.findViewById(R.id.btnDelete);
            final Button btnCommentCnt = (Button) v.findViewById(R.id.btnCommentCnt);
            final Button btnRequest = (Button) v.findViewById(R.id.btnRequest);
            final Button btnYoutube = (Button) v.findViewById(R.id.btnYoutube);

            // regdate must match this literal pattern, with milliseconds and a trailing Z, for Lib
            // to turn it into display text.
            String display_date = Lib.getDisplayTimeFormat(adapter.getContext(),
                    "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", regdate);

            wrapper.getLabelView2().setText(display_date);

            // With an empty mem_photo, only the default profile picture is loaded. Otherwise the
            // default is passed along with the photo URL.
            if (!mem_photo.equals("")) {
                ImageLoader.loadRounded(context, mem_photo, Lib.getUserDefaultProfilePhoto(context, true),
                        wrapper.getPicView());
            } else {
                ImageLoader.loadRounded(context, Lib.getUserDefaultProfilePhoto(context, true),
                        wrapper.getPicView());
            }

            // The avatar opens the poster's profile only in HTTP_NEWSFEED mode. In other modes no
            // avatar listener is set here.
            if (adapter.getMode() == ListAdapter.ListMode.HTTP_NEWSFEED) {
                wrapper.getPicView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Lib.showUserInfo(context, mem_idx);
                    }
                });
            }

            // The type is computed once and kept final, so the image click listener in the
            // like/favorite branch can still branch on it after display returns.
            final int view_type = getItemViewType(position);

            if (view_type == VIEW_TYPE_TEXT) {
                wrapper.getLabelView1().setText(mem_name);
                wrapper.getLabelView3().setText(comment);
            } else if (view_type == VIEW_TYPE_YOUTUBE) {
                // For youtube posts, attach_data is itself a JSON string, and the id, photo and
                // title keys must be present in it.
                JSONObject t = new JSONObject(attach_data);
                final String video_id = t.getString("id");
                String photo_url = t.getString("photo");
                String title = t.getString("title");

                // The poster's name is formatted into an HTML string resource and rendered with
                // Html.fromHtml, so markup in the resource styles the header.
                wrapper.getLabelView1().setText(Html.fromHtml(context.getString(R.string.format_newsfeed_youtube_title,
                        mem_name)));

                wrapper.getLabelView3().setText(comment);

                ImageLoader.load(context, photo_url, R.drawable.default_artwork_medium, wrapper.getPicView2());
                wrapper.getTitleView().setText(title);

                wrapper.getPlayButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Lib.showYoutubePlayer(adapter.getContext(), video_id);
                    }
                });
            } else if (view_type == VIEW_TYPE_MUSIC_COMMENT) {
                // Music comment items carry a nested music object. Its own like and comment counts
                // are shown in label views 4 and 5, separate from the feed's like_cnt and
                // comment_cnt.
                JSONObject music = json.getJSONObject("music");

                final long music_id = music.getLong("music_id");
                String artwork = music.getString("artwork");
                final String title = music.getString("title");
                final String artist = music.getString("artist");
                int music_like_cnt = music.getInt("like_cnt");
                int music_comment_cnt = music.getInt("comment_cnt");

                wrapper.getLabelView1().setText(Html.fromHtml(context.getString(R.string.format_newsfeed_comment_title,
                        mem_name)));

                wrapper.getLabelView3().setText(comment);

                wrapper.getTitleView().setText(title);
                wrapper.getSubTitleView().setText(artist);

                wrapper.getLabelView4().setText("" + music_like_cnt);
                wrapper.getLabelView5().setText("" + music_comment_cnt);

                if (!artwork.equals("")) {
                    // Switches to the medium-size artwork by inserting _m before .jpg, so a/b.jpg
                    // becomes a/b_m.jpg. replace acts on every .jpg occurrence, and a URL without
                    // .jpg is left unchanged.
                    artwork = artwork.replace(".jpg", "_m.jpg");
                    ImageLoader.load(context, artwork, R.drawable.default_artwork_medium, wrapper.getPicView2());
                } else {
                    ImageLoader.load(context, R.drawable.default_artwork_medium, wrapper.getPicView2());
                }

                wrapper.getPicView2().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The third argument to showMusicInfo differs by branch: 1 here, and 2 or
                        // 0 in the like/favorite branch below.
                        Lib.showMusicInfo(context, music_id, 1);
                    }
                });

                // The play button searches YouTube by the song's title and artist, because these
                // items carry no video id.
                wrapper.getPlayButton().setVisibility(View.VISIBLE);
                wrapper.getPlayButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Lib.showYoutubeSearch(context, title, artist);
                    }
                });
            } else if (view_type == VIEW_TYPE_MUSIC_LIKE || view_type == VIEW_TYPE_MUSIC_FAVORITE) {
                // Only the header string differs between like and favorite rows. The rest of this
                // branch is shared, including the music object parsing.
                if (getItemViewType(position) == VIEW_TYPE_MUSIC_LIKE) {
                    wrapper.getLabelView1().setText(Html.fromHtml(context.getString(R.string.format_newsfeed_musiclike_title,
                            mem_name)));
                } else {
                    wrapper.getLabelView1().setText(Html.fromHtml(context.getString(R.string.format_newsfeed_musicfavorite_title,
                            mem_name)));
                }

                JSONObject music = json.getJSONObject("music");
                final long music_id = music.getLong("music_id");
                String artwork = music.getString("artwork");
                final String title = music.getString("title");
                final String artist = music.getString("artist");
                int music_like_cnt = music.getInt("like_cnt");
                int music_comment_cnt = music.getInt("comment_cnt");

                wrapper.getTitleView().setText(title);
                wrapper.getSubTitleView().setText(artist);

                wrapper.getLabelView4().setText("" + music_like_cnt);
                wrapper.getLabelView5().setText("" + music_comment_cnt);

                if (!artwork.equals("")) {
                    artwork = artwork.replace(".jpg", "_m.jpg");
                    ImageLoader.load(context, artwork, R.drawable.default_artwork_medium, wrapper.getPicView2());
                } else {
                    ImageLoader.load(context, R.drawable.default_artwork_medium, wrapper.getPicView2());
                }

                wrapper.getPicView2().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // view_type is read from the captured final value when the artwork is
                        // tapped, not recomputed.
                        if (view_type == VIEW_TYPE_MUSIC_LIKE) {
                            Lib.showMusicInfo(context, music_id, 2);
                        } else {
                            Lib.showMusicInfo(context, music_id, 0);
                        }
                    }
                });

                wrapper.getPlayButton().setVisibility(View.VISIBLE);
                wrapper.getPlayButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Lib.showYoutubeSearch(context, title, artist);
                    }
                });
            } else if (view_type == VIEW_TYPE_PHOTO) {
                wrapper.getLabelView1().setText(mem_name);
                wrapper.getLabelView3().setText(comment);

                JSONObject t = new JSONObject(attach_data);
                final String url = t.getString("url");
                // The list shows the _m variant of the photo, while a tap opens the _l variant
                // built from the same url. For example, p.jpg gives p_m.jpg in the row and p_l.jpg
                // in the viewer.
                String photo_url = url.replace(".jpg", "_m.jpg");

                ImageLoader.load(context, photo_url, R.drawable.default_artwork_medium, wrapper.getPicView2());

                wrapper.getPicView2().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String photo_url = url.replace(".jpg", "_l.jpg");

                        Lib.showPhotoView(context, photo_url, true);
                    }
                });
            } else if (view_type == VIEW_TYPE_USER_FAVORITE) {
                // User-favorite rows come from musicfavorite items that have no music object, so
                // title and artist are read from attach_data instead.
                JSONObject t = new JSONObject(attach_data);
                final String title = t.getString("title");
                final String artist = t.getString("artist");

                wrapper.getLabelView1().setText(Html.fromHtml(context.getString(R.string.format_newsfeed_musicfavorite_title,
                        mem_name)));

                wrapper.getTitleView().setText(title);
                wrapper.getSubTitleView().setText(artist);
            } else if (view_type == VIEW_TYPE_USER_MUSIC) {
                JSONObject t = new JSONObject(attach_data);
                String photo_url = t.getString("photo");
                final String title = t.getString("title");
                final String artist = t.getString("artist");

                wrapper.getLabelView1().setText(Html.fromHtml(context.getString(R.string.format_newsfeed_music_title,
                        mem_name)));
                wrapper.getLabelView3().setText(comment);

                // An empty photo URL loads only the default artwork.
                if (!photo_url.equals("")) {
                    ImageLoader.load(context, photo_url, R.drawable.default_artwork_medium, wrapper.getPicView2());
                } else {
                    ImageLoader.load(context, R.drawable.default_artwork_medium, wrapper.getPicView2());
                }

                wrapper.getTitleView().setText(title);
                wrapper.getSubTitleView().setText(artist);

                wrapper.getPlayButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Lib.showYoutubeSearch(context, title, artist);
                    }
                });
            }

            // A NewsFeedLikeHelper already stored in the like button's tag is reused; otherwise a
            // new one is constructed. In both cases updateHandler then rebinds it to this item's
            // member, feed id, like status and count.
            NewsFeedLikeHelper helper;
            if (btnLike.getTag() == null) {
                helper = new NewsFeedLikeHelper(context, mem_idx, btnLike, btnLikes, feed_id,
                        likeStatus, like_cnt, null);
            } else {
                helper = (NewsFeedLikeHelper) btnLike.getTag();
            }

            // The listener copies the new status and count into this item's JSONObject. The next
            // display of this position then reads the updated liked and like_cnt values instead of
            // the ones first loaded.
            helper.updateHandler(mem_idx, feed_id, likeStatus, like_cnt,
                    new NewsFeedLikeHelper.LikeListener() {
                        @Override
                        public void onStatusChanged(String newStatus, int newCnt) {
                            try {
                                json.put("like_cnt", newCnt);
                                json.put("liked", newStatus);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

            // Chooses the comment label by count. For example, 3 uses the plural format, 1 the
            // singular format, and 0 or a negative count the plain comment button text.
            if (comment_cnt > 1) {
                btnCommentCnt.setText(adapter.getContext().getString(R.string.format_comments_plural,
                        comment_cnt));
            } else if (comment_cnt == 1) {
                btnCommentCnt.setText(adapter.getContext().getString(R.string.format_comments_singular,
                        comment_cnt));
            } else {
                btnCommentCnt.setText(adapter.getContext().getString(R.string.button_comment));
            }
            btnCommentCnt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Lib.showNewsFeedViewer(context, feed_id, 0);
                }
            });

            // Delete is offered only when the post's mem_idx equals the signed-in user's index. It
            // is hidden explicitly otherwise, so a reused row view does not keep a previous row's
            // button.
            if (mem_idx == User.getUserIDX(adapter.getContext())) {
                btnDelete.setVisibility(View.VISIBLE);
                btnDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        deleteFeed(adapter, json, feed_id);
                    }
                });
            } else {
                btnDelete.setVisibility(View.GONE);
            }

            // The request button applies to music favorites and user music posts. USER_MUSIC reads
            // the song id from id, and the favorite types read it from local_id. Both come from
            // attach_data, so a missing key here also ends in the outer catch.
            if (view_type == VIEW_TYPE_MUSIC_FAVORITE || view_type == VIEW_TYPE_USER_FAVORITE
                    || view_type == VIEW_TYPE_USER_MUSIC) {

                final long song_id;
                final String s_title, s_artist;

                JSONObject t = new JSONObject(attach_data);
                if (view_type == VIEW_TYPE_USER_MUSIC) {
                    song_id = t.getLong("id");
                    s_title = t.getString("title");
                    s_artist = t.getString("artist");
                } else {
                    song_id = t.getLong("local_id");
                    s_title = t.getString("title");
                    s_artist = t.getString("artist");
                }

                // Requesting is offered only on other members' posts. It sends the poster's index
                // and name together with the song id, title and artist.
                if (mem_idx != User.getUserIDX(adapter.getContext())) {
                    btnRequest.setVisibility(View.VISIBLE);
                    btnRequest.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            MusicShareHelper.getInstance(context).request(mem_idx, mem_name,
                                    song_id, s_title, s_artist, true);
                        }
                    });
                } else {
                    btnRequest.setVisibility(View.GONE);
                }
            }

            // youtube
            if (view_type == VIEW_TYPE_USER_FAVORITE) {
                JSONObject t = new JSONObject(attach_data);
                final String title = t.getString("title");
                final String artist = t.getString("artist");

                btnYoutube.setVisibility(View.VISIBLE);
                btnYoutube.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Lib.showYoutubeSearch(context, title, artist);
                    }
                });
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getLayoutResource(int position) {
        // Every type that getItemViewType can return has a case in both switches below, so this
        // initial value never decides the layout.
        int resource = R.layout.row_newsfeed_music_like_light;

        // USER_NEWSFEED mode uses the light layouts and every other mode the dark ones. Like and
        // favorite rows share one layout because display fills them the same way.
        if (adapter.getMode() == ListAdapter.ListMode.USER_NEWSFEED) {
            switch (getItemViewType(position)) {
                case VIEW_TYPE_YOUTUBE:
                    resource = R.layout.row_newsfeed_youtube_light;
                    break;
                case VIEW_TYPE_MUSIC_COMMENT:
                    resource = R.layout.row_newsfeed_music_comment_light;
                    break;
                case VIEW_TYPE_MUSIC_FAVORITE:
                case VIEW_TYPE_MUSIC_LIKE:
                    resource = R.layout.row_newsfeed_music_like_light;
                    break;
                case VIEW_TYPE_PHOTO:
                    resource = R.layout.row_newsfeed_photo_light;
                    break;
                case VIEW_TYPE_USER_FAVORITE:
                    resource = R.layout.row_newsfeed_user_favorite_light;
                    break;
                case VIEW_TYPE_USER_MUSIC:
                    resource = R.layout.row_newsfeed_user_music_light;
                    break;
                case VIEW_TYPE_TEXT:
                    resource = R.layout.row_newsfeed_text_light;
                    break;
            }
        } else {
            switch (getItemViewType(position)) {
                case VIEW_TYPE_YOUTUBE:
                    resource = R.layout.row_newsfeed_youtube_dark;
                    break;
                case VIEW_TYPE_MUSIC_COMMENT:
                    resource = R.layout.row_newsfeed_music_comment_dark;
                    break;
                case VIEW_TYPE_MUSIC_FAVORITE:
                case VIEW_TYPE_MUSIC_LIKE:
                    resource = R.layout.row_newsfeed_music_like_dark;
                    break;
                case VIEW_TYPE_PHOTO:
                    resource = R.layout.row_newsfeed_photo_dark;
                    break;
                case VIEW_TYPE_USER_FAVORITE:
                    resource = R.layout.row_newsfeed_user_favorite_dark;
                    break;
                case VIEW_TYPE_USER_MUSIC:
                    resource = R.layout.row_newsfeed_user_music_dark;
                    break;
                case VIEW_TYPE_TEXT:
                    resource = R.layout.row_newsfeed_text_dark;
                    break;
            }
        }

        return resource;
    }

    @Override
    public boolean onLongClick(AdapterView<?> l, View v, int position) {
        return false;
    }

    @Override
    public void clear() {

    }

    @Override
    public void refreshSection() {

    }

    /**
     * Type ids run from 0 to VIEW_TYPE_COUNT - 1, as Android adapters require of getItemViewType.
     * VIEW_TYPE_COUNT is one more than the largest id.
     */
    private static final int VIEW_TYPE_YOUTUBE = 0;
    private static final int VIEW_TYPE_PHOTO = 1;
    private static final int VIEW_TYPE_USER_MUSIC = 2;
    private static final int VIEW_TYPE_USER_FAVORITE = 3;
    private static final int VIEW_TYPE_MUSIC_FAVORITE = 4;
    private static final int VIEW_TYPE_MUSIC_LIKE = 5;
    private static final int VIEW_TYPE_MUSIC_COMMENT = 6;
    private static final int VIEW_TYPE_TEXT = 7;
    private static final int VIEW_TYPE_COUNT = 8;

    /**
     * Missing, empty or unrecognised attach_type values give VIEW_TYPE_TEXT; a missing key throws
     * and is caught. musicfavorite splits on the music key. For example, an item with attach_type
     * musicfavorite and no music key gives USER_FAVORITE (3), and with one it gives MUSIC_FAVORITE
     * (4).
     */
    @Override
    public int getItemViewType(int position) {
        // return index for position
        int type = VIEW_TYPE_TEXT;

        JSONObject json = (JSONObject) adapter.getItem(position);
        try {
            String attach_type = json.getString("attach_type");
            if (!attach_type.equals("")) {
                if (attach_type.equals("comment")) {
                    type = VIEW_TYPE_MUSIC_COMMENT;
                } else if (attach_type.equals("musiclike")) {
                    type = VIEW_TYPE_MUSIC_LIKE;
                } else if (attach_type.equals("musicfavorite") && json.has("music")) {
                    type = VIEW_TYPE_MUSIC_FAVORITE;
                } else if (attach_type.equals("musicfavorite") && !json.has("music")) {
                    type = VIEW_TYPE_USER_FAVORITE;
                } else if (attach_type.equals("photo")) {
                    type = VIEW_TYPE_PHOTO;
                } else if (attach_type.equals("youtube")) {
                    type = VIEW_TYPE_YOUTUBE;
                } else if (attach_type.equals("music")) {
                    type = VIEW_TYPE_USER_MUSIC;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return type;
    }

    @Override
    public int getViewTypeCount() {
        // This must equal the number of distinct type ids, so recycled views are handed only to
        // rows of the same type and layout.
        return VIEW_TYPE_COUNT;
    }

    @Override
    public int getSectionCount() {
        return 0;
    }

    @Override
    public void clearSection() {

    }

    /**
     * After confirmation, shows the loading indicator and sends a GET to the delete URL with
     * feed_id. Loading is hidden on both success and failure. The item is removed by passing its
     * JSONObject, not a position. Any result code other than the delete code leaves the list as it
     * is, without a message.
     */
    private void deleteFeed(final ListAdapter adapter, final JSONObject json, final String feed_id) {
        final Context context = adapter.getContext();
        Lib.showConfirmDialog(context, context.getString(R.string.dialog_title_confirm),
                context.getString(R.string.dialog_message_delete_newsfeed),
                new Lib.ConfirmDialogResultListener() {
                    @Override
                    public void onClick(boolean result) {
                        if (result) {
                            Lib.showLoading(context, "", false);

                            new JsonHttp(context,
                                    context.getString(R.string.url_newsfeed_del),
                                    "utf-8",
                                    new JsonHttpHandler() {
                                        @Override
                                        public void onSuccess(JSONObject root) {
                                            Lib.hideLoading();

                                            try {
                                                int result = root.getInt("result");
                                                if (result == context.getResources().getInteger(
                                                        R.integer.result_code_newsfeed_del)) {
                                                    adapter.remove(json);
                                                    adapter.notifyDataSetChanged();
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        @Override
                                        public void onFailure(String error) {
                                            Lib.hideLoading();
                                            Toast.makeText(context, context.getString(R.string.msg_network_error),
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    }).addParam("feed_id", feed_id).get();
                        }
                    }
                });
    }

}
