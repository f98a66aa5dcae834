/*
 * Supplies the swipeable story cards for the trending header pager. setItems copies the stories
 * and triggers a refresh. Each page is inflated from a row layout, filled from one VideoStory and
 * opens that story's news feed viewer when tapped.
 */
package com.nortaria.android.adapters.home;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortaria.android.R;
import com.nortaria.android.controller.image.ImageLoadController;
import com.nortaria.android.models.VideoStory;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.NaviUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class HomeTrendingStoriesViewPagerAdapter extends PagerAdapter {

    /**
     * The context is held weakly, so the pager's adapter does not keep the context alive by
     * itself.
     */
    private WeakReference<Context> mContextRef;
    private LayoutInflater mInflater;

    private ArrayList<VideoStory> mItems;

    public HomeTrendingStoriesViewPagerAdapter(Context context) {
        mContextRef = new WeakReference<Context>(context);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mItems = new ArrayList<VideoStory>();
    }

    /**
     * This copies into the adapter's own list and notifies. Together with POSITION_NONE below,
     * every page is rebuilt from the new list.
     */
    public void setItems(ArrayList<VideoStory> items) {
        mItems.clear();
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems != null ? mItems.size() : 0;
    }

    @Override
    public boolean isViewFromObject(View v, Object o) {
        // instantiateItem returns the page's root view as its key object, so identity comparison
        // is enough here.
        return v == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The row is inflated without a parent and then added to the container by hand, as
        // PagerAdapter requires pages to be attached in instantiateItem.
        View row = mInflater.inflate(R.layout.trending_stories_viewpaer_row, null);
        container.addView(row);

        final VideoStory story = mItems.get(position);

        // Init Views
        ImageView picView = (ImageView) row.findViewById(R.id.picView);
        ImageView picProfile = (ImageView) row.findViewById(R.id.picProfile);
        TextView txtName = (TextView) row.findViewById(R.id.txtName);
        TextView txtComment = (TextView) row.findViewById(R.id.txtComment);
        TextView txtLikeCnt = (TextView) row.findViewById(R.id.txtLikeCnt);
        TextView txtCommentCnt = (TextView) row.findViewById(R.id.txtCommentCnt);

        // bind
        ImageLoadController.loadRounded(mContextRef.get(), story.getMemPhoto(), CommonUtils.getUserDefaultProfilePhoto(container.getContext(), true), picProfile);
        ImageLoadController.load(mContextRef.get(), story.getAttach().getPhoto(), picView);
        txtName.setText(story.getMemName());
        txtComment.setText(story.getComment());
        txtLikeCnt.setText(String.valueOf(story.getLikeCnt()));
        txtCommentCnt.setText(String.valueOf(story.getCommentCnt()));

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The story is captured per page, so each card opens its own id.
                NaviUtils.showNewsFeedViewer(mContextRef.get(), story.getId(), 0);
            }
        });

        return row;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View v = (View) object;
        container.removeView(v);
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every page as gone makes the ViewPager destroy and recreate all pages after
        // notifyDataSetChanged, so stale cards are never reused.
        return POSITION_NONE;
    }
}
