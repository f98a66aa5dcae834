/*
 * Binds chat room rows, one per room with its latest message, from JSON objects that the adapter
 * holds, and handles taps and long presses on those rows. display fills the title, time, preview
 * text, avatar and unread badge of a row through its ListCellWrapper tag. onClick and onLongClick
 * subtract the list's header count to find the same JSON item. A tap opens the chat screen for a
 * ChatRoom built from that item. A long press asks for confirmation before it removes the room and
 * its row.
 */
package com.nortaria.android.controller.listitem;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.nortaria.android.R;
import com.nortaria.android.controller.chat.ChatRoomController;
import com.nortaria.android.controller.image.ImageLoadController;
import com.nortaria.android.models.chat.ChatRoom;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.DateUtils;
import com.nortaria.android.utils.NaviUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 채팅 메세지 목록.
 * 메세지가 곧 채팅방이므로 채팅방 정보 표시.
 */
public class CellInbox extends AbsCellWriter{

    /**
     * Source of the per-row JSON objects; display, onClick and onLongClick all read from it, and
     * the long-press path also removes from it.
     */
    ListAdapter adapter;
    /**
     * Cast to Activity when a tap opens the chat, so taps only work when this is an Activity.
     */
    Context context;

    public CellInbox(Context context, ListAdapter adapter) {
        super(context, adapter);
        this.context = context;
        this.adapter = adapter;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * 클릭콜백이 있으므로 클릭할 수 있습니다.
     * @param position
     * @return
     */
    @Override
    public boolean isClickable(int position) {
        return true;
    }

    /**
     * 디스플레이.
     * @param l
     * @param position
     * @param convertView
     */
    @Override
    public void display(AdapterView<?> l, final int position, View convertView) {

        // The wrapper is read from the view's tag, so the tag must be set before display runs.
        ListCellWrapper wrapper = (ListCellWrapper)convertView.getTag();

        final JSONObject json = adapter.getItem(position);
        // Every field is read before any view is touched, so one missing key jumps to the catch
        // and leaves this row's views unchanged.
        try {
            String msg_text = json.getString("msg_text");
            String msg_type = json.getString("msg_type");
            String msg_date = json.getString("msg_date");
            String photo = json.getString("photo");
            String room_name = json.getString("room_name");
            // Any positive room_isgroup counts as a group; 0 or a negative value means a
            // one-to-one room.
            boolean room_isgroup = json.getInt("room_isgroup") > 0 ? true : false;
            int room_unreadcnt = json.getInt("room_unreadcnt");

            // 대화방 제목.
            wrapper.getTitleView().setText(room_name);

            // 메세지 시간.
            wrapper.getSummaryView().setText(
                    DateUtils.getDefaultDisplayDateFormat(msg_date)
            );

            // 최신 메세지 텍스트 타입에 따라 표시.
            if(msg_type.equals("1")) {
                // Types 0, 1, 2 and 4 all show msg_text as it is; only type 3 shows a fixed photo
                // label instead, and any other type does not touch the subtitle view.
                wrapper.getSubTitleView().setVisibility(View.VISIBLE);
                wrapper.getSubTitleView().setText(msg_text);
            }
            else if(msg_type.equals("0")) {
                wrapper.getSubTitleView().setVisibility(View.VISIBLE);
                wrapper.getSubTitleView().setText(msg_text);
            }
            else if(msg_type.equals("2")) {
                wrapper.getSubTitleView().setVisibility(View.VISIBLE);
                wrapper.getSubTitleView().setText(msg_text);
            }
            else if(msg_type.equals("4")) {
                wrapper.getSubTitleView().setVisibility(View.VISIBLE);
                wrapper.getSubTitleView().setText(msg_text);
            }
            // 사진.
            else if(msg_type.equals("3")) {
                wrapper.getSubTitleView().setVisibility(View.VISIBLE);
                wrapper.getSubTitleView().setText(context.getString(R.string.notification_message_photo));
            }

            // 상대 프로파일사진.
            if(photo != null && !photo.equals("") && !room_isgroup) {
                // The other person's photo is used only for a one-to-one room with a non-empty
                // photo value; group rooms always get the default profile image, which is also the
                // placeholder here.
                ImageLoadController.loadRounded(
                        context,
                        photo,
                        CommonUtils.getUserDefaultProfilePhoto(context, true),
                        wrapper.getPicView());
            }
            else {
                ImageLoadController.loadRounded(
                        context,
                        CommonUtils.getUserDefaultProfilePhoto(context, true),
                        wrapper.getPicView());
            }

            // 안읽은 메세지 수 표시.
            if(room_unreadcnt > 0) {
                // For example, room_unreadcnt 3 shows the badge with "3", while 0 sets the badge
                // to GONE so it takes no space.
                wrapper.getBadgeView().setVisibility(View.VISIBLE);
                wrapper.getBadgeView().setText(room_unreadcnt + "");
            }
            else {
                wrapper.getBadgeView().setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // There is one row layout, so every position reports type 0 and the type count is 1.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    /**
     * 레이아웃 리소스.
     * @param position
     * @return
     */
    @Override
    public int getLayoutResource(int position) {
        return R.layout.row_inbox;
    }

    @Override
    public int getSectionCount() {
        // No sections are used, so the section and clear hooks below do nothing.
        return 0;
    }

    @Override
    public void clearSection() {

    }

    @Override
    public void clear() {

    }

    @Override
    public void refreshSection() {

    }

    /**
     * Opens the chat screen for the tapped room. The position includes header views, so with one
     * header a tap at position 4 reads adapter item 3.
     */
    @Override
    public void onClick(AdapterView<?> l, View v, int position) {
        // 메세지 아이템은 채팅방.
        // listview position에서 헤더뷰의 개수 제외 처리해야함.

        JSONObject json = adapter.getItem(
                position - ((ListView)l).getHeaderViewsCount());

        try {
            String room_id = json.getString("room_id");
            // The ChatRoom is built from the same keys display reads, plus room_id.
            ChatRoom room = new ChatRoom(room_id, json.getString("room_name"),
                    json.getInt("room_isgroup") > 0, json.getInt("room_unreadcnt"),
                    json.getString("photo"), null);
            // 채팅화면.
            NaviUtils.showChat((Activity) context, room);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Asks before deleting, and nothing is removed unless the dialog reports true. Returns true to
     * mark the press as handled, even when room_id is missing and no dialog appears.
     */
    @Override
    public boolean onLongClick(AdapterView<?> l, View v, int position) {

        final JSONObject json = adapter.getItem(
                position - ((ListView) l).getHeaderViewsCount());

        try {
            final String room_id = json.getString("room_id");

            CommonUtils.showConfirmDialog(
                    context,
                    context.getString(R.string.dialog_title_confirm),
                    context.getString(R.string.dialog_message_delete_inbox),
                    new CommonUtils.ConfirmDialogResultListener() {
                        @Override
                        public void onClick(boolean result) {
                            if(result) {
                                // The room is removed through the controller first, then the same
                                // JSON object is removed from the adapter, and the list is
                                // refreshed last.
                                ChatRoomController.getInstance().removeRoom(room_id);
                                adapter.remove(json);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
            );

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // 이벤트 consume.
        return true;
    }

}
