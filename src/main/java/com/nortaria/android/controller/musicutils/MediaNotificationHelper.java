/*
 * Keeps the playback service's media notification in step with playback and turns taps on its
 * buttons back into service calls. The shared instance builds four broadcast PendingIntents, each
 * limited to the app's package, and createNotification attaches them as the previous, play/pause
 * and next actions. update is the entry point: while the service plays, it posts the notification
 * through startForeground and registers this object as the receiver for those actions. Otherwise
 * it cancels the notification and unregisters. onReceive maps each action onto the matching
 * service call, and release drops both the service and the shared instance.
 */
package com.nortaria.android.controller.musicutils;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.NotificationCompat;

import com.nortaria.android.R;
import com.nortaria.android.SharyApplication;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.controller.artwork.ArtworkLoader;
import com.nortaria.android.utils.BitmapUtils;
import com.nortaria.android.utils.LogUtils;
import com.nortaria.library.utils.UIUtils;

public class MediaNotificationHelper extends BroadcastReceiver {
    /**
     * The notification buttons broadcast these actions, and onReceive matches them; the
     * IntentFilter built in update lists the same four.
     */
    public static final String ACTION_PLAY = "com.nortaria.android.media.play";
    public static final String ACTION_PAUSE = "com.nortaria.android.media.pause";
    public static final String ACTION_NEXT = "com.nortaria.android.media.next";
    public static final String ACTION_PREV = "com.nortaria.android.media.prev";

    /**
     * release clears this, so the next getInstance builds a fresh instance around the service it
     * is given.
     */
    private static MediaNotificationHelper mInstance;

    /**
     * startForeground and cancel both use this id, so they address the same notification.
     */
    private static final int NOTIFICATION_ID = 241;
    /**
     * The four broadcast PendingIntents share this request code but stay distinct because their
     * intent actions differ.
     */
    private static final int REQUEST_CODE = 100;

    private MediaPlaybackService mMediaPlaybackService;
    private NotificationManagerCompat mNotificationManager;

    private PendingIntent mPauseIntent;
    private PendingIntent mPlayIntent;
    private PendingIntent mPreviousIntent;
    private PendingIntent mNextIntent;
    private boolean mReceiverRegistered;

