/*
 * Edits the name of one genre and submits the rename through GenreRenameController. The genre ID
 * and its current name travel through the arguments. The text field is pre-filled with the current
 * name, and a watcher enables Save only for a non-blank name that differs from the current one.
 * Picking a suggestion from GenreSuggestionController fills the field. The controller then reports
 * progress through onStatusChanged, which shows a loading view while the update runs and closes
 * the screen when it succeeds.
 */
package com.nortaria.android.fragment.library;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import com.nortaria.android.R;
import com.nortaria.android.controller.GenreRenameController;
import com.nortaria.android.controller.music.GenreSuggestionController;
import com.nortaria.android.fragment.base.ToolbarFragmentBase;
import com.nortaria.android.models.Genre;
import com.nortaria.android.utils.CommonUtils;

public class FragmentLibraryGenreRename extends ToolbarFragmentBase
        implements GenreSuggestionController.GenreSuggestionListener,
        GenreRenameController.OnGenreUpdateListener {

    private static final String PARAM_ID = "PARAM_ID";
    private static final String PARAM_NAME = "PARAM_NAME";

    private AutoCompleteTextView mEdtNewName;
    private Button mBtnSave;

    private long mGenreId;
    /**
     * The genre's name as it was at creation. Input matching it keeps Save disabled, and it is
     * passed back to the controller as the old name.
     */
    private String mGenreName;

    private TextInputLayout mTxtInputLayout;

    public static FragmentLibraryGenreRename newInstance(Genre genre) {

        FragmentLibraryGenreRename f = new FragmentLibraryGenreRename();
        Bundle b = new Bundle();
        b.putLong(PARAM_ID, genre.mGenreId);
        b.putString(PARAM_NAME, genre.mGenreName);


        f.setArguments(b);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGenreId = getArguments().getLong(PARAM_ID);
        mGenreName = getArguments().getString(PARAM_NAME);
    }

    @Override
    protected String[] onGetPermissions() {
        return new String[] {
                "android.permission.READ_EXTERNAL_STORAGE"
        };
    }

    @Override
    protected int onGetContentLayout() {
        return R.layout.fragment_library_genre_rename;
    }

    @Override
    protected String onSetTitle() {
        return getString(R.string.title_genre_rename);
    }

    @Override
    protected void onContentViewCreated() {
        super.onContentViewCreated();

        mEdtNewName = (AutoCompleteTextView) getView().findViewById(R.id.edtNewName);
        mBtnSave = (Button)getView().findViewById(R.id.btnSave);
        mTxtInputLayout = (TextInputLayout) getView().findViewById(R.id.txtInputName);

        // The text is set before the watcher is attached, so this pre-fill does not run
        // checkValidInput.
        mEdtNewName.setText(mGenreName);

        mBtnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        mEdtNewName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkValidInput();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        // Wires suggestions to the edit field with this fragment as the listener. A picked genre
        // arrives through onGenreSelected.
        GenreSuggestionController.set(getContext(), mEdtNewName, this);
    }

    @Override
    protected void onBecomeActive() {
        super.onBecomeActive();
        CommonUtils.setLogPageView(getActivity(), "/library/genre/rename");
    }

    /**
     * Checks run on the trimmed text, so "  Rock " matches the current name "Rock" and leaves Save
     * disabled, and a field of spaces counts as empty.
     */
    private void checkValidInput() {
        boolean enableSave = true;


        if(mEdtNewName.getText().toString().trim().isEmpty()) {
            enableSave = false;
        }

        if(mEdtNewName.getText().toString().trim().equals(mGenreName)) {
            enableSave = false;
        }

        mBtnSave.setEnabled(enableSave);
    }

    @Override
    public void onStop() {
        super.onStop();

        // The soft keyboard is hidden only if the edit field still has focus when the fragment
        // stops.
        if(mEdtNewName.hasFocus()) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEdtNewName.getWindowToken(), 0);
        }
    }

    private void save() {

        String newGenreName = mEdtNewName.getText().toString().trim();
        // Even with Save enabled, the trimmed name is checked again and an error is set on the
        // input layout.
        if(newGenreName.isEmpty()) {
            mTxtInputLayout.setError("");
            return;
        }

        getHomeActivity().hideKeyboard();

        // The Genre passed in is rebuilt from the original ID and name, and the trimmed new name
        // goes separately, with this fragment as the status listener.
        GenreRenameController.getInstance().update(new Genre(mGenreId, mGenreName), newGenreName, this);
    }

    @Override
    public void onStatusChanged(GenreRenameController.Status status) {
        // Status callbacks can arrive after the fragment is removed, so the UI is touched only
        // while it is added. Statuses other than UPDATING and SUCCESS change nothing here.
        if(isAdded()) {
            if (status == GenreRenameController.Status.UPDATING) {
                showLoadingView();
            } else if (status == GenreRenameController.Status.SUCCESS) {
                getHomeActivity().closeTopContentFragment();
            }
        }

    }

    @Override
    public void onGenreSelected(Genre genre) {
        // Setting the text fires the watcher, so Save's state follows the picked name.
        mEdtNewName.setText(genre.mGenreName);
    }
}
