/*
 * Reads the user's notifications from the local Database with the NOTIFICATION query and turns
 * each row into a Notification. Each date is parsed as UTC, and each JSON payload is parsed with
 * the shared Gson instance. makeCursor opens and closes the database around the query.
 * loadInBackground walks the cursor and refills and returns the same list field each time.
 */
package com.nortaria.android.loader;

import android.content.Context;
import android.database.Cursor;

import com.google.gson.Gson;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.controller.task.Database;
import com.nortaria.android.lib.http.GsonParser;
import com.nortaria.android.loader.base.BaseLoader;
import com.nortaria.android.models.Lists;
import com.nortaria.android.models.Notification;
import com.nortaria.library.utils.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NotificationsLoader extends BaseLoader<List<Notification>> {
    private final ArrayList<Notification> mList;

    public NotificationsLoader(final Context context) {
        super(context);

        mList = Lists.newArrayList();
    }

    @Override
    protected Cursor makeCursor() {
        Database db = Database.getInstance(getContext());
        db.open();

        Cursor c;
        try {
            String query = Database.getQuery(Database.Query.NOTIFICATION);
            String[] params = new String[]{String.valueOf(User.getUserIDX())};

            c = db.getList(query, params);
        } finally {
            db.close();
        }

        return c;
    }

    @Override
    public List<Notification> loadInBackground() {
        Gson gson = GsonParser.getInstance();
        mList.clear();

        Cursor c = makeCursor();
        if (c != null) {
            if (c.moveToFirst()) {
                String id;
                String type;
                String data;
                String alert;
                Date date;
                boolean isRead;

                Notification.Data dataItem;
                Notification notification;
                do {
                    id = c.getString(c.getColumnIndex("not_id"));
                    type = c.getString(c.getColumnIndex("not_type"));
                    data = c.getString(c.getColumnIndex("not_data"));
                    alert = c.getString(c.getColumnIndex("not_alert"));
                    // The not_date text goes through DateUtils.parseUTCDate, so stored timestamps
                    // are read as UTC.
                    date = DateUtils.parseUTCDate(c.getString(c.getColumnIndex("not_date")));
                    // Only the exact text Y marks a notification as read; N, y or any other value
                    // gives false.
                    isRead = c.getString(c.getColumnIndex("not_read")).equals("Y");

                    // Reset on each row so a row with no payload never keeps the previous row's
                    // Data. A null or empty not_data leaves it null; otherwise the JSON is mapped
                    // to Notification.Data.
                    dataItem = null;
                    if (data != null && !data.equals("")) {
                        dataItem = gson.fromJson(data, Notification.Data.class);
                    }

                    notification = new Notification(id, alert, date, isRead, type, dataItem);

                    mList.add(notification);
                } while (c.moveToNext());
            }
        }

        // The cursor is closed only after every row has been copied into a Notification.
        if (c != null) {
            c.close();
        }

        return mList;
    }
}
