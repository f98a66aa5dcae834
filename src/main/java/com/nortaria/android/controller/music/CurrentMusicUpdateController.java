/*
 * Reports the song currently playing to a server while a user is logged in. The id-based update
 * asks a LocalMusicInfoController to load full song details, and onMusicInfoLoaded passes the
 * result on only if it still matches the latest id. The LocalMusic-based update stores the song
 * and schedules an upload one second later, replacing any pending one, so quick successive changes
 * lead to a single request. The upload derives start and end times from the stored position and
 * duration and queues a GET job on a shared serialized HTTP pool.
 */
package com.nortaria.android.controller.music;

import android.os.Bundle;
import android.os.Handler;

import com.nortaria.android.R;
import com.nortaria.android.SharyApplication;
import com.nortaria.android.controller.gps.AddressController;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.controller.setting.SettingController;
import com.nortaria.android.lib.http.HttpJob;
import com.nortaria.android.lib.http.SerializedHttpPool;
import com.nortaria.android.models.LocalMusic;
import com.nortaria.library.utils.DateUtils;

import java.util.Date;
import java.util.Locale;

/**
 * Upload currently played music info
 */
public class CurrentMusicUpdateController implements LocalMusicInfoController.OnLocalMusicLoadListener {

  /**
   * Delay in milliseconds before an upload; it is also added to the position so the reported time
   * covers the wait.
   */
  private static final int DELAY=1000;

  private static CurrentMusicUpdateController mInstance;

  /**
   * The no-argument Handler binds to the looper of the thread that constructs the single instance,
   * and uploads run on that thread.
   */
  private Handler mHandler=new Handler();
  private LocalMusicInfoController mLocalMusicInfoController;
  private long mSongId;
  private boolean mIsPlaying;
  private long mDuration;
  private long mPosition;
  private LocalMusic mLocalMusic;

  private CurrentMusicUpdateController() {
    mLocalMusicInfoController = new LocalMusicInfoController(LocalMusicInfoController.InfoLevel.FULL, this);
  }

  /**
   * Synchronized so that concurrent first calls create only one instance.
   */
  public static synchronized CurrentMusicUpdateController getInstance() {
    if (mInstance == null) {
      mInstance = new CurrentMusicUpdateController();
    }

    return mInstance;
  }

  /**
   * Playback state is stored before the login check because onMusicInfoLoaded reads mIsPlaying,
   * mDuration and mPosition back when the asynchronous load completes.
   */
  public void update(long songId, boolean isPlaying, long duration, long position) {

    mSongId = songId;
    mIsPlaying = isPlaying;
    mDuration = duration;
    mPosition = position;
    if (User.isLogin()) {
      mLocalMusicInfoController.load(songId);
    }

  }

  /**
   * music must not be null, since its id is read at once. Removing the pending runnable before
   * posting means only the last call within one DELAY window is uploaded.
   */
  public void update(LocalMusic music, boolean isPlaying, long duration, long position) {
    mLocalMusic = music;
    mSongId = music.getId();
    mIsPlaying = isPlaying;
    mDuration = duration;
    mPosition = position;
    if (User.isLogin()) {
      mHandler.removeCallbacks(runnableUpload);
      mHandler.postDelayed(runnableUpload, DELAY);
    }
  }

  @Override
  public void onMusicInfoLoaded(LocalMusic localMusic) {
    // Drops stale loads: if another song id was set while this one loaded, the ids differ and
    // nothing is uploaded.
    if (mSongId==localMusic.getId()) {
      update(localMusic, mIsPlaying, mDuration, mPosition);
    }
  }

  private Runnable runnableUpload = new Runnable() {
    @Override
    public void run() {

      // The stored position is changed in place, so each further run without a new update adds
      // another 1000 ms.
      mPosition+=DELAY; // add position for time delay

      String startTime="";
      String endTime="";

      // Example while playing, with position 30000 after the addition, duration 200000 and current
      // time T: start is T-30000 and end is T+170000. When paused, the span is the full duration
      // ending at the current time.
      if (mIsPlaying) {
        startTime=DateUtils.getUTCTimeServerFormat(new Date(new Date().getTime()-mPosition));
        endTime=DateUtils.getUTCTimeServerFormat(new Date(new Date().getTime()+mDuration-mPosition));
      } else {
        startTime=DateUtils.getUTCTimeServerFormat(new Date(new Date().getTime()-mDuration));
        endTime=DateUtils.getUTCTimeServerFormat(new Date());
      }

      Bundle params=new Bundle();
      params.putBoolean("isplaying", mIsPlaying);
      params.putLong("id", mSongId);
      // mLocalMusic is set only by the LocalMusic overload, which is also the only code that posts
      // this runnable.
      params.putString("title", mLocalMusic.getTitleWithUnknown());
      params.putString("artist", mLocalMusic.getArtistWithUnknown());
      params.putString("starttime", startTime);
      params.putString("endtime", endTime);
      params.putLong("duration", mDuration);
      params.putLong("position", mPosition);
      params.putLong("music_id", mLocalMusic.getRegisteredSongId());
      params.putString("city", AddressController.getCurrentCity(SharyApplication.getContext()));
      params.putString("state", AddressController.getCurrentState(SharyApplication.getContext()));
      params.putString("country_code", AddressController.getCurrentCountryCode(SharyApplication.getContext()));
      params.putDouble("lat", AddressController.getCurrentLat(SharyApplication.getContext()));
      params.putDouble("lng", AddressController.getCurrentLng(SharyApplication.getContext()));
      params.putString("local_country", Locale.getDefault().getCountry());
      params.putString("local_language", Locale.getDefault().getLanguage());
      params.putString("joinTrending", SettingController.getIsTrendingIn(SharyApplication.getContext())?"Y":"N");
      // All parameters travel with a GET request, and the pool runs queued jobs one after another.
      HttpJob job=new HttpJob(SharyApplication.getContext().getString(R.string.url_music_update_current), HttpJob.HttpMethod.GET, null, params, 0L, false);
      SerializedHttpPool.getInstance().addJob(job);

    }
  };

}
