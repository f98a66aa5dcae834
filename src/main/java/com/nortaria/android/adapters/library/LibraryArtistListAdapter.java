/*
 * Binds each Artist to a list row with the name, a subtitle counting albums and songs, and artwork
 * loaded at a fixed size. The artwork size is computed once in the constructor and reused for
 * every row, both to size the ImageView and to ask the loader for a matching image. A submenu tap
 * opens an artist popup that can delete the artist from this list. Any other tap pushes an artist
 * fragment into HomeActivity.
 */
package com.nortaria.android.adapters.library;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortaria.android.R;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.adapters.base.RecyclerViewAdapterBase;
import com.nortaria.android.controller.artwork.MusicGroupArtworkLoader;
import com.nortaria.android.controller.popupmenu.PopupmenuArtist;
import com.nortaria.android.fragment.library.FragmentLibraryArtist;
import com.nortaria.android.models.Artist;
import com.nortaria.library.utils.UIUtils;

public class LibraryArtistListAdapter extends RecyclerViewAdapterBase<Artist, LibraryArtistListAdapter.ViewHolder> {

    /**
     * Width comes from a dimension resource and height is always half of it, so every row's
     * artwork has a 2:1 ratio.
     */
    private int mArtworkWidth;
    private int mArtworkHeight;

    public LibraryArtistListAdapter(Context context) {
        super(context);
        mArtworkWidth = UIUtils.getDimensPixel(context, R.dimen.library_list_merge_artwork_width);
        // Integer division, so a width of 201 px gives a height of 100 px.
        mArtworkHeight = mArtworkWidth / 2;
    }

    @Override
    protected void bindDataAndViewHolder(ViewHolder holder, int position) {
        final Artist artist = getItem(position);

        holder.mTitleView.setText(artist.mArtistName);
        // Joins the two plural strings with ", ", giving text such as "<album count>, <song
        // count>". Each count also chooses its own plural form.
        holder.mSubTitleView.setText(getContext().getResources().getQuantityString(//
                R.plurals.Nalbums, artist.mAlbumNumber, artist.mAlbumNumber) + ", "
                + getContext().getResources().getQuantityString(//
                R.plurals.Nsongs, artist.mSongNumber, artist.mSongNumber));
        // The size is written into the view's layout params on every bind, so a recycled holder
        // always has the same size that is passed to the loader below.
        holder.mImgArtwork.getLayoutParams().width = mArtworkWidth;
        holder.mImgArtwork.getLayoutParams().height = mArtworkHeight;
        // Uses the same width and height that were just applied to the view, so the loaded image
        // matches the space it fills.
        MusicGroupArtworkLoader.getInstance().load(
                MusicGroupArtworkLoader.ArtworkType.ARTIST, artist.mArtistId, //
                holder.mImgArtwork, mArtworkWidth, mArtworkHeight, true);

    }

    @Override
    public int getViewType(int position) {
        // Single row type; the layout and holder factories ignore viewType.
        return 0;
    }

    @Override
    protected int getViewLayout(int viewType) {
        return R.layout.list_item_library_artist;
    }

    @Override
    protected ViewHolder getViewHolder(ViewGroup parent, int viewType, View v) {
        return new ViewHolder(v, this);
    }

    @Override
    protected void onItemClick(View view, int position, boolean longClick) {
        final Artist artist = getItem(position);

        if (view.getId() == R.id.btnSubmenu) {
            new PopupmenuArtist(getContext(), view, artist.mArtistId, artist.mArtistName, new PopupmenuArtist.OnArtistDeleteListener() {
                @Override
                public void onDeleted() {
                    // Removes by the artist object captured when the menu opened.
                    remove(artist);
                }
            }).show();
        } else {
            ((HomeActivity) getContext()).addContentFragment(
                    FragmentLibraryArtist.newInstance(artist),
                    "library_artist");
        }
    }

    public static class ViewHolder extends ViewHolderBase {

        public final TextView mTitleView;
        public final TextView mSubTitleView;
        public final ImageButton mImageButton;
        public final ImageView mImgArtwork;

        public ViewHolder(View v, RecyclerViewAdapterBase adapter) {
            super(v, adapter);

            mTitleView = (TextView) v.findViewById(R.id.txtTitle);
            mSubTitleView = (TextView) v.findViewById(R.id.txtSubtitle);
            mImageButton = (ImageButton) v.findViewById(R.id.btnSubmenu);
            mImgArtwork = (ImageView) v.findViewById(R.id.artwork);
            // The button is made visible on every holder, since the submenu is the only way to
            // reach the artist popup.
            mImageButton.setVisibility(View.VISIBLE);
            mImageButton.setOnClickListener(this);
        }
    }
}
