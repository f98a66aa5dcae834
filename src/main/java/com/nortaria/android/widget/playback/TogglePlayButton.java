/*
 * A play/pause button: a tap asks MusicUtils whether playback is running, then pauses or plays.
 * updateButtonImage picks one of four drawables by playing state and screen orientation.
 */
package com.nortaria.android.widget.playback;

import android.content.Context;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;
import android.view.View;

import com.nortaria.android.R;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.library.utils.UIUtils;

public class TogglePlayButton extends AppCompatImageButton implements View.OnClickListener {

    public TogglePlayButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        CommonUtils.setLogEvent(getContext(), "playscreen", "play", "");

        // The action follows the live state from MusicUtils rather than the current icon, so a
        // stale icon still triggers the right action.
        if (MusicUtils.isPlaying()) {
            MusicUtils.pause(getContext());
        } else {
            MusicUtils.play(getContext());
        }
    }

    /**
     * Shows the pause icon while playing and the play icon otherwise, with the white 36dp set used
     * in landscape. onClick does not call this, so the owner must call it after the state changes.
     */
    public void updateButtonImage() {
        if (MusicUtils.isPlaying()) {
            if (UIUtils.isScreenLandscape(getContext())) {
                setImageResource(R.drawable.ic_pause_white_36dp);
            } else {
                setImageResource(R.drawable.btn_player_pause);
            }
        } else {
            if (UIUtils.isScreenLandscape(getContext())) {
                setImageResource(R.drawable.ic_play_arrow_white_36dp);
            } else {
                setImageResource(R.drawable.btn_player_play);
            }
        }
    }

}
