/*
 * Runs the app's main screen: a drawer layout with a left menu and a right play-queue drawer, a
 * content container whose fragment stack handles navigation, and a sliding-up panel that turns
 * from a mini-player bar into a full player. onContentViewCreated adds the fragments, binds to the
 * playback service and restores the panel state. The service callback then runs initView, which
 * wires the buttons and adds the player fragment. Panel slides, play status, song changes and
 * keyboard detection all drive the panel's visibility and styling. Intents are stored in
 * onNewIntent and acted on in onResume, which routes them to friend, chat or notification screens.
 */
package com.nortaria.android.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flaviofaria.kenburnsview.KenBurnsView;
import com.nortaria.android.Constants;
import com.nortaria.android.R;
import com.nortaria.android.activity.base.BaseActivity;
import com.nortaria.android.controller.artwork.ArtworkLoader;
import com.nortaria.android.controller.chat.ChatRoomManager;
import com.nortaria.android.controller.gcm.GcmController;
import com.nortaria.android.controller.gcm.NotificationUtil;
import com.nortaria.android.controller.gps.AddressController;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.controller.music.MetaDataUpdateController;
import com.nortaria.android.controller.musicutils.IMediaPlaybackService;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.controller.setting.SettingController;
import com.nortaria.android.fragment.FragmentLeftMenu;
import com.nortaria.android.fragment.FragmentPlay;
import com.nortaria.android.fragment.base.FragmentBase;
import com.nortaria.android.fragment.home.FragmentHomeContent;
import com.nortaria.android.fragment.home.FragmentHomeFriends;
import com.nortaria.android.fragment.library.FragmentQueue;
import com.nortaria.android.models.LocalMusic;
import com.nortaria.android.models.RemoteSongInfo;
import com.nortaria.android.models.chat.ChatMessage;
import com.nortaria.android.models.chat.ChatRoom;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.LogUtils;
import com.nortaria.android.utils.NaviUtils;
import com.nortaria.android.utils.PreferenceUtils;
import com.nortaria.library.utils.UIUtils;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

