/*
 * Shows mixed library search results in one list: label rows, folder and artist rows, album rows
 * and song rows, each drawn from a MusicSearch item. getViewType maps the item's search type to a
 * view type, and getViewLayout and getViewHolder turn that type into a layout and a holder.
 * bindDataAndViewHolder casts the holder back by search type, so all three mappings have to agree.
 * onItemClick then either opens a popup menu for submenu taps or navigates from the home activity
 * for row taps, depending on the type.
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
import com.nortaria.android.controller.artwork.ArtworkLoader;
import com.nortaria.android.controller.popupmenu.PopupmenuAlbum;
import com.nortaria.android.controller.popupmenu.PopupmenuArtist;
import com.nortaria.android.controller.popupmenu.PopupmenuSong;
import com.nortaria.android.models.Folder;
import com.nortaria.android.models.music.MusicSearch;
import com.nortaria.android.utils.NaviUtils;

import java.io.File;

public class LibrarySearchAdapter extends RecyclerViewAdapterBase<MusicSearch, RecyclerViewAdapterBase.ViewHolderBase> {

    public LibrarySearchAdapter(Context context) {
        super(context);
    }

    @Override
    protected void bindDataAndViewHolder(ViewHolderBase holder, final int position) {

        MusicSearch musicSearch = getItem(position);

        // Folder rows reuse the artist holder but show only a song count. The count goes through a
        // plural resource, so it picks the singular or plural form.
        if (musicSearch.getSearchType() == MusicSearch.SearchType.FOLDER) {
            ArtistViewHolder holderArtist = (ArtistViewHolder) holder;
            holderArtist.mTitleView.setText(musicSearch.getTitle());
            holderArtist.mSubTitleView.setText(getContext().getResources().getQuantityString(R.plurals.Nsongs, musicSearch.getSongCnt(), musicSearch.getSongCnt()));
        } else if (musicSearch.getSearchType() == MusicSearch.SearchType.ARTIST) {
            ArtistViewHolder holderArtist = (ArtistViewHolder) holder;
            holderArtist.mTitleView.setText(musicSearch.getArtist());
            // The artist subtitle joins two plural strings: for 3 albums and 1 song it is the
            // album phrase, a comma, then the song phrase.
            holderArtist.mSubTitleView.setText(getContext().getResources().getQuantityString(R.plurals.Nalbums, musicSearch.getAlbumCnt(), musicSearch.getAlbumCnt()) + ", " + getContext().getResources().getQuantityString(R.plurals.Nsongs, musicSearch.getSongCnt(), musicSearch.getSongCnt()));
        } else if (musicSearch.getSearchType() == MusicSearch.SearchType.ALBUM) {
            ViewHolder holderAlbum = (ViewHolder) holder;
            holderAlbum.mTitleView.setText(musicSearch.getAlbum());
            holderAlbum.mSubTitleView.setText(musicSearch.getArtist());
            // Album artwork is requested with the search id as the second argument and -1 as the
            // first. Song rows below pass the id as the first argument and -1 as the second.
            ArtworkLoader.getInstance().load(-1, musicSearch.getId(), ArtworkLoader.ArtworkSize.SMALL, false, false, 500, holderAlbum.mImageView1);
        } else if (musicSearch.getSearchType() == MusicSearch.SearchType.SONG) {
            ViewHolder holderSong = (ViewHolder) holder;
            holderSong.mTitleView.setText(musicSearch.getTitle());
            holderSong.mSubTitleView.setText(musicSearch.getArtist() + ", " + musicSearch.getAlbum());
            ArtworkLoader.getInstance().load(musicSearch.getId(), -1, ArtworkLoader.ArtworkSize.SMALL, false, false, 500, holderSong.mImageView1);
        } else if (musicSearch.getSearchType() == MusicSearch.SearchType.LABEL) {
            // Label rows carry their heading in the item's title.
            LabelViewHolder holderLabel = (LabelViewHolder) holder;
            holderLabel.txtLabel1.setText(musicSearch.getTitle());
        }

    }


    @Override
    public int getViewType(int position) {
        MusicSearch musicSearch = getItem(position);

        // Starts at 3, so any search type not listed below falls back to the song row type.
        int viewType = 3;
        switch (musicSearch.getSearchType()) {
            case LABEL:
                viewType = 0;
                break;
            // Folders and artists share type 1, which is why bind casts both to ArtistViewHolder.
            case FOLDER:
            case ARTIST:
                viewType = 1;
                break;

            case ALBUM:
                viewType = 2;
                break;
            case SONG:
                viewType = 3;
                break;
        }
        return viewType;
    }

    @Override
    protected int getViewLayout(int viewType) {
        // Types 2 and 3 (albums and songs) both keep this song submenu layout; only types 0 and 1
        // get their own.
        int layout = R.layout.list_item_library_songs_submenu;

        if (viewType == 0) {
            layout = R.layout.list_item_label;
        } else if (viewType == 1) {
            layout = R.layout.list_item_library_submenu;
        }
        return layout;
    }

    @Override
    protected ViewHolderBase getViewHolder(ViewGroup viewGroup, int viewType, View viewLayout) {
        // Has to match getViewType: 0 is the label holder, 1 the artist and folder holder, and
        // anything else the song-style ViewHolder that albums and songs share.
        if (viewType == 0) {
            return new LabelViewHolder(viewLayout, this);
        } else if (viewType == 1) {
            return new ArtistViewHolder(viewLayout, this);
        } else
            return new ViewHolder(viewLayout, this);
    }

    @Override
    protected void onItemClick(View v, final int position, boolean isLongClick) {
        // Each branch checks whether the tap landed on the submenu button (id btnSubmenu) or
        // elsewhere on the row.
        final MusicSearch item = getItem(position);
        if (item.getSearchType() == MusicSearch.SearchType.ARTIST) {
            if (v.getId() == R.id.btnSubmenu) {
                // Deleting the artist from the popup drops the row at the position captured when
                // the row was tapped.
                final PopupmenuArtist popupmenu = new PopupmenuArtist(getContext(), v, item.getId(), item.getArtist(), new PopupmenuArtist.OnArtistDeleteListener() {
                    @Override
                    public void onDeleted() {
                        remove(position);
                    }
                });
                popupmenu.show();
            } else {
                // Casts the adapter's context to HomeActivity, so row taps need the adapter to be
                // built with that activity.
                NaviUtils.showArtistView((HomeActivity) getContext(), item.getId(), item.getArtist());
            }
        } else if (item.getSearchType() == MusicSearch.SearchType.ALBUM) {
            if (v.getId() == R.id.btnSubmenu) {
                // The album delete callback is empty, so this adapter does not remove the album's
                // row.
                final PopupmenuAlbum popupmenu = new PopupmenuAlbum(getContext(), v, item.getArtist(), item.getId(), item.getAlbum(), new PopupmenuAlbum.OnAlbumDeleteListener() {
                    @Override
                    public void onDeleted() {
                    }
                });
                popupmenu.show();
            } else {
                NaviUtils.showAlbumView((HomeActivity) getContext(), item.getId(), item.getAlbum());
            }
        } else if (item.getSearchType() == MusicSearch.SearchType.FOLDER) {
            // Folders react only to row taps. The Folder is built from the item's artist field as
            // its path and from its song count.
            if (v.getId() != R.id.btnSubmenu) {
                com.nortaria.android.models.Folder folder = new Folder(new File(item.getArtist()), item.getSongCnt());
                NaviUtils.showFolderSongs((HomeActivity) getContext(), folder);
            }
        } else {
            // Songs, labels and any other type land here. Only submenu taps act: they open the
            // song popup with no playlist, and its delete callback leaves the row in place.
            if (v.getId() == R.id.btnSubmenu) {
                PopupmenuSong popupmenu = new PopupmenuSong(getContext(), v, null, item.getId(), item.getTitle(), item.getArtist(), new PopupmenuSong.OnSongDeleteListener() {
                    @Override
                    public void onDeleted() {
                    }
                });
                popupmenu.show();
            }
        }
    }

    public static class ViewHolder extends ViewHolderBase {

        public final TextView mTitleView;
        public final TextView mSubTitleView;
        public final TextView mDurationView;
        public final ImageView mImageView1;
        public final ImageView mImageView2;
        public final ImageButton mImageButton;


        public ViewHolder(final View view, RecyclerViewAdapterBase adapter) {
            super(view, adapter);
            this.mTitleView = (TextView) view.findViewById(R.id.txtTitle);
            this.mSubTitleView = (TextView) view.findViewById(R.id.txtSubtitle);
            this.mDurationView = (TextView) view.findViewById(R.id.txtDuration);
            this.mImageView1 = (ImageView) view.findViewById(R.id.picView);
            this.mImageView2 = (ImageView) view.findViewById(R.id.picView3);
            this.mImageButton = (ImageButton) view.findViewById(R.id.btnSubmenu);

            // Search rows never show a duration, so the view is hidden once, when the holder is
            // built.
            mDurationView.setVisibility(View.GONE);

            // Submenu taps go through the holder's click handling; onItemClick tells them apart by
            // the view id btnSubmenu.
            mImageButton.setOnClickListener(this);
        }
    }

    public static class ArtistViewHolder extends ViewHolderBase {

        public final TextView mTitleView;
        public final TextView mSubTitleView;
        public final ImageButton mImageButton;


        public ArtistViewHolder(final View view, RecyclerViewAdapterBase adapter) {
            super(view, adapter);
            this.mTitleView = (TextView) view.findViewById(R.id.txtTitle);
            this.mSubTitleView = (TextView) view.findViewById(R.id.txtSubtitle);
            this.mImageButton = (ImageButton) view.findViewById(R.id.btnSubmenu);
            // Forced visible for artist and folder rows, though onItemClick ignores submenu taps
            // on folders.
            mImageButton.setVisibility(View.VISIBLE);

            mImageButton.setOnClickListener(this);
        }
    }
}
