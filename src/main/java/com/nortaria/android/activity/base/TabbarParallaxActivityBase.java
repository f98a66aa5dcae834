/*
 * Builds a collapsing-header screen with tabs on the permission-gated base. onContentViewCreated
 * looks up the coordinator, app bar, collapsing toolbar, tab and pager views. It then sizes the
 * collapsing area from getParallaxHeight and inflates the subclass's parallax and pinned layouts
 * into their containers. Tabs are wired later, when the subclass calls init. init reads getTabs
 * and installs an adapter whose page count is the length of that array, then builds one tab per
 * page and links tabs and pager both ways.
 */
package com.nortaria.android.activity.base;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;

import com.nortaria.android.R;

import java.lang.ref.WeakReference;

/*
 * parallax abstract
 */
public abstract class TabbarParallaxActivityBase extends BaseActivity {
    /**
     * This hook and the next return layout resources for the header and pinned content. Any value
     * not above 0 leaves that container empty.
     */
    protected abstract int onGetParallaxViewResource();
    protected abstract int onGetPinnedViewResource();
    /**
     * Assigned directly to the collapsing toolbar's layout height, so it is in pixels.
     */
    protected abstract int getParallaxHeight();
    protected abstract Fragment getTabFragment(int position);
    protected abstract String[] getTabs();

    CoordinatorLayout mCoordinatorLayout;
    AppBarLayout mAppBarLayout;
    CollapsingToolbarLayout mCollapsingToolbarLayout;
    TabLayout mTabLayout;
    ViewPager mViewPager;
    /**
     * The containers hold the inflated views, so these weak references stay valid while the views
     * remain attached. They stay null when the matching resource is not positive.
     */
    WeakReference<View> mParallaxView;
    WeakReference<View> mPinnedView;
    FrameLayout mParallaxViewContainer;
    FrameLayout mPinnedViewContainer;
    FloatingActionButton mFloatingActionButton;
    String[] mTabs;

    static class Adapter extends FragmentStatePagerAdapter {
        private WeakReference<TabbarParallaxActivityBase> mActivityRef;

        public Adapter(FragmentManager fragmentManager, TabbarParallaxActivityBase activityBase) {
            super(fragmentManager);
            mActivityRef = new WeakReference<>(activityBase);
        }

        @Override
        public Fragment getItem(int position) {
            return mActivityRef.get().getTabFragment(position);
        }

        @Override
        public int getCount() {
            // The page count comes from mTabs, so getCount needs init to have run first.
            return mActivityRef.get().mTabs.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mActivityRef.get().mTabs[position];
        }
    }

    @Override
    protected void onContentViewCreated(Bundle savedInstanceState) {
        getWindow().getDecorView().setSystemUiVisibility(8);

        mCoordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        mAppBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);
        mCollapsingToolbarLayout = (CollapsingToolbarLayout)findViewById(R.id.collapsing_toolbar);
        mTabLayout = (TabLayout) findViewById(R.id.tabLayout);
        mViewPager = (ViewPager) findViewById(R.id.viewPager);
        mParallaxViewContainer = (FrameLayout) findViewById(R.id.parallaxViewContainer);
        mPinnedViewContainer = (FrameLayout) findViewById(R.id.pinnedViewContainer);
        mFloatingActionButton = (FloatingActionButton) findViewById(R.id.fab);

        // Needs mCollapsingToolbarLayout, so it runs after the lookups above.
        setParallaxHeight();
        setParallaxView();
        setPinnedView();
    }

    @Override
    protected int onGetContentLayout() {
        return R.layout.activity_parallax_base;
    }

    // call after derived class onCreate
    protected void init() {
        // Depends on mViewPager and mTabLayout from onContentViewCreated, so it must run after
        // that. Calling it again replaces the adapter and rebuilds the tabs, though another page
        // listener is added each time.
        mTabs = getTabs();

        Adapter adapter = new Adapter(getSupportFragmentManager(), this);
        mViewPager.setAdapter(adapter);
        setupWithViewPager(mViewPager);
    }

    private void setParallaxView() {
        int resource = onGetParallaxViewResource();
        if (resource > 0) {
            mParallaxView = new WeakReference<>(View.inflate(this, resource, null));
            // Index 0 puts the inflated view first in the container, so it is drawn beneath any
            // children the layout already declares.
            mParallaxViewContainer.addView(mParallaxView.get(), 0);
        }
    }

    private void setPinnedView() {
        int resource = onGetPinnedViewResource();
        if (resource > 0) {
            mPinnedView = new WeakReference<>(View.inflate(this, resource, null));
            mPinnedViewContainer.addView(mPinnedView.get(), 0);
        }
    }

    protected void setCollapsingTopMargin(int pixel) {
        // Sets the collapsing toolbar's minimum height, so it cannot be measured shorter than this
        // many pixels.
        mCollapsingToolbarLayout.setMinimumHeight(pixel);
    }

    protected ViewPager getViewPager() {
        return mViewPager;
    }

    protected TabLayout getTabLayout() {
        return mTabLayout;
    }

    protected FloatingActionButton getFloatingActionButton() {
        return mFloatingActionButton;
    }

    private void setParallaxHeight() {
        // The cast holds only while the collapsing toolbar is a direct child of the AppBarLayout
        // in activity_parallax_base.
        AppBarLayout.LayoutParams layoutParams = (AppBarLayout.LayoutParams) mCollapsingToolbarLayout.getLayoutParams();
        layoutParams.height = getParallaxHeight();
        mCollapsingToolbarLayout.setLayoutParams(layoutParams);
    }

    /**
     * @throws IllegalArgumentException if the ViewPager does not have a PagerAdapter set
     */
    private void setupWithViewPager(@NonNull ViewPager viewPager) {
        final PagerAdapter adapter = viewPager.getAdapter();
        if (adapter == null) {
            throw new IllegalArgumentException("ViewPager does not have a PagerAdapter set");
        }

        setTabsFromPagerAdapter(adapter);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));
        mTabLayout.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
    }

    private void setTabsFromPagerAdapter(@NonNull PagerAdapter adapter) {
        // Rebuilds the tabs from scratch so the tab strip always matches the adapter. For example,
        // two titles {"Info","Reviews"} yield tabs at positions 0 and 1.
        mTabLayout.removeAllTabs();

        for (int i = 0, count = adapter.getCount(); i < count; i++) {
            mTabLayout.addTab(mTabLayout.newTab().setText(adapter.getPageTitle(i)));
        }
    }
}
