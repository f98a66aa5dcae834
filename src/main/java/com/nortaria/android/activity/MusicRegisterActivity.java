/*
 * Loads the full details of one local song, then shows a match-list fragment in which a
 * server-side song is chosen for it. The chosen pair of ids goes back to the caller as the
 * activity result. The result stays canceled unless sendResult runs. The loaded song is available
 * through getLocalMusic once onMusicInfoLoaded has run, and is null before then.
 */
package com.nortaria.android.activity;

import android.app.Activity;
import android.content.Intent;

import com.nortaria.android.activity.base.BaseFragmentActivity;
import com.nortaria.android.controller.music.LocalMusicInfoController;
import com.nortaria.android.fragment.FragmentMusicRegisterMatchList;
import com.nortaria.android.fragment.base.FragmentBase;
import com.nortaria.android.models.LocalMusic;

public class MusicRegisterActivity extends BaseFragmentActivity implements LocalMusicInfoController.OnLocalMusicLoadListener {
    private long mSongId;
    private String mTitle;
    private String mArtist;
    private LocalMusic mLocalMusic;
    private LocalMusicInfoController mLocalMusicInfoController;

    @Override
    protected FragmentBase onCreateFragment() {
        // If the SONG_ID extra is missing, -1 is passed unchanged to the loader.
        mSongId = getIntent().getLongExtra("SONG_ID", -1);
        mTitle = getIntent().getStringExtra("TITLE");
        mArtist = getIntent().getStringExtra("ARTIST");

        mLocalMusicInfoController = new LocalMusicInfoController(LocalMusicInfoController.InfoLevel.FULL, this);
        mLocalMusicInfoController.load(mSongId);

        // Canceled is set before anything loads, so leaving the screen without calling sendResult
        // reports no match to the caller.
        setResult(Activity.RESULT_CANCELED);

        // Returning null leaves the content empty; onMusicInfoLoaded supplies the fragment later,
        // when the load completes.
        return null;
    }

    @Override
    public void onMusicInfoLoaded(LocalMusic localMusic) {
        // If instance state has already been saved when loading completes, the activity finishes
        // instead of placing a fragment.
        if (isSavedInstanceState()) {
            finish();
        } else {
            mLocalMusic = localMusic;
            setContentFragment(FragmentMusicRegisterMatchList.newInstance(mSongId, mTitle, mArtist));
        }
    }

    public LocalMusic getLocalMusic() {
        return mLocalMusic;
    }

    /**
     * Returns both the local id and the chosen remote id as RESULT_OK, then closes the screen.
     */
    public void sendResult(long songId, long remoteSongId) {
        Intent i = new Intent();
        i.putExtra("SONG_ID", songId);
        i.putExtra("REMOTE_SONG_ID", remoteSongId);
        setResult(Activity.RESULT_OK, i);
        finish();
    }
}
