/*
 * Shows the library song selector as a full-screen dialog. newInstance keeps the listener and mode
 * in fields, and onCreateFragment passes both to FragmentLibrarySongSelector.newInstance when the
 * dialog base asks for its inner fragment.
 */
package com.nortaria.android.fragment.library;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.nortaria.android.fragment.base.DialogFragmentBase;
import com.nortaria.android.fragment.base.FragmentBase;

public class DialogSongSelector extends DialogFragmentBase {

    private FragmentLibrarySongSelector.OnSongSelectListener mListener;
    private FragmentLibrarySongSelector.Mode mMode;

    public synchronized static DialogSongSelector newInstance(FragmentLibrarySongSelector.OnSongSelectListener listener,
                                                              FragmentLibrarySongSelector.Mode mode) {
        DialogSongSelector f = new DialogSongSelector();
        f.mListener = listener;
        // The mode is handed on unchanged to the inner selector.
        f.mMode = mode;
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected boolean isFullScreen() {
        return true;
    }

    @Override
    protected FragmentBase onCreateFragment() {
        return FragmentLibrarySongSelector.newInstance(mListener, mMode);
    }

}
