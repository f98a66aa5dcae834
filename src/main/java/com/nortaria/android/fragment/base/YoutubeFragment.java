/*
 * Plays one YouTube video inline: newInstance stores the video id in the arguments, onCreate reads
 * it back and starts player initialization with the app's API key, and the success callback loads
 * the video.
 */
package com.nortaria.android.fragment.base;

import android.os.Bundle;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.nortaria.android.R;
import com.nortaria.android.utils.LogUtils;

/**
 * Inline YouTube player that starts the video given to newInstance once the player is ready.
 */
public class YoutubeFragment extends YouTubePlayerSupportFragment implements YouTubePlayer.OnInitializedListener {

    private static final String PARAM_VIDEO_ID = "VIDEO_ID";

    private String mVideoId;

    public static YoutubeFragment newInstance(String videoId) {
        YoutubeFragment f = new YoutubeFragment();
        Bundle args = new Bundle();
        args.putString(PARAM_VIDEO_ID, videoId);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the id stays null, and the success callback then loads nothing.
        mVideoId = getArguments() != null ? getArguments().getString(PARAM_VIDEO_ID) : null;
        // Initialization is asynchronous; its outcome arrives at onInitializationSuccess or
        // onInitializationFailure on this fragment.
        initialize(getString(R.string.google_api_key), this);
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        // A restored player keeps its own video and position.
        if (!wasRestored && mVideoId != null) {
            // Starts the video from 0 milliseconds, the beginning.
            player.loadVideo(mVideoId, 0);
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
        // Failure is only logged, so the player area stays empty.
        LogUtils.log("youtube player initialization failed:" + result);
    }
}