    private MediaNotificationHelper(MediaPlaybackService service) {
        mMediaPlaybackService = service;
        mNotificationManager = NotificationManagerCompat.from(SharyApplication.getContext());
        String pkg = mMediaPlaybackService.getPackageName();

        // FLAG_CANCEL_CURRENT drops any earlier matching PendingIntent before a new one is made.
        mPauseIntent = PendingIntent.getBroadcast(mMediaPlaybackService, REQUEST_CODE,
                new Intent(ACTION_PAUSE).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
        mPlayIntent = PendingIntent.getBroadcast(mMediaPlaybackService, REQUEST_CODE,
                new Intent(ACTION_PLAY).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
        mPreviousIntent = PendingIntent.getBroadcast(mMediaPlaybackService, REQUEST_CODE,
                new Intent(ACTION_PREV).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
        mNextIntent = PendingIntent.getBroadcast(mMediaPlaybackService, REQUEST_CODE,
                new Intent(ACTION_NEXT).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);

    }

    /**
     * The service argument is used only when the instance is created; later calls return the
     * existing instance whatever service they pass.
     */
    public static synchronized MediaNotificationHelper getInstance(MediaPlaybackService service) {
        if (mInstance == null) {
            mInstance = new MediaNotificationHelper(service);
        }
        return mInstance;
    }

    public void update() {
        if (mMediaPlaybackService.isPlaying()) {
            Notification notification = createNotification();

            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_NEXT);
            filter.addAction(ACTION_PAUSE);
            filter.addAction(ACTION_PLAY);
            filter.addAction(ACTION_PREV);
            // The flag stops a second registerReceiver when update runs repeatedly during
            // playback; in that case the filter built above is simply discarded.
            if (!mReceiverRegistered) {
                mMediaPlaybackService.registerReceiver(this, filter);
                mReceiverRegistered = true;
            }

            mMediaPlaybackService.startForeground(NOTIFICATION_ID, notification);

        } else {
            mNotificationManager.cancel(NOTIFICATION_ID);
            try {
                // The flag is reset first; unregisterReceiver throws IllegalArgumentException when
                // this receiver is not registered, for example on a second update while stopped,
                // and that exception is caught and printed.
                mReceiverRegistered = false;
                mMediaPlaybackService.unregisterReceiver(this);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Call this last, because the other methods of this instance use the service, which is null
     * afterwards.
     */
    public void release() {
        mMediaPlaybackService = null;
        mInstance = null;
    }

    public Notification createNotification() {

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mMediaPlaybackService, MediaPlaybackService.NOTIFICATION_CHANNEL_ID);

        // The action order fixes the indices at prev 0, play/pause 1 and next 2, so the
        // compact-view index below depends on play/pause staying second.
        notificationBuilder.addAction(R.drawable.ic_av_prev, mMediaPlaybackService.getString(R.string.menu_av_prev), mPreviousIntent);
        addPlayPauseAction(notificationBuilder);
        notificationBuilder.addAction(R.drawable.ic_av_next, mMediaPlaybackService.getString(R.string.menu_av_next), mNextIntent);

        // Found art goes to BitmapUtils.resizeBitmapWithRatio with 160 for both width and height,
        // each converted by UIUtils.getPixelSize; the default artwork is used without resizing.
        Bitmap art = ArtworkLoader.getInstance().getArtwork(mMediaPlaybackService.getAudioId(), mMediaPlaybackService.getAlbumId());
        if (art == null) {
            art = ArtworkLoader.getInstance().getDefaultArtwork();
        } else {
            art = BitmapUtils.resizeBitmapWithRatio(art,
                    UIUtils.getPixelSize(mMediaPlaybackService, 160),
                    UIUtils.getPixelSize(mMediaPlaybackService, 160));
        }

        // Compact view shows only the play/pause action (index 1)
        notificationBuilder.setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(1))
                .setColor(mMediaPlaybackService.getResources().getColor(R.color.notification_background))
                .setSmallIcon(R.drawable.ic_launcher)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setUsesChronometer(true)
                .setContentIntent(createContentIntent())
                .setContentTitle(mMediaPlaybackService.getTrackName())
                .setContentText(mMediaPlaybackService.getArtistName())
                .setLargeIcon(art);

        // Ongoing follows isPlaying; when reached through update this is true, so the notification
        // cannot be swiped away during playback.
        setNotificationPlaybackState(notificationBuilder);

        return notificationBuilder.build();
    }

    /**
     * FLAG_ACTIVITY_SINGLE_TOP reuses HomeActivity when it is already on top instead of stacking
     * another copy.
     */
    private PendingIntent createContentIntent() {
        Intent openUI = new Intent(mMediaPlaybackService, HomeActivity.class);
        openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(mMediaPlaybackService, REQUEST_CODE,
                openUI, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * While playing, the middle button is pause with mPauseIntent; otherwise it is play with
     * mPlayIntent.
     */
    private void addPlayPauseAction(NotificationCompat.Builder builder) {
        String label;
        int icon;
        PendingIntent intent;
        if (mMediaPlaybackService.isPlaying()) {
            label = mMediaPlaybackService.getString(R.string.menu_av_pause);
            icon = R.drawable.ic_av_pause;
            intent = mPauseIntent;
        } else {
            label = mMediaPlaybackService.getString(R.string.menu_av_play);
            icon = R.drawable.icon_av_play;
            intent = mPlayIntent;
        }
        builder.addAction(new NotificationCompat.Action(icon, label, intent));
    }

    private void setNotificationPlaybackState(NotificationCompat.Builder builder) {
        builder.setOngoing(mMediaPlaybackService.isPlaying());
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // An action that matches no case below is ignored.
        final String action = intent.getAction();

        LogUtils.log("MediaNotificationHelper:onReceive:" + action);
        switch (action) {
            case ACTION_PAUSE:
                mMediaPlaybackService.pause();
                break;
            case ACTION_PLAY:
                mMediaPlaybackService.play();
                break;
            case ACTION_NEXT:
                mMediaPlaybackService.gotoNext(true);
                break;
            case ACTION_PREV:
                mMediaPlaybackService.prev();
                break;
        }
    }
}
