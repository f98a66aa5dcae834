/*
 * Builds a toolbar-plus-tabs screen on the permission-gated base. onContentViewCreated finds the
 * views, reads titles from getTabTitles, and installs a pager adapter that asks the subclass for
 * the tab count and the fragments. setupWithViewPager then creates one tab per page and links the
 * two widgets in both directions. Swiping moves the selected tab, and tapping a tab moves the
 * pager.
 */
package com.nortaria.android.activity.base;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import com.nortaria.android.R;

import java.lang.ref.WeakReference;

public abstract class TabbarActivityBase extends BaseActivity {
    protected TabLayout mTabLayout;
    protected ViewPager mViewPager;
    protected String[] mTabs;

    @Override
    protected int onGetContentLayout() {
        return R.layout.activity_tabbar_base;
    }

    @Override
    protected void onContentViewCreated(Bundle savedInstanceState) {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        mTabLayout = (TabLayout) findViewById(R.id.tabs);
        mViewPager = (ViewPager) findViewById(R.id.viewpager);

        // Titles must be read before the adapter is set, since tab creation below reads them at
        // once. The array needs at least getTabCount() entries, or getPageTitle goes out of range.
        mTabs = getTabTitles();

        setSupportActionBar(toolbar);
        if (displayHomeAsUpEnabled()) {
            // This call must follow setSupportActionBar, which installs the toolbar as the action
            // bar.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Adapter adapter = new Adapter(getSupportFragmentManager(), this);;
        mViewPager.setAdapter(adapter);
        // Runs after setAdapter because setupWithViewPager throws if the pager has no adapter.
        setupWithViewPager(mViewPager);

        if (keepFragment()) {
        }
    }

    protected abstract int getTabCount();

    protected abstract Fragment getTabFragment(int position);

    protected abstract String[] getTabTitles();

    protected boolean displayHomeAsUpEnabled() {
        return true;
    }

    protected boolean keepFragment() {
        return true;
    }

    protected ViewPager getViewPager() {
        return mViewPager;
    }

    static class Adapter extends FragmentStatePagerAdapter {
        /**
         * Held weakly so the adapter does not keep the activity alive. Each adapter call
         * dereferences it and expects the activity to still exist.
         */
        WeakReference<TabbarActivityBase> activityRef;

        public Adapter(FragmentManager fragmentManager, TabbarActivityBase activity) {
            super(fragmentManager);
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public Fragment getItem(int position) {
            return activityRef.get().getTabFragment(position);
        }

        @Override
        public int getCount() {
            return activityRef.get().getTabCount();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return activityRef.get().mTabs[position];
        }
    }

    /**
     * @throws IllegalArgumentException if the ViewPager does not have a PagerAdapter set
     */
    private void setupWithViewPager(@NonNull ViewPager viewPager) {
        final PagerAdapter adapter = viewPager.getAdapter();
        if (adapter == null) {
            throw new IllegalArgumentException("ViewPager does not have a PagerAdapter set");
        }

        // Add our custom OnPageChangeListener to the ViewPager
        setTabsFromPagerAdapter(adapter);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));
        mTabLayout.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
    }

    private void setTabsFromPagerAdapter(@NonNull PagerAdapter adapter) {
        // Tabs are cleared first so repeated calls rebuild them instead of appending. For example,
        // a count of 3 with titles {"A","B","C"} gives exactly tabs A, B, C in page order.
        mTabLayout.removeAllTabs();

        for (int i = 0, count = adapter.getCount(); i < count; i++) {
            mTabLayout.addTab(mTabLayout.newTab().setText(adapter.getPageTitle(i)));
        }
    }
}
