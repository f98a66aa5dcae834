/*
 * Image button that, when clicked, logs a playscreen event, moves the player's shuffle mode to its
 * next value through MusicUtils, and redraws its icon from the resulting mode. Because
 * updateShuffleState is public, other code can call it to bring the icon in line with the current
 * mode.
 */
package com.nortaria.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.nortaria.android.R;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.utils.CommonUtils;

public class ShuffleButton extends ImageButton implements View.OnClickListener {

	private static final String SHUFFLE_ALL = "btn_playback_shuffle_all";
	private static final String SHUFFLE = "btn_playback_shuffle";

	public ShuffleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		CommonUtils.setLogEvent(getContext(), "playscreen", "shuffle", "");
		MusicUtils.cycleShuffle();
		// The mode is read back after cycling, so the icon shows the mode that is actually set.
		updateShuffleState();
	}

	public void updateShuffleState() {
		// Modes 0 and 2 both show the off icon and only mode 1 shows the on icon. Any other value
		// leaves the current drawable unchanged.
		switch (MusicUtils.getShuffleMode()) {

		case 0:
			setImageDrawable(getContext().getResources().getDrawable(R.drawable.btn_player_shuffle_off));
			break;

		case 1:
			setImageDrawable(getContext().getResources().getDrawable(R.drawable.btn_player_shuffle_on));
			break;
			
		case 2:
			setImageDrawable(getContext().getResources().getDrawable(R.drawable.btn_player_shuffle_off));
			break;
		}

	}
}
