/*
 * Hosts a ViewPager whose pages are fragments supplied by the subclass, with a TabLayout kept in
 * step with it and one FloatingActionButton shared by all pages. The titles in mTabs drive both
 * the tab row and the adapter's page count, so they change together through addTab, insertTab or
 * notifyDataSetChanged. FragmentAdapter remembers each page fragment it instantiates. Through it
 * the back key, the options menu and the FAB are passed to the current page's fragment. Each page
 * change, and a delayed call after the view is built, re-reads the menu and the FAB.
 */
package com.nortaria.android.fragment.base;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.nortaria.android.R;
import com.nortaria.android.lib.transformer.accordion.AccordionTransformer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * 用于ViewPager搭配TabLayout
 * sub class is {@link FragmentBase}
 * needs {@link #getTabTitles()}and{@link #getTabFragment(int)}
 *
 */
public abstract class TabLayoutFragmentBase extends ToolbarFragmentBase {

    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    private FloatingActionButton mFloatingActionButton;

    /**
     * FragmentAdapter reads this array for its count and titles, so it must change before the
     * adapter is notified.
     */
    private String[] mTabs;
    private FragmentAdapter mAdapter;
    private Handler mHandler = new Handler();
    /**
     * Posted 300 ms after the content view is built, by which time FragmentAdapter may know the
     * current page's fragment; onDestroyView removes it again.
     */
    private Runnable mRunnableInvokeOptionsMenu = new Runnable() {
        @Override
        public void run() {
            if (isAdded()) {
                invalidateOptionsMenu();
                checkFabButton();
            }
        }
    };

    protected abstract String[] getTabTitles();

    protected abstract FragmentBase getTabFragment(int pos);

    /**
     * Returned from FragmentAdapter.getItemPosition; -1 is PagerAdapter.POSITION_UNCHANGED, so
     * pages keep their fragments on notifyDataSetChanged unless a subclass returns POSITION_NONE.
     */
    protected int getTabFragmentPosition(Object object) {
        return -1;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called and can pass the menu on to the current
        // page's fragment.
        setHasOptionsMenu(true);
    }

    protected boolean keepFragment() {
        return true;
    }

    @Override
    protected int onGetContainerLayout() {
        return R.layout.fragment_tabbar_base;
    }

    @Override
    protected int onGetContentLayout() {
        return R.layout.fragment_tabbar_base_viewpager;
    }

    public ViewPager getViewPager() {
        return mViewPager;
    }

    protected FragmentAdapter getViewPagerAdapter() {
        return mAdapter;
    }

    protected TabLayout getTabLayout() {
        return mTabLayout;
    }

    @Override
    protected String onSetTitle() {
        return "";
    }

    @LayoutRes
    protected int onGetCustomTabLayout() {
        // Any value above 0 is used as a custom tab layout; the default -1 gives plain text tabs.
        return -1;
    }

    protected void onCustomTabViewCreated(View view, int position) {

    }

    /**
     * A negative position appends the tab; a custom layout, when set, replaces the title text, and
     * onCustomTabViewCreated gets its view and final position.
     */
    protected TabLayout.Tab createTabView(String tabName, int position) {
        TabLayout.Tab tab = mTabLayout.newTab();
        if (position < 0) {
            mTabLayout.addTab(tab);
        } else {
            mTabLayout.addTab(tab, position);
        }
        if (onGetCustomTabLayout() > 0) {
            tab.setCustomView(onGetCustomTabLayout());
            onCustomTabViewCreated(tab.getCustomView(), tab.getPosition());
        } else {
            tab.setText(tabName);
        }
        return tab;
    }

    protected void addTab(String tabName) {
        // Titles are copied into a list, extended and written back before the tab view is built
        // and the adapter notified, because getCount and getPageTitle read mTabs.
        ArrayList<String> tabs = new ArrayList<>(Arrays.asList(mTabs));
        tabs.add(tabName);
        mTabs = tabs.toArray(new String[tabs.size()]);
        createTabView(tabName, -1);
        mAdapter.notifyDataSetChanged();
    }

    protected void insertTab(String tabName, int position) {
        ArrayList<String> tabs = new ArrayList<>(Arrays.asList(mTabs));
        // position must lie between 0 and the tab count; outside that range ArrayList.add throws
        // IndexOutOfBoundsException before mTabs or the tabs change.
        tabs.add(position, tabName);
        mTabs = tabs.toArray(new String[tabs.size()]);
        createTabView(tabName, position);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onContentViewCreated() {
        super.onContentViewCreated();
        mTabLayout = (TabLayout) getView().findViewById(R.id.tabs);
        mFloatingActionButton = (FloatingActionButton) getView().findViewById(R.id.fab);
        mViewPager = (ViewPager) getView().findViewById(R.id.viewPager);
        mViewPager.setPageTransformer(true, new AccordionTransformer());
        mTabs = getTabTitles();
        mAdapter = new FragmentAdapter(getChildFragmentManager(), TabLayoutFragmentBase.this);
        // The adapter must be set before setupWithViewPager, which throws when the pager has none.
        mViewPager.setAdapter(mAdapter);
        setupWithViewPager(mViewPager);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int pos) {
                invalidateOptionsMenu();
                checkFabButton();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        mHandler.postDelayed(mRunnableInvokeOptionsMenu, 300);
        // The FAB starts visible and enabled; the delayed checkFabButton hides it later if the
        // current page does not use it.
        mFloatingActionButton.setEnabled(true);
        mFloatingActionButton.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onBackPressed() {
        // The current page's fragment decides on the back key; when it has not been instantiated,
        // the default handling runs.
        FragmentBase fragment = mAdapter.getFragment(mViewPager.getCurrentItem());
        if (fragment != null) {
            return fragment.onBackPressed();
        } else {
            return super.onBackPressed();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mHandler.removeCallbacks(mRunnableInvokeOptionsMenu);
    }

    @Override
    protected void onBecomeActive() {
        super.onBecomeActive();
        checkFabButton();
    }

    @Override
    protected void onBecomeInActive() {
        // mFloatingActionButton is null until onContentViewCreated has found it.
        if (mFloatingActionButton != null) {
            mFloatingActionButton.setVisibility(View.GONE);
        }
        super.onBecomeInActive();
    }

    /**
     * With no known fragment for the current page, or no FAB yet, the button is left as it is.
     */
    private void checkFabButton() {
        FragmentBase fragment = mAdapter.getFragment(mViewPager.getCurrentItem());
        if (fragment != null && mFloatingActionButton != null) {
            if (fragment.useFabButton()) {
                mFloatingActionButton.setEnabled(true);
                // The icon goes in first: set after show(), the support library's FAB keeps the
                // zero icon scale a hide() left it with, and shows no icon.
                mFloatingActionButton.setImageDrawable(fragment.onGetFabButtonIcon(getContext()));
                mFloatingActionButton.show();
                // The listener looks the fragment up again at click time, so it reaches whichever
                // page is current then.
                mFloatingActionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FragmentBase fragment = mAdapter.getFragment(mViewPager.getCurrentItem());
                        if (fragment != null) {
                            fragment.onFabButtonClicked((FloatingActionButton) view);
                        }
                    }
                });
            } else {
                mFloatingActionButton.setEnabled(false);
                mFloatingActionButton.hide();
            }
        }
    }

    /**
     * Builds the tabs through createTabView instead of TabLayout's own setup, so custom tab
     * layouts apply. It then links page swipes to tab selection and tab taps to page changes.
     */
    private void setupWithViewPager(@NonNull ViewPager viewPager) {
        final PagerAdapter adapter = viewPager.getAdapter();
        if (adapter == null) {
            throw new IllegalArgumentException("ViewPager does not have a PagerAdapter set");
        }
        setTabsFromPagerAdapter(adapter);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));
        mTabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
    }

    private void setTabsFromPagerAdapter(@NonNull PagerAdapter adapter) {
        // All tabs are removed first so the row matches the adapter; a null title becomes the text
        // "null" through String.valueOf.
        mTabLayout.removeAllTabs();
        for (int i = 0, count = adapter.getCount(); i < count; i++) {
            createTabView(String.valueOf(adapter.getPageTitle(i)), -1);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // mViewPager is null until the content view is built; the current page's menu items are
        // added before the default handling.
        if (mViewPager != null && mAdapter.getFragment(mViewPager.getCurrentItem()) != null) {
            FragmentBase fragment = mAdapter.getFragment(mViewPager.getCurrentItem());
            fragment.onCreateOptionsMenu(menu, inflater);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Falls back to the default handling when the current page's fragment is not instantiated,
        // because getFragment returns null then.
        FragmentBase fragment = mAdapter.getFragment(mViewPager.getCurrentItem());
        if (fragment != null) {
            return fragment.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds from fresh titles with a new adapter, so FragmentAdapter's map starts empty and
     * getFragment returns null until the pages are instantiated again; the tab row is then rebuilt
     * to match.
     */
    protected void notifyDataSetChanged() {
        mTabs = getTabTitles();
        mAdapter = new FragmentAdapter(getChildFragmentManager(), TabLayoutFragmentBase.this);
        getViewPager().setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
        setTabsFromPagerAdapter(getViewPagerAdapter());
        invalidateOptionsMenu();
    }

    /**
     * Records each page fragment in instantiateItem, keyed by position, through weak references so
     * the map does not keep them alive; count, titles, page fragments and positions all come from
     * the owning TabLayoutFragmentBase.
     */
    public static class FragmentAdapter extends FragmentStatePagerAdapter {
        private final HashMap<Integer, WeakReference<FragmentBase>> mFragments = new HashMap<>();
        /**
         * Weak, so the adapter does not keep its owner alive.
         */
        private WeakReference<TabLayoutFragmentBase> fragmentBase;


        public FragmentAdapter(FragmentManager fm, TabLayoutFragmentBase fragment) {
            super(fm);
            fragmentBase = new WeakReference<TabLayoutFragmentBase>(fragment);
        }

        @Override
        public FragmentBase getItem(int pos) {
            return fragmentBase.get().getTabFragment(pos);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // New and restored fragments alike pass through here, and getFragment can only return
            // pages that did.
            FragmentBase fragment = (FragmentBase) super.instantiateItem(container, position);
            mFragments.put(position, new WeakReference<>(fragment));
            return fragment;
        }

        @Override
        public int getCount() {
            return fragmentBase.get().mTabs.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return fragmentBase.get().mTabs[position];
        }

        @Override
        public int getItemPosition(Object object) {
            return fragmentBase.get().getTabFragmentPosition(object);
        }

        public FragmentBase getFragment(int position) {
            // Null when the position was never instantiated or its fragment has been collected.
            return mFragments.get(position) != null && mFragments.get(position).get() != null ? mFragments.get(position).get() : null;
        }
    }
}
