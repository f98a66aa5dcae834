/*
 * Shows the current track on the large home-screen widget, using an asynchronous lookup.
 * performUpdate stores the playback service and asks the info controller to load the track by its
 * audio id. When no id is above zero, it calls the listener callback directly with null.
 * onMusicInfoLoaded then fills one RemoteViews with title, artist and two artwork sizes, or a
 * storage or empty-playlist message. It also links the buttons, attaches a lyrics list adapter for
 * each placed widget id, pushes the views and clears the stored service. mService is the only link
 * between the request and its callback, so each push uses up one stored update.
 */
package com.nortaria.android.widget.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.RemoteViews;

import com.nortaria.android.R;
import com.nortaria.android.SharyApplication;
import com.nortaria.android.controller.artwork.ArtworkLoader;
import com.nortaria.android.controller.music.LocalMusicInfoController;
import com.nortaria.android.controller.musicutils.MediaPlaybackService;
import com.nortaria.android.models.LocalMusic;
import com.nortaria.android.utils.BitmapUtils;
import com.nortaria.library.utils.UIUtils;

public class MediaAppWidgetLargeProvider extends AbsMediaAppWidgetProvider
        implements LocalMusicInfoController.OnLocalMusicLoadListener {

    /**
     * Holds the service from performUpdate until the next push, and is null at other times.
     * updateMusicInfo reads resources from it, so it must only run while this field is set.
     */
    MediaPlaybackService mService;
    /**
     * This provider is the load listener, so each load started in performUpdate comes back through
     * onMusicInfoLoaded.
     */
    LocalMusicInfoController mLocalMusicInfoController
            = new LocalMusicInfoController(LocalMusicInfoController.InfoLevel.FULL, this);
    private static MediaAppWidgetLargeProvider sInstance;

    /**
     * Lazily creates one shared provider under the class lock, so every caller shares the same
     * mService and controller.
     */
    public static synchronized MediaAppWidgetLargeProvider getInstance() {
        if (sInstance == null) {
            sInstance = new MediaAppWidgetLargeProvider();
        }
        return sInstance;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.appwidget_large;
    }

    @Override
    protected void performUpdate(MediaPlaybackService service) {
        mService = service;
        // An audio id of zero or below counts as no track. The callback then gets null and shows
        // the empty-playlist text, unless the storage state picks another message first.
        if (service.getAudioId() > 0) {
            mLocalMusicInfoController.load(service.getAudioId());
        } else {
            // not playing...
            onMusicInfoLoaded(null);
        }
    }

    @Override
    public void onMusicInfoLoaded(final LocalMusic localMusic) {
        // mService is set by performUpdate and cleared by each push. A track lookup that ends
        // after a later update was already pushed, such as a no-track one, is stale and dropped.
        if (mService == null) {
            return;
        }
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mService);
        // Lists every placed instance of this provider class. All of them receive the same views
        // object.
        final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(mService, getClass()));
        RemoteViews views = new RemoteViews(mService.getPackageName(), getLayoutResource());
        updateMusicInfo(localMusic, views);
        linkButtons(mService, views, mService.isPlaying());
        if (appWidgetIds != null) {
            // Defaults to an empty string, so the lyrics service always gets a LYRICS extra even
            // when no track is loaded.
            String lyrics = "";
            if (localMusic != null) {
                lyrics = localMusic.getLyrics();
            }

            final int N = appWidgetIds.length;
            for (int i = 0; i < N; i++) {
                // Sets an adapter intent on the shared views for each widget id, before the single
                // push below sends those views to all ids.
                updateWidgetListView(SharyApplication.getContext(), appWidgetIds[i], views, lyrics);
            }
        }
        pushUpdate(mService, appWidgetIds, views);
        mService = null;
    }

    /**
     * Storage state is checked before the track. A shared or unmounted state gives the busy text,
     * and a removed state gives the missing text, each in a removable-card or built-in form. Only
     * when storage passes does a null track give the empty-playlist text; for example, mounted
     * storage with a null track shows emptyplaylist.
     */
    private void updateMusicInfo(LocalMusic localMusic, RemoteViews views) {
        final Resources res = mService.getResources();

        CharSequence errorState = null;
        final String status = Environment.getExternalStorageState();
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
        } else if (localMusic == null) {
            errorState = res.getText(R.string.emptyplaylist);
        }

        // On the error path the artist line is hidden and only the small artwork is reset. The
        // background image view is not set on this path.
        if (errorState != null) {
            // Show error state to any widgets
            // There is no data yet, so nothing we can show.
            views.setImageViewResource(R.id.imgArtwork, R.drawable.default_artwork_medium);
            views.setTextViewText(R.id.title, errorState);
            views.setViewVisibility(R.id.artist, View.GONE);
        } else {
            CharSequence titleName = localMusic.getTitleWithUnknown();
            CharSequence artistName = localMusic.getArtistWithUnknown();
            // Normal state, so show title and artist
            views.setViewVisibility(R.id.artist, View.VISIBLE);
            views.setTextViewText(R.id.title, titleName);
            views.setTextViewText(R.id.artist, artistName);

            // Looks up artwork by track id and album id. A null result falls back to the bundled
            // default and splash drawables.
            Bitmap artwork = ArtworkLoader.getInstance().getArtwork(
                    localMusic.getId(),
                    localMusic.getAlbumId());
            if (artwork != null) {
                // Makes two sizes from one source: 62 for the thumbnail and 200 for the
                // background, each passed through UIUtils.getPixelSize with the same value for
                // width and height.
                Bitmap smallArtwork = BitmapUtils.resizeBitmapWithRatio(
                        artwork,
                        UIUtils.getPixelSize(SharyApplication.getContext(), 62),
                        UIUtils.getPixelSize(SharyApplication.getContext(), 62));

                Bitmap largeArtwork = BitmapUtils.resizeBitmapWithRatio(
                        artwork,
                        UIUtils.getPixelSize(SharyApplication.getContext(), 200),
                        UIUtils.getPixelSize(SharyApplication.getContext(), 200));

                // RGB_565 uses 2 bytes per pixel with no alpha. A 200×200 pixel background then
                // carries 80,000 bytes in the RemoteViews, against 160,000 at 4 bytes per pixel.
                Bitmap smallArtwork565 = smallArtwork.copy(Bitmap.Config.RGB_565, false);
                Bitmap largeArtwork565 = largeArtwork.copy(Bitmap.Config.RGB_565, false);
                views.setImageViewBitmap(R.id.imgArtwork, smallArtwork565);
                views.setImageViewBitmap(R.id.imgArtworkBackground, largeArtwork565);
            } else {
                views.setImageViewResource(R.id.imgArtwork, R.drawable.default_artwork_medium);
                views.setImageViewResource(R.id.imgArtworkBackground, R.drawable.splash1_medium);
            }
        }
    }

    /**
     * Points the lyrics list at WidgetLyricsService through an intent that carries the widget id
     * and the lyrics text.
     */
    private RemoteViews updateWidgetListView(Context context, int widgetId, RemoteViews views, String lyrics) {
        // RemoteViews Service needed to provide adapter for ListView
        Intent svcIntent = new Intent(context, WidgetLyricsService.class);
        // passing app widget id to that RemoteViews Service
        svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // Intent.filterEquals ignores extras, so the next step copies the whole intent, extras
        // included, into its data URI. Intents for different ids or lyrics then compare as
        // different, and the system does not reuse one adapter for all of them.
        svcIntent.putExtra("LYRICS", lyrics);
        // setting a unique Uri to the intent
        svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
        // setting adapter to listview of the widget
        views.setRemoteAdapter(R.id.listViewWidget, svcIntent);

        return views;
    }
}
