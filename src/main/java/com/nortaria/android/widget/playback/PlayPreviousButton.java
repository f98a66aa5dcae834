/*
 * An image button that, when tapped, logs a "previous song" event and asks MusicUtils to go back a
 * track. It also lets its owner switch its icon between a landscape and a portrait drawable.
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

public class PlayPreviousButton extends AppCompatImageButton implements View.OnClickListener {

    public PlayPreviousButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The button listens to itself, so an outside setOnClickListener would replace the
        // previous-track action.
        setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        CommonUtils.setLogEvent(getContext(), "playscreen", "previous song", "");
        MusicUtils.previous(getContext());
    }

    /**
     * The icon changes only when the owner calls this. Landscape uses the ic_av_prev drawable, and
     * any other orientation uses btn_player_prev.
     */
    public void updateButtonImage() {
        if (UIUtils.isScreenLandscape(getContext())) {
            setImageResource(R.drawable.ic_av_prev);
        } else {
            setImageResource(R.drawable.btn_player_prev);
        }
    }

}
