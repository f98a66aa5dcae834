/*
 * Binds music comment rows from the adapter's JSON objects and lets the signed-in member delete
 * their own comments. display fills the name, time, text and avatar through the row's
 * ListCellWrapper tag. It shows the delete button only when the comment's mem_idx equals
 * User.getUserIDX(). Pressing the button runs deleteComment, which asks for confirmation, shows a
 * loading dialog and sends a GET with music_id and com_id. On the success result code it removes
 * the row and broadcasts the new comment total for that music.
 */
package com.nortaria.android.controller.listitem;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import com.nortaria.android.R;
import com.nortaria.android.controller.BroadcastController;
import com.nortaria.android.controller.image.ImageLoadController;
import com.nortaria.android.controller.jsonhttp.JsonHttp;
import com.nortaria.android.controller.jsonhttp.JsonHttpHandler;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.DateUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 뮤직상세화면의 코멘트.
 * 본인 코멘트는 삭제 가능.
 */
public class CellMusicComment extends AbsCellWriter{

    /**
     * Used in display to load avatars; deleteComment takes its context from the adapter instead.
     */
    Context context;
    ListAdapter adapter;

    public CellMusicComment(Context context, ListAdapter adapter) {
        super(context, adapter);

        this.context = context;
        this.adapter = adapter;
    }


    /**
     * Rows report as clickable, but onClick is empty, so a tap has no effect.
     */
    @Override
    public boolean isClickable(int position) {
        return true;
    }

    @Override
    public void onClick(AdapterView<?> l, View v, int position) {

    }

    @Override
    public void display(AdapterView<?> l, final int position, View convertView) {
        JSONObject json = adapter.getItem(position);
        // All seven keys are read before any view changes, so one missing key skips the whole row
        // update.
        try {
            final long music_id = json.getLong("music_id");
            final String com_id = json.getString("com_id");
            String com_comment = json.getString("com_comment");
            String date = json.getString("date");

            final long mem_idx = json.getLong("mem_idx");
            String mem_name = json.getString("mem_name");
            String mem_photo = json.getString("mem_photo");

            ListCellWrapper wrapper = (ListCellWrapper) convertView.getTag();

            // 화자.
            wrapper.getNameView().setText(mem_name);
            // 시간.
            wrapper.getSubTitleView().setText(
                    DateUtils.getDefaultDisplayDateFormat(date)
            );
            // 코멘트.
            wrapper.getSummaryView().setText(com_comment);
            // 사진.
            ImageLoadController.loadRounded(
                    context,
                    mem_photo,
                    CommonUtils.getUserDefaultProfilePhoto(
                            context, true),
                    wrapper.getPicView());

            // 버튼.
            Button btnDelete = (Button) convertView.findViewById(R.id.btnDelete);

            // 버튼 표시여부.
            if(mem_idx == User.getUserIDX()) {
                // Only the author's own comment shows the container and the delete button; for
                // anyone else the whole container is hidden.
                wrapper.getViewGroup1().setVisibility(View.VISIBLE);
                btnDelete.setVisibility(View.VISIBLE);

                // 삭제 버튼 콜백.
                btnDelete.setOnClickListener(new View.OnClickListener() {
                    // The listener is set again on each bind and captures that bind's position,
                    // music_id and com_id, so a reused button deletes the comment it currently
                    // shows.
                    @Override
                    public void onClick(View v) {
                        deleteComment(adapter, position, music_id, com_id);
                    }
                });
            }
            else {
                wrapper.getViewGroup1().setVisibility(View.GONE);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // One layout serves every row, so the type is 0 and the count is 1.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getLayoutResource(int position) {
        return R.layout.row_music_comment;
    }

    @Override
    public int getSectionCount() {
        // No sections are used, so the section and clear hooks are empty.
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

    @Override
    public boolean onLongClick(AdapterView<?> l, View v, int position) {
        // Returning false leaves long presses unhandled by this writer.
        return false;
    }

    /**
     * 코멘트 삭제.
     * @param adapter
     * @param position
     * @param music_id
     * @param com_id
     */
    private void deleteComment(final ListAdapter adapter, final int position, final long music_id, final String com_id) {
        // This context comes from the adapter, not the field, and it must be a FragmentActivity
        // because the loading dialog uses its support fragment manager.
        final Context context = adapter.getContext();

        CommonUtils.showConfirmDialog(
                context,
                context.getString(R.string.dialog_title_confirm),
                context.getString(R.string.dialog_message_delete_comment),
                new CommonUtils.ConfirmDialogResultListener() {
                    @Override
                    public void onClick(boolean result) {

                        if (result) {
                            // The loading dialog opens only after the user confirms; a cancel
                            // returns without sending any request.
                            CommonUtils.showLoading(((FragmentActivity) context).getSupportFragmentManager(), "", false);

                            JsonHttp http = new JsonHttp(context,
                                    context.getString(R.string.url_music_comment_del),
                                    "utf-8",
                                    new JsonHttpHandler(){

                                        @Override
                                        public void onSuccess(JSONObject root) {
                                            // Loading is hidden first in both callbacks, so it
                                            // closes even when the response body fails to parse.
                                            CommonUtils.hideLoading(((FragmentActivity) context).getSupportFragmentManager());

                                            try {
                                                // This int result is the server's code and hides the
                                                // dialog's boolean of the same name inside this
                                                // method.
                                                int result = root.getInt("result");

                                                // The success code from resources removes the row
                                                // and updates the count. The failure code only shows
                                                // a toast. Any other code does nothing beyond
                                                // closing the loading dialog.
                                                if(result == context.getResources().
                                                        getInteger(R.integer.result_code_music_comment_del)) {

                                                    // 삭제.
                                                    adapter.remove(adapter.getItem(position));
                                                    // adapter.getItem(position) uses the position
                                                    // captured at bind time, so the removed row is
                                                    // whatever sits at that index when the reply
                                                    // arrives. Then the server's new total, for example
                                                    // 4 after deleting one of five, is broadcast with
                                                    // music_id as the updated comment count.
                                                    adapter.notifyDataSetChanged();

                                                    // 숫자 변동.
                                                    int total = root.getInt("total");

                                                    Bundle bundle = new Bundle();
                                                    bundle.putLong("ID", music_id);
                                                    bundle.putInt("CNT", total);

                                                    // 카운트 변경 알림.
                                                    BroadcastController.sendOnMusicCommentCountUpdated(music_id, total);
                                                }
                                                else if(result == context.getResources().
                                                        getInteger(R.integer.result_code_music_comment_del_fail)) {

                                                    Toast.makeText(
                                                            context,
                                                            context.getString(R.string.msg_network_error),
                                                            Toast.LENGTH_SHORT).show();
                                                }

                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                        }

                                        @Override
                                        public void onFailure(String response) {
                                            // A transport failure also closes the loading dialog
                                            // and shows the same network error toast as the
                                            // failure code.
                                            CommonUtils.hideLoading(((FragmentActivity) context).getSupportFragmentManager());

                                            Toast.makeText(
                                                    context,
                                                    context.getString(R.string.msg_network_error),
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    });

                            // get is called after both params are added, so the request carries
                            // music_id and com_id.
                            http.addParam("music_id", music_id)
                                    .addParam("com_id", com_id).get();
                        }
                    }
                });


    }

}
