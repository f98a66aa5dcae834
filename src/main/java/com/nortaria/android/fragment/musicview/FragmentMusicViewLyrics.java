/*
 * Displays a song's lyrics text in a single TextView, with a "No Lyrics" placeholder when the text
 * is empty. newInstance stores the lyrics in the arguments, and onCreate copies them to mLyrics.
 * Once the layout exists, onContentViewCreated finds the view and calls setLyrics, which callers
 * may call again later to replace the text.
 */
package com.nortaria.android.fragment.musicview;

import android.os.Bundle;
import android.widget.TextView;

import com.nortaria.android.R;
import com.nortaria.android.fragment.base.FragmentBase;

public class FragmentMusicViewLyrics extends FragmentBase {
    private static final String PARAM_NAME = "lyrics";
    private TextView mTxtLyrics;
    private String mLyrics;

    public static FragmentMusicViewLyrics newInstance(String mLyrics) {
        FragmentMusicViewLyrics fragment = new FragmentMusicViewLyrics();
        String param = mLyrics;
        // Null is stored as "", which setLyrics then shows as the placeholder.
        if (mLyrics == null) {
            param = "";
        }
        Bundle args = new Bundle();
        args.putString(PARAM_NAME, param);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLyrics = getArguments().getString(PARAM_NAME);
    }

    @Override
    protected boolean isNeedLogin() {
        return false;
    }

    @Override
    protected int onGetContentLayout() {
        return R.layout.fragment_musicview_lyrics;
    }

    @Override
    protected void onContentViewCreated() {
        super.onContentViewCreated();
        mTxtLyrics = (TextView) getView().findViewById(R.id.txtLyrics);
        setLyrics(mLyrics);
    }

    /**
     * Needs mTxtLyrics, so only call it after onContentViewCreated has run.
     */
    public void setLyrics(String lyrics) {
        mLyrics = lyrics;
        if (!mLyrics.equals("")) {
            mTxtLyrics.setText(mLyrics);
        } else {
            mTxtLyrics.setText("No Lyrics");
        }
    }
}
