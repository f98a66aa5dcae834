/*
 * Runs the app's main screen: a four-page ViewPager under a tab strip, a left menu drawer, a right
 * drawer that shows the play queue, and a sliding-up panel that holds the player fragment. Player
 * callbacks, panel state changes and onResume all send artwork through updateArtwork, which
 * remembers the last song drawn in each panel mode so images reload only when the song or the mode
 * changes. Public static flags record pause, panel and current-page state. A broadcast receiver,
 * registered in onCreate and unregistered in onDestroy, refreshes tab badges and opens or closes
 * the right drawer. Each onResume also reads the launching intent's "kind" extra and opens a chat
 * or the notification list, at most once per id.
 */
package com.nortaria.android.activity;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.DrawerLayout.DrawerListener;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;
import com.nortaria.android.Constants.BackgroundCommand;
import com.nortaria.android.Constants.PlayStatus;
import com.nortaria.android.R;
import com.nortaria.android.background.ContactsWatcher;
import com.nortaria.android.controller.artwork.ArtworkLoader;
import com.nortaria.android.controller.artwork.ArtworkLoader.ArtworkSize;
import com.nortaria.android.controller.gcm.GcmController;
import com.nortaria.android.controller.gcm.NotificationUtil;
import com.nortaria.android.controller.gps.AddressWatcher;
import com.nortaria.android.controller.listitem.ListAdapter.ListMode;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.controller.setting.SettingController;
import com.nortaria.android.controller.task.Database;
import com.nortaria.android.controller.task.TaskFriendsSongBadgeCount;
import com.nortaria.android.dao.ChatStore;
import com.nortaria.android.fragment.FragmentDBList;
import com.nortaria.android.fragment.FragmentHttpGrid;
import com.nortaria.android.fragment.FragmentHttpList;
import com.nortaria.android.fragment.FragmentLeftMenu;
import com.nortaria.android.fragment.FragmentPlay;
import com.nortaria.android.fragment.FragmentPlay.PlayStatusListener;
import com.nortaria.android.fragment.library.FragmentQueue;
import com.nortaria.android.helper.BadgeHelper;
import com.nortaria.android.helper.BillingHelper;
import com.nortaria.android.models.LocalMusic;
import com.nortaria.android.models.chat.ChatRoom;
import com.nortaria.android.service.MusicBroadcastReceiver;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.NaviUtils;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelSlideListener;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class MainActivity extends AppCompatActivity {
	/**
	 * Set true in onPause and false in onResume; the receiver opens the queue drawer only while
	 * this is false.
	 */
	public static boolean isPaused = false;
	/**
	 * True while the panel is collapsed so the mini bar shows, false when it is expanded or the
	 * activity is paused; updateArtwork uses it to pick which image views to load.
	 */
	public static boolean isVisible = true;
	/**
	 * This flag and the next track whether page 1 (friends) or page 0 (trending) is current; both
	 * are cleared first in onPageSelected and onResume, so at most one is true, and both are false
	 * on pages 2 and 3.
	 */
	public static boolean isFriendListVisible = false;
	public static boolean isTrendingVisible = true;
	/**
	 * Last id acted on from an intent: a msg_id, a notification id, or a sender id as text for
	 * streaming. onResume compares against it so the same intent does not reopen its screen on
	 * every resume.
	 */
	String msg_id_launched = "";
	FragmentPlay fragmentPlay;

	ImageButton btnDrawer;
	ImageButton btnNew;
	Button btnNotiNew;

	DrawerLayout drawerLayout;
	LinearLayout leftDrawer;
	LinearLayout rightDrawer;
	SlidingUpPanelLayout slideupPanel;


	LinearLayout viewMain;
	LinearLayout viewSlidingUp;
	LinearLayout bottom_pane_bar;
	FrameLayout slideUpLayout;

	ImageView imgPanePhoto;
	TextView txtPaneTitle;
	TextView txtPaneArtist;
	ImageButton btnPanePlayStop;
	ImageView panelBackground;
	ImageView imgArtworkBackground;
	AddressWatcher addressWatcher;
	
	private ViewPagerAdapter viewPagerAdapter;
	private ViewPager viewPager;
	LinearLayout viewGroupMenu;
	BroadcastReceiver broadcastReceiver;
	
	

	GcmController gcmController;
	Tracker t;


	/**
	 * Song and album last passed to updateArtwork with a non-negative id; they are reused when
	 * updateArtwork is called with -1.
	 */
	long mCurrentSongId;
	long mCurrentAlbumId = -1;
	/**
	 * Last song drawn in collapsed mode and in expanded mode; -1 matches no song, so setting a
	 * field to -1 forces the next load for that mode.
	 */
	long mCurrentBackgroundSongIdWhenVisible = -1;
	long mCurrentBackgroundSongIdWhenInVisible = -1;
	
	/**
	 * Initialised in onCreate and released in onDestroy.
	 */
	BillingHelper mBillingHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_main);
		getSupportActionBar().hide();
		
		// The do-not-disturb warning shows each time the activity is created, not only once per
		// install.
		if(SettingController.isDoNotDisturbSetting(this)) {
			Toast.makeText(this, R.string.msg_notice_disturb_on,Toast.LENGTH_LONG).show();
		}
		
		mBillingHelper = BillingHelper.getInstance(this);
		mBillingHelper.init();
		
		viewGroupMenu = (LinearLayout)findViewById(R.id.menuContainer);
		viewMain = (LinearLayout)findViewById(R.id.main_view);
		viewSlidingUp = (LinearLayout)findViewById(R.id.viewSlidingUp);

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		leftDrawer = (LinearLayout) findViewById(R.id.left_drawer);
		rightDrawer = (LinearLayout) findViewById(R.id.right_drawer);
		btnDrawer = (ImageButton) findViewById(R.id.ic_drawer);
		

		imgPanePhoto = (ImageView) findViewById(R.id.pane_play_photo);
		txtPaneTitle = (TextView) findViewById(R.id.pane_play_title);
		txtPaneArtist = (TextView) findViewById(R.id.pane_play_subtitle);
		btnPanePlayStop = (ImageButton) findViewById(R.id.btnPanePlayStop);
		bottom_pane_bar =(LinearLayout) findViewById(R.id.bottom_pane_bar);
		panelBackground = (ImageView) findViewById(R.id.panelBackground);
		
		imgArtworkBackground = (ImageView) findViewById(R.id.imgArtworkBackground);
		

		btnNew = (ImageButton) findViewById(R.id.btnNew);
		btnNotiNew = (Button) findViewById(R.id.ic_new);
		slideUpLayout = (FrameLayout)findViewById(R.id.slideUpLayout);
		
		// The shared "new" button acts only on page 2 (opens the story composer) and page 3 (opens
		// a friend picker for a new inbox message); onPageSelected hides it on the other pages.
		btnNew.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (viewPager.getCurrentItem() == 2) {
                    NaviUtils.showNewsfeedComposer(MainActivity.this);
                    CommonUtils.setLogEvent(MainActivity.this,"/home/story","new>click","");
                } else if (viewPager.getCurrentItem() == 3) {
                    showFragmentHolder(ListMode.DB_FRIEND_SELECT, null);
                    CommonUtils.setLogEvent(MainActivity.this,"/home/inbox","new>click","");
                }
            }
		});



		
		// The listener is set before the fragment is committed below, so callbacks from the player
		// reach the mini bar from the start.
		fragmentPlay = new FragmentPlay();
		fragmentPlay.setPlayStatusListener(new PlayStatusListener() {
			
			@Override
			public void onSongChanged(LocalMusic music) {
				txtPaneTitle.setText(music.getTitleWithUnknown());
				txtPaneArtist.setText(music.getArtistWithUnknown());
				txtPaneTitle.setSelected(true);
				
				updateArtwork(music.getId(),music.getAlbumId());
			}
			
			@Override
			public void playStatusChanged(PlayStatus status) {
				// With no song, the mini bar is hidden and the panel disabled so it cannot be
				// dragged open over an empty player.
				if(status == PlayStatus.NOSONG) {
					slideUpLayout.setVisibility(View.GONE);
					slideupPanel.setEnabled(false);
				} else {
					slideUpLayout.setVisibility(View.VISIBLE);
					slideupPanel.setEnabled(true);
					
					if(status == PlayStatus.PLAY) {
						btnPanePlayStop.setBackgroundResource(R.drawable.icon_av_pause_circle_main);
					} else {
						btnPanePlayStop.setBackgroundResource(R.drawable.icon_av_play_circle_main);
					}
				}
			}
			// Clearing both cached ids makes the comparisons in updateArtwork fail, so both the
			// mini-bar and expanded images reload even when the song id is unchanged.
			@Override
			public void onArtworkUpdated(LocalMusic music) {
				//force to load image.
				mCurrentBackgroundSongIdWhenVisible = -1;
				mCurrentBackgroundSongIdWhenInVisible = -1;
				updateArtwork(music.getId(),music.getAlbumId());
			}
		});
		
		btnPanePlayStop.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				MusicUtils.playOrPause();
			}
		});
		
		
		// The left menu and the player fragment are attached in one transaction before the panel
		// and pager are set up.
		FragmentTransaction t = getSupportFragmentManager().beginTransaction();
		t.add(R.id.left_drawer, FragmentLeftMenu.newInstance());
		t.replace(R.id.slideup_fragment, fragmentPlay);
		t.commit();
		
		slideupPanel = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
		// The collapsed height comes from a dimension resource, and only the bottom_pane_dragable
		// view starts a drag.
		slideupPanel.setPanelHeight(getResources().getDimensionPixelSize(R.dimen.slideup_panel_height));
		slideupPanel.setDragView(findViewById(R.id.bottom_pane_dragable));
		
		slideupPanel.addPanelSlideListener(new PanelSlideListener() {
			@Override
			public void onPanelSlide(View view, float v) {
				
				btnPanePlayStop.setAlpha((int) ((1-v)*255));
				// v is the slide offset, 0 collapsed to 1 expanded, so the bar's background alpha
				// fades from 255 to 0; at v = 0.5 it is (int) 127.5 = 127.
				bottom_pane_bar.getBackground().setAlpha((int) ((1-v)*255));
			

			}

			// The panel reports state changes in one call; each end state goes to its handler below.
			@Override
			public void onPanelStateChanged(View view, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
				if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
					onPanelCollapsed(view);
				} else if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
					onPanelExpanded(view);
				} else if (newState == SlidingUpPanelLayout.PanelState.ANCHORED) {
					onPanelAnchored(view);
				} else if (newState == SlidingUpPanelLayout.PanelState.HIDDEN) {
					onPanelHidden(view);
				}
			}

			// isVisible is set before updateArtwork(-1, -1) so the redraw targets the mini-bar
			// photo and background; with the opposite order it would check the expanded-mode cache
			// instead.
			public void onPanelCollapsed(View view) {
				isVisible = true;
				updateArtwork(-1,-1);
				
				imgPanePhoto.setVisibility(View.VISIBLE);
				btnPanePlayStop.setVisibility(View.VISIBLE);
				txtPaneTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
				txtPaneArtist.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
				
				txtPaneTitle.setTextColor(getResources().getColor(R.color.bottom_panel_title));
				txtPaneArtist.setTextColor(getResources().getColor(R.color.bottom_panel_subtitle));
				
				fragmentPlay.setUserVisibleHint(false);
				CommonUtils.setLogEvent(MainActivity.this, "home", "playscreen>collapse", null);
			}

			// Mirrors onPanelCollapsed: isVisible false first, so updateArtwork loads into
			// panelBackground, then the mini-bar photo and button are hidden and the text is
			// enlarged.
			public void onPanelExpanded(View view) {
				isVisible = false;
				updateArtwork(-1,-1);
				
				imgPanePhoto.setVisibility(View.GONE);
				btnPanePlayStop.setVisibility(View.GONE);
				txtPaneTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
				txtPaneArtist.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				
				txtPaneTitle.setTextColor(getResources().getColor(R.color.player_font_title));
				txtPaneArtist.setTextColor(getResources().getColor(R.color.player_font_subtitle));
				CommonUtils.setLogEvent(MainActivity.this, "home", "playscreen>expand", null);
				
				fragmentPlay.setUserVisibleHint(true);
			}

			// Anchored and hidden states change nothing on this screen.
			public void onPanelAnchored(View view) {
			}

			public void onPanelHidden(View view) {
			}
		});
		

		viewPager = (ViewPager) findViewById(R.id.viewPager);
		// Starts at one offscreen page; onPageSelected raises the limit as pages are visited.
		viewPager.setOffscreenPageLimit(1);
		
		
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int arg0) {
				
				// The limit only grows, keeping every page visited so far alive: from the start
				// limit 1, selecting page 2 sets it to 3, and a later return to page 0 leaves it
				// at 3.
				if(viewPager.getOffscreenPageLimit() < arg0+1) {
					viewPager.setOffscreenPageLimit(arg0+1);
				}
				isFriendListVisible = false;
				isTrendingVisible = false;
				
				if(arg0==0) {
					isTrendingVisible = true;
				} else if(arg0==1) {
					isFriendListVisible = true;
				}
				
				// Re-selecting the tab and calling displayMenuByScroll(false) brings the tab strip
				// back even if scrolling had hidden it.
				setMenuSelected(arg0);
				displayMenuByScroll(false);
				
				if(arg0==2 || arg0 ==3) {
					btnNew.setVisibility(View.VISIBLE);
				} else {
					btnNew.setVisibility(View.GONE);
				}
				
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		
		// The adapter must exist before setPage, which clears its cache and attaches it.
		viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
		
		setPage();
		
		gcmController = GcmController.getInstance();
		addressWatcher = new AddressWatcher(this, getString(R.string.url_user_updateaddress));
		
		// The receiver is registered once here; setMenuSelected(0) also sets every tab's label and
		// click listener for the first time.
		ContactsWatcher.checkFirstTime(this);
		registerReceiver();
		setMenuSelected(0);
		
		
		// Each time the right drawer opens, the queue fragment is (re)placed into it; the left
		// drawer needs no work on open.
		drawerLayout.setDrawerListener(new DrawerListener() {
			
			@Override
			public void onDrawerStateChanged(int newState) {}
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {}
			
			@Override
			public void onDrawerOpened(View drawerView) {
				if (drawerView.equals(rightDrawer)) {
					setRightDrawer();
				}
			}
			
			@Override
			public void onDrawerClosed(View drawerView) {
			}
		});
		
		// The toolbar button toggles only the left drawer; the right drawer is opened by
		// broadcast.
		btnDrawer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (drawerLayout.isDrawerOpen(leftDrawer)) {
					drawerLayout.closeDrawer(leftDrawer);
				} else {
					drawerLayout.openDrawer(leftDrawer);
				}
			}
		});


		// Sets the rating prompt's thresholds (3 install days, 5 launches, 7-day reminder) and
		// records this launch; the next call shows the dialog only when they are met.
		AppRate.with(this)
				.setInstallDays(3)
				.setLaunchTimes(5)
				.setRemindInterval(7)
				.setShowLaterButton(true)
				.setDebug(false)
				.setOnClickButtonListener(new OnClickButtonListener() { // callback listener.
					@Override
					public void onClickButton(int which) {
					}
				})
				.monitor();

		// Show a dialog if meets conditions
		AppRate.showRateDialogIfMeetsConditions(this);
	}
	/**
	 * Back first closes the left drawer, then the right one, then collapses an expanded player;
	 * only with none of these does the activity handle it normally.
	 */
	@Override
	public void onBackPressed() {
		if(drawerLayout.isDrawerOpen(leftDrawer)) {
			drawerLayout.closeDrawer(leftDrawer);
		} else if (drawerLayout.isDrawerOpen(rightDrawer)) {
			drawerLayout.closeDrawer(rightDrawer);	
		} else if(slideupPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
			slideupPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
		} else {
			super.onBackPressed();
		}
	}
	
	/**
	 * Unregisters the receiver added in onCreate and releases the billing helper before the
	 * activity is torn down.
	 */
	@Override
	protected void onDestroy() {
		unregisterReceiver();
		mBillingHelper.release();
		super.onDestroy();
	}
	/**
	 * onResume reads getIntent(), so a notification intent that arrives while this activity is
	 * running is acted on in the onResume that follows.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
	    // getIntent() should always return the most recent
	    setIntent(intent);
	}

	@Override
	protected void onPause() {
		// isVisible is cleared while paused; onResume sets it again from the panel state.
		isVisible = false;
		isPaused = true;
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		
		isPaused = false;
		
		// When the user must be logged out, logout runs and none of the other resume work is done.
		if(User.isUserShouldLogout()) {
			User.logout(MainActivity.this);
		} else {
			// displayMenuByScroll returns early while the tab strip has zero height, so this waits
			// for a layout pass with a real height, shows the strip once, then removes itself.
			ViewTreeObserver vto = viewGroupMenu.getViewTreeObserver(); 
			vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() { 
				public void onGlobalLayout() { 
					if(viewGroupMenu.getMeasuredHeight()>0) {
						viewGroupMenu.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						displayMenuByScroll(false);
					}
				} 
			}); 
			
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			// Restores isVisible, cleared in onPause, and the player's visibility hint from the
			// panel's actual state.
			if(slideupPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
				fragmentPlay.setUserVisibleHint(true);
				isVisible = false;
			} else {
				fragmentPlay.setUserVisibleHint(false);
				isVisible = true;
			}
			
			isFriendListVisible = false;
			isTrendingVisible = false;
			
			if (viewPager.getCurrentItem() == 0) {
				isTrendingVisible = true;
			} else if (viewPager.getCurrentItem() == 1) {
				isFriendListVisible = true;
			}
			
			NotificationUtil.cancel(this);
			// Tab 3 is the inbox, so its badge shows the stored message count.
			updateBadge(3,BadgeHelper.getMessageBadgeCount(this));


			TaskFriendsSongBadgeCount.getInstance(MainActivity.this).run();
			if(BadgeHelper.getNotificationBadgeCount(this) > 0) {
				btnNotiNew.setVisibility(View.VISIBLE);
			} else {
				btnNotiNew.setVisibility(View.GONE);
			}

			gcmController.checkRegistered(this);
			if(SettingController.getLocationSetting(this)) addressWatcher.update();

			// Asks the background side to check for new items on every resume.
			CommonUtils.sendBackgroundCommand(this, BackgroundCommand.CHECK_NEW, null);


			// The play/pause icon follows MusicBroadcastReceiver's static playing flag, since no
			// status callback is needed to set it here.
			if(MusicBroadcastReceiver.mPlayerIsPlaying) {
				btnPanePlayStop.setBackgroundResource(R.drawable.icon_av_pause_circle_main);
			} else {
				btnPanePlayStop.setBackgroundResource(R.drawable.icon_av_play_circle_main);
			}
			
			// Redraws artwork for the current panel mode using the stored song and album ids.
			updateArtwork(-1,-1);
			
			Intent intent = getIntent();
			String action = intent.getAction();
			String type = intent.getType();

			// Share intents with a MIME type are left alone; only intents carrying extras go on to
			// the "kind" checks.
			if (Intent.ACTION_SEND.equals(action) && type != null) {
				// shared content is not handled here
			} else if (intent.getExtras() != null) {
				String kind = intent.getExtras().getString("kind");

				// For "msg", the data JSON must hold msg_id, msg_sender_id and msg_room_id. The id
				// is recorded before the sender check, so a message from the current user is
				// marked as handled but opens nothing; an empty room id opens the one-to-one room
				// with the sender.
				if ("msg".equals(kind)) {
					try {
						JSONObject json = new JSONObject(intent.getExtras().getString("data"));
						String msg_id = json.getString("msg_id");
						Long msg_sender_id = json.getLong("msg_sender_id");
						String room_id = json.getString("msg_room_id");

						if (!msg_id.equals(msg_id_launched)) {
							msg_id_launched = msg_id;
							if (!msg_sender_id.equals(User.getUserIDX())) {
								if (room_id.equals("")) {
									NaviUtils.showChat(this, friendRoom(msg_sender_id));
								} else {
									NaviUtils.showChat(this, storedRoom(room_id));
								}
							}
						}

					} catch (JSONException e) {
						// A missing key or malformed data throws JSONException, which is only
						// logged, so nothing opens for that intent.
						e.printStackTrace();
					}
				} else if ("noti".equals(kind)) { //when noti kind is streaming, room id is returned to chat page
					try {
						JSONObject json = new JSONObject(intent.getExtras().getString("data"));
						String notiType = json.getString("type");

						// For streaming, the sender id as text is the de-duplication key, so
						// sender 42 is stored as "42" and later streaming intents from 42 do not
						// reopen the chat until another id is recorded.
						if (notiType.equals("streaming")) {
							JSONObject data = json.getJSONObject("data");
							Long sender_id = json.getLong("sender_id");
							String room_id = data.getString("room_id");

							if (!sender_id.equals(User.getUserIDX()) && !msg_id_launched.equals(sender_id + "")) {
								msg_id_launched = sender_id + "";

								if (room_id.equals("")) {
									NaviUtils.showChat(this, friendRoom(sender_id));
								} else {
									NaviUtils.showChat(this, storedRoom(room_id));
								}
							}
						} else {
							// Any other notification type is keyed by its "id" and opens the
							// notification list once per id.
							String not_id = json.getString("id");
							if (!msg_id_launched.equals(not_id)) {
								msg_id_launched = not_id;
								showFragmentHolder(ListMode.NOTIFICATION, null);
							}
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		
		item.getItemId();
		
	    return true;
	}

	
	
	/**
	 * Clearing the page map before setAdapter keeps it in step with the pages the pager
	 * instantiates again.
	 */
	public void setPage() {
		viewPagerAdapter.clearCache();
		viewPager.setAdapter(viewPagerAdapter);

		viewPagerAdapter.notifyDataSetChanged();


	}
	
	/**
	 * Reuses a queue fragment already tagged "nowplaying" or makes a new one, and replaces it into
	 * the right drawer under that same tag so the next call finds it.
	 */
	private void setRightDrawer() {
		FragmentManager m = getSupportFragmentManager();
		
		FragmentQueue fragmentNowPlaying = (FragmentQueue) m.findFragmentByTag("nowplaying");
		
		if(fragmentNowPlaying==null) {
			fragmentNowPlaying = new FragmentQueue();
		}

		FragmentTransaction t = m.beginTransaction();
		t.replace(R.id.right_drawer, fragmentNowPlaying,"nowplaying");

		// The queue scrolls to the current song by itself once it is shown and its songs are loaded.
		
		t.commit();
	}
	
	/**
	 * Tabs are the RelativeLayout children of menuContainer, each with a Button as first child.
	 * Only the tab at position is selected and animated, and every call resets each tab's label
	 * and click listener.
	 */
	private void setMenuSelected(int position) {
		LinearLayout tabContainer = (LinearLayout) findViewById(R.id.menuContainer);
		for(int i=0;i<tabContainer.getChildCount();i++) {
			
			RelativeLayout tab = (RelativeLayout) tabContainer.getChildAt(i);
			
			if(i!=position) {
				tab.getChildAt(0).setSelected(false);
			} else {
				tab.getChildAt(0).setSelected(true);

				// Three scale steps make a bounce: 1.0 to 0.9 during 0–120 ms, 0.9 to 1.05 during
				// 120–240 ms, then 1.05 to 1.0 during 240–480 ms.
				long duration = 120;

				ObjectAnimator.ofFloat(tab, "scaleX", 1.0f, 0.9f).setDuration(duration).start();
				ObjectAnimator.ofFloat(tab, "scaleY", 1.0f, 0.9f).setDuration(duration).start();

				ObjectAnimator oAx1 = ObjectAnimator.ofFloat(tab, "scaleX", 0.9f, 1.05f).setDuration(duration);
				ObjectAnimator oAy1 = ObjectAnimator.ofFloat(tab, "scaleY", 0.9f, 1.05f).setDuration(duration);
				oAx1.setStartDelay(duration);
				oAx1.start();
				oAy1.setStartDelay(duration);
				oAy1.start();

				ObjectAnimator oAx2 = ObjectAnimator.ofFloat(tab, "scaleX", 1.05f, 1.0f).setDuration(2*duration);
				ObjectAnimator oAy2 = ObjectAnimator.ofFloat(tab, "scaleY", 1.05f, 1.0f).setDuration(2*duration);
				oAx2.setStartDelay(2*duration);
				oAx2.start();
				oAy2.setStartDelay(2*duration);
				oAy2.start();
			}
			
			// Copied into a final local so each click listener keeps its own tab index.
			final int pos = i;
			Button btnMenu = (Button) tab.getChildAt(0);
			// Labels come from string resources named by one-based index, so tab 0 shows tab_1 and
			// tab 3 shows tab_4.
			int resId = getResources().getIdentifier("tab_" + (i+1), "string", getPackageName());
			btnMenu.setText(resId);


			btnMenu.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					viewPager.setCurrentItem(pos);
					setMenuSelected(pos);
				}
			});
			
		}
	}
	
	
	/**
	 * Serves a fixed set of four pages. The page indices here must match the tab order and the
	 * numbers used elsewhere: 0 trending, 1 friend list (badge tab 1), 2 newsfeed, 3 inbox (badge
	 * tab 3).
	 */
	private class ViewPagerAdapter extends FragmentStatePagerAdapter{

		/**
		 * Holds the page object for each position between instantiateItem and destroyItem;
		 * clearCache empties it when the adapter is reattached.
		 */
		private SparseArray<Object> mPageReferenceMap = new SparseArray<Object>();

		public ViewPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}
		
		public void clearCache() {
			mPageReferenceMap.clear();
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			return "";
		}
		
		@Override
		public Fragment getItem(int position) {

            switch (position) {
            case 0: return FragmentHttpGrid.newInstance(ListMode.HTTP_TRENDING.ordinal());
            case 1: return FragmentDBList.newInstance(ListMode.FRIEND_LIST_IN_MAIN_SCREEN,"");
            case 2: return FragmentHttpList.newInstance(ListMode.HTTP_NEWSFEED.ordinal(), position,true);
            // Position 3, and any larger position, yields the inbox list.
            default: return FragmentDBList.newInstance(ListMode.INBOX, "");
            }
            
		}
		
		@Override
		public int getCount() {
			// The fixed count of four matches the four cases in getItem.
			int pageCount = 4;
			return pageCount;
		}
		
		
		@Override
	    public Object instantiateItem(ViewGroup viewGroup, int position) {
	        Object obj = super.instantiateItem(viewGroup, position);
	        // Records the page, whether newly made or restored, under its position.
	        mPageReferenceMap.put(position, obj);
	        return obj;
	    }
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			mPageReferenceMap.remove(position);
			super.destroyItem(container, position, object);
		}
	}


	/**
	 * Opens a list screen of the given mode in FragmentHolderActivity. The mode travels as its
	 * ordinal, and data (may be null) as the "DATA" bundle, which only DB_FRIEND_SELECT reads.
	 */
	private void showFragmentHolder(ListMode mode, Bundle data) {
		Intent in = new Intent(this, FragmentHolderActivity.class);
		in.putExtra("MODE", mode.ordinal());
		if (data != null) {
			in.putExtra("DATA", data);
		}
		startActivity(in);
		overridePendingTransition(R.anim.activity_left_in, R.anim.activity_outgoing);
	}

	/**
	 * The one-to-one room with a friend, named from the local friend table.
	 */
	private ChatRoom friendRoom(Long friendId) {
		Database db = Database.getInstance(this);
		db.open();
		return new ChatRoom(friendId, db.getFriendName(friendId));
	}

	/**
	 * The stored room with this id. A room missing from the chat store keeps no name, no group flag
	 * and no unread count.
	 */
	private ChatRoom storedRoom(String roomId) {
		ChatRoom room = ChatStore.getInstance().getChatRoom(roomId);
		if (room == null) {
			room = new ChatRoom(roomId, null, false, 0, null, null);
		}
		return room;
	}

	/**
	 * Contract for reporting list scrolling; scrollDirectionListener below implements only
	 * onDirectionChanged, and the other two are no-ops there.
	 */
	public interface OnScrollObserverListener {
		void setScrollTopHeight(int height);
		void setScrollListener(AbsListView.OnScrollListener scrollListener);
		void onDirectionChanged(boolean isScrollDown);
	}
	
	/**
	 * position is the tab index. A count above zero is shown as text (5 becomes "5"); zero or
	 * below hides the badge.
	 */
	private void updateBadge(int position, int badge) {
		LinearLayout tabContainer = (LinearLayout) findViewById(R.id.menuContainer);
		TextView txtBadge = (TextView) ((RelativeLayout)tabContainer.getChildAt(position)).findViewById(R.id.badge);

		if(badge>0) {
			txtBadge.setText(""+badge);
			txtBadge.setVisibility(View.VISIBLE);
		} else {
			txtBadge.setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * A negative songId means "redraw the current song" and substitutes the stored ids. Each panel
	 * mode keeps the last song it drew and loads only when that differs. Song 7 while collapsed
	 * loads the mini-bar images; expanding finds the expanded cache at -1, so it loads
	 * panelBackground; collapsing again finds 7 cached and loads nothing.
	 */
	private void updateArtwork(long songId, long albumId) {
		if(songId<0) {
			songId = mCurrentSongId;
			albumId = mCurrentAlbumId;
		} else {
			mCurrentSongId = songId;
			mCurrentAlbumId = albumId;
		}
		
		if(isVisible) {
			if(mCurrentBackgroundSongIdWhenVisible!=songId) {
				mCurrentBackgroundSongIdWhenVisible = songId;

				// Collapsed mode fills both the small mini-bar photo and the large background
				// behind the screen.
				ArtworkLoader.getInstance().load(songId, albumId, ArtworkSize.SMALL, false, false, 50, imgPanePhoto);

				ArtworkLoader.getInstance().load(songId, albumId, ArtworkSize.LARGE, false, true, 100,
						imgArtworkBackground);
			}
		} else {
			if(mCurrentBackgroundSongIdWhenInVisible!=songId) {
				mCurrentBackgroundSongIdWhenInVisible = songId;
				ArtworkLoader.getInstance().load(songId, albumId, ArtworkSize.LARGE, false, true, 100, panelBackground);
			}
		}
	}
	
	private void displayMenuByScroll(boolean isScrollDown) {
		// With no measured height, translating by -getHeight() would move nothing, so the call is
		// skipped until layout has run.
		if(viewGroupMenu.getMeasuredHeight() == 0) return;
		
		if(isScrollDown) {
		    // The tag records the strip state, "1" shown and "0" hidden, and null counts as shown.
		    // Hiding runs only from the shown state, so repeated scroll-down events do not restart
		    // the animation.
		    if (viewGroupMenu.getTag() == null || viewGroupMenu.getTag().equals("1")) {
		    	ViewPropertyAnimator.animate(viewGroupMenu).setDuration(150).translationY(-viewGroupMenu.getHeight());
		    	viewGroupMenu.setTag("0");
		    }
		} else {
			// Showing always re-runs the 150 ms slide back to translation 0.
			viewGroupMenu.setTag("1");
			ViewPropertyAnimator.animate(viewGroupMenu).setDuration(150).translationY(0);
			
		}
	}
	
	
	private void registerReceiver() {
		// The null check stops a second registration; unregisterReceiver sets the field back to
		// null.
		if (broadcastReceiver == null) {

			IntentFilter theFilter = new IntentFilter();
			theFilter.addAction("com.nortaria.android.badge.friendsong.updated");
			theFilter.addAction("com.nortaria.android.badge.message.updated");
			theFilter.addAction("com.nortaria.android.badge.notification.updated");
			theFilter.addAction("com.nortaria.android.drawerlayout.right.show.nowplaying");
			theFilter.addAction("com.nortaria.android.drawerlayout.right.hide");


			// Receives badge updates and right drawer requests
			broadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {

					if(intent.getAction().equals("com.nortaria.android.badge.friendsong.updated")) {
						// Tab 1's badge shows the friend-song count.
						updateBadge(1,BadgeHelper.getFriendSongBadgeCount(context));
					} else if(intent.getAction().equals("com.nortaria.android.badge.message.updated")) {
						updateBadge(3,BadgeHelper.getMessageBadgeCount(context));
					} else if(intent.getAction().equals("com.nortaria.android.badge.notification.updated")) {
						if(BadgeHelper.getNotificationBadgeCount(MainActivity.this) > 0) {
							btnNotiNew.setVisibility(View.VISIBLE);
						} else {
							btnNotiNew.setVisibility(View.GONE);
						}
					} else if(intent.getAction().equals("com.nortaria.android.drawerlayout.right.show.nowplaying")) {
						// The queue drawer opens only while the activity is not paused; a close
						// request is acted on at any time.
						if(!isPaused) {
							setRightDrawer();
							drawerLayout.openDrawer(rightDrawer);
						}
					}  else if(intent.getAction().equals("com.nortaria.android.drawerlayout.right.hide")) {
						drawerLayout.closeDrawer(rightDrawer);
					}
				}
			};
			registerReceiver(broadcastReceiver, theFilter);
		}
	}
	private void unregisterReceiver() {
		// Clearing the field after unregistering lets registerReceiver register a fresh receiver
		// later.
		if (broadcastReceiver != null) {
			unregisterReceiver(broadcastReceiver);
			broadcastReceiver = null;
		}
	}
	/**
	 * Hands list scroll direction to displayMenuByScroll: scrolling down hides the tab strip and
	 * scrolling up shows it again.
	 */
	OnScrollObserverListener scrollDirectionListener = new OnScrollObserverListener() {
		@Override
		public void setScrollTopHeight(int height) {}
		@Override
		public void setScrollListener(OnScrollListener scrollListener) {}
		@Override
		public void onDirectionChanged(boolean isScrollDown) {
			
			displayMenuByScroll(isScrollDown);

		}
	};
}
