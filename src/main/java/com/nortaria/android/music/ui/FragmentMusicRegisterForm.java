/*
 * Form that lets the user confirm the title and artist of a local song taken from the hosting
 * MusicRegisterActivity, then posts it to the server. The post also carries album, year, lyrics,
 * file name, file size and, when one exists, the artwork. On success it stores the returned remote
 * id on the song. It then either passes (local id, remote id) straight back to the activity or,
 * when the switch is on, first runs a metadata update whose onUpdateResult callback sends the same
 * result. Views are bound in onCreateView, the song is read and the fields filled in
 * onViewCreated, and save runs only from the OK button.
 */
package com.nortaria.android.music.ui;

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
import com.nortaria.android.controller.music.MetaDataUpdateController;
import com.nortaria.android.lib.http.HttpRequest;
import com.nortaria.android.models.LocalMusic;
import com.nortaria.android.music.artwork.ArtworkLoader;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.DateUtils;
import com.nortaria.android.utils.FileUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentMusicRegisterForm extends Fragment implements MetaDataUpdateController.OnMetadataUpdateListener{
	
	SwitchCompat mSwitchUpdateMetaData;
	Button btnOK ;
	EditText txtTitle ;
	EditText txtArtist;
	ImageView picArtwork;
	LocalMusic mLocalMusic;
	/**
	 * Kept in a field because onUpdateResult, which runs after the request has finished, must
	 * still send it.
	 */
	long mRemoteSongId;
	MetaDataUpdateController mMetaDataUpdateController;
	
	View.OnClickListener clickListener  = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			if (v.equals(btnOK)) {
				save();
			}
		}
	};
	
	public static FragmentMusicRegisterForm newInstance(){
		FragmentMusicRegisterForm f = new FragmentMusicRegisterForm();
		return f;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_music_register_form, container, false);
		txtTitle = (EditText) v.findViewById(R.id.txtTitle);
		txtArtist = (EditText) v.findViewById(R.id.txtArtist);
		picArtwork = (ImageView) v.findViewById(R.id.picArtwork);
		mSwitchUpdateMetaData = (SwitchCompat) v.findViewById(R.id.switchUpdateMetadata);
		btnOK = (Button) v.findViewById(R.id.btnOK);
		
		// Passing this as listener routes the update outcome to onUpdateResult.
		mMetaDataUpdateController = new MetaDataUpdateController(getActivity(), this);
		return v;
	}
	
	 @Override
	 public void onViewCreated (View view, Bundle savedInstanceState){
		 super.onViewCreated(view, savedInstanceState);
		 // The host must be a MusicRegisterActivity; the cast fails for any other activity.
		 mLocalMusic = ((MusicRegisterActivity)getActivity()).getLocalMusic();
		 setupUI();
	}
	 
	 @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getActivity().setTitle(R.string.title_music_add_newsong);
		CommonUtils.setLogPageView(getActivity(), "/music/register/form");
	}

	private void setupUI(){
		btnOK.setOnClickListener(
			clickListener 
		);
		txtTitle.setText(mLocalMusic.getTitle());
		txtArtist.setText(mLocalMusic.getArtist());
		ArtworkLoader.getInstance(getActivity()).loadArtwork(mLocalMusic.getId(), -1, ArtworkLoader.ArtworkSize.MEDIUM, true, false, 0, picArtwork);
	}
	 
	private void save(){
		// With no song loaded, the button does nothing.
		if(mLocalMusic != null){
			// Title is checked before artist, so when both are blank only the title error is
			// shown.
			if(txtTitle.getText().toString().trim().equals("")){
				txtTitle.setError(getString(R.string.msg_input_title));
			}else if(txtArtist.getText().toString().trim().equals("")){
				txtArtist.setError(getString(R.string.msg_input_artist));
			}else{
				// A year that DateUtils rejects is reset to 0 on the song itself before being
				// sent.
				mLocalMusic.setYear(DateUtils.isValidYear(mLocalMusic.getYear()) ? mLocalMusic.getYear() : 0);
				final String filename = FileUtils.getFileNameWithoutExt(mLocalMusic.getFileName());
				final long filesize = mLocalMusic.getFileSize();
				// Not cancelable; it is hidden in both callbacks.
				CommonUtils.showLoading(getChildFragmentManager(), "", false);
				HttpRequest http= new HttpRequest<>(getActivity(), R.string.url_music_add, JSONObject.class, new HttpRequest.RequestListener<JSONObject>() {
					@Override
					public void onSuccess(JSONObject root) {
						try {
							// If either key is missing, a network error toast is shown and the
							// edited title and artist are not applied.
							mRemoteSongId = root.getLong("music_id");
							long local_id = root.getLong("local_id");
							// save matched remote song id
							mLocalMusic.setTitle(txtTitle.getText().toString().trim());
							mLocalMusic.setArtist(txtArtist.getText().toString().trim());
							
							// Title and artist are written from the trimmed fields before the
							// remote id is saved, so the song carries the values the server
							// received.
							mLocalMusic.saveMatchedRemoteSongId(mRemoteSongId);
														
							if (mSwitchUpdateMetaData.isChecked()) {
								mMetaDataUpdateController.update(mLocalMusic, null, false);
							} else {
								// The request may finish after the fragment has left its activity,
								// so the result is sent only while one is attached.
								if (getActivity() != null) {
									((MusicRegisterActivity)getActivity()).sendResult(local_id, mRemoteSongId);
								}
							}
							
						} catch (JSONException e) {
							CommonUtils.showToastNetworkError(getActivity());
						}
						// The loading dialog is hidden only while the fragment is still attached
						// and not being removed, because it lives in the child fragment manager.
						if(isAdded() && !isDetached() && !isRemoving()){
							CommonUtils.hideLoading(getChildFragmentManager());
						}
					}

					@Override
					public void onFailed() {
						if(isAdded() && !isDetached() && !isRemoving()){
							CommonUtils.hideLoading(getChildFragmentManager());
							CommonUtils.showToastNetworkError(getActivity());
						}
					}
				})
				.addParam("local_id", mLocalMusic.getId())
				.addParam("title", txtTitle.getText().toString().trim())
				.addParam("artist", txtArtist.getText().toString().trim())
				.addParam("album", mLocalMusic.getAlbum())
				.addParam("year", mLocalMusic.getYear())
				.addParam("lyrics", mLocalMusic.getLyrics())
				.addParam("filename", filename)
				.addParam("filesize", filesize);
				// Fetched from the artwork cache by local id; the upload goes out without an image
				// when none is available.
				Bitmap artwork = ArtworkLoader.getInstance(getActivity()).getArtwork(mLocalMusic.getId(), -1);
				if(artwork != null){
					http.attachImage("file", artwork, true);
				
				}
				http.post(true);
			}
		}
	}


	@Override
	public void onUpdateResult(MetaDataUpdateController.Result result) {
		// The result's contents are not checked; the ids are sent back whatever the update
		// outcome.
		if(getActivity() != null){
			((MusicRegisterActivity)getActivity()).sendResult(mLocalMusic.getId(), mRemoteSongId);
		}
	}
	
	
}
