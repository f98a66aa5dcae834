/*
 * Shows one user's stories with light row layouts, reusing the view types, binding and click
 * handling of HomeStoryAdapter. Only two things change: the layout chosen for each view type, and
 * click handling. Banner clicks are ignored, a tap on the picture opens the news feed viewer for
 * that story, and every other tap goes to the parent's handling.
 */
package com.nortaria.android.adapters.userview;

import android.content.Context;
import android.view.View;

import com.nortaria.android.R;
import com.nortaria.android.adapters.home.HomeStoryAdapter;
import com.nortaria.android.models.Story;
import com.nortaria.android.utils.NaviUtils;

/**
 * 사용자 스토리 리스트
 */

public class UserStoryAdapter extends HomeStoryAdapter {
    public UserStoryAdapter(Context context) {
        super(context);
    }

    /**
     * Music likes and music favorites share a layout. Text and any unknown type fall back to the
     * text layout.
     */
    @Override
    protected int getViewLayout(int viewType) {

        int layout;
        switch (viewType) {
            case VIEW_TYPE_YOUTUBE:
                layout = R.layout.row_newsfeed_youtube_light;
                break;
            case VIEW_TYPE_PHOTO:
                layout = R.layout.row_newsfeed_photo_light;
                break;
            case VIEW_TYPE_USER_MUSIC:
                layout = R.layout.row_newsfeed_user_music_light;
                break;
            case VIEW_TYPE_USER_FAVORITE:
                layout = R.layout.row_newsfeed_user_favorite_light;
                break;
            case VIEW_TYPE_MUSIC_FAVORITE:
            case VIEW_TYPE_MUSIC_LIKE:
                layout = R.layout.row_newsfeed_music_like_light;
                break;
            case VIEW_TYPE_MUSIC_COMMENT:
                layout = R.layout.row_newsfeed_music_comment_light;
                break;
            case VIEW_TYPE_BANNER:
                // Banners keep the plain row_newsfeed_banner layout rather than a light one.
                layout = R.layout.row_newsfeed_banner;
                break;
            default:
                layout = R.layout.row_newsfeed_text_light;
        }

        return layout;
    }

    @Override
    protected void onItemClick(View v, int position, boolean isLongClick) {

        // 배너는 클릭 처리하지 않음
        if (getViewType(position) == VIEW_TYPE_BANNER) {
            return;
        }

        // 화면에서 상세뷰로 이동
        final Story story = (Story) getItem(position);

        if (v.getId() == R.id.picView) {
            // The viewer is opened by the story's feed id.
            NaviUtils.showNewsFeedViewer(getContext(), story.getFeedId(), 0);
        } else {
            // Any other view, including the row itself, falls back to HomeStoryAdapter's handling.
            super.onItemClick(v, position, isLongClick);
        }
    }

}
