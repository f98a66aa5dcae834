/*
 * Reads friend rows for the User index from the local Database and maps each row to a Friend with
 * id, name and photo. The same list field is cleared and returned on every load.
 */
package com.nortaria.android.loader;

import android.content.Context;
import android.database.Cursor;

import com.nortaria.android.controller.member.User;
import com.nortaria.android.controller.task.Database;
import com.nortaria.android.loader.base.BaseLoader;
import com.nortaria.android.models.Friend;
import com.nortaria.android.models.Lists;

import java.util.ArrayList;
import java.util.List;

public class FriendLoader extends BaseLoader<List<Friend>> {
    private final ArrayList<Friend> mList;

    public FriendLoader(final Context context) {
        super(context);
        mList = Lists.newArrayList();
    }

    @Override
    protected Cursor makeCursor() {
        // Opens the shared Database instance and runs FRIEND_SELECT with the user index as its
        // only parameter. The database is closed in finally even if the query throws.
        Database db = Database.getInstance(getContext());
        db.open();

        Cursor c;
        try {
            String query = Database.getQuery(Database.Query.FRIEND_SELECT);
            String[] params = new String[]{String.valueOf(User.getUserIDX())};

            c = db.getList(query, params);
        } finally {
            db.close();
        }

        return c;
    }


    @Override
    public List<Friend> loadInBackground() {
        long id;
        String name;
        String photo;
        Friend friend;
        mList.clear();

        Cursor c = makeCursor();
        if(c != null) {
            // When moveToFirst returns false on an empty result, the list stays empty; otherwise
            // the do-while reads fri_id, fri_name and fri_photo from each row.
            if (c.moveToFirst()) {
                do {
                    id = c.getLong(c.getColumnIndex("fri_id"));
                    name = c.getString(c.getColumnIndex("fri_name"));
                    photo = c.getString(c.getColumnIndex("fri_photo"));

                    friend = new Friend(id, name, photo);

                    mList.add(friend);
                } while (c.moveToNext());
            }
        }

        if (c != null) { c.close(); }

        return mList;
    }
}
