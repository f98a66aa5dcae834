/*
 * Shows a swipeable tab bar whose action bar title and tab titles depend on the "MODE" intent
 * extra: "LIBRARY" picks the library set, and any other value picks the friends set. onCreate
 * styles the tab strip and wires its page listener, then calls setPage. setPage fills tabs before
 * attaching the adapter, so getCount and getPageTitle read a filled array, and onCreate then moves
 * to the "INITTAB" page. The inner adapter builds each page as a list fragment and keeps a
 * position-to-page map of the live instances.
 */
package com.nortaria.android.activity;

import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.nortaria.android.R;
import com.nortaria.android.common.Lib;
import com.nortaria.android.fragment.FragmentHttpList;
import com.nortaria.android.controller.listitem.ListAdapter;

public class TabActivity extends AppCompatActivity {

    /**
     * Read from the "MODE" extra; setPage calls equals on it, so the intent must carry that extra.
     */
    String mode = null;
    /**
     * Page opened at start, taken from "INITTAB" and 0 when that extra is absent.
     */
    int initTab = 0;
    /**
     * Tab titles; their length is the page count, so the adapter can only be attached after
     * setPage has filled this array.
     */
    String [] tabs = null;

    private ViewPager viewPager;
    private ViewPagerAdapter viewPagerAdapter;
    PagerSlidingTabStrip tabStrip;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tab_list);
        // getExtras returns null for an intent with no extras, so this activity must be started
        // with at least the "MODE" extra.
        Bundle extras = getIntent().getExtras();
        mode = extras.getString("MODE");
        initTab = getIntent().getExtras().getInt("INITTAB", 0);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabstrip);
        tabStrip.setBackgroundColor(getResources().getColor(R.color.theme_tabbar_background));
        tabStrip.setIndicatorColor(getResources().getColor(R.color.theme_tabbar_indicator));
        tabStrip.setDividerColor(getResources().getColor(R.color.theme_tababr_divider));
        // Indicator and underline heights are integer resources turned into pixel sizes through
        // Lib.getPixelSize with this context.
        tabStrip.setIndicatorHeight(Lib.getPixelSize(this, getResources().getInteger(R.integer.tabbar_indicator_height)));
        tabStrip.setUnderlineColor(getResources().getColor(R.color.theme_tabbar_underline));
        tabStrip.setUnderlineHeight(Lib.getPixelSize(this, getResources().getInteger(R.integer.tabbar_underline_height)));
        tabStrip.setShouldExpand(false);

        tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The offscreen limit only grows. Selecting position 3 with a limit of 1 raises it
                // to 4, so pages 0 through 3 stay alive when the user swipes back to page 0
                // instead of being destroyed.
                if(viewPager.getOffscreenPageLimit() < position + 1)
                    viewPager.setOffscreenPageLimit(position + 1);
                tabStrip.updateSelectedTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        // Starts by keeping one page on each side of the current one; onPageSelected raises this
        // as farther pages are visited.
        viewPager.setOffscreenPageLimit(1);
        viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());

        setPage();
        // Runs after setPage so the adapter is attached; with smooth scrolling on, the pager
        // animates from page 0 to initTab.
        viewPager.setCurrentItem(initTab, true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // While this activity is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        // The home (up) arrow behaves like the back key; every item, handled or not, reports true.
        switch (item.getItemId()) {
            case android.R.id.home :
                onBackPressed();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Rebuilds the pages: it empties the adapter's page map, picks the title and tab array from
     * mode, then attaches the adapter and binds the strip to the pager. tabs must be set before
     * setAdapter because the pager asks getCount at that point.
     */
    private void setPage(){
        ActionBar actionBar = getSupportActionBar();
        viewPagerAdapter.clearCache();

        if(mode.equals("LIBRARY")) {
            actionBar.setTitle(R.string.title_library);
            tabs = getResources().getStringArray(R.array.tabs_library);
        } else {
            actionBar.setTitle(R.string.title_friends_manage);
            tabs = getResources().getStringArray(R.array.tabs_friends);
        }

        viewPager.setAdapter(viewPagerAdapter);
        tabStrip.setViewPager(viewPager);
        viewPagerAdapter.notifyDataSetChanged();
    }

    /**
     * As a FragmentStatePagerAdapter, it destroys pages beyond the offscreen limit and saves their
     * state rather than keeping them.
     */
    private class ViewPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Maps a page position to the object instantiateItem returned; entries are added there and
         * removed in destroyItem, so it holds only pages that currently exist.
         */
        private SparseArray<Object> mPageReferenceMap = new SparseArray<Object>();

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void clearCache() {
            mPageReferenceMap.clear();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabs[position];
        }

        @Override
        public Fragment getItem(int pos) {
            // Every page is built from the FRIEND_MANAGE list mode ordinal and its own position,
            // for both modes.
            return FragmentHttpList.newInstance(ListAdapter.ListMode.FRIEND_MANAGE.ordinal(), pos, true);
        }

        @Override
        public int getCount() {
            return tabs.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super reuses an existing fragment for the position or creates one through getItem;
            // either way the result is recorded under its position.
            Object obj = super.instantiateItem(container, position);
            mPageReferenceMap.put(position, obj);
            return obj;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The entry is dropped before super destroys the page, so the map never refers to a
            // destroyed page.
            mPageReferenceMap.remove(position);
            super.destroyItem(container, position, object);
        }
    }

}
