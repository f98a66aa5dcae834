/*
 * Hosts the music library screen: a tabbed pager of library lists under a toolbar card, a
 * now-playing panel that slides up from the bottom, and a right drawer that shows the play queue.
 * onCreate only styles the toolbar, card and tab strip; everything else is built in setPageUI,
 * which runs once after the card's first layout pass, so views it looks up stay null until then.
 * FragmentPlay's status callbacks drive the bottom pane's text, button and artwork, and
 * updateArtwork remembers the last song so panel state changes can reload its artwork at the right
 * size. The static isPaused flag, set in onStart and onStop, stops artwork loads and drawer
 * broadcasts while the screen is not visible.
 */
package com.nortaria.android.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.DrawerLayout.DrawerListener;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.nortaria.android.Constants.PlayStatus;
import com.nortaria.android.R;
import com.nortaria.android.controller.artwork.ArtworkLoader;
import com.nortaria.android.controller.artwork.ArtworkLoader.ArtworkSize;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.controller.musicutils.MusicUtils.ServiceToken;
import com.nortaria.android.fragment.FragmentPlay;
import com.nortaria.android.fragment.FragmentPlay.PlayStatusListener;
import com.nortaria.android.fragment.library.FragmentLibraryAlbum;
import com.nortaria.android.fragment.library.FragmentLibraryAllSongs;
import com.nortaria.android.fragment.library.FragmentLibraryArtistList;
import com.nortaria.android.fragment.library.FragmentLibraryGenre;
import com.nortaria.android.fragment.library.FragmentQueue;
import com.nortaria.android.fragment.library.playlist.FragmentLibraryPlaylist;
import com.nortaria.android.models.LocalMusic;
import com.nortaria.android.music.ui.FragmentFolderList;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.widget.SHGridView;
import com.nortaria.android.widget.SHListView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelSlideListener;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;
import com.nortaria.library.utils.UIUtils;

