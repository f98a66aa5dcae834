/*
 * Keeps day header items (ChatDateItem) in a ChatRoomAdapter's list, adding one whenever a message
 * falls on a different day from the adapter's tracked first or last header date. The adapter calls
 * the checks from add and addAll before storing items, and from insert afterwards. Headers added
 * here pass back through those same adapter methods, where every check skips ChatDateItem, so the
 * calls do not recurse further.
 */
package com.nortaria.android.adapters.chat;

import com.nortaria.android.models.base.BaseRecyclerViewItemModel;
import com.nortaria.android.models.chat.ChatDateItem;
import com.nortaria.android.models.chat.ChatMessage;
import com.nortaria.library.utils.DateUtils;

import java.util.ArrayList;
import java.util.Date;

public class ChatRoomDateItemUtil {

    /**
     * @param isAdd true이면 add, false면 insert
     * */
    public static void addDateListItem(final ChatRoomAdapter adapter, final int index, final Date date, final boolean isAdd) {


        // When isAdd is true, index is ignored and the header is appended.
        if(isAdd) {
            adapter.add(new ChatDateItem(date));
        }
        else {
            adapter.insert(new ChatDateItem(date), index, false);
        }

        // Widens the tracked range: firstDateOfMessage only moves earlier and lastDateOfMessage
        // only moves later.
        if(adapter.firstDateOfMessage == null) {
            adapter.firstDateOfMessage = date;
        }else {
            if(adapter.firstDateOfMessage.compareTo(date) > 0)
                adapter.firstDateOfMessage = date;
        }

        if(adapter.lastDateOfMessage == null) {
            adapter.lastDateOfMessage = date;
        }else {
            if(adapter.lastDateOfMessage.compareTo(date) < 0) {
                adapter.lastDateOfMessage = date;
            }
        }
    }

    /**
     * Only messages carry a date; headers and other items yield null.
     */
    public static Date getDateOfListItem(BaseRecyclerViewItemModel item) {
        if(item instanceof ChatMessage) {
            return ((ChatMessage)item).getDate();
        }else {
            return null;
        }
    }

    public static void checkDateItem(ChatRoomAdapter adapter, BaseRecyclerViewItemModel item){

        if(!(item instanceof ChatDateItem)) {
            // For an empty list the first message always gets a header; after that a header is
            // added only when its day differs from lastDateOfMessage.
            if(adapter.getItemCount() == 0) {
                addDateListItem(adapter, 0, getDateOfListItem(item), true);
            }
            else if(!DateUtils.isSameDay(adapter.lastDateOfMessage, getDateOfListItem(item))) {
                addDateListItem(adapter, adapter.getItemCount() - 1, getDateOfListItem(item), true);
            }
        }
    }

    public static void checkDateItem(ChatRoomAdapter adapter, ArrayList<BaseRecyclerViewItemModel> items){

        //먼저 lastDateOfMessage와 비교해 필요하면 날짜 넣기
        if(items.size() > 0) {
            if (adapter.getItemCount() == 0) {
                addDateListItem(adapter, 0, getDateOfListItem(items.get(0)), true);
            }
            else {
                Date addingMessageDate = getDateOfListItem(items.get(0)); //추가되는 메시지의 날짜
                if (!DateUtils.isSameDay(adapter.lastDateOfMessage, addingMessageDate)) {
                    addDateListItem(adapter, adapter.getItemCount() - 1, getDateOfListItem(items.get(0)), true);
                }
            }
        }

        // Walks the caller's list and places a header before each message whose day differs from
        // lastDateOfMessage. Example: days A, A, B become A, A, header B, B. The added i++ skips
        // to the message just shifted right, so it is not tested again.
        for (int i = 0; i < items.size(); i++) {


            Date date = getDateOfListItem(items.get(i));

            if(date != null) {
                if (!DateUtils.isSameDay(adapter.lastDateOfMessage, date)) {
                    items.add(i, new ChatDateItem(date));
                    adapter.lastDateOfMessage = date;
                    i++;
                }
            }
        }
    }

    public static void checkDateItemForInsert(ChatRoomAdapter adapter, BaseRecyclerViewItemModel item){

        if(!(item instanceof ChatDateItem)) {

            Date addingMessageDate = getDateOfListItem(item); //추가되는 메시지의 날짜
            if (!DateUtils.isSameDay(adapter.firstDateOfMessage, addingMessageDate)) {
                // Assumes the message was inserted at index 0. If the day differs, the list goes
                // from [m, H(d), ...] to [H(e), m, H(d), ...]. If the day is the same, remove(1)
                // drops the old header, giving [m, ...], and a fresh one goes to the front: [H(d),
                // m, ...].
                addDateListItem(adapter, 0, getDateOfListItem(item), false);
            }else {
                adapter.remove(1);
                addDateListItem(adapter, 0, getDateOfListItem(item), false);
            }
        }
    }


}
