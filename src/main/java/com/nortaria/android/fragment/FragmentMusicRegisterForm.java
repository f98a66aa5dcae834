/*
 * Lets the user confirm the title and artist of a local track and register it with the server. The
 * track comes either from a SONG_ID argument or from the host MusicRegisterActivity, and its
 * title, artist and artwork fill the form. Pressing OK checks that both fields are non-blank,
 * shows a loading dialog and posts the track's details, plus the artwork if ArtworkLoader returns
 * one, to url_music_add. The HttpRequest callbacks close that dialog. On success the matched
 * remote song id is saved on the track, metadata is optionally written back, and the local and
 * remote ids go to the listener if set, otherwise to the host activity.
 */
package com.nortaria.android.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.nortaria.android.R;
import com.nortaria.android.activity.MusicRegisterActivity;
import com.nortaria.android.controller.artwork.ArtworkLoader;
import com.nortaria.android.controller.music.LocalMusicInfoController;
import com.nortaria.android.controller.music.MetaDataUpdateController;
import com.nortaria.android.lib.http.HttpRequest;
import com.nortaria.android.models.LocalMusic;
import com.nortaria.android.models.response.MusicRegisterResponse;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.FileUtils;
import com.nortaria.library.utils.DateUtils;

public class FragmentMusicRegisterForm extends Fragment implements HttpRequest.RequestListener<MusicRegisterResponse> {
    private EditText txtTitle;
    private EditText txtArtist;
    private ImageView picArtwork;
    private LocalMusic mLocalMusic;
    private Button btnOK;
    /**
     * Remote song id from the last successful register response.
     */
    private long mRemoteSongId;
    private SwitchCompat mSwitchUpdateMetaData;
    /**
     * When set, onSuccess reports to it and does not cast the host activity.
     */
    private OnRegisterListener mListener;

    /**
     * Told the registered ids in place of the host activity (the older register dialog).
     */
    public interface OnRegisterListener {
        void onFinished(long localId, long remoteSongId);
    }

    public FragmentMusicRegisterForm() {
    }

    public static FragmentMusicRegisterForm newInstance() {
        return new FragmentMusicRegisterForm();
    }

    /**
     * For a host that is no MusicRegisterActivity: the form reads the song with this id itself.
     */
    public static FragmentMusicRegisterForm newInstance(long songId) {
        FragmentMusicRegisterForm f = new FragmentMusicRegisterForm();
        Bundle args = new Bundle();
        args.putLong("SONG_ID", songId);
        f.setArguments(args);
        return f;
    }

    public void setListener(OnRegisterListener listener) {
        // Must be set before the request succeeds to take effect; otherwise onSuccess falls back
        // to the host activity.
        mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_music_register_form, container, false);
        txtTitle = (EditText) v.findViewById(R.id.txtTitle);
        txtArtist = (EditText) v.findViewById(R.id.txtArtist);
        picArtwork = (ImageView) v.findViewById(R.id.picArtwork);
        mSwitchUpdateMetaData = (SwitchCompat) v.findViewById(R.id.switchUpdateMetadata);
        btnOK = (Button) v.findViewById(R.id.btnOK);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        // Without a song id in the arguments the host must be a MusicRegisterActivity. The track
        // is read here so setupUI runs after the views from onCreateView exist.
        if (getArguments() != null && getArguments().containsKey("SONG_ID")) {
            mLocalMusic = LocalMusicInfoController.loadFull(getArguments().getLong("SONG_ID"));
        } else {
            mLocalMusic = ((MusicRegisterActivity) getActivity()).getLocalMusic();
        }
        setupUI();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(R.string.title_music_add_newsong);
        CommonUtils.setLogPageView(getActivity(), "/music/register/form");
    }

    private void setupUI() {
        // Requires mLocalMusic to be set; onViewCreated assigns it just before this call.
        btnOK.setOnClickListener(clickListener);
        txtTitle.setText(mLocalMusic.getTitle());
        txtArtist.setText(mLocalMusic.getArtist());
        // The artwork is looked up by the local track id and drawn into picArtwork.
        ArtworkLoader.getInstance().load(mLocalMusic.getId(), -1L, ArtworkLoader.ArtworkSize.MEDIUM, true, false, 0L, picArtwork);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // One listener serves the form; only the OK button triggers anything.
            if (v.equals(btnOK)) {
                save();
            }
        }
    };

    private void save() {
        // With no track loaded, the button does nothing.
        if (mLocalMusic != null) {
            // Blank means empty after trimming, so "  " fails. The artist is checked only once the
            // title passes, so only one error shows at a time.
            if (txtTitle.getText().toString().trim().equals("")) {
                txtTitle.setError(getString(R.string.msg_input_title));
            } else if (txtArtist.getText().toString().trim().equals("")) {
                txtArtist.setError(getString(R.string.msg_input_artist));
            } else {
                // A year that DateUtils.isValidYear rejects is stored on the track and sent as 0.
                mLocalMusic.setYear(DateUtils.isValidYear(mLocalMusic.getYear()) ? mLocalMusic.getYear() : 0);
                String filename = FileUtils.getFileNameWithoutExt(mLocalMusic.getFileName());
                long fileSize = mLocalMusic.getFileSize();
                // The dialog is shown before the request and hidden again in onFailed or
                // onSuccess.
                CommonUtils.showLoading(getChildFragmentManager(), "", false);
                HttpRequest http = new HttpRequest<>(getActivity(), R.string.url_music_add, MusicRegisterResponse.class, this)
                        .addParam("local_id", mLocalMusic.getId())
                        .addParam("title", txtTitle.getText().toString().trim())
                        .addParam("artist", txtArtist.getText().toString().trim())
                        .addParam("album", mLocalMusic.getAlbum())
                        .addParam("year", mLocalMusic.getYear())
                        .addParam("lyrics", mLocalMusic.getLyrics())
                        .addParam("filename", filename)
                        .addParam("filesize", fileSize);

                Bitmap artwork = ArtworkLoader.getInstance().getArtwork(mLocalMusic.getId(), -1L);
                // Artwork is attached only when ArtworkLoader returns a bitmap; without one the
                // request carries only the text fields.
                if (artwork != null) http.attachImage("file", artwork, true);
                http.post(true);
            }
        }
    }

    @Override
    public void onFailed() {
        // The dialog lives in the child fragment manager, so it is touched only while this
        // fragment is still added and is neither removed nor detached.
        if (isAdded() && !isDetached() && !isRemoving()) {
            CommonUtils.hideLoading(getChildFragmentManager());
            CommonUtils.showToastNetworkError(getActivity());
        }
    }

    @Override
    public void onSuccess(MusicRegisterResponse response) {
        if (isAdded()) {
            mRemoteSongId = response.getRemoteSongId();
            long localId = response.getLocalSongId();
            // The track takes the edited, trimmed title and artist before its remote id is saved.
            mLocalMusic.setTitle(txtTitle.getText().toString().trim());
            mLocalMusic.setArtist(txtArtist.getText().toString().trim());
            mLocalMusic.saveMatchedRemoteSongId(mRemoteSongId);
            // Metadata is written back only when the switch is on.
            if (mSwitchUpdateMetaData.isChecked()) {
                MetaDataUpdateController.getInstance().update(mLocalMusic, null, false);
            }
            CommonUtils.hideLoading(getChildFragmentManager());
            // Without a listener, the host must be a MusicRegisterActivity for the cast below to
            // succeed.
            if (mListener != null) {
                mListener.onFinished(localId, mRemoteSongId);
            } else {
                ((MusicRegisterActivity) getActivity()).sendResult(localId, mRemoteSongId);
            }
        }
    }
}
