/*
 * Loads the inbox chat rooms for the home screen. makeCursor takes the inbox cursor from
 * ChatStore, and loadInBackground maps each row to a ChatRoom with ChatStore's mapper. The result
 * list is one field that each load clears and refills, and the cursor is closed and dropped once
 * read. A null or empty cursor yields an empty list.
 */
package com.nortaria.android.loader.home;

import android.content.Context;
import android.database.Cursor;

import com.nortaria.android.dao.ChatStore;
import com.nortaria.android.loader.base.BaseLoader;
import com.nortaria.android.models.Lists;
import com.nortaria.android.models.chat.ChatRoom;

import java.util.ArrayList;
import java.util.List;

public class HomeInboxLoader extends BaseLoader<List<ChatRoom>> {
    private final ArrayList<ChatRoom> mList = Lists.newArrayList();
    private Cursor mCursor;

    public HomeInboxLoader(Context context) {
        super(context);
    }

    @Override
    protected Cursor makeCursor() {
        return ChatStore.getInstance().getInboxCursor();
    }

    @Override
    public List<ChatRoom> loadInBackground() {
        mList.clear();
        mCursor = makeCursor();
        if (mCursor != null && mCursor.moveToFirst()) {
            do {
                ChatRoom chatRoom =
                        ChatStore.getInstance().getChatRoomFromCursor(mCursor);

                mList.add(chatRoom);
            } while (mCursor.moveToNext());
        }
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
        return mList;
    }
}
