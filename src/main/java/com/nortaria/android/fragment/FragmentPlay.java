/*
 * Drives the music playback screen: it mirrors the playback service's queue as a swipeable pager
 * of songs, loads full details for the shown song, and then asks for its registered-song info,
 * which it hands to HomeActivity. Service broadcasts for play state, track metadata, queue and
 * like or comment counts drive the refresh methods, while a page swipe moves the service's queue
 * position only after a one-second pause. Progress appears as a 0–360 degree dial in portrait or a
 * timeline seek bar in landscape, and user drags on either become a seek in onProgressBarChanged.
 * Play status and song changes go to a set PlayStatusListener, or else to HomeActivity. Setup runs
 * in onContentViewCreated, and most methods do nothing until MusicUtils.sService is bound.
 */
package com.nortaria.android.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatSeekBar;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nortaria.android.Constants;
import com.nortaria.android.R;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.adapters.FragmentPlayViewPagerAdapter;
import com.nortaria.android.controller.chat.share.MusicShareController;
import com.nortaria.android.controller.music.CurrentMusicUpdateController;
import com.nortaria.android.controller.music.LocalMusicInfoController;
import com.nortaria.android.controller.music.MetaDataUpdateController;
import com.nortaria.android.controller.music.RegisteredMusicInfoController;
import com.nortaria.android.controller.music.VisualizerController;
import com.nortaria.android.controller.musicutils.MediaPlaybackService;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.controller.popupmenu.PopupmenuPlayer;
import com.nortaria.android.fragment.base.FragmentBase;
import com.nortaria.android.fragment.friendmanage.FragmentFriendSelector;
import com.nortaria.android.lib.transformer.CarouselPageTransformer;
import com.nortaria.android.models.Friend;
import com.nortaria.android.models.LocalMusic;
import com.nortaria.android.models.RemoteSongInfo;
import com.nortaria.android.models.chat.ChatRoom;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.LogUtils;
import com.nortaria.android.utils.NaviUtils;
import com.nortaria.android.utils.PreferenceUtils;
import com.nortaria.android.widget.AudioVisualizerView;
import com.nortaria.android.widget.CircleProgress;
import com.nortaria.android.widget.playback.PlayNextButton;
import com.nortaria.android.widget.playback.PlayPreviousButton;
import com.nortaria.android.widget.playback.PlayTimelineView;
import com.nortaria.android.widget.playback.ShuffleButton;
import com.nortaria.android.widget.playback.TogglePlayButton;
import com.nortaria.library.utils.UIUtils;

/**
 * Music Playback Fragment
 * 
 */
