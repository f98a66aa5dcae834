package com.nortaria.android.widget.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetLyricsService extends RemoteViewsService {

    /**
     * Called to get an instance of the RemoteViewsFactory defined by the
     * service. This allows the RemoteAdapter to connect to an instance of the
     * RemoteViewsFactory through a system binder.
     */
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        // Passes the application context, not this service; the intent carries the widget id and
        // the LYRICS extra.
        return new WidgetLyricsProvider(getApplicationContext(), intent);
    }

}
