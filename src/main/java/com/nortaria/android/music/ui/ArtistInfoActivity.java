/*
 * Shows one artist's songs and albums as two swipeable tabs, with a menu to play, shuffle, queue,
 * add to a playlist or delete that artist's tracks. onCreate reads the artist id and name from the
 * launching Intent's extras and styles the tab strip. setPage then loads the tab titles from a
 * string array and binds the adapter to the pager and the strip. The adapter builds a song
 * fragment for position 0 and an album fragment for any other position, and the string array sets
 * how many tabs there are. Every menu action first fetches the artist's song id array, and each
 * branch works on that same array.
 */
package com.nortaria.android.music.ui;

import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.nortaria.android.R;
import com.nortaria.android.controller.BroadcastController;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.fragment.library.FragmentLibraryArtistAlbums;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.library.utils.UIUtils;

public class ArtistInfoActivity extends AppCompatActivity {
    /**
     * Tab titles, and through getCount the number of pages; setPage fills this before attaching
     * the adapter, because the pager asks for the count as soon as setAdapter runs.
     */
    String[] tabs;
    long mArtistId;
    String mArtistName;
    PagerSlidingTabStrip tabStrip;
    private ViewPagerAdapter viewPagerAdapter;
    private ViewPager viewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab_list);

        // The Intent must carry extras, or getExtras() returns null and this line throws; a
        // missing "ID" reads as 0 and a missing "NAME" as null, which then becomes the title.
        mArtistId = getIntent().getExtras().getLong("ID");
        mArtistName = getIntent().getExtras().getString("NAME");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(mArtistName);

        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabstrip);
        tabStrip.setBackgroundColor(getResources().getColor(R.color.sub_tabbar_background));
        tabStrip.setIndicatorColor(getResources().getColor(R.color.sub_tabbar_indicator));
        tabStrip.setDividerColor(getResources().getColor(R.color.sub_tabbar_divider));
        tabStrip.setIndicatorHeight(
                UIUtils.getPixelSize(this, getResources().getInteger(R.integer.tabbar_indicator_height)));
        tabStrip.setUnderlineColor(getResources().getColor(R.color.sub_tabbar_underline));
        tabStrip.setUnderlineHeight(
                UIUtils.getPixelSize(this, getResources().getInteger(R.integer.tabbar_underline_height)));
        tabStrip.setTextColor(getResources().getColor(R.color.sub_tabbar_text_normal));
        tabStrip.setTextColorSelected(getResources().getColor(R.color.sub_tabbar_text_selected));
        // Converts 14sp to pixels using the current display metrics, then truncates to int; at
        // density 2.0 with normal font scale this gives 28 px.
        tabStrip.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
        tabStrip.setAllCaps(false);
        tabStrip.setShouldExpand(true);
        tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The offscreen limit only ever grows: selecting position 2 while the limit is 1
                // raises it to 3, so pages 0 through 2 stay alive once visited, and going back to
                // page 0 keeps the larger limit.
                if (viewPager.getOffscreenPageLimit() < position + 1) {
                    viewPager.setOffscreenPageLimit(position + 1);
                }
                // The listener is installed on the strip, so the strip's highlight is updated here
                // by hand.
                tabStrip.updateSelectedTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        // The pager starts by keeping one page on each side of the current one; onPageSelected
        // raises this later.
        viewPager.setOffscreenPageLimit(1);
        viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        setPage();
    }

    @Override
    public void onResume() {
        super.onResume();
        // While this activity is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing first keeps the items from appearing twice if the menu is created again.
        menu.clear();
        getMenuInflater().inflate(R.menu.music_artist, menu);
        return true;
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The return value is dropped here; only the default branch below uses super's answer.
        super.onOptionsItemSelected(item);
        // The query runs for every item, including home, before the switch; the delete listener
        // later acts on this same array, as captured when the item was chosen.
        final long[] list = MusicUtils.getSongListForArtist(this, mArtistId);
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                result=true;
                break;
            case R.id.menu_music_playlist_add:
                // A new playlist that holds the artist's songs.
                DialogPlaylistAdd.newInstance(-1, list, null).show(getSupportFragmentManager(), "playlist_add");
                result=true;
                break;
            case R.id.menu_music_delete:
                CommonUtils.showConfirmDialog(this, getString(R.string.dialog_title_delete, mArtistName),
                        getString(R.string.dialog_message_cannot_be_undone), new CommonUtils.ConfirmDialogResultListener() {
                            @Override
                            public void onClick(boolean result) {
                                // Tracks are deleted only when the user confirms. The broadcast
                                // then tells other screens the artist changed, and the activity
                                // closes.
                                if (result) {
                                    MusicUtils.deleteTracks(ArtistInfoActivity.this, list);
                                    BroadcastController.sendArtistUpdated();
                                    onBackPressed();
                                }
                            }
                        });
                result=true;
                break;
            case R.id.menu_music_play:
                // Play and shuffle differ only in the last argument; both start at index 0 and
                // then close this screen.
                MusicUtils.playAll(this, list, 0,false);
                onBackPressed();
                result=true;
                break;
            case R.id.menu_music_shuffle:
                MusicUtils.playAll(this, list, 0,true);
                onBackPressed();
                result=true;
                break;
            case R.id.menu_music_add_to_queue:
                MusicUtils.addToQueue(this, list);
                onBackPressed();
                result=true;
                break;
            default:
                // Any id not handled above falls back to the default handling, and its result is
                // returned.
                result= super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void setPage() {
        // Drops the stored page references before the adapter is bound again, so entries from an
        // earlier binding do not linger.
        viewPagerAdapter.clearCache();
        tabs = getResources().getStringArray(R.array.tabs_artist);
        viewPager.setAdapter(viewPagerAdapter);
        tabStrip.setViewPager(viewPager);
        viewPagerAdapter.notifyDataSetChanged();
    }

    private class ViewPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Maps a page position to the page object the pager currently holds; instantiateItem adds
         * to it, destroyItem removes from it and clearCache empties it.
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
            // Safe to index because getCount returns tabs.length, so the pager only asks for
            // positions 0 to length-1.
            return tabs[position];
        }

        @Override
        public Fragment getItem(int position) {
            // Only position 0 shows songs; if the array held three titles, positions 1 and 2 would
            // both show the albums fragment.
            if (position == 0) {
                return FragmentArtistSong.newInstance(mArtistId, mArtistName);
            } else {
                return FragmentLibraryArtistAlbums.newInstance(mArtistId, mArtistName);
            }
        }

        @Override
        public int getCount() {
            return tabs.length;
        }


        @Override
        public Object instantiateItem(ViewGroup viewGroup, int position) {
            // Super returns either a restored page or a new one from getItem; either way the
            // result is recorded under its position.
            Object obj = super.instantiateItem(viewGroup, position);
            mPageReferenceMap.put(position, obj);
            return obj;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The entry is removed before super destroys the page, so the map only holds pages
            // that are still alive.
            mPageReferenceMap.remove(position);
            super.destroyItem(container, position, object);
        }
    }
}
