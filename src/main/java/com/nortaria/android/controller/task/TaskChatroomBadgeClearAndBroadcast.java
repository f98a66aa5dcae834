/*
 * Clears one chat room's badge in the database off the UI thread and recounts the message badge
 * total. It then broadcasts the room id with a badge-updated action so listeners can refresh. The
 * room id comes in as the first execute() argument and is kept in a field so onPostExecute can put
 * it in the broadcast.
 */
package com.nortaria.android.controller.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.nortaria.android.controller.badge.BadgeController;

// 채팅방 뱃지 삭제 후 브로드캐스트
public class TaskChatroomBadgeClearAndBroadcast extends AsyncTask<String, Integer, Void> {

    Context mContext;
    String room_id;

    public TaskChatroomBadgeClearAndBroadcast(Context context) {
        mContext = context;
    }

    @Override
    protected Void doInBackground(String... params) {
        room_id = params[0];
        Database db = Database.getInstance(mContext);

        // 해당 방 뱃지 삭제
        db.clearBadgeForRoomAndBroadcast(room_id);

        // 메시지 개수 계산
        BadgeController.getInstance().calcMessageBadgeCount(null);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {


        Intent lc = new Intent();
        lc.putExtra("room_id", room_id);
        lc.setAction("com.nortaria.android.chatroom.badge.updated");
        mContext.sendBroadcast(lc);

        super.onPostExecute(result);
    }
}
