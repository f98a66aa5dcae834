/*
 * Feeds a RecyclerView with newsfeed stories, plus an ad banner row when a batch holds more than
 * one item, and picks each row's layout from the story's attach type. addAll inserts the banner
 * item. getViewType maps each Story to a type constant and anything else to the banner type, and
 * getViewLayout and getViewHolder turn that type into a layout and a holder class.
 * bindDataAndViewHolder then fills the holder, using the same constants to choose which fields to
 * set. Ad holders load their ad on attach and on bind, and release it on detach. Taps on a row's
 * profile picture, delete button or body open user info, a delete confirmation that calls the
 * server, or the story viewer.
 */
package com.nortaria.android.adapters.home;

import android.app.Activity;
import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nortaria.android.R;
import com.nortaria.android.adapters.base.RecyclerViewAdapterBase;
import com.nortaria.android.controller.FriendController;
import com.nortaria.android.controller.chat.share.MusicShareController;
import com.nortaria.android.controller.image.ImageLoadController;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.controller.task.TaskFriendInfo;
import com.nortaria.android.helper.NewsFeedLikeHelper;
import com.nortaria.android.lib.http.HttpRequest;
import com.nortaria.android.lib.recyclerview.viewHolder.ViewHolderAd;
import com.nortaria.android.models.BannerForList;
import com.nortaria.android.models.Friend;
import com.nortaria.android.models.Song;
import com.nortaria.android.models.Story;
import com.nortaria.android.models.base.BaseRecyclerViewItemModel;
import com.nortaria.android.models.chat.ChatRoom;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.LogUtils;
import com.nortaria.android.utils.NaviUtils;
import com.nortaria.library.utils.DateUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Items are either Story objects or non-Story entries such as BannerForList, and every method
 * below branches on that distinction before casting.
 */
public class HomeStoryAdapter extends RecyclerViewAdapterBase<BaseRecyclerViewItemModel, RecyclerViewAdapterBase.ViewHolderBase> {
    /**
     * Row type ids shared by getViewType, getViewLayout, getViewHolder and bindDataAndViewHolder,
     * so a new type must be handled in all four. VIEW_TYPE_BANNER is the only one backed by an ad
     * holder instead of ViewHolder.
     */
    protected static final int VIEW_TYPE_YOUTUBE = 0;
    protected static final int VIEW_TYPE_PHOTO = 1;
    protected static final int VIEW_TYPE_USER_MUSIC = 2;
    protected static final int VIEW_TYPE_USER_FAVORITE = 3;
    protected static final int VIEW_TYPE_MUSIC_FAVORITE = 4;
    protected static final int VIEW_TYPE_MUSIC_LIKE = 5;
    protected static final int VIEW_TYPE_MUSIC_COMMENT = 6;
    protected static final int VIEW_TYPE_TEXT = 7;
    protected static final int VIEW_TYPE_BANNER = 8;

    public HomeStoryAdapter(Context ctx) {
        super(ctx);
    }

    /**
     * Mutates the caller's list before passing it on. For example, a batch of 5 stories becomes 6
     * items with the banner at index 1, and the story that was at index 1 moves to index 2. A
     * batch of 0 or 1 items gets no banner.
     */
    @Override
    public void addAll(ArrayList<BaseRecyclerViewItemModel> items, boolean notifyChange) {
        if (items.size() > 1) {
            items.add(1, new BannerForList());
        }
        super.addAll(items, notifyChange);
    }

    /**
     * The ad is requested each time an ad row becomes visible, which pairs with the destroy call
     * on detach below.
     */
    @Override
    public void onViewAttachedToWindow(ViewHolderBase holder) {
        super.onViewAttachedToWindow(holder);
        if (holder instanceof ViewHolderAd) {
            ((ViewHolderAd) holder).loadAd();
        }
    }

    @Override
    public void onViewDetachedFromWindow(ViewHolderBase holder) {
        super.onViewDetachedFromWindow(holder);
        // Ad holders release their ad view once scrolled off screen. Attaching loads it again
        // when the row comes back.
        if (holder instanceof ViewHolderAd) {
            ((ViewHolderAd) holder).destroy();
            LogUtils.log("onViewDetachedFromWindow:adView");
        }
    }