public class MusicLibraryActivity extends AppCompatActivity implements
		ServiceConnection {

	/**
	 * Static, so it is shared by every instance of this activity: true between onStop and the next
	 * onStart. updateArtwork and the broadcast receiver both check it.
	 */
	public static boolean isPaused = false;

	private ViewPager viewPager;
	private ViewPagerAdapter viewPagerAdapter;

	Toolbar toolbar;
    CardView cardView;
	String[] tabs;
	DrawerLayout drawerLayout;
	PagerSlidingTabStrip tabStrip;
	SlidingUpPanelLayout slideupPanel;
	FrameLayout slideUpLayout;
	ImageView panelBackground;
	ImageView imgPanePhoto;
	TextView txtPaneTitle, txtPaneArtist;
	Button btnPanePlayStop;
	FragmentPlay fragmentPlay;
	LinearLayout rightDrawer;
	LinearLayout bottom_pane_bar;

	BroadcastReceiver broadcastReceiver;

	// current album id, song id for artwork loading
	long current_album_id = -1L;
	/**
	 * Defaults to 0, unlike the album id. updateArtwork only overwrites both ids when it is given
	 * a non-negative song id.
	 */
	long current_song_id;

	private ServiceToken mToken;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_music_library);

        // set up toolbar and card view
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_action_navigation_arrow_back);
		setSupportActionBar(toolbar);
        cardView = (CardView)findViewById(R.id.cardView);
        cardView.setCardElevation(12f);
        cardView.setRadius(0f);
        cardView.setUseCompatPadding(false);
        // Applies to API level 19 and below, where a padding of UIUtils.getPixelSize(this, 3)
        // pixels is added at the bottom of the card's content.
        if (Build.VERSION.SDK_INT <= 19) {
            cardView.setContentPadding(0, 0, 0, UIUtils.getPixelSize(this, 3));
        }

		// set page tab strip ui
		tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabstrip);
		tabStrip.setBackgroundColor(getResources().getColor(
				R.color.heyPrimary));
		tabStrip.setIndicatorColor(getResources().getColor(R.color.white));
		tabStrip.setDividerColor(getResources().getColor(
				R.color.sub_tabbar_divider));
		tabStrip.setIndicatorHeight(UIUtils.getPixelSize(this, 2));
		tabStrip.setUnderlineColor(getResources().getColor(R.color.transparent));
		tabStrip.setUnderlineHeight(0);
		tabStrip.setTextColor(getResources().getColor(R.color.white_transparent));
		tabStrip.setTextColorSelected(getResources().getColor(
				R.color.sub_tabbar_text_selected));
		// Converts 13sp to pixels using the display's scaled density, truncating to int; for
		// example, a scaled density of 2.0 gives 26 pixels.
		tabStrip.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13,
				getResources().getDisplayMetrics()));
		tabStrip.setAllCaps(true);
		tabStrip.setShouldExpand(false);

		// highlight the selected tab
		tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				tabStrip.updateSelectedTab(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		// build the pages once the card view has been laid out
		cardView.getViewTreeObserver().addOnGlobalLayoutListener(
				new OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
                        // The listener removes itself on its first call, so setPageUI runs only
                        // once; otherwise every later layout pass would rebuild the pager, add a
                        // new FragmentPlay and bind to the service again.
                        cardView.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);
						setPageUI();
					}
				});
	}

	private void setPageUI() {
		// setup view pager
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());

		setPage();

		slideUpLayout = (FrameLayout) findViewById(R.id.slideUpLayout);
		// set bottom pane ui
		imgPanePhoto = (ImageView) findViewById(R.id.pane_play_photo);
		txtPaneTitle = (TextView) findViewById(R.id.pane_play_title);
		txtPaneArtist = (TextView) findViewById(R.id.pane_play_subtitle);
		btnPanePlayStop = (Button) findViewById(R.id.btnPanePlayStop);
		panelBackground = (ImageView) findViewById(R.id.panelBackground);
		bottom_pane_bar = (LinearLayout) findViewById(R.id.bottom_pane_bar);

		fragmentPlay = new FragmentPlay();

		fragmentPlay.setPlayStatusListener(new PlayStatusListener() {

			@Override
			public void onSongChanged(LocalMusic music) {
				// change title and other music related things
				txtPaneTitle.setText(music.getTitleWithUnknown());
				txtPaneArtist.setText(music.getArtistWithUnknown());
				// Marks the title selected, which a TextView with marquee ellipsizing needs before
				// it scrolls long titles.
				txtPaneTitle.setSelected(true);

				// Stores these ids as the current song and loads its artwork at the size that
				// matches the panel's current state.
				updateArtwork(music.getId(), music.getAlbumId());
			}

			@Override
			public void playStatusChanged(PlayStatus status) {
				// change play stop button UI
				if (status == PlayStatus.NOSONG) {
					// no song in active queue

					slideUpLayout.setVisibility(View.GONE);
					slideupPanel.setEnabled(false);
					slideupPanel.setShadowHeight(0);
				} else {
					slideUpLayout.setVisibility(View.VISIBLE);
					slideupPanel.setEnabled(true);

					if (status == PlayStatus.PLAY) {
						btnPanePlayStop
								.setBackgroundResource(R.drawable.icon_av_pause_circle_main);
					} else {
						// pause or stop
						btnPanePlayStop
								.setBackgroundResource(R.drawable.icon_av_play_circle_main);
					}
				}
			}

			@Override
			public void onArtworkUpdated(LocalMusic music) {
			}
		});

		btnPanePlayStop.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The button does not change its own icon; the icon follows the status that
				// playStatusChanged reports back.
				MusicUtils.playOrPause();
			}
		});

		// add playFragment
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// Puts fragmentPlay into the slide-up container, replacing whatever fragment was there
		// before.
		transaction.replace(R.id.slideup_fragment, fragmentPlay);
		transaction.commit();

		slideupPanel = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
		slideupPanel.setPanelHeight(getResources().getDimensionPixelSize(
				R.dimen.slideup_panel_height));
		slideupPanel.setDragView(findViewById(R.id.bottom_pane_dragable));
		slideupPanel.addPanelSlideListener(new PanelSlideListener() {

			@Override
			public void onPanelSlide(View view, float v) {
				// v is the slide offset, from 0 when collapsed to 1 when expanded, so the button
				// and bar fade out as the panel rises; at v = 0.5 the button alpha is 0.5 and the
				// bar background alpha is (int) 127.5 = 127.
				btnPanePlayStop.setAlpha(1 - v);
				bottom_pane_bar.getBackground().setAlpha((int) (255 * (1 - v)));
			}

			// The panel reports state changes in one call; each end state goes to its handler below.
			@Override
			public void onPanelStateChanged(View view, PanelState previousState, PanelState newState) {
				if (newState == PanelState.COLLAPSED) {
					onPanelCollapsed(view);
				} else if (newState == PanelState.EXPANDED) {
					onPanelExpanded(view);
				} else if (newState == PanelState.ANCHORED) {
					onPanelAnchored(view);
				} else if (newState == PanelState.HIDDEN) {
					onPanelHidden(view);
				}
			}

			// Switches the pane to the larger player layout: the thumbnail and button are hidden,
			// the title grows to 20sp, and the action bar is hidden.
			public void onPanelExpanded(View view) {
				imgPanePhoto.setVisibility(View.GONE);
				btnPanePlayStop.setVisibility(View.GONE);
				txtPaneTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
				txtPaneArtist.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				txtPaneTitle.setTextColor(getResources().getColor(
						R.color.player_font_title));
				txtPaneArtist.setTextColor(getResources().getColor(
						R.color.player_font_subtitle));

				fragmentPlay.setUserVisibleHint(true);
				// Passing -1 reuses the stored song and album ids; because the state is now
				// EXPANDED, the large artwork is loaded into panelBackground.
				updateArtwork(-1, -1);
				getSupportActionBar().hide();
			}

			public void onPanelCollapsed(View view) {
				imgPanePhoto.setVisibility(View.VISIBLE);
				btnPanePlayStop.setVisibility(View.VISIBLE);
				txtPaneTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
				txtPaneArtist.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
				txtPaneTitle.setTextColor(getResources().getColor(
						R.color.bottom_panel_title));
				txtPaneArtist.setTextColor(getResources().getColor(
						R.color.bottom_panel_subtitle));

				fragmentPlay.setUserVisibleHint(false);
				// Same stored-id reload as on expand, but the panel is no longer expanded, so the
				// small artwork goes into imgPanePhoto.
				updateArtwork(-1, -1);
				getSupportActionBar().show();
			}

			public void onPanelAnchored(View view) {
			}

			public void onPanelHidden(View view) {
			}
		});

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		rightDrawer = (LinearLayout) findViewById(R.id.right_drawer);

		drawerLayout.setDrawerListener(new DrawerListener() {

			@Override
			public void onDrawerStateChanged(int newState) {
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				// show now playing fragment
				// in right drawer
				if (drawerView.equals(rightDrawer)) {
					setRightDrawer();
				}
			}

			@Override
			public void onDrawerClosed(View drawerView) {
			}
		});

		// The service binding and receiver are set up here rather than in onCreate, so both only
		// exist once setPageUI has run; onDestroy undoes them.
		mToken = MusicUtils.bindToService(this, this);
		registerReceiver();

        CommonUtils.setLogPageView(this, "/library");
	}

	@Override
	public void onResume() {
		super.onResume();

		// volume keys control the music stream
		// not the ringtone (ringer switch)
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// This is null on the first onResume, before setPageUI has run. Once it is set, the play
		// fragment's visibility hint is synced to whether the panel was left expanded.
		if (slideupPanel != null) {
			if (slideupPanel.getPanelState() == PanelState.EXPANDED) {
				fragmentPlay.setUserVisibleHint(true);
			} else {
				fragmentPlay.setUserVisibleHint(false);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		isPaused = false;
	}

	@Override
	public void onStop() {
		super.onStop();
		isPaused = true;
	}

	@Override
	public void onDestroy() {
		MusicUtils.unbindFromService(mToken);
		unregisterReceiver();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back closes one layer at a time: first the open queue drawer, then the expanded panel;
		// only when neither is open does the activity finish with its custom transition.
		if (drawerLayout.isDrawerOpen(rightDrawer)) {
			// if drawer is opened, close drawer
			drawerLayout.closeDrawer(rightDrawer);
		} else if (slideupPanel.getPanelState() == PanelState.EXPANDED) {
			// if slided up menu is opened, slide down
			slideupPanel.setPanelState(PanelState.COLLAPSED);
		} else {
			super.onBackPressed();
			overridePendingTransition(R.anim.activity_incoming,
					R.anim.activity_outgoing);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		// The toolbar's back arrow arrives as the home item and goes through onBackPressed, so it
		// closes the drawer or panel before leaving the screen.
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void setRightDrawer() {
		FragmentManager manager = getSupportFragmentManager();

		// find fragment, if not exists create new one
		FragmentQueue frag = (FragmentQueue) manager
				.findFragmentByTag("nowplaying");
		if (frag == null) {
			frag = new FragmentQueue();
		}
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.replace(R.id.right_drawer, frag, "nowplaying");
		// The queue scrolls to the current song by itself once it is shown and its songs are loaded.
		transaction.commit();
	}

	/*
	 * ViewPager Settings
	 * 
	 * create fragments for Library
	 */

	private void setPage() {
		ActionBar actionBar = getSupportActionBar();
		// Clears the adapter's page map before it is attached to the pager again.
		viewPagerAdapter.clearCache();
		actionBar.setTitle(R.string.title_library);

		// tabs must be loaded before setAdapter, because the adapter's getCount and getPageTitle
		// read this array.
		tabs = getResources().getStringArray(R.array.tabs_library);

		viewPager.setAdapter(viewPagerAdapter);
		tabStrip.setViewPager(viewPager);

		viewPagerAdapter.notifyDataSetChanged();
	}

	private class ViewPagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * Holds the page object that each position last created, keyed by position;
		 * instantiateItem adds entries and destroyItem removes them, so it tracks only live pages.
		 */
		private SparseArray<Object> mPageReferenceMap;

		public ViewPagerAdapter(FragmentManager fManager) {
			super(fManager);
			mPageReferenceMap = new SparseArray<Object>();
		}

		public void clearCache() {
			mPageReferenceMap.clear();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Index into tabs; it is only valid for positions below tabs.length, which is what
			// getCount returns.
			return tabs[position];
		}

		@Override
		public Fragment getItem(int position) {

			Fragment f = null;
			// Positions follow the tabs_library array. Any position above 4 gets the genre list,
			// so extra tabs all show genres.
			// The library pages are RecyclerView lists laid out below the card, so none of them
			// takes the card's height as top space or moves the card with its scroll; the folder
			// page leaves both off too, to match them.
			if (position == 0) {
				f = new FragmentLibraryAllSongs();
			} else if (position == 1) {
				f = new FragmentLibraryPlaylist();
			} else if (position == 2) {
				f = FragmentFolderList.newInstance();
			} else if (position == 3) {
				f = new FragmentLibraryArtistList();
			} else if (position == 4) {
				f = new FragmentLibraryAlbum();
			} else {
				f = new FragmentLibraryGenre();
			}
			return f;
		}

		@Override
		public int getCount() {
			return tabs.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container,
									  int position) {
			// The superclass either reuses the fragment it already holds for this position or
			// builds one through getItem; either way the result is recorded before it is returned.
			Object obj = super.instantiateItem(container, position);
			mPageReferenceMap.put(position, obj);
			return obj;
		}

		@Override
		public void destroyItem(ViewGroup container, int position,
								Object object) {
			// The entry is removed before the superclass destroys the page, so the map never
			// points to a destroyed page.
			mPageReferenceMap.remove(position);
			super.destroyItem(container, position, object);
		}

	}

	// service connecting interface (not used)
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
	}

	/**
	 * A negative song id means "reload whatever is current": for example, updateArtwork(-1, -1)
	 * after a song (42, album 7) was stored loads 42/7 again. A non-negative id is stored first,
	 * so ids still update while the screen is stopped, even though the load is then skipped.
	 */
	private void updateArtwork(long song_id, long album_id) {

		// use current song when specified album, song id is invalid
		if (song_id < 0) {
			song_id = current_song_id;
			album_id = current_album_id;
		} else {
			current_song_id = song_id;
			current_album_id = album_id;
		}

		if (isPaused)
			return;

		ArtworkLoader manager = ArtworkLoader.getInstance();
		// The panel's state picks the target: expanded loads large artwork into the full-panel
		// background; any other state loads small artwork into the pane thumbnail.
		if (slideupPanel.getPanelState() == PanelState.EXPANDED) {
			// large artwork as the expanded panel background
			manager.load(song_id, album_id, ArtworkSize.LARGE, false,
					true, 100, panelBackground);
		} else {
			// small artwork in the collapsed pane
			manager.load(song_id, album_id, ArtworkSize.SMALL, false,
					false, 50, imgPanePhoto);
		}
	}

	private OnScrollListener scrollListener = new OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

            /*
             * move the card view with the list's scroll offset
             */
            if (view instanceof SHListView) {
                SHListView v = (SHListView) view;
                int offset = v.computeVerticalScrollOffset();
                handleScroll(offset);
            } else {
                SHGridView v = (SHGridView) view;
                int offset = v.computeVerticalScrollOffset();
                handleScroll(offset);
            }
		}
	};

    private void handleScroll(int offset) {
        cardView.setY(-Math.min(offset, toolbar.getHeight()));
	}

	private void registerReceiver() {
		// The null check makes a second call a no-op, so at most one receiver is registered per
		// activity instance.
		if (broadcastReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.nortaria.android.drawerlayout.right.show.nowplaying");
			broadcastReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					// The broadcast is acted on only while the screen is started; it loads the
					// queue fragment and then opens the right drawer.
					if (intent.getAction().equals(
							"com.nortaria.android.drawerlayout.right.show.nowplaying")
							&& !isPaused) {
						setRightDrawer();
						drawerLayout.openDrawer(rightDrawer);
					}
				}
			};

			registerReceiver(broadcastReceiver, filter);
		}
	}

	private void unregisterReceiver() {
		// Clearing the field after unregistering means a repeated call, or a call when setPageUI
		// never ran, does nothing instead of unregistering twice.
		if (broadcastReceiver != null) {
			unregisterReceiver(broadcastReceiver);
			broadcastReceiver = null;
		}
	}
}
