/*
 * Loads the current user's friends for the home screen, each with the song they are currently on,
 * from the app's own Database. makeCursor runs the stored FRIEND_LIST_IN_MAIN_SCREEN query with
 * the user index as its only argument. loadInBackground maps each row to a HomeFriend by column
 * name. The result list is one field that every load clears and refills, and each load returns
 * that same instance.
 */
package com.nortaria.android.loader.home;

import android.content.Context;
import android.database.Cursor;

import com.nortaria.android.controller.member.User;
import com.nortaria.android.controller.task.Database;
import com.nortaria.android.loader.base.BaseLoader;
import com.nortaria.android.models.HomeFriend;
import com.nortaria.android.models.Lists;

import java.util.ArrayList;
import java.util.List;

public class HomeFriendsLoader extends BaseLoader<List<HomeFriend>> {
    /**
     * The same list object is returned by every load, so a caller still holding an earlier result
     * sees it cleared and refilled.
     */
    private final ArrayList<HomeFriend> mList = Lists.newArrayList();
    /**
     * Set only while a load runs, and reset to null once the cursor is closed.
     */
    private Cursor mCursor;

    public HomeFriendsLoader(Context context) {
        super(context);
    }

    @Override
    public List<HomeFriend> loadInBackground() {
        // Clearing first keeps friends from an earlier load out of this result.
        mList.clear();
        mCursor = makeCursor();
        if (mCursor != null && mCursor.moveToFirst()) {
            do {
                long friendId = mCursor.getLong(mCursor.getColumnIndex("fri_id"));
                String friendName = mCursor.getString(mCursor.getColumnIndex("fri_name"));
                String friendPhoto = mCursor.getString(mCursor.getColumnIndex("fri_photo"));

                long currentSongId = mCursor.getLong(mCursor.getColumnIndex("fri_song_id"));
                String currentSongTitle = mCursor.getString(mCursor.getColumnIndex("fri_song_title"));
                String currentSongArtist = mCursor.getString(mCursor.getColumnIndex("fri_song_artist"));
                // The end value is kept as the stored text; nothing here parses it.
                String currentSongEnd = mCursor.getString(mCursor.getColumnIndex("fri_song_end"));
                long currentSongDuration = mCursor.getLong(mCursor.getColumnIndex("fri_song_duration"));

                HomeFriend friend = new HomeFriend();
                friend.setFriendId(friendId);
                friend.setFriendName(friendName);
                friend.setPhoto(friendPhoto);
                friend.setCurrentSongId(currentSongId);
                friend.setCurrentSongTitle(currentSongTitle);
                friend.setCurrentSongArtist(currentSongArtist);
                friend.setCurrentSongEnd(currentSongEnd);
                friend.setCurrentSongDuration(currentSongDuration);
                mList.add(friend);
            } while (mCursor.moveToNext());
        }

        // Closing here covers the empty-cursor case too, and nulling the field drops the closed
        // cursor.
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
        return mList;
    }

    /**
     * Declared final, so subclasses cannot swap the query. The finally closes the Database even
     * when getList throws, and the cursor is returned to loadInBackground to be read.
     */
    @Override
    protected final Cursor makeCursor() {
        Database db = Database.getInstance(getContext());
        db.open();
        try {
            return db.getList(Database.getQuery(Database.Query.FRIEND_LIST_IN_MAIN_SCREEN),
                    new String[]{String.valueOf(User.getUserIDX())});
        } finally {
            db.close();
        }
    }
}
