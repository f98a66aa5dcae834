/*
 * Drives the home trending list: a RecyclerView adapter whose first four positions are fixed
 * header sections and whose remaining positions are TrendingPlayer rows. The header sections are a
 * story pager, a popular-music gallery, a new-music gallery and a now-playing header with an
 * opt-in switch. The story and gallery data sit in lists of their own, filled by the setters, and
 * are copied into the views when the matching header position is bound. The list operations shift
 * every caller position past the headers. Each now-playing row draws a circular progress whose
 * listener refreshes the row once a full circle completes.
 */
package com.nortaria.android.adapters.home;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortaria.android.R;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.adapters.base.RecyclerViewAdapterBase;
import com.nortaria.android.controller.image.ImageLoadController;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.controller.setting.SettingController;
import com.nortaria.android.lib.transformer.accordion.AccordionTransformer;
import com.nortaria.android.models.NewMusic;
import com.nortaria.android.models.PopularMusic;
import com.nortaria.android.models.TrendingPlayer;
import com.nortaria.android.models.VideoStory;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.NaviUtils;
import com.nortaria.android.widget.CircleProgress;
import com.nortaria.library.utils.DateUtils;
import com.nortaria.library.utils.UIUtils;

import java.util.ArrayList;
import java.util.Date;

import me.relex.circleindicator.CircleIndicator;

/**
 * Header sections are chosen purely by adapter position, so the item list and the positions
 * callers pass must agree on the four-slot offset used throughout.
 */
public class HomeTrendingAdapter extends RecyclerViewAdapterBase<TrendingPlayer, RecyclerViewAdapterBase.ViewHolderBase> {

    /**
     * These are distinct identifiers only, not positions. getViewType maps positions 0 to 3 onto
     * them and every later position onto VIEW_TYPE_NOW_PLAYING.
     */
    private static final int VIEW_TYPE_STORY = 1;
    private static final int VIEW_TYPE_POPULAR_MUSIC = 2;
    private static final int VIEW_TYPE_NEW_MUSIC = 5;
    private static final int VIEW_TYPE_NOW_PLAYING = 3;
    private static final int VIEW_TYPE_NOW_PLAYING_HEADER = 4;

    /**
     * These lists are owned by the adapter and refilled in place. Callers' lists are copied, never
     * kept.
     */
    private ArrayList<VideoStory> stories;
    private ArrayList<PopularMusic> popularMusics;
    private ArrayList<NewMusic> newMusics;

    public HomeTrendingAdapter(Context context) {
        super(context);
        stories = new ArrayList<VideoStory>();
        popularMusics = new ArrayList<>();
        newMusics = new ArrayList<>();
    }

    /**
     * No notify is sent here. The new stories reach the pager only when position 0 is next bound.
     */
    public void setStories(ArrayList<VideoStory> items) {
        stories.clear();
        stories.addAll(items);
    }

    public void setPopularMusics(ArrayList<PopularMusic> items) {
        popularMusics.clear();
        popularMusics.addAll(items);
    }

    public void setNewMusics(ArrayList<NewMusic> items) {
        newMusics.clear();
        newMusics.addAll(items);
    }

    /**
     * Positions 0 to 3 are the story pager, popular gallery, new gallery and now-playing header,
     * matching the cases in getViewType.
     */
    @Override
    protected int getHeaderViewCnt() {
        return 4;
    }

    /**
     * fromPosition and toPosition count from the first row after the headers. For example, move(0,
     * 2) takes list index 4 and reinserts it at index 6. Nothing happens unless the list holds
     * more than the four header slots.
     */
    @Override
    public void move(int fromPosition, int toPosition, boolean notify) {
        if (getItems().size() > getHeaderViewCnt()) {
            TrendingPlayer item = getItem(getHeaderViewCnt() + fromPosition);
            getItems().remove(getHeaderViewCnt() + fromPosition);
            getItems().add(getHeaderViewCnt() + toPosition, item);

            if (notify) {
                notifyItemMoved(getHeaderViewCnt() + fromPosition, getHeaderViewCnt() + toPosition);
            }
        }
    }

    /**
     * The bounds check uses the shifted index, so update(item, 1) needs at least six entries and
     * writes index 5.
     */
    @Override
    public void update(TrendingPlayer item, int position, boolean notify) {
        if (getItems().size() > getHeaderViewCnt() + position) {
            getItems().set(getHeaderViewCnt() + position, item);
            if (notify)
                notifyItemChanged(getHeaderViewCnt() + position);
        }
    }

