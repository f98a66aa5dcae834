/*
 * Shows a blocking spinner dialog whose settings are kept in the fragment arguments, so they
 * survive the fragment being recreated. newInstance stores the message and the back key choice,
 * onCreate reads the choice, and onCreateView binds the message view and shows the stored text.
 * setMessage updates both the arguments and the view. The view reference exists only between
 * onCreateView and onDestroyView, so showMessage checks it before use.
 */
package com.nortaria.android.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.nortaria.android.R;

/**
 * Modal loading dialog with a spinner and a message. Touches outside never close it; the back key
 * does only when the caller allows it.
 */
public class FragmentLoading extends DialogFragment {

    private static final String ARG_MESSAGE = "message";
    private static final String ARG_CANCELABLE_WITH_BACK = "cancelableWithBack";

    /**
     * Null before onCreateView and after onDestroyView; a setMessage call in those periods only
     * updates the arguments.
     */
    private TextView mTxtMessage;

    public static FragmentLoading newInstance(String msg, boolean cancelableWithBack) {
        FragmentLoading f = new FragmentLoading();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, msg);
        args.putBoolean(ARG_CANCELABLE_WITH_BACK, cancelableWithBack);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.Shary_DialogTransParent);
        // Missing arguments or a missing flag mean not cancelable, so back is ignored unless
        // newInstance was given true.
        setCancelable(getArguments() != null && getArguments().getBoolean(ARG_CANCELABLE_WITH_BACK, false));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_loading, container, false);
        mTxtMessage = (TextView) v.findViewById(R.id.txtLoadingMessage);
        showMessage(getArguments() != null ? getArguments().getString(ARG_MESSAGE) : null);
        return v;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Keeps outside touches from closing the dialog even when setCancelable allowed the back
        // key.
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_transparent);
        return dialog;
    }

    @Override
    public void onDestroyView() {
        mTxtMessage = null;
        super.onDestroyView();
    }

    /**
     * Replaces the message, also while the dialog shows.
     */
    public void setMessage(String msg) {
        // Kept in the arguments too, so a recreated dialog shows the latest message.
        if (getArguments() != null) {
            getArguments().putString(ARG_MESSAGE, msg);
        }
        showMessage(msg);
    }

    private void showMessage(String msg) {
        if (mTxtMessage != null) {
            mTxtMessage.setText(msg);
            // Null or empty text hides the view, so for example setMessage("") leaves only the
            // spinner showing.
            mTxtMessage.setVisibility(msg == null || msg.length() == 0 ? View.GONE : View.VISIBLE);
        }
    }
}
