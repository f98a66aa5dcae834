/*
 * Collects a comment for one song and posts it to the server. The save menu item exists only while
 * the trimmed text is non-empty: every text change invalidates the options menu, and
 * onCreateOptionsMenu rebuilds it from the current text. After a successful post it broadcasts the
 * song's new comment total, returns RESULT_OK and finishes. After a failure it stays open with the
 * text intact.
 */
package com.nortaria.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.nortaria.android.R;
import com.nortaria.android.activity.base.BaseActivity;
import com.nortaria.android.controller.BroadcastController;
import com.nortaria.android.lib.http.HttpRequest;
import com.nortaria.android.models.response.CommentAddResponse;
import com.nortaria.android.utils.CommonUtils;

public class MusicViewCommentInputActivity extends BaseActivity implements HttpRequest.RequestListener<CommentAddResponse> {
    EditText mEdtComment;
    long mRegisteredSongId;
    String mTitle;

    @Override
    protected void onContentViewCreated(Bundle savedInstanceState) {
        // Comes from the ID extra, with -1 if it is missing; the TITLE extra fills the placeholder
        // in the hint.
        mRegisteredSongId = getIntent().getLongExtra("ID", -1);
        mTitle = getIntent().getStringExtra("TITLE");

        mEdtComment = (EditText) findViewById(R.id.edtComment);
        mEdtComment.setHint(getString(R.string.hint_music_comment_input, mTitle));
        mEdtComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Invalidating on every keystroke makes the system call onCreateOptionsMenu again,
                // so the save item appears or disappears as the text changes.
                supportInvalidateOptionsMenu();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        CommonUtils.setLogPageView(this, "/musicview/comment/input");

    }

    @Override
    protected int onGetContentLayout() {
        return R.layout.activity_musicview_comment;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing first keeps repeated rebuilds from stacking duplicate save items.
        menu.clear();
        // Whitespace-only input counts as empty: "   " trims to "", so no save item is shown.
        if (!mEdtComment.getText().toString().trim().equals("")) {
            getMenuInflater().inflate(R.menu.save, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;

        switch (item.getItemId()) {
            case R.id.action_save:
                saveComment();
                ret = true;
                break;

            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    /**
     * Repeats the same trimmed-empty test the menu uses; when the test fails it shows a toast and
     * returns false, so nothing is sent.
     */
    private boolean checkForm() {
        boolean result = false;
        if (mEdtComment.getText().toString().trim().equals("")) {
            Toast.makeText(this, R.string.msg_input_message, Toast.LENGTH_SHORT).show();
        } else {
            result = true;
        }
        return result;
    }

    private void saveComment() {
        if (checkForm()) {
            CommonUtils.showLoading(getSupportFragmentManager(), "", false);
            String url = getString(R.string.url_music_comment_add);

            HttpRequest<CommentAddResponse> httpRequest = new HttpRequest<>(url, CommentAddResponse.class, this);

            httpRequest.addParam("music_id", mRegisteredSongId);
            // The trimmed text is what gets posted, so "  hi  " is sent as "hi".
            httpRequest.addParam("comment", mEdtComment.getText().toString().trim());
            httpRequest.post();
        }
    }

    @Override
    public void onFailed() {
        // The screen stays open with the typed text unchanged, so saving can be retried.
        CommonUtils.hideLoading(getSupportFragmentManager());
        CommonUtils.showToastNetworkError(this);
    }

    @Override
    public void onSuccess(CommentAddResponse response) {
        CommonUtils.hideLoading(getSupportFragmentManager());

        // Any other result code only hides the loading indicator; the screen stays open and no
        // message is shown.
        if (response.getResult() == getResources().getInteger(R.integer.result_code_music_comment_add)) {
            // Broadcasts the server's total for this song so that other screens can update their
            // comment counts.
            BroadcastController.sendOnMusicCommentCountUpdated(mRegisteredSongId, response.getTotal());

            setResult(Activity.RESULT_OK);
            finish();
        }
    }
}