    /**
     * There is no bounds check here, unlike move and update. The shifted index must not exceed the
     * list size or ArrayList.add throws.
     */
    @Override
    public void insert(TrendingPlayer item, int position, boolean notify) {
        getItems().add(getHeaderViewCnt() + position, item);
        if (notify) {
            notifyItemInserted(getHeaderViewCnt() + position);
        }
    }

    /**
     * Dispatches on holder class for the story pager and on view type for the others. The
     * now-playing header needs no binding because its switch is wired once in its holder's
     * constructor.
     */
    @Override
    protected void bindDataAndViewHolder(ViewHolderBase viewHolder, int position) {
        // >>> Header Part -------------------------------------------------------------------------------------- Header Part
        if (viewHolder instanceof StoryViewPagerHolder) {
            ((StoryViewPagerHolder) viewHolder).storyAdapter.setItems(stories);
        } else if (getViewType(position) == VIEW_TYPE_NOW_PLAYING_HEADER) {

        } else if (getViewType(position) == VIEW_TYPE_POPULAR_MUSIC) {
            // The popular and new galleries share one holder class, so the view type, not the
            // holder, decides which list and title are used.
            HorizontalGalleryViewHolder horizontalGalleryViewHolder = (HorizontalGalleryViewHolder) viewHolder;

            // Cells are rebuilt from scratch on every bind. Without clearing, a rebound or
            // recycled holder would append a second copy of the cells.
            horizontalGalleryViewHolder.contentContainer.removeAllViews();
            horizontalGalleryViewHolder.txtTitle.setText(R.string.trending_subtitle_popular_music);

            // Every cell but the last gets this right margin, so gaps appear only between cells
            // and the row ends flush.
            int rightMargin = UIUtils.getPixelSize(getContext(), 5);
            for (int i = 0; i < popularMusics.size(); i++) {
                final PopularMusic item = popularMusics.get(i);
                View inflatedView = View.inflate(getContext(), R.layout.trending_popular_music_item, null);

                ImageView picView = (ImageView) inflatedView.findViewById(R.id.picView);
                TextView txtArtist = (TextView) inflatedView.findViewById(R.id.txtArtist);
                TextView txtTitle = (TextView) inflatedView.findViewById(R.id.txtTitle);
                TextView txtCommentCnt = (TextView) inflatedView.findViewById(R.id.txtCommentCnt);
                TextView txtLikeCnt = (TextView) inflatedView.findViewById(R.id.txtLikeCnt);

                // bind
                ImageLoadController.load(getContext(), item.getArtwork(), picView);
                txtArtist.setText(item.getArtist());
                txtTitle.setText(item.getTitle());
                txtLikeCnt.setText(String.valueOf(item.getLikeCnt()));
                txtCommentCnt.setText(String.valueOf(item.getCommentCnt()));

                inflatedView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        NaviUtils.showMusicInfo(getContext(), item.getId(), 0);
                    }
                });

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(horizontalGalleryViewHolder.itemWidth, horizontalGalleryViewHolder.itemHeight);
                // With three items, indices 0 and 1 get the margin and index 2 gets none. An empty
                // list adds no cells and leaves only the title.
                if (i < popularMusics.size() - 1)
                    params.setMargins(0, 0, rightMargin, 0);
                else
                    params.setMargins(0, 0, 0, 0);

