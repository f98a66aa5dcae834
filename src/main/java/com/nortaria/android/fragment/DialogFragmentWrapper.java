/*
 * Shows one child screen inside a dialog, picked by a mode string and styled by a DialogStyle,
 * both read from the arguments that newInstance writes. onCreate decodes the arguments and sets
 * the window theme, and onCreateDialog sets the animation, a transparent window background and
 * touch-outside cancelling. onCreateView then puts either a FragmentYoutubeSearch or a
 * FragmentHttpGrid list into R.id.frame. The listener is not kept in the arguments, so it stays
 * only on this instance.
 */
package com.nortaria.android.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.nortaria.android.R;
import com.nortaria.android.controller.listitem.ListAdapter;

public class DialogFragmentWrapper extends DialogFragment {
    public enum DialogStyle {
        TRANSPARENT_FULL,
        WHITE_ROUNDED
    }

    String mode;
    String key="";
    DialogStyle dialogStyle;
    /**
     * newInstance is the only place this is set. setRetainInstance(true) in onCreate keeps this
     * same object across configuration changes, so the listener survives them.
     */
    Object listener;

    public static DialogFragmentWrapper newInstance(DialogStyle style, String mode, String key, Object listener) {
        DialogFragmentWrapper f = new DialogFragmentWrapper();

        Bundle args = new Bundle();
        // The style travels as its ordinal, and onCreate maps it back by index into values(). For
        // example, WHITE_ROUNDED is stored as 1 and read back as values()[1].
        args.putInt("STYLE", style.ordinal());
        args.putString("MODE", mode);
        args.putString("KEY", key);
        f.setArguments(args);

        f.setListener(listener);

        return f;
    }

    private void setListener(Object listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);

        Bundle bundle = getArguments();
        if(bundle != null) {
            dialogStyle = DialogStyle.values()[bundle.getInt("STYLE")];
            mode = bundle.getString("MODE");
            key = bundle.getString("KEY");
        }

        // With no arguments dialogStyle stays null, matches neither branch, and keeps the default
        // DialogFragment style.
        if(dialogStyle == DialogStyle.TRANSPARENT_FULL) {
            setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Shary_DialogFullScreen);
        } else if(dialogStyle == DialogStyle.WHITE_ROUNDED) {
            setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Shary_DialogTransParent);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // layout inflate
        View v = inflater.inflate(R.layout.fragment_container, container, false);

        // Each branch replaces the frame's content with one child. A mode that matches none of
        // them leaves the inflated container empty.
        if (mode.equals("YOUTUBE") || mode.equals("YOUTUBE_MUSIC")) {
            FragmentTransaction t = getChildFragmentManager().beginTransaction();
            // The listener must implement YoutubeSearchListener or this cast throws a
            // ClassCastException; a null listener passes through.
            t.replace(R.id.frame, FragmentYoutubeSearch.newInstance(mode, key, (FragmentYoutubeSearch.YoutubeSearchListener) listener));
            t.commit();
        } else if(mode.equals("FOLLOWER_LIST")) {
            FragmentTransaction t = getChildFragmentManager().beginTransaction();
            // For the three list modes the key must be a decimal long, for example "42"; any other
            // text throws NumberFormatException here.
            t.replace(R.id.frame, FragmentHttpGrid.newInstance(ListAdapter.ListMode.HTTP_FOLLOWER_LIST, Long.parseLong(key), 3));
            t.commit();
        } else if(mode.equals("FOLLOWING_LIST")) {
            FragmentTransaction t = getChildFragmentManager().beginTransaction();
            t.replace(R.id.frame, FragmentHttpGrid.newInstance(ListAdapter.ListMode.HTTP_FOLLOWING_LIST, Long.parseLong(key), 3));
            t.commit();
        } else if(mode.equals("FRIENDS_LIST")) {
            FragmentTransaction t = getChildFragmentManager().beginTransaction();
            t.replace(R.id.frame, FragmentHttpGrid.newInstance(ListAdapter.ListMode.HTTP_FRIENDS_LIST, Long.parseLong(key), 3));
            t.commit();
        }

        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if(dialogStyle == DialogStyle.WHITE_ROUNDED) {
            // The window background is set transparent in onCreateDialog, so only this white
            // rounded drawable shows and its corners stay visible.
            getView().setBackgroundResource(R.drawable.bg_dialog_white_rounded);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setWindowAnimations(R.style.dialog_animation_center_expand);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_transparent);
        // mode is set in onCreate, which runs before onCreateDialog. YOUTUBE_MUSIC keeps the soft
        // keyboard hidden when the dialog opens.
        if(mode.equals("YOUTUBE_MUSIC"))
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        return dialog;
    }

}
