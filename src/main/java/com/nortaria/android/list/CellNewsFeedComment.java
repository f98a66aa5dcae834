/*
 * Binds each comment row of a news feed item from a JSONObject in the ListAdapter: name, formatted
 * date, text and rounded avatar. For the signed-in user's own comments, a delete control is shown.
 * Deleting asks for confirmation, sends feed_id and comment_id to the comment-delete URL, removes
 * the row on the expected result code and reports the server's new total to a listener kept as the
 * adapter's data. All rows share one layout and one view type.
 */
package com.nortaria.android.list;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import com.nortaria.android.R;
import com.nortaria.android.common.ImageLoader;
import com.nortaria.android.common.Lib;
import com.nortaria.android.fragment.FragmentNewsfeedComment;
import com.nortaria.android.lib.jsonhttp.JsonHttp;
import com.nortaria.android.lib.jsonhttp.JsonHttpHandler;
import com.nortaria.android.member.User;

import org.json.JSONException;
import org.json.JSONObject;

public class CellNewsFeedComment extends AbsCellWriter {

    /**
     * Both fields are read by display and by the delete flow it starts.
     */
    Context context;
    ListAdapter adapter;

    public CellNewsFeedComment(Context context, ListAdapter adapter) {
        super(context, adapter);
        this.context = context;
        this.adapter = adapter;
    }

    @Override
    public boolean isClickable(int row) {
        // Rows are reported as clickable, but onClick takes no action, so the delete button is the
        // only interaction bound here.
        return true;
    }

    @Override
    public void onClick(AdapterView<?> l, View v, int position) {

    }

    @Override
    public void display(AdapterView<?> l, final int position, View v) {
        JSONObject json = (JSONObject) adapter.getItem(position);
        // date must match the literal pattern with milliseconds and a trailing Z. A missing key
        // throws JSONException, and the catch skips the rest of the binding.
        try {
            final String feed_id = json.getString("feed_id");
            final String comment_id = json.getString("comment_id");
            String comment = json.getString("comment");
            String date = json.getString("date");
            long mem_idx = json.getLong("mem_idx");
            String mem_photo = json.getString("mem_photo");
            String mem_name = json.getString("mem_name");

            ListCellWrapper wrapper = (ListCellWrapper) v.getTag();

            wrapper.getNameView().setText(mem_name);
            wrapper.getSubTitleView().setText(Lib.getDisplayTimeFormat(adapter.getContext(),
                    "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", date));
            wrapper.getSummaryView().setText(comment);

            // Unlike the feed cell, mem_photo is passed to the loader even when empty, with the
            // default photo as the other image argument.
            ImageLoader.loadRounded(context, mem_photo,
                    Lib.getUserDefaultProfilePhoto(context, true),
                    wrapper.getPicView());

            Button btnDelete = (Button) v.findViewById(R.id.btnDelete);
            // ViewGroup1 holds the owner controls. It is shown only for the signed-in user's own
            // comments and hidden otherwise, so a reused row does not keep another comment's
            // delete option.
            if (mem_idx == User.getUserIDX(adapter.getContext())) {
                wrapper.getViewGroup1().setVisibility(View.VISIBLE);
                btnDelete.setVisibility(View.VISIBLE);
                btnDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        deleteComment(adapter, position, feed_id, comment_id);
                    }
                });
            } else {
                wrapper.getViewGroup1().setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getLayoutResource(int position) {
        return R.layout.row_newsfeed_comment;
    }

    @Override
    public boolean onLongClick(AdapterView<?> l, View v, int position) {
        return false;
    }

    /**
     * position is the one captured when the row was bound. adapter.getItem(position) is read when
     * the response arrives, not when the button was pressed.
     */
    private void deleteComment(final ListAdapter adapter, final int position, final String feed_id,
                               final String comment_id) {
        final Context context = adapter.getContext();
        Lib.showConfirmDialog(context, context.getString(R.string.dialog_title_confirm),
                context.getString(R.string.dialog_message_delete_comment),
                new Lib.ConfirmDialogResultListener() {
                    @Override
                    public void onClick(boolean result) {
                        if (result) {
                            Lib.showLoading(context, "", false);

                            new JsonHttp(context,
                                    context.getString(R.string.url_newsfeed_comment_del),
                                    "utf-8",
                                    new JsonHttpHandler() {
                                        @Override
                                        public void onSuccess(JSONObject root) {
                                            Lib.hideLoading();
                                            try {
                                                int result = root.getInt("result");
                                                if (result == context.getResources().getInteger(
                                                        R.integer.result_code_newsfeed_comment_del)) {
                                                    adapter.remove(adapter.getItem(position));
                                                    adapter.notifyDataSetChanged();

                                                    // When set, the adapter's data must implement
                                                    // FragmentNewsfeedComment.NewsFeedCommentListener,
                                                    // or the cast throws ClassCastException. The total
                                                    // from the response is passed on through
                                                    // onTotalCountChanged.
                                                    if (adapter.getData() != null) {
                                                        FragmentNewsfeedComment.NewsFeedCommentListener callback =
                                                                (FragmentNewsfeedComment.NewsFeedCommentListener) adapter.getData();
                                                        callback.onTotalCountChanged(root.getInt("total"));
                                                    }
                                                } else if (result == context.getResources()
                                                        .getInteger(R.integer.result_code_music_comment_del_fail)) {
                                                    Toast.makeText(context, context.getString(R.string.msg_network_error),
                                                            Toast.LENGTH_SHORT).show();
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        @Override
                                        public void onFailure(String error) {
                                            // A transport failure also hides loading and shows the
                                            // same toast.
                                            Lib.hideLoading();
                                            Toast.makeText(context, context.getString(R.string.msg_network_error),
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    }).addParam("feed_id", feed_id)
                                    .addParam("comment_id", comment_id)
                                    .get();
                        }
                    }
                });
    }

    @Override
    public void clear() {

    }

    @Override
    public void refreshSection() {

    }

    @Override
    public int getItemViewType(int position) {
        // A single layout means one view type, 0, and a count of 1.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getSectionCount() {
        return 0;
    }

    @Override
    public void clearSection() {

    }

}