    /**
     * Non-Story positions are banner rows, so their holder was created as ViewHolderAd by
     * getViewHolder and the cast holds. Story rows get the common fields first: date, avatar,
     * likes, comment count and delete visibility. Each type branch then sets the fields that its
     * own layout contains.
     */
    @Override
    protected void bindDataAndViewHolder(ViewHolderBase viewHolder, int position) {
        if (!(getItem(position) instanceof Story)) {
            ((ViewHolderAd) viewHolder).loadAd();
        } else {
            final Story story = (Story) getItem(position);
            ViewHolder holder = (ViewHolder) viewHolder;
            // Every story layout shows the formatted date in txtLabel2, whatever its type.
            String displayDate = DateUtils.getDefaultDisplayDateFormat(story.getDate());
            holder.txtLabel2.setText(displayDate);

            // An empty member photo URL falls back to the default rounded profile image, so the
            // avatar never keeps a picture left over from a recycled row.
            if (!story.getMemPhoto().equals("")) {
                ImageLoadController.loadRounded(getContext(), story.getMemPhoto(),
                        CommonUtils.getUserDefaultProfilePhoto(getContext(), true), holder.picView1);
            } else {
                ImageLoadController.loadRounded(getContext(),
                        CommonUtils.getUserDefaultProfilePhoto(getContext(), true), holder.picView1);
            }

            // The type read here is compared against the constants that getViewType returns, so
            // each branch matches the layout chosen for this position.
            int viewType = getItemViewType(position);
            // Plain text and unrecognised attach types both land here, showing only the member
            // name and comment.
            if (viewType == VIEW_TYPE_TEXT) {
                holder.txtLabel1.setText(story.getMemName());
                holder.txtLabel3.setText(story.getComment());
            } else if (viewType == VIEW_TYPE_YOUTUBE) {
                //유튜브
                holder.txtLabel1.setText(Html.fromHtml(getContext().getString(R.string.format_newsfeed_youtube_title, story.getMemName())));
                holder.txtLabel3.setText(story.getComment());
                // YouTube rows take their thumbnail and title from getAttach, not from
                // getAttachMusic.
                ImageLoadController.load(getContext(), story.getAttach().getPhoto(), R.drawable.default_artwork_medium, holder.picView2);
                holder.txtTitle.setText(story.getAttach().getTitle());

            } else if (viewType == VIEW_TYPE_MUSIC_COMMENT) {
                //노래댓글
                holder.txtLabel1.setText(Html.fromHtml(getContext().getString(R.string.format_newsfeed_comment_title, story.getMemName())));
                holder.txtLabel3.setText(story.getComment());
                holder.txtTitle.setText(story.getAttachMusic().getTitle());
                holder.txtSubTitle.setText(story.getAttachMusic().getArtist());
                holder.txtLabel4.setText(String.valueOf(story.getAttachMusic().getLikeCnt()));
                holder.txtLabel5.setText(String.valueOf(story.getAttachMusic().getCommentCnt()));
                if (!story.getAttachMusic().getArtwork().equals("")) {
                    // Requests the medium artwork variant by rewriting the file suffix, for
                    // example "art/123.jpg" becomes "art/123_m.jpg". String.replace rewrites every
                    // ".jpg" in the URL, and a URL without one is left unchanged.
                    String url = story.getAttachMusic().getArtwork().replace(".jpg", "_m.jpg");
                    ImageLoadController.load(getContext(), url, R.drawable.default_artwork_medium, holder.picView2);
                } else {
                    ImageLoadController.load(getContext(), R.drawable.default_artwork_medium, holder.picView2);
                }
                holder.btnPlay.setVisibility(View.VISIBLE);


            } else if (viewType == VIEW_TYPE_MUSIC_LIKE || viewType == VIEW_TYPE_MUSIC_FAVORITE) {


                // MUSIC_LIKE and MUSIC_FAVORITE share one layout and differ only in the title
                // format string chosen here.
                if (getItemViewType(position) == VIEW_TYPE_MUSIC_LIKE) {
                    //노래 좋아요
                    holder.txtLabel1.setText(Html.fromHtml(getContext().getString(R.string.format_newsfeed_musiclike_title, story.getMemName())));
                } else {
                    //노래 찜
                    holder.txtLabel1.setText(Html.fromHtml(getContext().getString(R.string.format_newsfeed_musicfavorite_title, story.getMemName())));
                }
                holder.txtTitle.setText(story.getAttachMusic().getTitle());
                holder.txtSubTitle.setText(story.getAttachMusic().getArtist());
                holder.txtLabel4.setText(String.valueOf(story.getAttachMusic().getLikeCnt()));
                holder.txtLabel5.setText(String.valueOf(story.getAttachMusic().getCommentCnt()));
                if (!story.getAttachMusic().getArtwork().equals("")) {
                    String url = story.getAttachMusic().getArtwork().replace(".jpg", "_m.jpg");
                    ImageLoadController.load(getContext(), url, R.drawable.default_artwork_medium, holder.picView2);
                } else {
                    ImageLoadController.load(getContext(), R.drawable.default_artwork_medium, holder.picView2);
                }
                holder.btnPlay.setVisibility(View.VISIBLE);


            } else if (viewType == VIEW_TYPE_PHOTO) {
                //사진일때
                holder.txtLabel1.setText(story.getMemName());
                holder.txtLabel3.setText(story.getComment());
                // Photo rows read getAttach().getUrl() and apply the same "_m.jpg" suffix rewrite
                // for a medium-size image.
                String url = story.getAttach().getUrl().replace(".jpg", "_m.jpg");
                ImageLoadController.load(getContext(), url, R.drawable.default_artwork_medium, holder.picView2);


            } else if (viewType == VIEW_TYPE_USER_FAVORITE) {
                // USER_FAVORITE is only chosen when getAttachMusic() is null, so this branch reads
                // title and artist from getAttach instead.
                holder.txtLabel1.setText(Html.fromHtml(getContext().getString(R.string.format_newsfeed_musicfavorite_title, story.getMemName())));
                holder.txtTitle.setText(story.getAttach().getTitle());
                holder.txtSubTitle.setText(story.getAttach().getArtist());

            } else if (viewType == VIEW_TYPE_USER_MUSIC) {
                //자랑을때
                holder.txtLabel1.setText(Html.fromHtml(getContext().getString(R.string.format_newsfeed_music_title, story.getMemName())));
                holder.txtLabel3.setText(story.getComment());
                // Both null and empty photo URLs fall back to the default artwork.
                if (story.getAttach().getPhoto() != null && !story.getAttach().getPhoto().equals("")) {
                    ImageLoadController.load(getContext(), story.getAttach().getPhoto(), R.drawable.default_artwork_medium, holder.picView2);
                } else {
                    ImageLoadController.load(getContext(), R.drawable.default_artwork_medium, holder.picView2);
                }

                holder.txtTitle.setText(story.getAttach().getTitle());
                holder.txtSubTitle.setText(story.getAttach().getArtist());

            }


            // A new like helper is built on every bind for this row's buttons. The listener writes
            // the new like state back into the Story, so a later rebind of this position shows the
            // updated count and liked flag.
            NewsFeedLikeHelper helper = new NewsFeedLikeHelper(getContext(),
                    story.getMemIdx(), holder.btnLike, holder.btnLikes, story.getFeedId(), story.getIsLiked(), story.getLikeCnt(), null);
            helper.updateHandler(getContext(), story.getMemIdx(), story.getFeedId(), story.getIsLiked(), story.getLikeCnt(), new NewsFeedLikeHelper.LikeListener() {
                @Override
                public void onStatusChanged(String isLike, int likeCount) {
                    story.setLikeCnt(likeCount);
                    story.setIsLiked(isLike);
                }
            });

            // Chooses the label by count: 2 or more uses the plural format, exactly 1 uses the
            // singular format, and 0 or below shows the plain comment button text.
            if (story.getCommentCnt() > 1) {
                holder.btnCommentCnt.setText(getContext().getString(R.string.format_comments_plural, String.valueOf(story.getCommentCnt())));
            } else if (story.getCommentCnt() == 1) {
                holder.btnCommentCnt.setText(getContext().getString(R.string.format_comments_singular, String.valueOf(story.getCommentCnt())));
            } else {
                //텍스트 기본값
                holder.btnCommentCnt.setText(getContext().getString(R.string.button_comment));
            }
            // Opens the story viewer for this feed id with 0 as the third argument, the same call
            // the row-body click makes in onItemClick.
            holder.btnCommentCnt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NaviUtils.showNewsFeedViewer(HomeStoryAdapter.this.getContext(), story.getFeedId(), 0);
                }
            });

            // Only the signed-in user's own stories show the delete button.
            if (story.getMemIdx() == User.getUserIDX()) {
                holder.btnDelete.setVisibility(View.VISIBLE);
            } else {
                holder.btnDelete.setVisibility(View.GONE);
            }

            // Only these three types carry a song that can be requested. Other types never touch
            // btnRequest because their layouts are separate.
            if (viewType == VIEW_TYPE_MUSIC_FAVORITE || viewType == VIEW_TYPE_USER_FAVORITE || viewType == VIEW_TYPE_USER_MUSIC) {
                //노래 요청하기
                long songId;
                if (viewType == VIEW_TYPE_USER_MUSIC) {
                    // USER_MUSIC keeps the song id as a string attach id. Long.parseLong needs it
                    // to be a decimal number and throws NumberFormatException otherwise.
                    songId = Long.parseLong(story.getAttach().getId());
                } else {
                    songId = story.getAttach().getLocalMusicId();
                }
                final String songTitle = story.getAttach().getTitle();
                final String songArtist = story.getAttach().getArtist();

                // Final copy so the anonymous click listener below can capture the chosen id.
                final long songId2 = songId;

                // The request button is hidden on one's own stories and shown on others'.
                if (story.getMemIdx() != User.getUserIDX()) {
                    holder.btnRequest.setVisibility(View.VISIBLE);
                    holder.btnRequest.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The adapter's context must be an AppCompatActivity here, and later
                            // an Activity, or the casts throw ClassCastException. Nothing happens
                            // unless checkLogin returns true.
                            if (User.checkLogin((AppCompatActivity) getContext())) {
                                // Requests are only possible to friends. If the story's author
                                // loads as a friend, a chat room is built, the song request is
                                // sent into it and the chat screen opens. Otherwise a toast
                                // explains that only friends can request.
                                FriendController.getInstance().loadFriend(story.getMemIdx(), new TaskFriendInfo.OnFriendLoadListener() {
                                    @Override
                                    public void onFriendInfoLoaded(Friend friend) {
                                        // The friend lookup completes later, so the context is
                                        // checked again before it is used to open the chat.
                                        if (HomeStoryAdapter.this.getContext() != null) {
                                            ChatRoom chat = new ChatRoom(friend);
                                            // Only id, title and artist are known from the story,
                                            // so the remaining Song fields get an empty string and
                                            // 0.
                                            Song song = new Song(songId2, songTitle, songArtist, "", 0);
                                            MusicShareController.getInstance().request(chat, song);
                                            NaviUtils.showChat((Activity) HomeStoryAdapter.this.getContext(), chat);
                                        }
                                    }

                                    @Override
                                    public void onFriendNotFound() {
                                        Toast.makeText(HomeStoryAdapter.this.getContext(), R.string.msg_only_friend_can_request, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    });
                } else {
                    holder.btnRequest.setVisibility(View.GONE);
                }

            }

            // The YouTube search button is wired only for USER_FAVORITE rows and searches by the
            // attach's title and artist.
            if (viewType == VIEW_TYPE_USER_FAVORITE) {
                //유튜브 찾기 버튼 클릭했을때
                holder.btnYoutube.setVisibility(View.VISIBLE);
                holder.btnYoutube.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NaviUtils.showYoutubeSearch(getContext(), story.getAttach().getTitle(), story.getAttach().getArtist());
                    }
                });
            }


        }


    }

    /**
     * Maps attach types as follows: "" gives TEXT, "comment" gives MUSIC_COMMENT and "musiclike"
     * gives MUSIC_LIKE. "musicfavorite" gives MUSIC_FAVORITE when music is attached and
     * USER_FAVORITE when it is not. "photo", "youtube" and "music" give PHOTO, YOUTUBE and
     * USER_MUSIC, and any other string falls back to TEXT. Non-Story items become BANNER.
     */
    @Override
    public int getViewType(int position) {

        if (getItem(position) instanceof Story) {
            //타입별로 호출 이 getViewType 에서 return 해주는 값이 getViewLayout 으로 전달되어 레이아웃 설정
            Story story = (Story) getItem(position);

            String attachType = story.getAttachType();
            if (attachType.equals("")) {
                return VIEW_TYPE_TEXT;
            } else if (attachType.equals("comment")) {
                return VIEW_TYPE_MUSIC_COMMENT;
            } else if (attachType.equals("musiclike")) {
                return VIEW_TYPE_MUSIC_LIKE;
            } else if (attachType.equals("musicfavorite") && story.getAttachMusic() != null) {
                return VIEW_TYPE_MUSIC_FAVORITE;
            } else if (attachType.equals("musicfavorite") && story.getAttachMusic() == null) {
                return VIEW_TYPE_USER_FAVORITE;
            } else if (attachType.equals("photo")) {
                return VIEW_TYPE_PHOTO;
            } else if (attachType.equals("youtube")) {
                return VIEW_TYPE_YOUTUBE;
            } else if (attachType.equals("music")) {
                return VIEW_TYPE_USER_MUSIC;
            } else {
                return VIEW_TYPE_TEXT;
            }
        } else {
            return VIEW_TYPE_BANNER;
        }
    }

    /**
     * MUSIC_FAVORITE and MUSIC_LIKE share one row layout. Any id not listed falls through to the
     * text layout.
     */
    @Override
    protected int getViewLayout(int viewType) {
        switch (viewType) {
            case VIEW_TYPE_YOUTUBE:
                return R.layout.row_newsfeed_youtube_dark;
            case VIEW_TYPE_PHOTO:
                return R.layout.row_newsfeed_photo_dark;
            case VIEW_TYPE_USER_MUSIC:
                return R.layout.row_newsfeed_user_music_dark;
            case VIEW_TYPE_USER_FAVORITE:
                return R.layout.row_newsfeed_user_favorite_dark;
            case VIEW_TYPE_MUSIC_FAVORITE:
            case VIEW_TYPE_MUSIC_LIKE:
                return R.layout.row_newsfeed_music_like_dark;
            case VIEW_TYPE_MUSIC_COMMENT:
                return R.layout.row_newsfeed_music_comment_dark;
            case VIEW_TYPE_BANNER:
                return R.layout.list_item_admob;
            default:
                return R.layout.row_newsfeed_text_dark;
        }
    }

    /**
     * The banner type gets an ad holder and every other type the shared ViewHolder, whose view
     * lookups tolerate ids a layout lacks.
     */
    @Override
    protected RecyclerViewAdapterBase.ViewHolderBase getViewHolder(final ViewGroup parent, final int viewType, final View view) {
        return (viewType == VIEW_TYPE_BANNER) ? new ViewHolderAd(view, this) : new ViewHolder(view, this);
    }

    /**
     * Banner positions are ignored. For stories the clicked view's id picks the action: profile
     * picture to user info, delete button to deleteStory, and anything else to the story viewer.
     */
    @Override
    protected void onItemClick(View view, int position, boolean longClick) {
        if (getItem(position) instanceof Story) {
            Story story = (Story) getItem(position);
            if (view.getId() == R.id.picView) {
                //userinfo 아이콘 클릭시
                NaviUtils.showUserInfo(getContext(), story.getMemIdx());
            } else if (view.getId() == R.id.btnDelete) {
                //삭제 버튼
                deleteStory(story);
            } else {
                //전체 나티아이템 클릭시
                NaviUtils.showNewsFeedViewer(getContext(), story.getFeedId(), 0);
            }
        }
    }

    /**
     * Asks for confirmation, then shows a loading dialog and sends the feed id to the delete
     * endpoint. The loading dialog is hidden on both success and failure. The row is removed only
     * when the response's "result" matches the configured success code; any other code, or a
     * response without a "result" integer, leaves the list unchanged with no message shown.
     */
    protected void deleteStory(final Story story) {
        CommonUtils.showConfirmDialog(getContext(),
                getContext().getString(R.string.dialog_title_confirm),
                getContext().getString(R.string.dialog_message_delete_newsfeed),
                new CommonUtils.ConfirmDialogResultListener() {
                    @Override
                    public void onClick(boolean confirm) {
                        if (confirm) {
                            //삭제됨 확인
                            CommonUtils.showLoading(((AppCompatActivity) getContext()).getSupportFragmentManager(), "", false);
                            new HttpRequest<>(getContext(), R.string.url_newsfeed_del, JSONObject.class,
                                    new HttpRequest.RequestListener<JSONObject>() {
                                        @Override
                                        public void onSuccess(JSONObject root) {
                                            CommonUtils.hideLoading(((AppCompatActivity) getContext()).getSupportFragmentManager());
                                            try {
                                                int result = root.getInt("result");
                                                if (result == getContext().getResources().getInteger(R.integer.result_code_newsfeed_del)) {
                                                    //삭제되었습니다.
                                                    remove(story);
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        @Override
                                        public void onFailed() {
                                            CommonUtils.hideLoading(((AppCompatActivity) getContext()).getSupportFragmentManager());
                                            Toast.makeText(getContext(), getContext().getString(R.string.msg_network_error), Toast.LENGTH_SHORT).show();
                                        }
                                    }).addParam("feed_id", story.getFeedId()).get();

                        }
                    }
                });
    }

    /**
     * Holds every view any story layout might contain. Views absent from the inflated layout stay
     * null, so only fields that the bound type's layout provides may be used.
     */
    public static class ViewHolder extends ViewHolderBase {
        Button btnLike;
        Button btnLikes;
        Button btnDelete;
        Button btnCommentCnt;
        Button btnRequest;            //노래 요청하기 버튼
        Button btnYoutube;

        TextView txtLabel1;
        TextView txtLabel2;
        TextView txtLabel3;
        TextView txtLabel4;
        TextView txtLabel5;
        TextView txtTitle;
        TextView txtSubTitle;

        ImageView picView1;
        ImageView picView2;

        ImageButton btnPlay;

        /**
         * Every story layout must contain picView and btnDelete, since both get this holder as
         * click listener without a null check. That listener is how clicks reach onItemClick.
         */
        public ViewHolder(final View view, final RecyclerViewAdapterBase adapter) {
            super(view, adapter);
            btnLike = (Button) view.findViewById(R.id.btnLike);
            btnLikes = (Button) view.findViewById(R.id.btnLikes);
            btnDelete = (Button) view.findViewById(R.id.btnDelete);
            btnCommentCnt = (Button) view.findViewById(R.id.btnCommentCnt);
            btnRequest = (Button) view.findViewById(R.id.btnRequest);
            btnYoutube = (Button) view.findViewById(R.id.btnYoutube);

            txtLabel1 = (TextView) view.findViewById(R.id.txtLabel1);
            txtLabel2 = (TextView) view.findViewById(R.id.txtLabel2);
            txtLabel3 = (TextView) view.findViewById(R.id.txtLabel3);
            txtLabel4 = (TextView) view.findViewById(R.id.txtLabel4);
            txtLabel5 = (TextView) view.findViewById(R.id.txtLabel5);
            txtTitle = (TextView) view.findViewById(R.id.txtTitle);
            txtSubTitle = (TextView) view.findViewById(R.id.txtSubtitle);
            picView1 = (ImageView) view.findViewById(R.id.picView);
            picView2 = (ImageView) view.findViewById(R.id.picView2);
            btnPlay = (ImageButton) view.findViewById(R.id.btnPlay);

            picView1.setOnClickListener(this);
            btnDelete.setOnClickListener(this);

            // Not every layout has txtLabel3, hence the check. Where it exists, long comments are
            // clipped to three lines ending in an ellipsis.
            if (txtLabel3 != null) {
                txtLabel3.setMaxLines(3);
                txtLabel3.setEllipsize(TextUtils.TruncateAt.END);
            }

        }

    }

}
