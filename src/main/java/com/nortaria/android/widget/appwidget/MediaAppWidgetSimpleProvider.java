/*
 * Shows the current track on the small widget in one synchronous pass, reading title, artist,
 * audio id and album id straight from the playback service. The storage state or a null title
 * picks an error message. Otherwise the artwork is loaded, shrunk and converted to RGB_565. The
 * buttons are then linked and the views pushed to every placed instance of this class. No state is
 * kept between calls, and there is no lyrics list or background image.
 */
package com.nortaria.android.widget.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.RemoteViews;

import com.nortaria.android.R;
import com.nortaria.android.controller.artwork.ArtworkLoader;
import com.nortaria.android.controller.musicutils.MediaPlaybackService;
import com.nortaria.android.utils.BitmapUtils;
import com.nortaria.library.utils.UIUtils;

public class MediaAppWidgetSimpleProvider extends AbsMediaAppWidgetProvider {

    private static MediaAppWidgetSimpleProvider sInstance;

    /**
     * Lazily creates one shared instance under the class lock.
     */
    public static synchronized MediaAppWidgetSimpleProvider getInstance() {
        if (sInstance == null) {
            sInstance = new MediaAppWidgetSimpleProvider();
        }
        return sInstance;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.appwidget_simple;
    }

    @Override
    protected void performUpdate(MediaPlaybackService service) {
        final Resources res = service.getResources();

        RemoteViews views = new RemoteViews(service.getPackageName(), getLayoutResource());

        CharSequence titleName = service.getTrackName();
        CharSequence artistName = service.getArtistName();
        CharSequence errorState = null;

        // Show an SD card message when storage is unavailable
        final String status = Environment.getExternalStorageState();
        // The storage state takes precedence over the track: busy or missing text, in a
        // removable-card or built-in form. The track name is checked only when storage passes.
        if (status.equals(Environment.MEDIA_SHARED)
                || status.equals(Environment.MEDIA_UNMOUNTED)) {
            if (Environment.isExternalStorageRemovable()) {
                errorState = res.getText(R.string.sdcard_busy_title);
            } else {
                errorState = res.getText(R.string.sdcard_busy_title_nosdcard);
            }
        } else if (status.equals(Environment.MEDIA_REMOVED)) {
            if (Environment.isExternalStorageRemovable()) {
                errorState = res.getText(R.string.sdcard_missing_title);
            } else {
                errorState = res.getText(R.string.sdcard_missing_title_nosdcard);
            }
        } else if (titleName == null) {
            errorState = res.getText(R.string.emptyplaylist);
        }

        if (errorState != null) {
            // Show error state to any widgets
            // There is no data yet, so nothing we can show.
            views.setImageViewResource(R.id.imgArtwork, R.drawable.default_artwork_medium);

            views.setTextViewText(R.id.title, errorState);
            views.setViewVisibility(R.id.artist, View.GONE);
        } else {
            // Normal state, so show title and artist
            views.setViewVisibility(R.id.artist, View.VISIBLE);
            views.setTextViewText(R.id.title, titleName);
            views.setTextViewText(R.id.artist, artistName);

            // The artwork is looked up by the service's current audio id and album id, and a null
            // result falls back to the default drawable.
            Bitmap artwork = ArtworkLoader.getInstance().getArtwork(
                    service.getAudioId(),
                    service.getAlbumId());
            if (artwork != null) {
                // The thumbnail size is 62 passed through getPixelSize for both sides. The result
                // is copied to RGB_565, at 2 bytes per pixel, before it goes into the RemoteViews.
                Bitmap smallArtwork = BitmapUtils.resizeBitmapWithRatio(
                        artwork,
                        UIUtils.getPixelSize(service.getApplicationContext(), 62),
                        UIUtils.getPixelSize(service.getApplicationContext(), 62));

                Bitmap smallArtwork565 = smallArtwork.copy(Bitmap.Config.RGB_565, false);
                views.setImageViewBitmap(R.id.imgArtwork, smallArtwork565);
            } else {
                views.setImageViewResource(R.id.imgArtwork, R.drawable.default_artwork_medium);
            }
        }

        linkButtons(service, views, service.isPlaying());

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(service);
        // Lists the ids placed for this class only. All of them get the same views in one push.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(service, getClass()));
        pushUpdate(service, appWidgetIds, views);
    }
}
