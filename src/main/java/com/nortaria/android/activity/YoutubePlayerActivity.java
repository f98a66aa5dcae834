/*
 * Plays one YouTube video in the player fragment from the layout. The video id comes from the "ID"
 * extra and the start offset from the "START" extra. onCreate initializes the fragment with the
 * app's API key and this activity as listener. On success, the activity registers itself for
 * playback events and loads the video unless the player was restored. The overlaid action bar
 * hides while playing and returns when playback pauses or stops.
 */
package com.nortaria.android.activity;

import android.media.AudioManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.Window;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.nortaria.android.R;
import com.nortaria.android.utils.CommonUtils;

public class YoutubePlayerActivity extends AppCompatActivity implements YouTubePlayer.OnInitializedListener , YouTubePlayer.PlaybackEventListener {
    String video_id = "";
    int start = 0;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView. The overlay mode lets the
        // action bar sit over the player instead of pushing it down.
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setContentView(R.layout.activity_youtube_player);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(true);

        video_id = getIntent().getStringExtra("ID");
        // Start offset in milliseconds for loadVideo, 0 when the extra is absent.
        start = getIntent().getIntExtra("START", 0);

        YouTubePlayerSupportFragment playerFragment = (YouTubePlayerSupportFragment) getSupportFragmentManager().findFragmentById(R.id.player);
        // Initialization is asynchronous; the result arrives in onInitializationFailure or
        // onInitializationSuccess below.
        playerFragment.initialize(getString(R.string.google_api_key), this);

        CommonUtils.setLogPageView(this, "/youtubeplayer");
    }

    @Override
    public void onResume() {
        super.onResume();
        // 오디오 컨트롤 지정가능하도록
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();


        overridePendingTransition(R.anim.activity_incoming, R.anim.activity_outgoing);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item; only the home item acts, closing the screen the same way as
        // Back.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                // 아이콘 선택: back. 액티비티를 닫는다.
                onBackPressed();
                break;
        }
        return true;
    }


    //.. Youtube Player

    public YouTubePlayer.Provider getYouTubePlayerProvider() {
        // Returns the same fragment that onCreate initializes.
        return (YouTubePlayerSupportFragment) getSupportFragmentManager().findFragmentById(R.id.player);
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        player.setPlaybackEventListener(this);
        // A restored player keeps its own video and position, so loadVideo runs only on a fresh
        // start to avoid restarting from the offset.
        if (!wasRestored) {
            player.loadVideo(video_id, start);
        }
    }

    @Override
    public void onBuffering(boolean arg0) {

    }

    @Override
    public void onPaused() {
        // The bar comes back whenever playback pauses or stops, and onPlaying hides it again.
        getSupportActionBar().show();
    }

    @Override
    public void onPlaying() {
        getSupportActionBar().hide();
    }

    @Override
    public void onSeekTo(int arg0) {
    }

    @Override
    public void onStopped() {
        getSupportActionBar().show();
    }
}
