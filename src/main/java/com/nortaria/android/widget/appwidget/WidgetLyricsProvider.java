/*
 * Feeds the lines of one lyrics text to a RemoteViews collection. The text is read once from the
 * intent in the constructor, split into mLines on onCreate and on every onDataSetChanged, and
 * getViewAt wraps one line in a row layout with one view type and the position as id.
 */
package com.nortaria.android.widget.appwidget;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.nortaria.android.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Rows of the large widget's lyrics list: one row per line of the "LYRICS" extra that
 * MediaAppWidgetLargeProvider puts into the service intent. No lyrics give no rows.
 */
public class WidgetLyricsProvider implements RemoteViewsService.RemoteViewsFactory {

    private final Context mContext;
    private final String mLyrics;
    private final ArrayList<String> mLines = new ArrayList<>();

    public WidgetLyricsProvider(Context context, Intent intent) {
        mContext = context;
        // Read only here, so onDataSetChanged re-splits the same text; other lyrics need a factory
        // built from a new intent.
        mLyrics = intent.getStringExtra("LYRICS");
    }

    @Override
    public void onCreate() {
        readLines();
    }

    @Override
    public void onDataSetChanged() {
        readLines();
    }

    private void readLines() {
        // Clearing first keeps repeated calls from duplicating lines.
        mLines.clear();
        if (mLyrics != null && mLyrics.trim().length() > 0) {
            // Splits on LF or CRLF. Blank lines inside stay as empty rows, while String.split
            // drops trailing empty strings: "a\r\n\r\nb\n" gives "a", "", "b".
            mLines.addAll(Arrays.asList(mLyrics.split("\r?\n")));
        }
    }

    @Override
    public void onDestroy() {
        mLines.clear();
    }

    @Override
    public int getCount() {
        return mLines.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews row = new RemoteViews(mContext.getPackageName(), R.layout.row_appwidget_lyrics);
        row.setTextViewText(R.id.txtLyrics, mLines.get(position));
        return row;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Null lets the host show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
