/*
 * Lets the user create a new playlist or rename an existing one, using a single name field and a
 * save button. The arguments fix the mode: newInstance() passes id -1 and an empty name for
 * create. newInstance(id, name) with a positive id prefills the field and relabels the button. On
 * save, the trimmed name is written through MusicUtils, a matching broadcast is sent so open
 * playlist lists can react, and the screen closes with a back press. A failed create shows an
 * alert instead and keeps the screen open.
 */
package com.nortaria.android.fragment.library.playlist;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.nortaria.android.R;
import com.nortaria.android.controller.BroadcastController;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.fragment.base.ToolbarFragmentBase;
import com.nortaria.android.utils.CommonUtils;

public class FragmentLibraryPlaylistCreateOrRename extends ToolbarFragmentBase {

    private final static String PARAM_ID = "id";
    private final static String PARAM_NAME = "name";

    private AppCompatEditText mEdtName;
    private AppCompatButton mBtnSave;
    private TextInputLayout mTxtInputLayout;

    /**
     * A negative value means create mode; save() and onContentViewCreated both branch on this
     * value.
     */
    private long mPlaylistId;
    private String mPlaylistName;

    public static FragmentLibraryPlaylistCreateOrRename newInstance(long id, String name) {
        FragmentLibraryPlaylistCreateOrRename f = new FragmentLibraryPlaylistCreateOrRename();

        // Supply playlist id and name as arguments.
        Bundle args = new Bundle();
        args.putLong(PARAM_ID, id);
        args.putString(PARAM_NAME, name);
        f.setArguments(args);

        return f;
    }

    /**
     * Create mode: the id -1 makes save() take the createPlaylist branch.
     */
    public static FragmentLibraryPlaylistCreateOrRename newInstance() {
        return newInstance(-1, "");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() is used without a null check, so this fragment has to be built through
        // one of the newInstance methods.
        mPlaylistId = getArguments().getLong(PARAM_ID);
        mPlaylistName = getArguments().getString(PARAM_NAME);
    }

    @Override
    protected int onGetContentLayout() {
        return R.layout.fragment_library_playlist_create_new;
    }

    @Override
    protected String onSetTitle() {
        return getString(R.string.playlist_add);
    }

    @Override
    protected void onContentViewCreated() {
        super.onContentViewCreated();

        // Views are looked up in the inflated fragment_library_playlist_create_new layout; the
        // listeners and the prefill below depend on them.
        mEdtName = (AppCompatEditText) getView().findViewById(R.id.edtName);
        mBtnSave = (AppCompatButton) getView().findViewById(R.id.btnSave);
        mTxtInputLayout = (TextInputLayout) getView().findViewById(R.id.txtInputName);

        mBtnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });

        mEdtName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Re-checks on every text change, so the save button is enabled only while the
                // trimmed name is non-empty.
                checkValidInput();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        //set edittext name if now is edit
        if (mPlaylistId > 0) {
            // The watcher is already attached, so setting this text also runs checkValidInput, and
            // the button state follows the existing name.
            mEdtName.setText(mPlaylistName);
            mBtnSave.setText(R.string.button_update);
        }
    }

    @Override
    protected void onBecomeActive() {
        super.onBecomeActive();

        CommonUtils.setLogPageView(getActivity(), "/library/playlist/add");
    }

    private void checkValidInput() {
        boolean valid = true;
        // Whitespace-only names count as empty: "   " trims to "" and disables the button.
        if (mEdtName.getText().toString().trim().isEmpty()) {
            valid = false;
        }
        mBtnSave.setEnabled(valid);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Hides the soft keyboard when the screen stops, but only if the name field still holds
        // focus, using that field's window token.
        if (mEdtName.hasFocus()) {
            //hide sotf-keyboard
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEdtName.getWindowToken(), 0);
        }
    }

    private void save() {
        // Trimmed the same way as in checkValidInput, so the saved name is the one that was
        // validated.
        String playlistName = mEdtName.getText().toString().trim();

        //check empty name
        if (playlistName.isEmpty()) {
            // An empty name sets an error on the input layout and saves nothing.
            mTxtInputLayout.setError("");
        } else {
            if (mPlaylistId < 0) {
                long newId = MusicUtils.createPlaylist(getActivity(), playlistName);
                // Only a positive id counts as success; otherwise an alert is shown, and return
                // skips the back press so the screen stays open.
                if (newId > 0) {
                    BroadcastController.sendPlayListAdded(newId);
                } else {
                    CommonUtils.showAlert(getContext(), getString(R.string.dialog_title_error), getString(R.string.msg_error_create_playlist_failed), getString(android.R.string.ok));
                    return;
                }
            } else {
                // The rename result is not checked; the renamed broadcast carries the new name and
                // is sent right after.
                MusicUtils.renamePlaylist(getContext(), mPlaylistId, playlistName);

                BroadcastController.sendPlayListRenamed(mPlaylistId, playlistName);
            }

            //Back pressed
            getSupportActivity().onBackPressed();

        }
    }
}
