/*
 * An image button that, when tapped, logs a shuffle event, asks MusicUtils to move to the next
 * shuffle mode, and then redraws its icon from the mode MusicUtils reports. Owners can also call
 * updateShuffleState on its own to bring the icon in line with the current mode.
 */
package com.nortaria.android.widget.playback;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.nortaria.android.R;
import com.nortaria.android.controller.musicutils.MediaPlaybackService;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.LogUtils;
import com.nortaria.android.widget.SquareImageButton;
import com.nortaria.library.utils.UIUtils;

public class ShuffleButton extends SquareImageButton implements View.OnClickListener {

    private static final String SHUFFLE = "btn_playback_shuffle";
    private static final String SHUFFLE_ALL = "btn_playback_shuffle_all";

    public ShuffleButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        CommonUtils.setLogEvent(getContext(), "playscreen", "shuffle", "");
        // The icon is refreshed straight after cycling, so getShuffleMode must already return the
        // new mode when it is called here.
        MusicUtils.cycleShuffle();
        updateShuffleState();
    }

    /**
     * SHUFFLE_NONE shows the off icon, and SHUFFLE_NORMAL and mode 2 share the on icon. Any other value leaves the
     * image unchanged.
     */
    public void updateShuffleState() {
        LogUtils.log("updateShuffleState:" + MusicUtils.getShuffleMode());
        // Reads the mode a second time, separately from the log line above. If the mode changes
        // between the two calls, the log and the icon can differ.
        switch (MusicUtils.getShuffleMode()) {
            case MediaPlaybackService.SHUFFLE_NONE:
                setImageDrawable(UIUtils.getDrawable(getContext(), R.drawable.btn_player_shuffle_off));
                break;
            case MediaPlaybackService.SHUFFLE_NORMAL:
                setImageDrawable(UIUtils.getDrawable(getContext(), R.drawable.btn_player_shuffle_on));
                break;
            case 2:
                setImageDrawable(UIUtils.getDrawable(getContext(), R.drawable.btn_player_shuffle_on));
                break;
        }
    }

}
