/*
 * Wraps one child fragment in a dialog. onCreate picks the style, and onCreateView inflates a
 * frame and adds the child from onCreateFragment through the child fragment manager. When
 * isFullScreen() is true, onStart stretches the window to fill the screen. Subclasses override
 * onCreateFragment and may override isFullScreen.
 */
package com.nortaria.android.fragment.base;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.nortaria.android.R;

/**
 * A dialog that hosts one FragmentBase, made by onCreateFragment(), as its child. With
 * isFullScreen() the dialog fills the window.
 */
public abstract class DialogFragmentBase extends DialogFragment {

    /**
     * May return null, in which case the dialog shows only the empty frame.
     */
    protected abstract FragmentBase onCreateFragment();

    protected boolean isFullScreen() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // isFullScreen() is read here and again in onStart, so it must return the same value every
        // time.
        if (isFullScreen()) {
            setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Shary_DialogFullScreen);
        } else {
            // Theme 0 keeps the dialog's default theme.
            setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog_base, container, false);
        // After a restore the child fragment manager already holds the fragment.
        if (getChildFragmentManager().findFragmentById(R.id.containterFrameLayout) == null) {
            FragmentBase fragment = onCreateFragment();
            if (fragment != null) {
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.containterFrameLayout, fragment)
                        .commit();
            }
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // Done after super.onStart, when the dialog is being shown; getDialog() is null if the
        // fragment is used without a dialog.
        if (dialog != null && isFullScreen() && dialog.getWindow() != null) {
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
    }
}
