/*
 * Lets the user type a new name for the folder passed in its arguments, and asks
 * FolderRenameController to rename it. Save is enabled only when the text is non-blank, forms a
 * path whose canonical form can be computed, and differs from the current name. The controller is
 * attached in onStart and detached in onStop, and reports back through onUpdating, onSuccess and
 * onFailed. On success the old and new files are broadcast and the screen is closed.
 */
package com.nortaria.android.fragment.library;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.nortaria.android.R;
import com.nortaria.android.controller.BroadcastController;
import com.nortaria.android.controller.music.FolderRenameController;
import com.nortaria.android.fragment.base.ToolbarFragmentBase;
import com.nortaria.android.utils.CommonUtils;

import java.io.File;
import java.io.IOException;

public class FragmentLibraryFolderRename extends ToolbarFragmentBase implements FolderRenameController.OnFolderRenameListener {

    private static final String PARAM = "PARAM";
    private EditText mEdtFolderName;
    private Button mBtnSave;
    private TextInputLayout mTxtInputLayout;
    private FolderRenameController mController;
    private File mFolder;

    /**
     * onCreate reads the folder back under the same key, so the fragment needs arguments built
     * here to have a folder.
     */
    public static FragmentLibraryFolderRename newInstance(File folder) {
        FragmentLibraryFolderRename f = new FragmentLibraryFolderRename();
        Bundle bundle = new Bundle();
        bundle.putSerializable(PARAM, folder);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFolder = (File) getArguments().getSerializable(PARAM);
        mController = FolderRenameController.newInstance();
    }

    @Override
    protected int onGetContentLayout() {
        return R.layout.fragment_library_folder_rename;
    }

    @Override
    protected String onSetTitle() {
        return getString(R.string.title_folder_rename);
    }

    @Override
    protected void onBecomeActive() {
        super.onBecomeActive();
        CommonUtils.setLogPageView(getActivity(), "/library/folder/rename");
    }

    @Override
    protected void onContentViewCreated() {
        super.onContentViewCreated();
        mEdtFolderName = ((EditText)getView().findViewById(R.id.edtFolderName));
        mBtnSave = ((Button)getView().findViewById(R.id.btnSave));
        mTxtInputLayout = (TextInputLayout)getView().findViewById(R.id.txtInputName);
        // The current name is prefilled before the watcher is added, so this setText does not run
        // checkValidInput.
        mEdtFolderName.setText(mFolder.getName());

        mBtnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        mEdtFolderName.addTextChangedListener(new TextWatcher() {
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

    }

    /**
     * Returns true when getCanonicalPath finishes without an IOException. Whether the path exists
     * is not checked.
     */
    public static boolean isFilenameValid(String file) {
        File f = new File(file);
        boolean result = false;
        try {
            f.getCanonicalPath();
            result = true;
        }
        catch (IOException e) {
        }
        return result;
    }

    /**
     * All three checks must pass to enable Save. For folder "/sdcard/Music", the text " Music "
     * trims to "Music", matches the current name and disables the button. The path check uses the
     * untrimmed text.
     */
    private void checkValidInput() {
        boolean valid = true;
        if (mEdtFolderName.getText().toString().trim().isEmpty()) {
            valid = false;
        }

        if (!isFilenameValid(mFolder.getParent() + "/" + mEdtFolderName.getText())) {
            valid = false;
        }

        if (mEdtFolderName.getText().toString().trim().equals(mFolder.getName())) {
            valid = false;
        }

        mBtnSave.setEnabled(valid);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Controller callbacks are expected only between this call and stop() in onStop.
        mController.start(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        mController.stop();
        // The keyboard is hidden only while the name field still has focus.
        if (mEdtFolderName.hasFocus()) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEdtFolderName.getWindowToken(), 0);
        }
    }

    /**
     * The trimmed name is sent to the controller. A blank name only sets an error on the input
     * layout.
     */
    private void save() {
        String newFolderName = mEdtFolderName.getText().toString().trim();
        if (newFolderName.isEmpty()) {
            mTxtInputLayout.setError("");
        } else {
            mController.update(mFolder, newFolderName);
        }
    }

    @Override
    public void onUpdating() {
        if (isAdded()) {
            showLoadingView();
        }
    }

    @Override
    public void onSuccess(File oldFile, File newFile) {
        // The broadcast goes out even if the fragment is already detached, so the folder list
        // still learns of the rename. Going back happens only while attached.
        BroadcastController.sendFolderRenamed(oldFile, newFile);
        if (isAdded()) {
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onFailed(FolderRenameController.ErrorReason reason) {
        if (isAdded()) {
            // The form is shown again for every failure, but only UNKNOWN and FOLDER_EXISTS show a
            // toast.
            showContentView();

            if (reason == FolderRenameController.ErrorReason.UNKNOWN) {
                Toast.makeText(getContext(), R.string.msg_error_folder_failed_rename, Toast.LENGTH_SHORT).show();
            } else if (reason == FolderRenameController.ErrorReason.FOLDER_EXISTS) {
                Toast.makeText(getContext(), R.string.msg_error_folder_exists, Toast.LENGTH_SHORT).show();
            }
        }
    }

}