                horizontalGalleryViewHolder.contentContainer.addView(inflatedView, params);
            }
        } else if (getViewType(position) == VIEW_TYPE_NEW_MUSIC) {
            // This repeats the popular-music branch step for step, but reads newMusics and uses
            // the new-music title.
            HorizontalGalleryViewHolder horizontalGalleryViewHolder = (HorizontalGalleryViewHolder) viewHolder;

            horizontalGalleryViewHolder.contentContainer.removeAllViews();
            horizontalGalleryViewHolder.txtTitle.setText(R.string.trending_subtitle_new_music);

            int rightMargin = UIUtils.getPixelSize(getContext(), 5);
            for (int i = 0; i < newMusics.size(); i++) {
                final NewMusic item = newMusics.get(i);
                View inflatedView = View.inflate(getContext(), R.layout.trending_popular_music_item, null);

                ImageView picView = (ImageView) inflatedView.findViewById(R.id.picView);
                TextView txtArtist = (TextView) inflatedView.findViewById(R.id.txtArtist);
                TextView txtTitle = (TextView) inflatedView.findViewById(R.id.txtTitle);
                TextView txtCommentCnt = (TextView) inflatedView.findViewById(R.id.txtCommentCnt);
                TextView txtLikeCnt = (TextView) inflatedView.findViewById(R.id.txtLikeCnt);

                // bind
                ImageLoadController.load(getContext(), item.getArtwork(), picView);
                txtArtist.setText(item.getArtist());
                txtTitle.setText(item.getTitle());
                txtLikeCnt.setText(String.valueOf(item.getLikeCnt()));
                txtCommentCnt.setText(String.valueOf(item.getCommentCnt()));

                inflatedView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        NaviUtils.showMusicInfo(getContext(), item.getId(), 0);
                    }
                });

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(horizontalGalleryViewHolder.itemWidth, horizontalGalleryViewHolder.itemHeight);
                if (i < newMusics.size() - 1)
                    params.setMargins(0, 0, rightMargin, 0);
                else
                    params.setMargins(0, 0, 0, 0);

                horizontalGalleryViewHolder.contentContainer.addView(inflatedView, params);
            }
        } else {
            // <<< Header Part -------------------------------------------------------------------------------------- Header Part

            ViewHolder holder = (ViewHolder) viewHolder;
            // Anything past the headers is a TrendingPlayer row read at the raw adapter position,
            // which is why the list operations above add the header offset.
            final TrendingPlayer trendingPlayer = getItem(position);

            // Clearing first keeps a recycled holder from showing the previous row's picture while
            // the new image loads.
            holder.picView1.setImageDrawable(null);
            // Artwork is used when it is non-null and non-empty. Otherwise the member's photo URL
            // built from memIdx is loaded. Both paths pass the default profile photo to the
            // loader.
            if (trendingPlayer.getArtwork() != null && !trendingPlayer.getArtwork().equals("")) {
                ImageLoadController.loadRounded(holder.picView1.getContext(), trendingPlayer.getArtwork(), CommonUtils.getUserDefaultProfilePhoto(getContext(), true), ((ViewHolder) viewHolder).picView1);
            } else {
                ImageLoadController.loadRounded(holder.picView1.getContext(), CommonUtils.getUserPhotoUrl(getContext(), trendingPlayer.getMemIdx()), CommonUtils.getUserDefaultProfilePhoto(getContext(), true), holder.picView1);
            }

            holder.txtLabel1.setText(trendingPlayer.getMemName());
            holder.txtLabel2.setText(trendingPlayer.getArtist() + "-" + trendingPlayer.getTitle());
            holder.txtLabel2.setSelected(true);
            if (trendingPlayer.isPlaying()) {
                holder.circleProgress.setVisibility(View.VISIBLE);
                holder.mDuration = trendingPlayer.getDuration();

                // endMS is the time left until the track's end time. Elapsed time is the duration
                // minus that. The start angle is elapsed / duration × 360. For example, a duration
                // of 200000 ms with 50000 ms left gives 150000 ms elapsed, a 270° start, a label
                // of makeTimeString(150), and setProgress(270, 50000).
                long endMS = trendingPlayer.getEnd().getTime() - new Date().getTime();
                long currentPlayingMS = trendingPlayer.getDuration() - endMS;
                float start = (float) currentPlayingMS / trendingPlayer.getDuration() * 360;
                holder.txtLabel3.setText(MusicUtils.makeTimeString(getContext(), (trendingPlayer.getDuration() - endMS) / 1000));
                holder.setProgress(start, endMS);

            } else {
                // Resetting mDuration and stopping the progress matters for recycled holders.
                // Otherwise a listener from a previous playing row would keep rewriting txtLabel3
                // over the end date shown here.
                holder.mDuration = 0;
                holder.circleProgress.setVisibility(View.GONE);
                holder.circleProgress.setProgress(0, 0, 0);
                holder.txtLabel3.setText(DateUtils.getDefaultDisplayDateFormat(trendingPlayer.getEnd()));
                holder.circleProgress.stop();
            }
        }
    }

    @Override
    public int getViewType(int pos) {
        // The view type depends only on position, so any position from 4 upward, however large, is
        // a now-playing row.
        int viewType = VIEW_TYPE_NOW_PLAYING;
        switch (pos) {
            case 0:
                viewType = VIEW_TYPE_STORY;
                break;
            case 1:
                viewType = VIEW_TYPE_POPULAR_MUSIC;
                break;
            case 2:
                viewType = VIEW_TYPE_NEW_MUSIC;
                break;
            case 3:
                viewType = VIEW_TYPE_NOW_PLAYING_HEADER;
                break;
        }

        return viewType;
    }

    @Override
    protected int getViewLayout(int viewType) {
        // Default is the gallery layout
        int layout = R.layout.trending_gallery;

        // Every branch overwrites the starting value, so the returned layout is decided only by
        // this chain. Now-playing rows fall through to list_item_trending.
        if (viewType == VIEW_TYPE_STORY)
            layout = R.layout.trending_stories;
        else if (viewType == VIEW_TYPE_POPULAR_MUSIC || viewType == VIEW_TYPE_NEW_MUSIC)
            layout = R.layout.trending_gallery;
        else if (viewType == VIEW_TYPE_NOW_PLAYING_HEADER)
            layout = R.layout.trending_nowplaying_header;
        else
            layout = R.layout.list_item_trending;

        return layout;
    }

    @Override
    protected ViewHolderBase getViewHolder(ViewGroup parent, int viewType, View itemView) {

        ViewHolderBase viewHolderBase = null;

        // View types 2 and 5 both get a HorizontalGalleryViewHolder. The now-playing view type and
        // any unlisted one get the row ViewHolder.
        if (viewType == VIEW_TYPE_STORY)
            viewHolderBase = new StoryViewPagerHolder(itemView, this);
        else if (viewType == VIEW_TYPE_POPULAR_MUSIC)
            viewHolderBase = new HorizontalGalleryViewHolder(itemView, this);
        else if (viewType == VIEW_TYPE_NEW_MUSIC)
            viewHolderBase = new HorizontalGalleryViewHolder(itemView, this);
        else if (viewType == VIEW_TYPE_NOW_PLAYING_HEADER)
            viewHolderBase = new NowPlayingHeaderViewHolder(itemView, this);
        else
            viewHolderBase = new ViewHolder(itemView, this);

        return viewHolderBase;
    }

    @Override
    protected void onItemClick(View itemView, int position, boolean isLongClick) {
        // Only now-playing rows react to clicks, opening the member's profile. Taps on header
        // sections are ignored here.
        if (getViewType(position) == VIEW_TYPE_NOW_PLAYING) {
            TrendingPlayer trendingPlayer = getItem(position);
            NaviUtils.showUserInfo(getContext(), trendingPlayer.getMemIdx());
        }
    }

    /**
     * This holder serves one now-playing row. mDuration and the progress listener link the
     * circular animation back to the time label.
     */
    public static class ViewHolder extends RecyclerViewAdapterBase.ViewHolderBase {
        ImageView picView1;
        ImageView picView2 = null;
        TextView txtLabel1;
        TextView txtLabel2;
        TextView txtLabel3 = null;
        CircleProgress circleProgress = null;
        /**
         * This is the track length in ms, kept so the listener can turn an angle into elapsed
         * time. It is 0 while the row is not playing.
         */
        long mDuration = 0;
        /**
         * The listener is re-attached before each start, so the callbacks always reach this
         * holder's current fields.
         */
        protected void setProgress(final float current, long msec) {
            circleProgress.setListener(mProgressListener);
            circleProgress.setProgress(current, 360, msec);
        }

        public ViewHolder(View view, RecyclerViewAdapterBase adapter) {
            super(view, adapter);
            picView1 = (ImageView) view.findViewById(R.id.picView);
            picView2 = (ImageView) view.findViewById(R.id.picView2);
            circleProgress = (CircleProgress) view.findViewById(R.id.circleProgress);
            txtLabel1 = (TextView) view.findViewById(R.id.txtLabel1);
            txtLabel2 = (TextView) view.findViewById(R.id.txtLabel2);
            txtLabel3 = (TextView) view.findViewById(R.id.txtLabel3);
            circleProgress.setListener(mProgressListener);
        }

        @Override
        protected boolean isItemLongClickable() {
            return false;
        }

        /**
         * This listener is created per holder. It reads getAdapterPosition at callback time, so it
         * refreshes whatever row the holder is currently bound to.
         */
        private CircleProgress.CircleProgressListener mProgressListener = new CircleProgress.CircleProgressListener() {
            @Override
            public void onProgressChanged(int progress, boolean byTouch) {
                if (getAdapter() != null && getContext() != null) {

                    // A full circle means the track has reached its end time. Rebinding the row
                    // lets bindDataAndViewHolder read the item's playing state afresh.
                    if (progress == 360) {
                        getAdapter().notifyItemChanged(getAdapterPosition());
                    }
                    else {
                        // The angle is converted back to elapsed ms. For example, with mDuration
                        // 240000 and progress 90, msec is 60000 and the label shows
                        // makeTimeString(60).
                        long msec = (long) ((float) mDuration * progress / 360f);
                        txtLabel3.setText(MusicUtils.makeTimeString(getContext(), msec / 1000));
                    }
                }
            }
        };
    }

    /**
     * The pager, its adapter and its indicator are created once per holder. Binding only pushes
     * the current stories into storyAdapter.
     */
    public static class StoryViewPagerHolder extends RecyclerViewAdapterBase.ViewHolderBase {
        ViewPager viewPager;
        CircleIndicator pagerIndicator;

        HomeTrendingStoriesViewPagerAdapter storyAdapter;

        public StoryViewPagerHolder(View view, RecyclerViewAdapterBase adapter) {
            super(view, adapter);

            // Init views
            viewPager = (ViewPager) view.findViewById(R.id.viewPager);
            pagerIndicator = (CircleIndicator) view.findViewById(R.id.pagerIndicator);

            // Add transform to Pager
            viewPager.setPageTransformer(true, new AccordionTransformer());

            // Adjust Pager Height: 16:9 in portrait, a third of the screen height in landscape
            if (!UIUtils.isScreenLandscape(getContext())) {
                // In portrait the pager height is 9/16 of the screen width; for example, a width
                // of 1080 gives a height of 607. In landscape it is a third of the screen height.
                // The layout params are changed in place and must be LinearLayout params.
                int width = UIUtils.getScreenWidth(getContext());

                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewPager.getLayoutParams();
                params.height = (int) (width * 9.0 / 16.0);
            } else {
                int height = UIUtils.getScreenHeight(getContext());

                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewPager.getLayoutParams();
                params.height = (height / 3);
            }

            // Init
            storyAdapter = new HomeTrendingStoriesViewPagerAdapter(getContext());
            // The indicator is bound only after setAdapter, so it sees the pager with its adapter
            // already attached.
            viewPager.setAdapter(storyAdapter);

            // bind indicator
            pagerIndicator.setViewPager(viewPager);

        }
    }

    /**
     * Cell sizes are fixed once when the holder is created from the screen size, so a bind reuses
     * them for every cell it adds.
     */
    public static class HorizontalGalleryViewHolder extends RecyclerViewAdapterBase.ViewHolderBase {
        LinearLayout contentContainer;
        TextView txtTitle;
        int itemWidth;
        int itemHeight;

        public HorizontalGalleryViewHolder(View view, RecyclerViewAdapterBase adapter) {
            super(view, adapter);

            txtTitle = (TextView) view.findViewById(R.id.title);
            contentContainer = (LinearLayout) view.findViewById(R.id.contentContainer);
            if (!UIUtils.isScreenLandscape(getContext())) {
                int screenWidth = UIUtils.getScreenWidth(getContext());
                // Dividing by 3.4 fits about three and a third cells across the screen width,
                // hinting that more can be scrolled. For example, a width of 1080 gives cells 317
                // wide and 348 plus getPixelSize(30) tall. Landscape divides the screen height by
                // 4.4 instead.
                itemWidth = (int) (screenWidth / 3.4f);
                itemHeight = (int) (itemWidth * 1.1f) + UIUtils.getPixelSize(getContext(), 30);
            } else {
                int screenHeight = UIUtils.getScreenHeight(getContext());
                itemWidth = (int) (screenHeight / 4.4f);
                itemHeight = (int) (itemWidth * 1.1f) + UIUtils.getPixelSize(getContext(), 30);
            }
        }
    }

    /**
     * This holder mirrors and edits the stored trending opt-in setting. The context must be a
     * HomeActivity, because the login check casts it.
     */
    public static class NowPlayingHeaderViewHolder extends RecyclerViewAdapterBase.ViewHolderBase {
        SwitchCompat mSwitch;

        public NowPlayingHeaderViewHolder (View view, RecyclerViewAdapterBase adapter) {
            super(view, adapter);
            mSwitch = (SwitchCompat)view.findViewById(R.id.switchJoin);

            boolean updateMyStatus = SettingController.getIsTrendingIn(getContext());
            // The stored value is applied before the listener is attached, so showing it does not
            // write the setting back.
            mSwitch.setChecked(updateMyStatus);

            // bind
            mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // A user who is not logged in is flipped back to off and nothing is saved.
                    // That second change arrives here with false, and because the switch is
                    // already off it causes no further callback.
                    if (!User.checkLogin(((HomeActivity) getContext()))) {
                        compoundButton.setChecked(false);
                    } else {
                        SettingController.setIsTrendingIn(getContext(), b);
                    }
                }
            });
        }
    }
}