public class HomeActivity extends BaseActivity implements
        SlidingUpPanelLayout.PanelSlideListener,
        DrawerLayout.DrawerListener,
        ViewTreeObserver.OnGlobalLayoutListener,
        MetaDataUpdateController.OnMetaTagUpdateListener {

    /**
     * Bundle key under which onSaveInstanceState records whether the panel was expanded;
     * onContentViewCreated reads it back to pick the bar styling.
     */
    private final static String PANEL_EXPANDED_STATE = "PANEL_EXPANDED_STATE";

    private SlidingUpPanelLayout mSlideupPanel;
    private LinearLayoutCompat mSlideLayoutBarView;
    private ImageView mISlideLayoutBarPhoto;
    private TextView mTxtPaneTitle;
    private TextView mTxtPaneArtist;
    private AppCompatImageButton mBtnPanePlayStop;
    private AppCompatImageButton mBtnPanelNext;
    private AppCompatImageButton mBtnPanelPrev;
    private KenBurnsView mImgBackgroundArtwork;
    private AppCompatButton mBtnRegisterSong;
    private AppCompatButton mBtnLike;
    private AppCompatButton mBtnCommentCnt;
    /**
     * Time of the last back press that showed the exit toast. It starts at zero, so the first
     * press always shows the toast.
     */
    private long mLastBackPressTime;

    private DrawerLayout mDrawerLayout;
    private LinearLayout mLeftDrawer;
    private LinearLayout mRightDrawer;

    /**
     * Static, so it is shared by every instance. It is true only while the panel is collapsed and
     * the activity is started. onStart, onStop and onPanelStateChanged write it.
     */
    public static boolean mIsVisible = true;

    private IMediaPlaybackService mService = null;
    private MusicUtils.ServiceToken mToken = null;
    /**
     * Set when initView could not finish, either because instance state was already saved or
     * because a fragment commit threw IllegalStateException; onResume retries initView once the
     * service is bound.
     */
    private boolean mIsViewInitalizeFailed = false;

    /**
     * Song and album last passed to updateArtwork. A negative musicId argument makes updateArtwork
     * reuse these. The song id starts at 0 and the album id at -1.
     */
    private long mCurrentSongId;
    private long mCurrentAlbumId = -1;
    /**
     * Song id whose artwork was last requested. updateArtwork skips loading when the id is
     * unchanged, and onMetaTagUpdateResult resets it to -1 to force a reload.
     */
    private long mCurrentBackgroundSongIdWhenVisible = -1;
    private long mCurrentBackgroundSongIdWhenInVisible = -1;
    /**
     * Last keyboard state seen by onGlobalLayout, so only changes are acted on.
     * setBottomBarVisibility also reads it so the bar is not reshown while the keyboard is up.
     */
    private boolean mIsKeyboardVisible = false;
    /**
     * Server-side info for the current song. Null selects the register button instead of the like
     * and comment buttons, and makes showMusicInfo do nothing.
     */
    private RemoteSongInfo mRemoteSongInfo;

    /**
     * Holds the intent from onNewIntent until onResume handles it and clears it; only the latest
     * intent is kept.
     */
    private Intent newIntent;
    private boolean shouldHandleNewIntentOnResume;

    @Override
    protected int onGetContentLayout() {
        return R.layout.activity_home;
    }

    @Override
    protected String[] onGetPermissions() {
        // Both storage read and write permissions are handed to the base class's permission
        // request.
        String[] permission = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        return permission;
    }

    @Override
    protected void onContentViewCreated(Bundle savedInstanceState) {
        LogUtils.log("homeActivity:onContentViewCreated");

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mLeftDrawer = (LinearLayout) findViewById(R.id.left_drawer);
        mRightDrawer = (LinearLayout) findViewById(R.id.right_drawer);
        mSlideupPanel = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        mSlideLayoutBarView = (LinearLayoutCompat) findViewById(R.id.bottom_pane_bar);
        mISlideLayoutBarPhoto = (ImageView) findViewById(R.id.pane_play_photo);
        mTxtPaneTitle = (TextView) findViewById(R.id.pane_play_title);
        mTxtPaneArtist = (TextView) findViewById(R.id.pane_play_subtitle);
        mBtnPanePlayStop = (AppCompatImageButton) findViewById(R.id.btnPanelPlayStop);
        mBtnPanelNext = (AppCompatImageButton) findViewById(R.id.btnPanelNext);
        mBtnPanelPrev = (AppCompatImageButton) findViewById(R.id.btnPanelPrev);
        mBtnRegisterSong = (AppCompatButton) findViewById(R.id.btnRegisterSong);
        mBtnLike = (AppCompatButton) findViewById(R.id.btnLike);
        mBtnCommentCnt = (AppCompatButton) findViewById(R.id.btnComment);
        mImgBackgroundArtwork = (KenBurnsView) findViewById(R.id.imgArtworkBackground);



        AddressController.getInstance().update(false);

        // One transaction adds only the fragments the manager does not already hold. After a
        // recreation the fragment manager restores them into the same containers, so replacing
        // them again would create duplicates.
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        FragmentLeftMenu fragmentLeftMenu = (FragmentLeftMenu) getSupportFragmentManager().findFragmentById(R.id.left_drawer);
        if (fragmentLeftMenu == null) {
            fragmentLeftMenu = FragmentLeftMenu.newInstance();
            t.replace(R.id.left_drawer, fragmentLeftMenu);
        }
        FragmentQueue fragmentQueue = getFragmentQueue();
        if (fragmentQueue == null) {
            fragmentQueue = new FragmentQueue();
            t.replace(R.id.right_drawer, fragmentQueue);

        }
        FragmentHomeContent fragmentHomeContent = getFragmentContent();
        if (fragmentHomeContent == null) {
            fragmentHomeContent = new FragmentHomeContent();
            t.replace(R.id.homeContentContainer, fragmentHomeContent);
        }
        // commit is asynchronous, so the lines below use the local fragmentQueue instance rather
        // than looking it up again.
        t.commit();

        // The queue drawer starts closed, so its fragment is marked not visible; onDrawerOpened
        // and onDrawerClosed toggle the hint afterward.
        fragmentQueue.setUserVisibleHint(false);
        mSlideupPanel.addPanelSlideListener(this);

        // On first creation mToken is null, so the service is bound and initView runs later from
        // onServiceConnected. If binding yields null, the method returns here, skipping panel
        // restoration, intent handling, button configuration and the metadata listener.
        if (mToken == null) {
            mToken = MusicUtils.bindToService(this, mServiceConnection);
            if (mToken == null) {
                return;
            }
        } else {
            initView();
        }

        // A restored panel gets expanded styling (offset 1) or collapsed styling (offset 0). A
        // fresh start is styled as expanded and then hidden; setBottomBarVisibility later reveals
        // it as collapsed once a song plays.
        if(savedInstanceState != null) {
            boolean isPanelExpanded = savedInstanceState.getBoolean(PANEL_EXPANDED_STATE);
            LogUtils.log("isPanelExpanded1:" + isPanelExpanded);
            if (isPanelExpanded) {
                updatePanelTransparency(1f);
            } else {
                updatePanelTransparency(0f);
            }
        } else {
            LogUtils.log("isPanelExpanded2:" + false);
            updatePanelTransparency(1f);
            mSlideupPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        }

        // The launch intent goes through onNewIntent, so it is deferred to onResume just like
        // later intents.
        if(getIntent() != null) {
            onNewIntent(getIntent());
        }

        configPanelButtonByRotation();

        MetaDataUpdateController.getInstance().addListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        LogUtils.log("onSaveInstanceState");
        Log.d("Shary", "onSaveInstanceState");
        if(mSlideupPanel != null) {
            LogUtils.log("isPanelExpanded3:" + (mSlideupPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED));
            // Only EXPANDED is saved as true; collapsed, hidden or mid-drag panels all restore
            // with collapsed styling.
            outState.putBoolean(PANEL_EXPANDED_STATE, mSlideupPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED ? true : false);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rotation changes the landscape check that decides whether the prev and next buttons
        // show.
        configPanelButtonByRotation();
    }


    @Override
    public void onDestroy() {
        if (mToken != null) {
            MusicUtils.unbindFromService(mToken);
        }
        mService = null;
        if (mDrawerLayout != null)
            mDrawerLayout.removeDrawerListener(this);
        super.onDestroy();
    }

    private void initView() {
        // Once state is saved, a fragment commit throws IllegalStateException, so initView marks
        // itself failed and returns, leaving onResume to retry.
        if (isSavedInstanceState()) {
            mIsViewInitalizeFailed = true;
            return;
        }
        try {
            FragmentPlay fragmentPlay = getFragmentPlay();
            if (fragmentPlay == null) {
                fragmentPlay = new FragmentPlay();
                FragmentTransaction t = getSupportFragmentManager().beginTransaction();
                t.replace(R.id.player_holder, fragmentPlay);
                t.commit();
            }
            // The player fragment is visible only while the panel is expanded; onPanelStateChanged
            // keeps this hint in sync afterward.
            fragmentPlay.setUserVisibleHint(isSlideUpLayoutExpanded());

            mBtnPanePlayStop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MusicUtils.playOrPause();
                }
            });
            mBtnPanelNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MusicUtils.next(HomeActivity.this);
                }
            });
            mBtnPanelPrev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MusicUtils.previous(HomeActivity.this);
                }
            });

            // The like and comment buttons both open the same music info screen; showMusicInfo
            // ignores the click when no remote info is loaded.
            mBtnCommentCnt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMusicInfo();
                }
            });

            mBtnLike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMusicInfo();
                }
            });

            mBtnRegisterSong.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Looked up at click time rather than captured, so a recreated player fragment
                    // is the one that gets the call.
                    FragmentPlay fragmentPlay = getFragmentPlay();
                    if (fragmentPlay != null) {
                        fragmentPlay.registerSong();
                    }
                }
            });

            mDrawerLayout.addDrawerListener(this);

            // On first launch, after a one-second delay the flag is cleared and the left menu
            // drawer is opened. The flag is written only when the runnable actually runs.
            if(PreferenceUtils.get(this, "isfirsttime", true)) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PreferenceUtils.set(getApplicationContext(), "isfirsttime", false);
                        mDrawerLayout.openDrawer(mLeftDrawer);
                    }
                }, 1000);
            }
        } catch (IllegalStateException e) {
            mIsViewInitalizeFailed = true;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        newIntent = intent;
        shouldHandleNewIntentOnResume = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mSlideupPanel is null until onContentViewCreated has run; in that case none of the
        // resume work happens.
        if (mSlideupPanel != null) {
            // A pending forced logout ends resume here, so nothing below runs.
            if (User.isUserShouldLogout()) {
                User.logout(this);
                return;
            }
            // The retry happens only while the service is connected, because the normal path into
            // initView is onServiceConnected.
            if (mIsViewInitalizeFailed && mService != null) {
                initView();
            }

            NotificationUtil.cancel(this);
            GcmController.getInstance().checkRegistered(this);

            // update current location
            if (SettingController.getLocationSetting(this))
                AddressController.getInstance().update(false);

            CommonUtils.sendBackgroundCommand(this, Constants.BackgroundCommand.CHECK_NEW, null);

            // Passing -1 redisplays the current song. Because updateArtwork reloads only when the
            // id differs from the last one loaded, this usually loads nothing.
            updateArtwork(-1, -1);

            if (SettingController.isDoNotDisturbSetting(this)) {
                Toast.makeText(this, R.string.msg_notice_disturb_on, Toast.LENGTH_LONG).show();
            }

            // The pending intent is handled once, after the rest of the resume work, and then
            // cleared.
            if(shouldHandleNewIntentOnResume) {
                shouldHandleNewIntentOnResume = false;
                handleIntent(newIntent);
                newIntent = null;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mSlideupPanel != null) {
            // The flag is true only if the panel is collapsed at start; a hidden or expanded panel
            // counts as not visible.
            mIsVisible = mSlideupPanel.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED;
        }
        if (mDrawerLayout != null) {
            // The keyboard-detecting layout listener and the Ken Burns animation are active only
            // between onStart and onStop.
            mDrawerLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);
            mImgBackgroundArtwork.resume();
        }
    }

    @Override
    protected void onStop() {
        if (mDrawerLayout != null) {
            // removeOnGlobalLayoutListener exists only from Jelly Bean on; older releases use the
            // deprecated removeGlobalOnLayoutListener.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mDrawerLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            } else {
                mDrawerLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            mImgBackgroundArtwork.pause();
        }
        mIsVisible = false;

        super.onStop();
    }

    public void onGlobalLayout() {
        // Runs on every layout pass, but only a change in keyboard state touches the panel: a
        // shown keyboard hides the bar, and a hidden one lets it return.
        boolean isShown = isSoftKeyboardShown(this, mDrawerLayout);
        if (mIsKeyboardVisible != isShown) {
            mIsKeyboardVisible = isShown;
            setBottomBarVisibility(!isShown);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is consumed by the first match in this order: close the left drawer, close the
        // right drawer, collapse an expanded panel, let the top content fragment handle it, pop
        // the content back stack. If none applies, or a fragment call throws
        // IllegalStateException, control falls through to the exit check.
        if (mDrawerLayout != null) {
            if (mDrawerLayout.isDrawerOpen(mLeftDrawer)) {
                mDrawerLayout.closeDrawer(mLeftDrawer);
                return;
            } else if (mDrawerLayout.isDrawerOpen(mRightDrawer)) {
                mDrawerLayout.closeDrawer(mRightDrawer);
                return;
            } else if (mSlideupPanel.getPanelState() != SlidingUpPanelLayout.PanelState.HIDDEN &&
                    mSlideupPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                mSlideupPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                return;
            } else {
                try {
                    FragmentHomeContent fragmentHomeContent = getFragmentContent();
                    if (fragmentHomeContent != null) {
                        FragmentBase topFragment = fragmentHomeContent.getTopContentFragment();
                        if(topFragment != null) {
                            if (topFragment.onBackPressed())
                                return;
                        }
                        if (fragmentHomeContent.popBackStack()) {
                            hideKeyboard();
                            return;
                        }
                    }
                } catch (IllegalStateException e) {
                }
            }
        }

        // Exiting takes two presses within 2000 ms. A press at t=10000 shows the toast and records
        // that time. A press at t=11500 is 1500 ms later, so super finishes the activity; a press
        // at t=12500 would show the toast again instead.
        if (System.currentTimeMillis() - mLastBackPressTime > 2000) {
            mLastBackPressTime = System.currentTimeMillis();
            Toast.makeText(this, R.string.msg_info_press_back_again, Toast.LENGTH_SHORT).show();
        } else {
            super.onBackPressed();
        }
    }

    public void onPanelSlide(View panel, float slideOffset) {
        // slideOffset runs from 0 for collapsed to 1 for expanded.
        updatePanelTransparency(slideOffset);
    }

    /**
     * Collapsing and expanding flip the shared visibility flag and the player fragment's hint in
     * opposite directions and log an event. Expanding also asks for microphone permission if
     * needed. Any other new state only reconfigures the buttons.
     */
    public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
        if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
            mIsVisible = true;

            updateArtwork(-1, -1);
            FragmentPlay fragmentPlay = getFragmentPlay();
            if (fragmentPlay != null)
                fragmentPlay.setUserVisibleHint(false);

            CommonUtils.setLogEvent(this, "home", "playscreen>collapse", null);
        } else if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
            mIsVisible = false;

            updateArtwork(-1, -1);
            CommonUtils.setLogEvent(this, "home", "playscreen>expand", null);
            FragmentPlay fragmentPlay = getFragmentPlay();
            if (fragmentPlay != null) {
                fragmentPlay.setUserVisibleHint(true);
            }

            showPermissionMessageIfNeed(getString(R.string.permission_microphone), Manifest.permission.RECORD_AUDIO);
        }

        configPanelButtonByRotation();
    }

    /**
     * A negative musicId means the current song should be redisplayed. For example, onSongChanged
     * with id 42 and album 7 stores both and loads the bar thumbnail and the large background. A
     * later updateArtwork(-1, -1) resolves to 42 and 7, and because 42 was the last id loaded,
     * nothing is loaded.
     */
    private void updateArtwork(long musicId, long albumId) {
        if (musicId < 0) {
            musicId = mCurrentSongId;
            albumId = mCurrentAlbumId;
        } else {
            mCurrentSongId = musicId;
            mCurrentAlbumId = albumId;
        }

        if (mCurrentBackgroundSongIdWhenVisible != musicId) {
            mCurrentBackgroundSongIdWhenVisible = musicId;
            // The small artwork goes to the bar thumbnail and the large artwork to the Ken Burns
            // background.
            ArtworkLoader.getInstance().load(musicId, albumId, ArtworkLoader.ArtworkSize.SMALL, false, false, 50, mISlideLayoutBarPhoto);
            ArtworkLoader.getInstance().load(musicId, albumId, ArtworkLoader.ArtworkSize.LARGE, false, true, 100, mImgBackgroundArtwork);
        }
    }

    /**
     * The endpoint offsets set fixed text sizes, colors and thumbnail visibility. Offsets in
     * between only blend the colors, so the text sizes keep the values from the last endpoint. The
     * controls then fade by 1 minus the offset: at offset 0.25 the buttons have alpha 0.75 and the
     * bar background (int)(255 * 0.75) = 191.
     */
    private void updatePanelTransparency(float slideOffset) {
        if (slideOffset == 1f) {
            mISlideLayoutBarPhoto.setVisibility(View.GONE);
            mTxtPaneTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);
            mTxtPaneArtist.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
            mTxtPaneTitle.setTextColor(getResources().getColor(R.color.player_font_title));
            mTxtPaneArtist.setTextColor(getResources().getColor(R.color.player_font_subtitle));
        } else if (slideOffset == 0f) {
            mISlideLayoutBarPhoto.setVisibility(View.VISIBLE);
            mTxtPaneTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17.0f);
            mTxtPaneArtist.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.0f);
            mTxtPaneTitle.setTextColor(getResources().getColor(R.color.bottom_panel_title));
            mTxtPaneArtist.setTextColor(getResources().getColor(R.color.bottom_panel_subtitle));
        } else {
            int blendedTitleColor = UIUtils.getBlendedColor(getResources().getColor(R.color.player_font_title), getResources().getColor(R.color.bottom_panel_title), slideOffset);
            int blendedSubTitleColor = UIUtils.getBlendedColor(getResources().getColor(R.color.player_font_subtitle), getResources().getColor(R.color.bottom_panel_subtitle), slideOffset);
            mTxtPaneTitle.setTextColor(blendedTitleColor);
            mTxtPaneArtist.setTextColor(blendedSubTitleColor);
        }

        float val = 1f - slideOffset;
        ViewCompat.setAlpha(mBtnPanePlayStop, val);
        ViewCompat.setAlpha(mBtnPanelPrev, val);
        ViewCompat.setAlpha(mBtnPanelNext, val);
        ViewCompat.setAlpha(mISlideLayoutBarPhoto, val);
        ViewCompat.setTranslationX(mISlideLayoutBarPhoto, -val);
        // Drawable alpha is an int from 0 to 255: the bar is opaque (255) when collapsed and fully
        // transparent (0) when expanded.
        mSlideLayoutBarView.getBackground().setAlpha((int) (255 * val));
    }

    public void onSongChanged(LocalMusic music) {
        mTxtPaneTitle.setText(music.getTitleWithUnknown());
        mTxtPaneArtist.setText(music.getArtistWithUnknown());
        // A TextView must be selected for a marquee ellipsis to scroll.
        mTxtPaneTitle.setSelected(true);
        updateArtwork(music.getId(), music.getAlbumId());
    }

    public void playStatusChanged(Constants.PlayStatus status) {
        // NOSONG hides the panel. Any other status lets the bar show collapsed, unless the
        // keyboard is up or the queue is empty. The pause icon appears only for PLAY; every other
        // status gets the play icon.
        if (status == Constants.PlayStatus.NOSONG) {
            setBottomBarVisibility(false);
        } else {
            setBottomBarVisibility(true);
            if (status == Constants.PlayStatus.PLAY)
                mBtnPanePlayStop.setImageResource(R.drawable.icon_av_pause_circle_main);
            else
                mBtnPanePlayStop.setImageResource(R.drawable.icon_av_play_circle_main);
        }
    }

    /**
     * Content Navigation functions
     * *
     */
    public FragmentBase getFragment(String tagName) {
        // Looks the tag up in the content fragment's stack; returns null if no content fragment
        // exists yet.
        FragmentHomeContent fragmentHomeContent = getFragmentContent();
        return fragmentHomeContent != null ? fragmentHomeContent.exists(tagName) : null;
    }

    public void addContentFragment(FragmentBase fragment, String tagName) {
        // New content collapses an expanded player so the content can be seen. An
        // IllegalStateException from the transaction is printed and swallowed, and the panel then
        // stays as it was.
        try {
            FragmentHomeContent fragmentHomeContent = getFragmentContent();
            if (fragmentHomeContent != null) {
                fragmentHomeContent.addContentFragment(fragment, tagName);
                collapseSlideUpLayout();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void showContentFragment(FragmentBase fragment, String tagName) {
        // Like addContentFragment, but it asks the content fragment to reuse an existing fragment
        // for the tag; the player is collapsed either way.
        FragmentHomeContent fragmentHomeContent = getFragmentContent();
        if (fragmentHomeContent != null) {
            fragmentHomeContent.showIfExist(fragment, tagName);
            collapseSlideUpLayout();
        }
    }

    public boolean showFragmentIfExist(String tagName) {
        FragmentHomeContent fragmentHomeContent = getFragmentContent();
        return fragmentHomeContent != null ? fragmentHomeContent.showIfExist(tagName) : false;
    }

    public void showBaseContentFragment() {
        FragmentHomeContent fragmentHomeContent = getFragmentContent();
        if (fragmentHomeContent != null) {
            fragmentHomeContent.showBaseFragment();
        }
    }

    public void closeTopContentFragment() {
        closeTopContentFragment(true);
    }

    public void closeTopContentFragment(boolean animate) {
        try {
            // The keyboard is hidden before the top fragment closes, so it does not stay up over
            // the screen underneath.
            hideKeyboard();
            FragmentHomeContent fragmentHomeContent = getFragmentContent();
            if (fragmentHomeContent != null) {
                fragmentHomeContent.closeTopContentFragment(animate);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void showLeftMenu() {
        // The drawer helpers rely on the views found in onContentViewCreated.
        mDrawerLayout.openDrawer(mLeftDrawer);
    }

    public void hideLeftMenu() {
        mDrawerLayout.closeDrawer(mLeftDrawer);
    }

    public void showRightMenu() {
        mDrawerLayout.openDrawer(mRightDrawer);
    }

    public void hideRightMenu() {
        mDrawerLayout.closeDrawer(mRightDrawer);
    }

    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    public void onDrawerOpened(View drawerView) {
        // Only the right drawer's queue fragment gets visibility hints; opening or closing the
        // left menu is ignored.
        if (drawerView.equals(mRightDrawer)) {
            FragmentQueue fragmentQueue = getFragmentQueue();
            if (fragmentQueue != null) {
                fragmentQueue.setUserVisibleHint(true);
            }
        }
    }

    public void onDrawerClosed(View drawerView) {
        if (drawerView.equals(mRightDrawer)) {
            FragmentQueue fragmentQueue = getFragmentQueue();
            if (fragmentQueue != null) {
                fragmentQueue.setUserVisibleHint(false);
            }
        }
    }

    public void onDrawerStateChanged(int newState) {
    }

    /**
     * The "MODE" extra is read as an index into HomeInitMode: FRIEND_MANAGE opens the friend
     * manager and FRIEND_PLAY the friends-playing list. kind "msg" opens a chat and kind "noti"
     * opens notifications. Any other kind, or no extras at all, does nothing.
     */
    private void handleIntent(Intent intent) {
        if (intent.getExtras() != null) {
            // getInt returns 0 when MODE is absent, so the first HomeInitMode constant is chosen;
            // an index past the enum throws ArrayIndexOutOfBoundsException.
            final NaviUtils.HomeInitMode mode = NaviUtils.HomeInitMode.values()[intent.getExtras().getInt("MODE")];
            if (mode == NaviUtils.HomeInitMode.FRIEND_MANAGE) {
                NaviUtils.showFriendManage(this);
            } else if (mode == NaviUtils.HomeInitMode.FRIEND_PLAY) {
                addContentFragment(FragmentHomeFriends.newInstance(), FragmentHomeContent.FRIEND_PLAY);
            }
            // kind is checked independently of MODE, so one intent can trigger both a mode action
            // and a chat or notification screen.
            String kind = intent.getExtras().getString("kind");
            if (kind != null) {
                if (kind.equals("msg")) {
                    // A message takes precedence over a room. A chat opens only for a message this
                    // user did not send; the user's own message does nothing. The room is
                    // confirmed through ChatRoomManager first, and because the callback may arrive
                    // after state is saved, it checks before showing.
                    ChatMessage chatMessage = intent.getExtras().getParcelable("data");
                    final ChatRoom chatRoom = intent.getExtras().getParcelable("CHATROOM");
                    if (chatMessage != null) {
                        if (!chatMessage.isMine()) {
                            ChatRoomManager.getInstance().confirmChatRoomExist(chatMessage, new ChatRoomManager.OnChatRoomLoadListener() {
                                @Override
                                public void onChatRoomLoaded(ChatRoom chatRoom) {
                                    if (!isSavedInstanceState()) {
                                        showChat(chatRoom);
                                    }
                                }
                            });
                        }
                    } else if (chatRoom != null) {
                        ChatRoomManager.getInstance().confirmChatRoomExist(chatRoom, new ChatRoomManager.OnChatRoomLoadListener() {
                            @Override
                            public void onChatRoomLoaded(ChatRoom chatRoom) {
                                if (!isSavedInstanceState()) {
                                    showChat(chatRoom);
                                }
                            }
                        });
                    }
                } else if (kind.equals("noti")) {
                    NaviUtils.showNotification(this);
                }
            }
        }
    }

    private void showChat(ChatRoom chatRoom) {
        // Checked again here because showChat is reached from asynchronous callbacks, and
        // navigating after state is saved would fail.
        if (!isSavedInstanceState()) {
            NaviUtils.showChat(this, chatRoom);
        }
    }

    private boolean isSoftKeyboardShown(Activity activity, View containerView) {
        // The keyboard counts as shown when the decor view is taller than the drawer layout by
        // more than UIUtils.getPixelSize(this, 150); a resized window shrinks the container while
        // the decor view keeps its height.
        int decorViewHeight = activity.getWindow().getDecorView().getHeight();
        int pagerHeight = containerView.getHeight();
        return (decorViewHeight - pagerHeight) > UIUtils.getPixelSize(this, 150);
    }


    private void setBottomBarVisibility(boolean val) {
        // An empty play queue always hides the panel, whatever val is. False hides a visible
        // panel. True reveals a hidden panel as collapsed, but only when the keyboard is down, so
        // an expanded panel is never forced to collapse here.
        if (MusicUtils.getQueue().length == 0) {
            mSlideupPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        } else if (!val) {
            if (mSlideupPanel.getPanelState() != SlidingUpPanelLayout.PanelState.HIDDEN) {
                mSlideupPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
            }
        } else {
            if (!mIsKeyboardVisible && mSlideupPanel.getPanelState() == SlidingUpPanelLayout.PanelState.HIDDEN) {
                mSlideupPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        }
    }

    public void collapseSlideUpLayout() {
        // Only an expanded panel is collapsed; a hidden panel stays hidden.
        if (mSlideupPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            mSlideupPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
    }

    public boolean isSlideUpLayoutExpanded() {
        return mSlideupPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED;
    }

    private void configPanelButtonByRotation() {
        // In the collapsed bar, prev and next show only in landscape or on tablets, while
        // play/pause always shows. When expanded, all three are hidden. The null check covers
        // calls made before the views are found.
        if (mBtnPanelNext != null) {
            if (!isSlideUpLayoutExpanded()) {
                if (UIUtils.isScreenLandscape(this) || UIUtils.isTablet(this)) {
                    mBtnPanelNext.setVisibility(View.VISIBLE);
                    mBtnPanelPrev.setVisibility(View.VISIBLE);
                } else {
                    mBtnPanelNext.setVisibility(View.GONE);
                    mBtnPanelPrev.setVisibility(View.GONE);
                }
                mBtnPanePlayStop.setVisibility(View.VISIBLE);
            } else {
                mBtnPanelNext.setVisibility(View.GONE);
                mBtnPanelPrev.setVisibility(View.GONE);
                mBtnPanePlayStop.setVisibility(View.GONE);
            }
        }
        setRemoteSongInfoVisibility();
    }

    public void setRemoteSongInfoVisibility() {
        // These buttons appear only while the panel is expanded: register when no remote info
        // exists, like and comment when it does, never both groups.
        boolean hasRemoteSong = mRemoteSongInfo != null;
        mBtnRegisterSong.setVisibility(!hasRemoteSong && isSlideUpLayoutExpanded() ? View.VISIBLE : View.GONE);
        mBtnLike.setVisibility(hasRemoteSong && isSlideUpLayoutExpanded() ? View.VISIBLE : View.GONE);
        mBtnCommentCnt.setVisibility(hasRemoteSong && isSlideUpLayoutExpanded() ? View.VISIBLE : View.GONE);
    }

    public void setRemoteSongInfoVisibility(boolean val) {
        // This overload ignores mRemoteSongInfo and shows all three buttons together when val is
        // true and the panel is expanded.
        mBtnRegisterSong.setVisibility(val && isSlideUpLayoutExpanded() ? View.VISIBLE : View.GONE);
        mBtnLike.setVisibility(val && isSlideUpLayoutExpanded() ? View.VISIBLE : View.GONE);
        mBtnCommentCnt.setVisibility(val && isSlideUpLayoutExpanded() ? View.VISIBLE : View.GONE);
    }

    public void updateRemoteSongInfo(RemoteSongInfo remoteSongInfo) {
        // Non-null info updates the comment and like counts and tints the like icon by the liked
        // flag. Null leaves the text as it was, but the visibility call below hides like and
        // comment.
        if (remoteSongInfo != null) {
            mBtnCommentCnt.setText(String.valueOf(remoteSongInfo.getCommentCnt()));
            mBtnLike.setCompoundDrawablesWithIntrinsicBounds(UIUtils.getTintedDrawable(this, R.drawable.btn_player_like_normal, remoteSongInfo.isLiked() ? R.color.heyPrimary : R.color.white), null, null, null);
            mBtnLike.setText(String.valueOf(remoteSongInfo.getLikeCnt()));
        }
        mRemoteSongInfo = remoteSongInfo;
        setRemoteSongInfoVisibility();
    }

    private void showMusicInfo() {
        if (mRemoteSongInfo != null) {
            CommonUtils.setLogEvent(this, "playscreen", "show music info", "");
            NaviUtils.showMusicInfo(this, mRemoteSongInfo.getRemoteSongId(), 0);
        }
    }

    /**
     * Fragment GETters
     * *
     */
    private FragmentQueue getFragmentQueue() {
        // Each getter casts whatever fragment sits in its container and returns null when none is
        // there yet, such as before the commit in onContentViewCreated has executed.
        return (FragmentQueue) getSupportFragmentManager().findFragmentById(R.id.right_drawer);
    }

    private FragmentPlay getFragmentPlay() {
        return (FragmentPlay) getSupportFragmentManager().findFragmentById(R.id.player_holder);
    }

    private FragmentHomeContent getFragmentContent() {
        return (FragmentHomeContent) getSupportFragmentManager().findFragmentById(R.id.homeContentContainer);
    }

    /**
     * Service functions
     * *
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName classname, IBinder obj) {
            // The interface is stored before initView runs, so onResume's retry condition sees a
            // connected service.
            mService = IMediaPlaybackService.Stub.asInterface(obj);
            initView();
        }

        public void onServiceDisconnected(ComponentName classname) {
            // Disconnecting only clears the interface. The listeners stay wired, and onResume does
            // not retry a failed initView until the service reconnects.
            mService = null;
        }
    };

    @Override
    public void onMetaTagUpdateResult(LocalMusic song, boolean success) {
        // Artwork reloads only after a successful tag update for the song on display. Resetting
        // the ids to -1 gets past updateArtwork's same-id check so the images load again.
        if (success && mCurrentBackgroundSongIdWhenVisible == song.getId()) {
            mCurrentBackgroundSongIdWhenVisible = -1;
            mCurrentBackgroundSongIdWhenInVisible = -1;
            updateArtwork(song.getId(), song.getAlbumId());
        }
    }

    /**
     * 백그라운드 스레드에서 20초 동안 대기하는 메소드
     */
    void startAsyncTask() {
        (new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                SystemClock.sleep(20000);
                return null;
            }
        }).execute();
    }
}
