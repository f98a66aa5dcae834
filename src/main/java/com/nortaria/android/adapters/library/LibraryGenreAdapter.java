/*
 * Shows each Genre as a list row with its name, a pluralised song count and a genre artwork image
 * drawn in a fixed rectangle half as tall as it is wide. Rows are built through the
 * RecyclerViewAdapterBase hooks: getViewLayout and getViewHolder create them, and
 * bindDataAndViewHolder fills them. Clicks come back through onItemClick. The submenu button opens
 * a genre popup whose delete callback drops that genre from the adapter, and any other tap pushes
 * the genre's song fragment onto the HomeActivity. getGenrePosition maps a genre id back to an
 * adapter position.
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
import com.nortaria.android.controller.popupmenu.PopupmenuGenre;
import com.nortaria.android.fragment.library.FragmentLibraryGenreSongs;
import com.nortaria.android.models.Genre;
import com.nortaria.library.utils.UIUtils;

public class LibraryGenreAdapter extends RecyclerViewAdapterBase<Genre, LibraryGenreAdapter.ViewHolder> {

    /**
     * Artwork size is read from a dimension resource once, in the constructor, and is then shared
     * by every row this adapter binds.
     */
    private int mArtworkWidth;
    private int mArtworkHeight;

    public LibraryGenreAdapter(Context context) {
        super(context);

        mArtworkWidth = UIUtils.getDimensPixel(context, R.dimen.library_list_merge_artwork_width);
        // Integer division: a 200px width gives a 100px height, and a 201px width also gives
        // 100px.
        mArtworkHeight = mArtworkWidth / 2;
    }

    @Override
    protected void bindDataAndViewHolder(ViewHolder viewHolder, int position) {

        final Genre genre = getItem(position);

        viewHolder.mTitleView.setText(genre.mGenreName);

        // The song count is used twice, once to pick the plural form and once as the number
        // formatted into it.
        viewHolder.mSubTitleView.setText(
                getContext().getResources().getQuantityString(R.plurals.Nsongs, genre.mSongCnt, genre.mSongCnt));

        // The layout params are overwritten on every bind, so a recycled row always has the same
        // size that is passed to the artwork loader below.
        viewHolder.mImgArtwork.getLayoutParams().width = mArtworkWidth;
        viewHolder.mImgArtwork.getLayoutParams().height = mArtworkHeight;
        MusicGroupArtworkLoader.getInstance()
                .load(MusicGroupArtworkLoader.ArtworkType.GENRE, genre.mGenreId, viewHolder.mImgArtwork, mArtworkWidth, mArtworkHeight, true);

    }

    @Override
    public int getViewType(int position) {
        // There is only one row type, so every position shares the same layout and holder class.
        return 0;
    }

    @Override
    protected int getViewLayout(int viewType) {
        return R.layout.list_item_library_genre;
    }

    @Override
    protected ViewHolder getViewHolder(ViewGroup parent, int viewType, View itemView) {
        return new ViewHolder(itemView, this);
    }

    @Override
    protected void onItemClick(View v, int position, boolean isLongClick) {

        final Genre genre = getItem(position);

        // The ViewHolder listens to the submenu button itself, so a click on the button arrives
        // here with v as the button rather than the row.
        if (v.getId() == R.id.btnSubmenu) {
            PopupmenuGenre popupmenuGenre = new PopupmenuGenre(getContext(), v,
                    genre.mGenreId, genre.mGenreName, genre.mSongCnt, new PopupmenuGenre.OnGenreDeleteListener() {
                @Override
                public void onDeleted() {
                    // Removes the captured Genre object rather than a position, so the callback is
                    // not tied to where the row sat when the menu opened.
                    remove(genre);
                }
            });

            popupmenuGenre.show();
        } else {
            // 장르 곡 리스트 화면으로 이동
            ((HomeActivity)getContext()).addContentFragment(FragmentLibraryGenreSongs.newInstance(genre), "library_genre_songs");
        }
    }

    // 장르id로 장르 정보가 있는 position을 리턴한다.
    public int getGenrePosition(long genreId) {
        // The scan starts after the header rows, so the result is an adapter position with the
        // headers counted in. It is the first match, or -1 when no genre has that id.
        int headerViewCnt = getHeaderViewCnt();
        int position = -1;

        for (int i=headerViewCnt; i<getItemCount(); i++) {
            if (getItem(i).mGenreId == genreId) {
                position = i;
                break;
            }
        }

        return position;
    }

    public static class ViewHolder extends ViewHolderBase {

        public final TextView mTitleView;
        public final TextView mSubTitleView;
        public final ImageButton mImageButton;
        public final ImageView mImgArtwork;

        public ViewHolder(View view, RecyclerViewAdapterBase adapter) {
            super(view, adapter);

            mTitleView = (TextView)view.findViewById(R.id.txtTitle);
            mSubTitleView = (TextView)view.findViewById(R.id.txtSubtitle);
            mImageButton = (ImageButton)view.findViewById(R.id.btnSubmenu);
            mImgArtwork = (ImageView)view.findViewById(R.id.artwork);
            // The button is made visible and given the holder as its listener; without this the
            // btnSubmenu branch of onItemClick could not be reached.
            mImageButton.setVisibility(View.VISIBLE);

            mImageButton.setOnClickListener(this);
        }

    }

}
