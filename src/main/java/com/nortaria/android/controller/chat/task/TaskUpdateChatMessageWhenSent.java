/*
 * After a message has been sent, rewrites the stored row found by its local message id and
 * refreshes the room's last message. For type "3" messages it also deletes the cache files saved
 * when the send was attempted.
 */
package com.nortaria.android.controller.chat.task;

import android.os.AsyncTask;

import com.nortaria.android.dao.ChatStore;
import com.nortaria.android.models.chat.ChatMessage;
import com.nortaria.android.utils.CommonUtils;

import java.io.File;
import java.io.FilenameFilter;

public class TaskUpdateChatMessageWhenSent extends AsyncTask<Void, Void, Void>
{

    private ChatMessage mChatMessage;

    public TaskUpdateChatMessageWhenSent(ChatMessage chatMessage) {
        mChatMessage = chatMessage;
    }


    @Override
    protected Void doInBackground(Void... params)
    {

        ChatStore.getInstance().updateMessage(mChatMessage.getLocalMsgId(), mChatMessage);

        ChatStore.getInstance().updateChatRoomLastMessage(mChatMessage);

        // 보내기 시도 시 임시로 저장해둔 바이너리 파일은 삭제
        if (mChatMessage.getType().equals("3")) {
            File dir = CommonUtils.getCacheDir();
            // Files are matched by prefix, so with a local id "abc" both "abc.jpg" and "abc_1"
            // would be deleted.
            File[] file = dir.listFiles(new FilenameFilter()
            {
                public boolean accept(File dir, String name)
                {
                    return name.startsWith(mChatMessage.getLocalMsgId());
                }
            });

            for (int i=0; i<file.length; i++) {
                file[i].delete();
            }

        }

        return null;

    }
}
