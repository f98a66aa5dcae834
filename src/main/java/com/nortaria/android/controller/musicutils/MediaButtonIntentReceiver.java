/*
 * Filters the media button broadcast down to the first down event of a known key. It maps the key
 * code to one of MediaPlaybackService's command names and delivers it with startService and the
 * "command" extra, which the service's onStartCommand reads. Unknown keys return before anything
 * is sent, and their broadcast is not aborted.
 */
package com.nortaria.android.controller.musicutils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Receives the media buttons of headsets and other remotes (MediaPlaybackService registers it
 * while playing) and passes each key press to the service as a command.
 */
public class MediaButtonIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return;
        }
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // A held key repeats its down event; only the first press counts.
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() > 0) {
            return;
        }

        String command;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // The headset's single button acts as play/pause.
                command = MediaPlaybackService.CMDTOGGLEPAUSE;
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                command = MediaPlaybackService.CMDPLAY;
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            // Stop only pauses, so the queue and the play position are kept.
            case KeyEvent.KEYCODE_MEDIA_STOP:
                command = MediaPlaybackService.CMDPAUSE;
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                command = MediaPlaybackService.CMDNEXT;
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                command = MediaPlaybackService.CMDPREVIOUS;
                break;
            default:
                return;
        }

        Intent i = new Intent(context, MediaPlaybackService.class);
        i.putExtra(MediaPlaybackService.CMDNAME, command);
        context.startService(i);
        // Aborting ends an ordered broadcast here, so later receivers do not act on the same
        // press; a normal broadcast cannot be aborted, hence the check.
        if (isOrderedBroadcast()) {
            abortBroadcast();
        }
    }
}
