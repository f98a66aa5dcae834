/*
 * Previews and applies a charset re-decoding of the song tags chosen on the previous screen.
 * onCreate reads the charset and tag list from the arguments, and once the content view exists
 * convertPreview replaces mList with converted copies that the adapter shows. Save sends the
 * adapter's selected tags to a FixTagController. The controller reports back through onProgress
 * and onDone: progress appears in a loading dialog, and on completion a conversion broadcast is
 * sent and the home screen shown.
 */
package com.nortaria.android.fragment.metatag;

import android.os.Bundle;
import android.os.Parcel;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.nortaria.android.R;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.adapters.base.RecyclerViewAdapterBase;
import com.nortaria.android.adapters.metatag.TagFixSelectSongsAdapter;
import com.nortaria.android.adapters.metatag.TaxFixSongsPreviewAdapter;
import com.nortaria.android.controller.BroadcastController;
import com.nortaria.android.controller.FixTagController;
import com.nortaria.android.fragment.base.RecyclerViewFragmentBase;
import com.nortaria.android.models.SongMetaTag;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.NaviUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class FragmentFixTagPreview extends RecyclerViewFragmentBase implements FixTagController.OnConvertListener {

	public static final String LIST = "list";
	public static final String CHARSET = "charSet";
	private String mCharSet;
	private ArrayList<SongMetaTag> mList;
	
	public static FragmentFixTagPreview newInstance(String charSet, ArrayList<SongMetaTag> list){
		FragmentFixTagPreview 	fragment = new FragmentFixTagPreview();
		Bundle args = new Bundle();
		args.putString(CHARSET, charSet);		
		args.putParcelableArrayList(LIST, list);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCharSet 	= getArguments().getString(CHARSET);
		// This is the list from the arguments; convertPreview replaces it with converted copies
		// before it is shown.
		mList 		= getArguments().getParcelableArrayList(LIST);
		setHasOptionsMenu(true);
	};
	
	@Override
	protected Theme getTheme() {
		return Theme.DARK;
	}

	@Override
	protected RecyclerViewAdapterBase onCreateAdapter() {
		return new TaxFixSongsPreviewAdapter(getContext());
	}
	
	@Override
	protected boolean isNeedLogin() {
		return false;
	}

	@Override
	protected String onSetTitle() {
		return getString(R.string.title_converter_preview);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.convert_save, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if ( item.getItemId() == R.id.action_save){
			convert();
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onContentViewCreated() {
		super.onContentViewCreated();
		// Conversion must run before addAll, otherwise the adapter would get the unconverted tags
		// read in onCreate.
		convertPreview();
		getAdapter().addAll(mList, true);
	}
	
	/**
	 * Replaces mList with copies of the argument tags and modifies those copies in place, so the
	 * caller's tag objects are never changed. Each field's characters go back to their
	 * ISO-8859-1 bytes, which are then decoded with mCharSet. For example, "Ã©" gives bytes C3 A9,
	 * which UTF-8 reads as "é". If the charset is unsupported, the title call throws, that tag
	 * stays unchanged, and the loop goes on.
	 */
	private void convertPreview(){
		ArrayList<SongMetaTag> source = getArguments().getParcelableArrayList(LIST);
		// Writing the list to a Parcel and reading it back produces the separate copies; the read
		// needs the position reset to 0 because writing leaves it at the end.
		Parcel parcel = Parcel.obtain();
		try {
			parcel.writeTypedList(source);
			parcel.setDataPosition(0);
			mList = parcel.createTypedArrayList(SongMetaTag.CREATOR);
		} finally {
			// Recycling in finally returns the Parcel to its pool even if writing or reading
			// throws.
			parcel.recycle();
		}
		for ( int i = 0; i < mList.size(); i++ ){
			SongMetaTag tag = mList.get(i);
			
			try {
				tag.setTitle(new String(tag.getTitle().getBytes("ISO-8859-1"), mCharSet));
				tag.setArtist(new String(tag.getArtist().getBytes("ISO-8859-1"), mCharSet));
				tag.setAlbum(new String(tag.getAlbum().getBytes("ISO-8859-1"), mCharSet));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}			
		}
	}
	
	private void convert(){
		ArrayList<SongMetaTag> list = ((TagFixSelectSongsAdapter)getAdapter()).getSelectedList();
		// With nothing selected there is nothing to convert; otherwise a loading view is shown and
		// this fragment is passed to the controller as its listener.
		if ( list.size() == 0 ){
			//close fragment
			getSupportActivity().closeTopContentFragment();
		}else{
			showLoadingView();
			new FixTagController(getContext(), this).start(list);
		}
	}

	@Override
	public void onProgress(int done, int total) {
		// Progress can arrive after the fragment is detached, when getString and the child
		// fragment manager cannot be used, so such updates are dropped. For done 3 and total 10
		// the text ends in " (3/10)".
		if ( isAdded() ){
            String msg = getString(R.string.msg_converting) + " (" + done + "/" + total + ")";
            CommonUtils.showLoading(getChildFragmentManager(), msg, false);
		}
	}

	@Override
	public void onDone() {
		// The loading dialog is hidden and the broadcast sent whether or not the fragment is
		// added; only the navigation home checks isAdded.
		CommonUtils.hideLoading(getChildFragmentManager());
		BroadcastController.sendOnConvertedMetadata();

		if (isAdded()){
			NaviUtils.showHome((HomeActivity)getContext());
		}
	}
}
