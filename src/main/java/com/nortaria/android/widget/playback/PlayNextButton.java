/*
 * An image button that, when tapped, logs a "next song" event and asks MusicUtils to skip forward.
 * It also lets its owner switch its icon between a landscape and a portrait drawable.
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

public class PlayNextButton extends AppCompatImageButton implements View.OnClickListener {

    public PlayNextButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The button registers itself as its own listener, so a later setOnClickListener from
        // outside would replace the skip behaviour.
        setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        CommonUtils.setLogEvent(getContext(), "playscreen", "next song", "");
        MusicUtils.next(getContext());
    }

    /**
     * The button never calls this itself, so its icon only follows orientation when the owning
     * screen calls it.
     */
    public void updateButtonImage() {
        if (UIUtils.isScreenLandscape(getContext())) {
            setImageResource(R.drawable.ic_av_next);
        } else {
            setImageResource(R.drawable.btn_player_next);
        }
    }

}
