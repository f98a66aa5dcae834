/*
 * Binds each Album to a grid row with its name, artist, a pluralised song count and medium-size
 * artwork. The base adapter inflates the row from getViewLayout, builds the holder through
 * getViewHolder and sends taps to onItemClick. A tap on the submenu button opens an album popup
 * whose delete callback drops that album from this adapter. Any other tap opens the album screen
 * in HomeActivity. getAlbumPosition maps an album id back to its row index.
 */
package com.nortaria.android.adapters.library;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nortaria.android.R;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.adapters.base.RecyclerViewAdapterBase;
import com.nortaria.android.controller.artwork.ArtworkLoader;
import com.nortaria.android.controller.popupmenu.PopupmenuAlbum;
import com.nortaria.android.models.Album;
import com.nortaria.android.utils.NaviUtils;

public class LibraryAlbumAdapter extends RecyclerViewAdapterBase<Album, LibraryAlbumAdapter.ViewHolder> {

    public LibraryAlbumAdapter(Context context) {
        super(context);
    }

    @Override
    protected void bindDataAndViewHolder(ViewHolder holder, int position) {
        final Album album = getItem(position);
        holder.mTxtLabel1.setText(album.mAlbumName);
        holder.mTxtLabel2.setText(album.mArtistName);
        // The count is passed twice: once to choose the plural form and once as the format
        // argument, so 1 gives the singular text and 12 the plural.
        holder.mTxtLabel3.setText(getContext().getResources().getQuantityString( //
                R.plurals.Nsongs, album.mSongNumber, album.mSongNumber));
        // The album id goes in the second slot with -1 in the first, the reverse of the song rows
        // in LibraryFolderAdapter, which pass a song id and -1.
        ArtworkLoader.getInstance().load(-1, album.mAlbumId,
                ArtworkLoader.ArtworkSize.MEDIUM, false, false, 0L, holder.mPicView);
    }

    @Override
    public int getViewType(int position) {
        // There is only one row type, so getViewLayout and getViewHolder ignore the viewType they
        // receive.
        return 0;
    }

    public static class ViewHolder extends ViewHolderBase {

        TextView mTxtLabel1;
        TextView mTxtLabel2;
        TextView mTxtLabel3;
        ImageView mPicView;
        ImageButton mImageButton;
        RelativeLayout mContainer;

        public ViewHolder(View v, RecyclerViewAdapterBase adapter) {
            super(v, adapter);
            mContainer = (RelativeLayout) v.findViewById(R.id.container);
            mTxtLabel1 = (TextView) v.findViewById(R.id.txtLabel1);
            mTxtLabel2 = (TextView) v.findViewById(R.id.txtLabel2);
            mTxtLabel3 = (TextView) v.findViewById(R.id.txtLabel3);
            mPicView = (ImageView) v.findViewById(R.id.picView);
            mImageButton = (ImageButton) v.findViewById(R.id.btnSubmenu);
            // Making the holder the button's listener sends button taps to onItemClick with a view
            // id of btnSubmenu, which is the id onItemClick tests.
            mImageButton.setOnClickListener(this);
        }
    }


    @Override
    protected int getViewLayout(int viewType) {
        return R.layout.list_item_library_grid;
    }

    @Override
    protected ViewHolder getViewHolder(ViewGroup parent, int viewType, View v) {
        return new ViewHolder(v, this);
    }

    @Override
    protected void onItemClick(View view, final int position, boolean longClick) {
        final Album album = getItem(position);

        if (view.getId() == R.id.btnSubmenu) {
            new PopupmenuAlbum(getContext(), view, album.mArtistName, album.mAlbumId, album.mAlbumName,
                    new PopupmenuAlbum.OnAlbumDeleteListener() {
                        @Override
                        public void onDeleted() {
                            // Removes by the album object, not by the position captured when the
                            // menu opened.
                            remove(album);
                        }
                    }).show();
        } else {
            // Assumes the adapter's context is a HomeActivity; any other context throws
            // ClassCastException here.
            NaviUtils.showAlbumView((HomeActivity) getContext(), album);
        }
    }


    /**
     * Linear scan that returns the first row whose album id matches, or -1 if none does; for
     * example, ids [7, 9, 9] looked up with 9 give 1.
     */
    public int getAlbumPosition(long albumId) {
        for (int i = 0; i < getItemCount(); i++) {
            Album album = getItem(i);
            if (album.mAlbumId == albumId) {
                return i;
            }
        }
        return -1;
    }

}
