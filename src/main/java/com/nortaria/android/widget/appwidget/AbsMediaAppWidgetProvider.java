/*
 * Renders home-screen playback widgets in two phases: a placeholder drawn here in onUpdate, then
 * the real track drawn by the subclass once a running playback service answers. Both phases share
 * linkButtons for the click wiring and pushUpdate for delivery, so the placeholder and the track
 * views carry the same actions. notifyChange filters the service's change actions and skips all
 * drawing when no widget of the concrete subclass is placed. Widget ids are looked up by
 * getClass(), so each subclass counts and updates only its own widgets.
 */
package com.nortaria.android.widget.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.nortaria.android.R;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.controller.musicutils.MediaPlaybackService;

/**
 * Base of the playback widgets. The system calls onUpdate when a widget is placed or refreshed;
 * it then shows the empty state and asks a running MediaPlaybackService for the real one. The
 * service calls notifyChange on every track or play state change, and the subclass draws the
 * track in performUpdate.
 *
 * Layouts need the ids title, artist, imgArtwork, btnPrev, btnPlayStop and btnNext.
 */
public abstract class AbsMediaAppWidgetProvider extends AppWidgetProvider {

    /**
     * Each subclass supplies its own layout; onUpdate inflates it for the placeholder state.
     */
    protected abstract int getLayoutResource();

    /**
     * Builds the views from the service's current track and pushes them to every widget of this
     * provider.
     */
    protected abstract void performUpdate(MediaPlaybackService service);

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The placeholder hides the artist, shows the empty-playlist text and default artwork, and
        // gets the play icon because linkButtons is called with playing false.
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutResource());
        views.setViewVisibility(R.id.artist, View.GONE);
        views.setTextViewText(R.id.title, context.getText(R.string.emptyplaylist));
        views.setImageViewResource(R.id.imgArtwork, R.drawable.default_artwork_medium);
        linkButtons(context, views, false);
        // The placeholder is pushed before the broadcast, so the widget is never blank while
        // waiting; when no service answers, it stays as drawn here.
        pushUpdate(context, appWidgetIds, views);

        // A running service answers with the current track; nothing starts it here.
        Intent updateIntent = new Intent(MediaPlaybackService.APPWIDGETUPDATE_ACTION);
        // setPackage limits delivery to receivers in this app's own package.
        updateIntent.setPackage(context.getPackageName());
        context.sendBroadcast(updateIntent);
    }

    /**
     * Called by the service with its change action; draws only when widgets of this provider
     * exist.
     */
    public void notifyChange(MediaPlaybackService service, String what) {
        // The service is passed as the Context for the widget lookup; change actions other than
        // these two never redraw.
        if (hasInstances(service)
                && (MediaPlaybackService.META_CHANGED.equals(what)
                || MediaPlaybackService.PLAYSTATE_CHANGED.equals(what))) {
            performUpdate(service);
        }
    }

    private boolean hasInstances(Context context) {
        // Ids are looked up by the runtime class, so a widget of another provider subclass does
        // not count; a null or empty array means none is placed.
        int[] appWidgetIds = AppWidgetManager.getInstance(context)
                .getAppWidgetIds(new ComponentName(context, getClass()));
        return appWidgetIds != null && appWidgetIds.length > 0;
    }

    /**
     * The play button shows pause while playing. Buttons send their command to the service; the
     * rest of the widget opens the app.
     */
    protected void linkButtons(Context context, RemoteViews views, boolean playing) {
        views.setImageViewResource(R.id.btnPlayStop, playing ? R.drawable.btn_player_pause : R.drawable.btn_player_play);

        Intent open = new Intent(context, HomeActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // One PendingIntent serves both the artwork and the title taps.
        PendingIntent openIntent = PendingIntent.getActivity(context, 0, open, 0);
        views.setOnClickPendingIntent(R.id.imgArtwork, openIntent);
        views.setOnClickPendingIntent(R.id.title, openIntent);

        // All three commands target MediaPlaybackService by component and share request code 0;
        // they stay distinct PendingIntents because intent equality includes the action.
        views.setOnClickPendingIntent(R.id.btnPlayStop, commandIntent(context, MediaPlaybackService.TOGGLEPAUSE_ACTION));
        views.setOnClickPendingIntent(R.id.btnNext, commandIntent(context, MediaPlaybackService.NEXT_ACTION));
        views.setOnClickPendingIntent(R.id.btnPrev, commandIntent(context, MediaPlaybackService.PREVIOUS_ACTION));
    }

    private static PendingIntent commandIntent(Context context, String action) {
        Intent intent = new Intent(action);
        intent.setComponent(new ComponentName(context, MediaPlaybackService.class));
        return PendingIntent.getService(context, 0, intent, 0);
    }

    /**
     * A null id array updates every widget of this provider.
     */
    protected void pushUpdate(Context context, int[] appWidgetIds, RemoteViews views) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        if (appWidgetIds != null) {
            appWidgetManager.updateAppWidget(appWidgetIds, views);
        } else {
            // The ComponentName of the runtime class reaches every placed widget of this subclass
            // only.
            appWidgetManager.updateAppWidget(new ComponentName(context, getClass()), views);
        }
    }
}