@SuppressLint("InflateParams")
public class FragmentPlay extends FragmentBase implements ViewPager.OnPageChangeListener,
		LocalMusicInfoController.OnLocalMusicLoadListener, RegisteredMusicInfoController.OnRemoteMusicInfoListener,
		CircleProgress.CircleProgressListener, FragmentFriendSelector.OnFriendSelectListener,
		MetaDataUpdateController.OnMetaTagUpdateListener {

	/**
	 * Holds one page per queue entry, so a page index is also a queue position and an index into
	 * songs.
	 */
	private ViewPager viewPager;
	private CircleProgress mCircleProgress;
	private Animation progressExpandAnim;
	private TogglePlayButton mBtnTogglePlay;
	private PlayNextButton mBtnPlayNext;
	private PlayPreviousButton mBtnPlayPrev;
	private ImageButton btnList, btnMenu, btnRepeat, btnFavorite, btnShareMusic;
	private ShuffleButton btnShuffle;
	private AudioVisualizerView mVisualizerView;
	private TextView txtLyrics;
	private AppCompatImageButton mBtnLyrics;
	/**
	 * Lyrics mode, stored under the preference key "displaylyrics"; it takes effect only when the
	 * current song has lyrics.
	 */
	private boolean mDisplayLyrics = false;
	private FragmentPlayViewPagerAdapter pagerAdapter;
	/**
	 * True while the pager sits between two pages (offset not zero), as set in onPageScrolled.
	 */
	private boolean viewPagerIsScrolling = false;
	/**
	 * At most one of each runnable is pending; a new scroll or page selection cancels and replaces
	 * it, so only the last one runs.
	 */
	private Runnable progressResumeRunnable = null, runnableLoadSong = null;
	/**
	 * Audio ids of the queue in page order; onPageSelected reads songs[position].
	 */
	private long[] songs;
	/**
	 * -1 means no recorded display position; updateQueueInfo resets it, and updateTrackInfo's
	 * paused branch is taken only when it is not -1.
	 */
	private int currentDisplayQueuePosition = -1;
	/**
	 * Set only in onMusicInfoLoaded, so it stays null until the first song info arrives; most
	 * handlers check it for null.
	 */
	private LocalMusic currentMusic;
	/**
	 * Bound to the looper of the thread that constructs the fragment; every delayed progress,
	 * resume and queue task runs there.
	 */
	private Handler mHandler = new Handler();
	private VisualizerController mVisualizerController;
	private LocalMusicInfoController mLocalMusicInfoController;
	private RegisteredMusicInfoController mRemoteMusicInfoController;
	private RemoteSongInfo mRemoteSongInfo;
	/**
	 * Request code passed to the music register screen and matched in onActivityResult.
	 */
	private static final int RESULT_MUSIC_REGISTER = 1001;
    private LinearLayout mContentLayoutWrapper;
    private FrameLayout mCenterContent;
    private RelativeLayout mButtonWrapper;
    private PlayTimelineView mTimelineView;
    private View mSeparatorView;

	/**
	 * Callbacks for a host that wants play status, song and artwork changes itself instead of
	 * HomeActivity.
	 */
	public interface PlayStatusListener {
		void playStatusChanged(Constants.PlayStatus status);

		void onSongChanged(LocalMusic song);

		void onArtworkUpdated(LocalMusic song);
	}

	/**
	 * Set by a host other than HomeActivity; null sends play status and song changes to HomeActivity.
	 */
	private PlayStatusListener mPlayStatusListener;

	/**
	 * Passing null sends notifications back to HomeActivity.
	 */
	public void setPlayStatusListener(PlayStatusListener listener) {
		mPlayStatusListener = listener;
	}

	/**
	 * Routes a status to the listener if one is set, otherwise to HomeActivity; the same rule
	 * applies to notifySongChanged.
	 */
	private void notifyPlayStatusChanged(Constants.PlayStatus status) {
		if (mPlayStatusListener != null) {
			mPlayStatusListener.playStatusChanged(status);
		} else {
			getHomeActivity().playStatusChanged(status);
		}
	}

	private void notifySongChanged(LocalMusic song) {
		if (mPlayStatusListener != null) {
			mPlayStatusListener.onSongChanged(song);
		} else {
			getHomeActivity().onSongChanged(song);
		}
	}

	/**
	 * Whether a host last showed the player (its user-visible hint), for callers outside it.
	 */
	public static boolean isVisible = false;

	/**
	 * The static flag is shared by every instance, so the last call from any host decides its
	 * value.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		isVisible = isVisibleToUser;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FULL info level, with this fragment receiving the loaded song in onMusicInfoLoaded.
		mLocalMusicInfoController = new LocalMusicInfoController(
				LocalMusicInfoController.InfoLevel.FULL, this);
		mRemoteMusicInfoController = new RegisteredMusicInfoController(this);
		// Loaded once and replayed when a drag ends; the animation played at drag start is loaded
		// fresh each time in onPageScrollStateChanged.
		progressExpandAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.playprogress_shrink);
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Re-lays out the views for the new orientation and asks the adapter to redraw its pages.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setLayoutForOrientation();
		if (pagerAdapter != null) {
			pagerAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Restores the carousel transform, turns the visualizer on only if music is playing, and
	 * restarts progress polling; it does nothing before the content view exists.
	 */
	@Override
	protected void onBecomeActive() {
		super.onBecomeActive();
		LogUtils.log("timelineView:onBecomeActive");
		if (mIsContentViewCreated) {
			viewPager.setPageTransformer(true, new CarouselPageTransformer());
			setVisualizerEnabled(MusicUtils.isPlaying());
			updateProgress(-1);
		}
	}

	/**
	 * Mirror of onBecomeActive: removes the transform and stops the visualizer and both progress
	 * views.
	 */
	@Override
	protected void onBecomeInActive() {
		super.onBecomeInActive();
		LogUtils.log("timelineView:onBecomeInActive");
		if (mIsContentViewCreated) {
			viewPager.setPageTransformer(false, null);
			setVisualizerEnabled(false);
			mTimelineView.stop();
			mCircleProgress.stop();
		}
	}

	@Override
	protected int onGetContentLayout() {
		return R.layout.fragment_play;
	}

	/**
	 * Order matters: the lyrics preference is read before updateLyricsView, and the adapter is
	 * created before initView, whose queue update fills it.
	 */
	@Override
	protected void onContentViewCreated() {
		super.onContentViewCreated();
		mDisplayLyrics = PreferenceUtils.get(getActivity(), "displaylyrics", false);

		mCenterContent = (FrameLayout) getView().findViewById(R.id.centerContent);
		mBtnTogglePlay = (TogglePlayButton) getView().findViewById(R.id.btnPlayStop);
		mBtnPlayNext = (PlayNextButton) getView().findViewById(R.id.btnNext);
		mBtnPlayPrev = (PlayPreviousButton) getView().findViewById(R.id.btnPrev);
		btnList = (ImageButton) getView().findViewById(R.id.btnAvList);
		btnMenu = (ImageButton) getView().findViewById(R.id.btnMenu);
		btnShareMusic = (ImageButton) getView().findViewById(R.id.btnShareMusic);
		btnShuffle = (ShuffleButton) getView().findViewById(R.id.btnShuffle);
		btnRepeat = (ImageButton) getView().findViewById(R.id.btnRepeat);
		mCircleProgress = (CircleProgress) getView().findViewById(R.id.progress);
		txtLyrics = (TextView) getView().findViewById(R.id.txtLyrics);
		btnFavorite = (ImageButton) getView().findViewById(R.id.btnFavorite);
		mVisualizerView = (AudioVisualizerView) getView().findViewById(R.id.visualizer);
        mContentLayoutWrapper = (LinearLayout) getView().findViewById(R.id.contentLayoutWrapper);
        mButtonWrapper = (RelativeLayout) getView().findViewById(R.id.buttonWrapper);
        mTimelineView = (PlayTimelineView) getView().findViewById(R.id.timeLineView);
        mSeparatorView = getView().findViewById(R.id.separator);
		mBtnLyrics = (AppCompatImageButton) getView().findViewById(R.id.btnLyrics);

		// Lets long lyrics scroll inside the TextView; updateLyricsView scrolls it back to the
		// top.
		txtLyrics.setMovementMethod(new ScrollingMovementMethod());

		btnList.setOnClickListener(clickListener);
		btnMenu.setOnClickListener(clickListener);
		btnShareMusic.setOnClickListener(clickListener);
		btnRepeat.setOnClickListener(clickListener);
		btnFavorite.setOnClickListener(clickListener);
		mBtnLyrics.setOnClickListener(clickListener);

		viewPager = (ViewPager) getView().findViewById(R.id.viewPager);
		viewPager.addOnPageChangeListener(this);
		pagerAdapter = new FragmentPlayViewPagerAdapter(getActivity());
		viewPager.setAdapter(pagerAdapter);
		viewPager.setPageTransformer(true, new CarouselPageTransformer());

		mCircleProgress.setListener(this);
		mVisualizerController = new VisualizerController(mVisualizerView);


		updateLyricsView();

        // The fromUser flag separates a drag from setAutoProgress updates, so only user drags lead
        // to a seek.
        mTimelineView.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                onProgressBarChanged(seekBar, seekBar.getProgress(), fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

		initView();
		setLayoutForOrientation();
		// Registers for tag edit results, which arrive in onMetaTagUpdateResult.
		MetaDataUpdateController.getInstance().addListener(this);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Removes this fragment as the listener of the local info controller once it is detached.
		mLocalMusicInfoController.setListener(null);
	}

	/**
	 * The dial reports progress in degrees from 0 to 360, which onProgressBarChanged turns into a
	 * position.
	 */
	@Override
	public void onProgressChanged(int progress, boolean bytouch) {
		onProgressBarChanged(mCircleProgress, progress, bytouch);
	}

	/**
	 * Init View
	 */
	private void initView() {
		// With no music loaded, it opens every device song at index 0 and shows the first one, or
		// reports NOSONG for an empty library; both paths return early. With music loaded, a
		// playing service is read by updateTrackInfo(-1), a paused one by its audio id, and then
		// the queue pages are rebuilt.
		if (MusicUtils.sService != null) {
            try {
                setShuffleButtonImage();
                setRepeatButtonImage();
                updateProgress(-1);
                if (!MusicUtils.isMusicLoaded()) {
                    songs = MusicUtils.getAllSongs(getActivity());
                    if (songs != null && songs.length > 0) {
                        MusicUtils.sService.open(songs, 0);
                        updateTrackInfo(songs[0]);
                        return;
                    } else {
                        notifyPlayStatusChanged(Constants.PlayStatus.NOSONG);
                        return;
                    }
                } else {
                    if (MusicUtils.sService.isPlaying()) {
                        updateTrackInfo(-1);
                    } else {
                        updateTrackInfo(MusicUtils.sService.getAudioId());
                    }
                    updateQueueInfo();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // Sends the last known remote info to HomeActivity again; it is null until a load
            // succeeds.
            setRemoteSongInfo(mRemoteSongInfo);
		}
	}

	/**
	 * Update Current Queue Info
	 */
	private void updateQueueInfo() {
		// Re-reads the queue into the adapter and jumps without animation to the service's
		// position; a page change there reaches onPageSelected, which loads that song's info.
		if (MusicUtils.sService != null) {
			try {
				currentDisplayQueuePosition = -1;
				songs = MusicUtils.sService.getQueue();
				pagerAdapter.setItems(songs);
				pagerAdapter.notifyDataSetChanged();
				// With an empty queue the pager keeps its current item.
				if (songs.length > 0) {
					viewPager.setCurrentItem(MusicUtils.sService.getQueuePosition(), false);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Update Music Info
	 */
	private void updateTrackInfo(long audioId) {
		// A negative id means the service is asked for the current track; a non-negative id is
		// loaded directly unless it is already shown.
		if (audioId < 0) {
			if (MusicUtils.sService == null) {
				if (songs != null && songs.length > 0) {

				}
			} else {
				try {

					// A null path means nothing is open, and then nothing is updated.
					String path = MusicUtils.sService.getPath();
					if (path != null) {
						// When paused with a recorded display position, the pager keeps that
						// position instead of following the service.
						if (MusicUtils.sService.isPlaying() == false
								&& currentDisplayQueuePosition != -1) {
							
							if (currentMusic == null || currentMusic.getId() != audioId) {
								mLocalMusicInfoController.load(audioId);
							}
							if (viewPager.getCurrentItem() != currentDisplayQueuePosition) {
								viewPager.setCurrentItem(currentDisplayQueuePosition, false);
							}

						} else {
							// Follows the service: it moves the pager to the service's queue
							// position, redraws the pages, and loads info only when the playing id
							// differs from the shown song.
							long songid = MusicUtils.sService.getAudioId();
							if (viewPager.getCurrentItem() != MusicUtils.sService.getQueuePosition()) {
								viewPager.setCurrentItem(MusicUtils.sService.getQueuePosition(), false);
								pagerAdapter.notifyDataSetChanged();
							}
							if (currentMusic == null || currentMusic.getId() != songid) {
								mLocalMusicInfoController.load(songid);
							}
						}
					}
				} catch (RemoteException e) {
					// A failed service call is shown to the user as a toast.
					Toast.makeText(getActivity(), R.string.msg_unknown_error, Toast.LENGTH_LONG).show();
				}
			}
		} else {
			if (currentMusic == null || currentMusic.getId() != audioId) {
				loadLocalSongInfo(audioId);
			}
		}
	}

	/**
	 * Lyrics appear only when both lyrics mode is on and the song has lyrics. For example, with
	 * mode on and a song without lyrics, the button is hidden, the pager shows and the lyrics text
	 * is hidden. The dial is also hidden in landscape regardless of lyrics.
	 */
	private void updateLyricsView() {
		boolean isVisible = (currentMusic != null && currentMusic.hasLyrics()) ? true : false;
		mBtnLyrics.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		// The button is tinted with the primary color while lyrics mode is on and white while it
		// is off.
		mBtnLyrics.setImageDrawable(UIUtils.getTintedDrawable(getContext(), R.drawable.ic_closed_caption_white_36dp,  mDisplayLyrics ? R.color.heyPrimary : R.color.white));
		viewPager.setVisibility(isVisible && mDisplayLyrics ? View.GONE : View.VISIBLE);
		txtLyrics.setVisibility(isVisible && mDisplayLyrics ? View.VISIBLE : View.GONE);
		txtLyrics.setText(isVisible && mDisplayLyrics ? currentMusic.getLyrics() : "");
		mCircleProgress.setVisibility((mDisplayLyrics && isVisible) || UIUtils.isScreenLandscape(getContext()) ? View.GONE : View.VISIBLE);
		if (mDisplayLyrics && currentMusic != null && currentMusic.hasLyrics()) {
			txtLyrics.scrollTo(0, 0);
		}
	}

	/**
	 * The tag records the dial's state, "1" for expanded and "0" or null for shrunk, so repeated
	 * state callbacks don't replay an animation. For example, a drag sets "1" and expands it;
	 * settling sets "0" and shrinks it; the idle state that follows finds "0" and does nothing.
	 */
	@Override
	public void onPageScrollStateChanged(int state) {
		if (state == ViewPager.SCROLL_STATE_DRAGGING
				&& (mCircleProgress.getTag() == null || mCircleProgress
						.getTag().equals("0"))) {
			mCircleProgress.setTag("1");
			mCircleProgress
					.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.playprogress_expand));
		} else if ((state == ViewPager.SCROLL_STATE_SETTLING || state == ViewPager.SCROLL_STATE_IDLE)
				&& mCircleProgress.getTag() != null
				&& mCircleProgress.getTag().equals("1")) {
			mCircleProgress.setTag("0");
			mCircleProgress.startAnimation(progressExpandAnim);
		}

	}

	/**
	 * Pauses the dial while the pager is between pages. Each callback at rest replaces the pending
	 * resume, so the dial resumes 900 ms after the last one.
	 */
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		viewPagerIsScrolling = (positionOffset != 0);
		if (viewPagerIsScrolling) {
			mCircleProgress.pause();
		} else {
			if (progressResumeRunnable != null) {
				mHandler.removeCallbacks(progressResumeRunnable);
				progressResumeRunnable = null;
			}
			progressResumeRunnable = new Runnable() {
				@Override
				public void run() {
					mCircleProgress.resume();
				}
			};
			mHandler.postDelayed(progressResumeRunnable, 900);
		}

	}

	/**
	 * Song info loads at once so the page shows its details, but the service moves to the new
	 * queue position only 1000 ms after the last selection. A fast swipe across several pages
	 * therefore switches tracks once. The runnable reads the pager's item at run time and keeps
	 * the current playing state.
	 */
	@Override
	public void onPageSelected(int position) {
		loadLocalSongInfo(songs[position]);
		if (runnableLoadSong != null) {
			mHandler.removeCallbacks(runnableLoadSong);
			runnableLoadSong = null;
		}
		runnableLoadSong = new Runnable() {
			@Override
			public void run() {
				MusicUtils.setQueuePosition(viewPager.getCurrentItem(), MusicUtils.isPlaying());
			}
		};
		mHandler.postDelayed(runnableLoadSong, 1000);

	}

	/**
	 * Update The Ui according to Play Status
	 */
	private void updatePlayStateUI() {
		// PAUSE is reported only when the queue is not empty. Passing 0 to updateProgress resets
		// the progress views rather than polling them.
		if (MusicUtils.sService != null) {
			if (MusicUtils.isPlaying()) {
				notifyPlayStatusChanged(Constants.PlayStatus.PLAY);
				updateProgress(-1);
			} else {
				if (MusicUtils.getQueue().length > 0) {
					notifyPlayStatusChanged(Constants.PlayStatus.PAUSE);
				}
				updateProgress(0);
			}
			setVisualizerEnabled(MusicUtils.isPlaying());
			mBtnTogglePlay.updateButtonImage();
            setShuffleButtonImage();
		}
	}

	/**
	 * Change Favorite Button Image
	 */
	private void setFavoriteButtonImage() {
		if (currentMusic != null) {
			btnFavorite.setImageDrawable(UIUtils.getTintedDrawable(getContext(),
					R.drawable.btn_player_favorite_off_normal,
					currentMusic.isFavorite() ? R.color.heyPrimary : R.color.white));
		}
	}

	/**
	 * Change Shuffle Button Image
	 */
	private void setShuffleButtonImage() {
        btnShuffle.updateShuffleState();
	}

	/**
	 * Cycle Repeat Mode: none -> all -> current -> none
	 */
	private void cycleRepeat() {
		// Without a bound service the repeat mode is left unchanged.
		if (MusicUtils.sService == null) {
			return;
		}
		try {
			int mode = MusicUtils.sService.getRepeatMode();
			// Cycles none, all, current and back to none; an unknown mode goes to none.
			if (mode == MediaPlaybackService.REPEAT_NONE) {
				MusicUtils.sService.setRepeatMode(MediaPlaybackService.REPEAT_ALL);
			} else if (mode == MediaPlaybackService.REPEAT_ALL) {
				MusicUtils.sService.setRepeatMode(MediaPlaybackService.REPEAT_CURRENT);
				// Entering repeat-current turns shuffle off and refreshes the shuffle button to
				// match.
				if (MusicUtils.sService.getShuffleMode() != MediaPlaybackService.SHUFFLE_NONE) {
					MusicUtils.sService.setShuffleMode(MediaPlaybackService.SHUFFLE_NONE);
					setShuffleButtonImage();
				}
			} else {
				MusicUtils.sService.setRepeatMode(MediaPlaybackService.REPEAT_NONE);
			}
			setRepeatButtonImage();
		} catch (RemoteException ex) {
		}
	}

	/**
	 * Repeat-none and any unknown mode both show the none image.
	 */
	private void setRepeatButtonImage() {
		if (MusicUtils.sService == null) {
			return;
		}
		try {
			switch (MusicUtils.sService.getRepeatMode()) {
			case MediaPlaybackService.REPEAT_ALL:
				btnRepeat.setImageResource(R.drawable.btn_player_repeat_all);
				break;
			case MediaPlaybackService.REPEAT_CURRENT:
				btnRepeat.setImageResource(R.drawable.btn_player_repeat_current);
				break;
			default:
				btnRepeat.setImageResource(R.drawable.btn_player_repeat_none);
				break;
			}
		} catch (RemoteException ex) {
		}
	}

	/**
	 * Toggle Favorite Button
	 */
	private void toggleFavorite() {
		// Does nothing until a song has loaded.
		if (currentMusic != null) {
			currentMusic.toggleFavorite(getActivity());
			setFavoriteButtonImage();
		}
	}

	/**
	 * Actions this fragment receives through onBroadcastReceived.
	 */
	@Override
	protected String[] onSetBroadCastListener() {
		return new String[] { "com.nortaria.android.music.playstatechanged",
				"com.nortaria.android.music.metachanged", "com.nortaria.android.music.queuechanged",
				"com.nortaria.android.music.like.cnt.updated",
				"com.nortaria.android.music.comment.cnt.added"
		};
	}

	@Override
	protected void onBroadcastReceived(String action, Bundle intent) {
		LogUtils.log("updateShuffleState:" + action);
		if (action.equals("com.nortaria.android.music.queuechanged")) {
			updateQueueInfo();
            setShuffleButtonImage();
		} else if (action.equals("com.nortaria.android.music.playstatechanged")) {
			updatePlayStateUI();
		} else if (action.equals("com.nortaria.android.music.metachanged")) {
			// Metadata changes re-read the current track from the service before the play state UI
			// is updated.
			updateTrackInfo(-1);
			updatePlayStateUI();
		} else if (action.equals("com.nortaria.android.music.like.cnt.updated")) {
			// The "ID" extra is compared with the registered song id, not the local id; a missing
			// extra gives -1.
			long songid = intent.getLong("ID", -1);
			if (currentMusic != null && songid == currentMusic.getRegisteredSongId()) {
				mRemoteMusicInfoController.load(currentMusic);
			}
		} else if (action.equals("com.nortaria.android.music.comment.cnt.added")) {
			long songid = intent.getLong("ID", -1);
			if (currentMusic != null && songid == currentMusic.getRegisteredSongId()) {
				mRemoteMusicInfoController.load(currentMusic);
			}
		}
		// The base class handles the action after this fragment's own updates.
		super.onBroadcastReceived(action, intent);
	}

	@Override
	public void onMetaTagUpdateResult(LocalMusic localMusic, boolean success) {
		// Acts only on a successful edit of the shown song: it reloads that song's info and
		// redraws the pages.
		if (isAdded() && success && currentMusic != null && localMusic.getId() == currentMusic.getId()) {
			loadLocalSongInfo(currentMusic.getId());
			pagerAdapter.notifyDataSetChanged();
			// The edit may have replaced the artwork, which a listening host draws again.
			if (mPlayStatusListener != null) {
				mPlayStatusListener.onArtworkUpdated(currentMusic);
			}
		}
	}

	/**
	 * Click Listener
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Every button is ignored while the playback service is not bound.
			if (MusicUtils.sService != null) {
				if (v.equals(btnList)) { // SHOW QUEUE LIST
					CommonUtils.setLogEvent(getActivity(), "playscreen", "queuelist", "");
					// Opening the queue list needs the host activity to be a HomeActivity because
					// of this cast.
					NaviUtils.showQueue((HomeActivity) getActivity());
				} else if (v.equals(btnMenu)) { // SHOW MENU
					CommonUtils.setLogEvent(getActivity(), "playscreen", "songmenu", "");
					if (currentMusic != null) {
						new PopupmenuPlayer(FragmentPlay.this, v, currentMusic.getTitle(), currentMusic.getArtist(), new PopupmenuPlayer.OnSongDeleteListener() {
								@Override
								public void onDeleted() {
									
								}
						}).show(currentMusic);
					}
				} else if (v.equals(btnShareMusic)) { // SHARE THIS SONG
					CommonUtils.setLogEvent(getActivity(), "playscreen", "sharemusic", "");
					if (currentMusic != null) {
						// The chosen friend, or null for sharing through other apps, comes back in
						// onFriendSelected.
						NaviUtils.showFriendSelector(getSupportActivity(), FragmentFriendSelector.FriendSelectMode.SHARE, currentMusic.getId(), FragmentPlay.this);
					}
				} else if (v.equals(btnRepeat)) { // REPEAT
					CommonUtils.setLogEvent(getActivity(), "playscreen", "repeat", "");
					cycleRepeat();
				} else if (v.equals(btnFavorite)) { // FAVORITES
					CommonUtils.setLogEvent(getActivity(), "playscreen", "favorite", "");
					toggleFavorite();
				} else if (v.equals(mBtnLyrics)) { // Lyrics
					CommonUtils.setLogEvent(getActivity(), "playscreen", "lyrics", "");
                    // The preference gets the opposite of the current mode before the field flips,
                    // so both keep the same value.
                    if (mDisplayLyrics) {
                        PreferenceUtils.set(getActivity(), "displaylyrics", false);
                    } else {
                        PreferenceUtils.set(getActivity(), "displaylyrics", true);
                    }
					mDisplayLyrics = !mDisplayLyrics;
					updateLyricsView();
				}
			}
		}
	};

	private void loadLocalSongInfo(long songid) {
		mLocalMusicInfoController.load(songid);
	}

	@Override
	public void onMusicInfoLoaded(LocalMusic info) {
		currentMusic = info;
		if (isAdded()) {
			notifySongChanged(currentMusic);
			setFavoriteButtonImage();
			updateLyricsView();
            // Sets the timeline's range to the song's duration, in the same units the seek bar
            // later passes to seek.
            mTimelineView.setMax(currentMusic.getDuration());
            mRemoteMusicInfoController.load(currentMusic);
		}
	}

	/**
	 * Enable and Disable Viusalizer
	 */
	public void setVisualizerEnabled(boolean flag) {
		// The controller is null until the content view exists, and then the call does nothing.
		if (mVisualizerController != null) {
			if (flag) {
				mVisualizerController.enable(mVisualizerView);
			} else {
				mVisualizerController.disable();
				mVisualizerView.stop();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The SONG_ID and REMOTE_SONG_ID extras default to -1. For the shown song it records the
		// registered id, pushes a playback update if playing, and reloads remote info. For another
		// song it flushes that song's cached info instead. A non-OK result clears the remote info.
		if (requestCode == RESULT_MUSIC_REGISTER) {
			if (resultCode == Activity.RESULT_OK) {
				if (MusicUtils.sService != null) {
					final long updatesongid = data.getLongExtra("SONG_ID", -1);
					final long registerMusicId = data.getLongExtra("REMOTE_SONG_ID", -1);
					try {
						if (currentMusic.getId() == updatesongid) {
							currentMusic.setRegisteredSongId(registerMusicId);
							if (MusicUtils.sService.isPlaying()) {
								CurrentMusicUpdateController.getInstance().update(currentMusic, true, MusicUtils.sService.duration(), MusicUtils.sService.position());
							}
							mRemoteMusicInfoController.load(currentMusic);
						} else {
							LocalMusicInfoController.flushCache(updatesongid);
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			} else {
				setRemoteSongInfo(null);
			}
		}
	}

	@Override
	public void onFriendSelected(@Nullable final Friend friend, long songId) {
		// With a friend, it loads basic song info and shares it into a chat room with that friend,
		// opening the chat without waiting for the load. With null, it opens the
		// share-to-other-apps screen.
		if (friend != null) {
			new LocalMusicInfoController(LocalMusicInfoController.InfoLevel.BASIC, new LocalMusicInfoController.OnLocalMusicLoadListener() {
				@Override
				public void onMusicInfoLoaded(LocalMusic info) {
					MusicShareController.getInstance().share(new ChatRoom(friend), info.getSong());
				}
			}).load(songId);
			NaviUtils.showChat(getSupportActivity(), friend);
		} else {
			getSupportActivity().addContentFragment(FragmentMusicShareOtherApp.newInstance(songId), "share_link");
		}
	}

    private void setLayoutForOrientation() {
		// Null until the content view is created, and then the layout is left unchanged.
		if (mContentLayoutWrapper != null) {
			// Landscape puts the center content and buttons side by side, each weighted 0.5, and
			// shows the timeline instead of the dial and visualizer.
			if (UIUtils.isScreenLandscape(getContext())) {
				mCircleProgress.setVisibility(View.GONE);
                mVisualizerView.setVisibility(View.GONE);
                mSeparatorView.setVisibility(View.INVISIBLE);
                mTimelineView.setVisibility(View.VISIBLE);
                mContentLayoutWrapper.setOrientation(LinearLayout.HORIZONTAL);
				int padding = UIUtils.getDimensPixel(getContext(), R.dimen.activity_horizontal_margin);
				mContentLayoutWrapper.setPadding(padding, 0, padding, padding);
				LinearLayout.LayoutParams centerLayoutParam = new LinearLayout.LayoutParams(
						0,
						LinearLayout.LayoutParams.MATCH_PARENT, 0.5f);
				mCenterContent.setLayoutParams(centerLayoutParam);
				LinearLayout.LayoutParams buttonWrapperLayoutParam = new LinearLayout.LayoutParams(
						0,
						LinearLayout.LayoutParams.MATCH_PARENT, 0.5f);
				mButtonWrapper.setLayoutParams(buttonWrapperLayoutParam);
                mButtonWrapper.setPadding(padding, 0, 0, 0);
			} else {
                // In portrait the dial returns only while lyrics mode is off.
                if (!mDisplayLyrics) {
                    mCircleProgress.setVisibility(View.VISIBLE);
                }
                mVisualizerView.setVisibility(View.VISIBLE);
                mSeparatorView.setVisibility(View.VISIBLE);
                mTimelineView.setVisibility(View.GONE);
                mContentLayoutWrapper.setOrientation(LinearLayout.VERTICAL);
				mContentLayoutWrapper.setPadding(0, 0, 0, 0);
				// Portrait stacks the views: the center takes all remaining height (weight 1) and
				// the buttons wrap their content.
				LinearLayout.LayoutParams centerLayoutParam = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						0, 1.0f);
				mCenterContent.setLayoutParams(centerLayoutParam);
				LinearLayout.LayoutParams buttonWrapperLayoutParam = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT, 0);
				mButtonWrapper.setLayoutParams(buttonWrapperLayoutParam);
                mButtonWrapper.setPadding(0, 0, 0, 0);
			}
			mBtnTogglePlay.updateButtonImage();
			mBtnPlayNext.updateButtonImage();
			mBtnPlayPrev.updateButtonImage();
            // Restarts progress on whichever progress view is now visible.
            updateProgress(-1);
		}
	}

	@Override
	public void onGlobalLayout() {
		super.onGlobalLayout();
		// The visualizer's inner radius fits inside the smaller side minus the photo margins. For
		// example, with a 1001 px side, a 40 px margin and a 4 px rim, the integer division gives
		// minRadius (1001 - 80) / 2 = 460, and the dial margin is 40 - 16 - 2 = 22.
		int contentSize = Math.min(mCenterContent.getWidth(), mCenterContent.getHeight());
		int mPhotoMargin = UIUtils.getDimensPixel(getContext(), R.dimen.playback_photo_margin);
        int mProgressRimWidth = UIUtils.getDimensPixel(getContext(), R.dimen.playback_progress_rim_width);
        int mProgressMargin = mPhotoMargin - (int) (mProgressRimWidth * 4.0f) - (mProgressRimWidth / 2);
		float minRadius = (contentSize - (mPhotoMargin * 2)) / 2;
		mVisualizerView.setMinRadius(minRadius);

		// Changes the dial's existing layout params in place so it sits inside the photo margin.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mCircleProgress.getLayoutParams();
		params.setMargins(mProgressMargin, mProgressMargin, mProgressMargin, mProgressMargin);

	}

	private void onProgressBarChanged(View pb, int progress, boolean byuser) {
		// Only user changes seek. A dial value in degrees is scaled by the duration, so 90 of
		// 240000 gives ceil(0.25 * 240000) = 60000; a seek bar value is already a position.
		if (MusicUtils.isMusicLoaded() && MusicUtils.sService != null) {
            LogUtils.log("progress:" + progress);
            if (byuser) {
                try {
                    long newPos;
                    if (pb instanceof CircleProgress) {
                        long dur = MusicUtils.sService.duration();
                        newPos = (long) Math.ceil((progress / 360.0) * dur);
                    } else {
                        newPos = ((AppCompatSeekBar) pb).getProgress();
                    }
                    // Both views stop before the seek, and polling restarts 500 ms later so it
                    // reads the new position.
                    mTimelineView.stop();
                    mCircleProgress.stop();
                    MusicUtils.sService.seek(newPos);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateProgress(-1);
                        }
                    }, 500);

                    // While playing, the new position is also sent to
                    // CurrentMusicUpdateController.
                    if (MusicUtils.isPlaying()) {
                        if (currentMusic != null) {
                            LogUtils.log("progress2:" + newPos + ":" + MusicUtils.sService.duration());
                            CurrentMusicUpdateController.getInstance().update(currentMusic, true, MusicUtils.sService.duration(), newPos);
                        }
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

            }
		}
	}

	/**
	 * -1 asks for one read of the position 700 ms later, but only while the fragment is active and
	 * music is playing; any other value, or a paused player, resets the views. For the dial the
	 * position becomes degrees, for example 60000 of 240000 gives 90, along with the remaining
	 * time.
	 */
	private void updateProgress(final float val) {
		if (MusicUtils.sService != null) {
			if (isActive()) {
				if (val == -1 && MusicUtils.isPlaying()) {
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							try {
								if (MusicUtils.sService != null) {
									long duration = MusicUtils.sService.duration();
									long currentPosition = MusicUtils.sService.position();
									if (mCircleProgress.getVisibility() == View.VISIBLE) {
										float pos = (float) currentPosition / (float) duration * 360f;
										mCircleProgress.setProgress(pos, 360f,  duration - currentPosition);
									} else if (mTimelineView.getVisibility() == View.VISIBLE) {
										mTimelineView.setAutoProgress(currentPosition, duration);
									}
								}
							} catch (RemoteException e) {
                                e.printStackTrace();
							}
						}
					}, 700);
				} else {
					initProgress();
				}
			}
		}
	}

	/**
	 * Resets whichever progress view is visible to zero and stops it; the timeline keeps the shown
	 * song's duration as its range, or 0 with no song.
	 */
	private void initProgress() {
		if (isContentViewVisible()) {
			if (mCircleProgress.getVisibility() == View.VISIBLE) {
				mCircleProgress.setProgress(0, 0, 100);
				mCircleProgress.stop();
			}
			if (mTimelineView.getVisibility() == View.VISIBLE) {
				mTimelineView.setAutoProgress(0, currentMusic != null ? currentMusic.getDuration() : 0);
				mTimelineView.stop();
			}
		}
	}

	@Override
	public void isRemoteSongInfoLoading() {
		// Clears the remote info and hides it in HomeActivity while a new load runs.
		if (isAdded()) {
			mRemoteSongInfo = null;
			getHomeActivity().setRemoteSongInfoVisibility(false);
		}

	}

	@Override
	public void onSuccess(boolean isManuallyRegistered, LocalMusic song, RemoteSongInfo registeredSongInfo) {
        if (currentMusic != null && song.getId() == currentMusic.getId()) {
			if (isManuallyRegistered) {
				setRemoteSongInfo(registeredSongInfo);
			} else {
				setRemoteSongInfo(null);
			}
		}
	}

	@Override
	public void onFailed(LocalMusic song) {
        if (currentMusic != null && song.getId() == currentMusic.getId()) {
			setRemoteSongInfo(null);
		}
	}

	/**
	 * Ignored while the fragment is not added, which leaves mRemoteSongInfo unchanged.
	 */
	private void setRemoteSongInfo(RemoteSongInfo info) {
		if (isAdded()) {
			mRemoteSongInfo = info;
			getHomeActivity().updateRemoteSongInfo(mRemoteSongInfo);
		}
	}

	public void registerSong() {
		// Opens the register screen for the shown song; the result comes back in onActivityResult
		// under RESULT_MUSIC_REGISTER.
		if (currentMusic != null) {
			CommonUtils.setLogEvent(getActivity(), "playscreen", "music register", "");
			NaviUtils.showMusicRegister(RESULT_MUSIC_REGISTER, this, currentMusic.getId(), currentMusic.getTitle(), currentMusic.getArtist());
		}
	}
}
