/*
 * Binds Album items to list rows, reusing each row's views through a ListCellWrapper kept in the
 * row's tag. Each bind fills in the album name, the artist and a plural song count, and starts the
 * medium artwork load. It attaches a tap on the artwork that opens the album's song dialog, and
 * builds a PopupmenuAlbum whose delete callback drops the album and redraws the list. The context
 * given to the constructor is cast to AppCompatActivity when the artwork is tapped, so it must be
 * one.
 */
package com.nortaria.android.music.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.data.DataHolder;
import com.nortaria.android.R;
import com.nortaria.android.controller.artwork.ArtworkLoader;
import com.nortaria.android.controller.listitem.ListCellWrapper;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.controller.popupmenu.PopupmenuAlbum;
import com.nortaria.android.models.Album;
import com.nortaria.android.music.ui.DialogAlbumSongs;

public class AlbumAdapter extends ArrayAdapter<Album> {

	private final ArtworkLoader mArtworkLoader;

	private final int mLayoutId;

	/**
	 * Colour read from resources once, in the constructor.
	 */
	private final int mOverlay;

	private static final int VIEW_TYPE_COUNT = 2;
	
	/**
	 * Set only through setLoadExtraData and setTouchPlay.
	 */
	private boolean mLoadExtraData = false, mTouchPlay = false;

	private DataHolder[] mData;

	private Context mContext;

	public AlbumAdapter(Activity context, int layoutId) {
		// Passes resource 0 because getView inflates mLayoutId itself, not the stock ArrayAdapter
		// layout.
		super(context, 0);
		mLayoutId = layoutId;
		mArtworkLoader = ArtworkLoader.getInstance();
		mOverlay = context.getResources().getColor(R.color.white_half_transparent);
		mContext = context;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		ListCellWrapper cellWrapper;
		View v;
		// A fresh row is inflated and given a wrapper; a recycled row reuses the wrapper from its
		// tag, so both paths end with a wrapper that matches v.
		if (convertView == null) {
			v = LayoutInflater.from(getContext()).inflate(mLayoutId, null);
			cellWrapper = new ListCellWrapper(v);
			v.setTag(cellWrapper);
		} else {
			v = convertView;
			cellWrapper = (ListCellWrapper) v.getTag();
		}
		
		final Album album = getItem(position);

		TextView tv;
		
		tv = cellWrapper.getLabelView1();
		tv.setText(album.mAlbumName);

		tv = cellWrapper.getLabelView2();
		tv.setText(album.mArtistName);
		
		tv = cellWrapper.getLabelView3();
		// mSongNumber is used twice: once to pick the plural form and once to fill the number in,
		// so 1 gives the singular string and 12 the plural one.
		tv.setText(mContext.getResources().getQuantityString(R.plurals.Nsongs, album.mSongNumber, album.mSongNumber));
		
		// The song id is -1, so the artwork is looked up by album id only.
		mArtworkLoader.load(-1, album.mAlbumId, ArtworkLoader.ArtworkSize.MEDIUM, false, false, 0, cellWrapper.getPicView());
		// The listener is set again on every bind, so a recycled row opens the album it now shows,
		// not the one it showed before.
		cellWrapper.getPicView().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DialogAlbumSongs dialog = DialogAlbumSongs.newInstance(album.mAlbumId, album.mAlbumName);
				dialog.show(((AppCompatActivity) mContext).getSupportFragmentManager(), "album_songs");
			}
		});

		cellWrapper.getSubmenuButton().setVisibility(View.VISIBLE);
		// The callback removes this exact Album object and then refreshes the list.
		final PopupmenuAlbum popup = new PopupmenuAlbum(mContext, cellWrapper.getSubmenuButton(), album.mArtistName, album.mAlbumId, album.mAlbumName, new PopupmenuAlbum.OnAlbumDeleteListener() {
			@Override
			public void onDeleted() {
				remove(album);
				notifyDataSetChanged();
			}
		});

		return v;
	}


	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}

	/**
	 * Makes the given view play the album at the given position when tapped.
	 *
	 * param album The view.
	 * param position The position.
	 */
	private void playAlbum(final ImageView album, final int position) {
		// The album is read from getItem(position) at tap time, not at bind time, so whatever
		// album sits at that position when tapped is the one that plays.
		album.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final long albumID = getItem(position).mAlbumId;
				final long[] list = MusicUtils.getSongListForAlbum(getContext(), albumID);
				MusicUtils.playAll(getContext(), list, 0, false);
			}
		});
	}
	
	/**
	 * Empties the item list and drops the DataHolder array.
	 */
	public void unload() {
		clear();
		mData = null;
	}

	public void flush() {
	}

	/**
	 * Touch play is switched on whatever value enabled has.
	 */
	public void setLoadExtraData(boolean enabled) {
		mLoadExtraData = enabled;
		setTouchPlay(true);
	}
	
	public void setTouchPlay(boolean enabled) {
		mTouchPlay = enabled;
	}

}
