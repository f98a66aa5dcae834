/*
 * Lists songs for picking, in single or multiple selection mode, fixed when the adapter is built.
 * A tap goes first to ViewHolder.onClick, which flips the row's selected state and its check box
 * or radio button. It then hands on to onItemClick, which updates the shared selection list from
 * that state. bindDataAndViewHolder redraws each row from the same list. Only single mode reports
 * the choice to the listener straight away.
 */
package com.nortaria.android.adapters.library;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatRadioButton;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nortaria.android.R;
import com.nortaria.android.adapters.base.RecyclerViewAdapterBase;
import com.nortaria.android.fragment.library.FragmentLibrarySongSelector;
import com.nortaria.android.models.Song;

import java.util.ArrayList;

public class LibrarySongSelectAdapter extends RecyclerViewAdapterBase<Song, LibrarySongSelectAdapter.ViewHolder> {


    FragmentLibrarySongSelector.Mode mMode;
    OnSelectListener<Song> mOnSelectListener;
    /**
     * Songs currently chosen. They are found with contains and dropped with remove, so both depend
     * on how Song defines equality.
     */
    ArrayList<Song> mSelectedItems;

    public LibrarySongSelectAdapter(Context context, FragmentLibrarySongSelector.Mode mode, OnSelectListener<Song> onSelectListener) {
        super(context);
        mMode = mode;
        mOnSelectListener = onSelectListener;
        mSelectedItems = new ArrayList<>();
    }

    @Override
    protected void bindDataAndViewHolder(ViewHolder holder, final int position) {

        Song song = getItem(position);
        holder.mTitleView.setText(song.mSongName);
        holder.mSubTitleView.setText(song.mArtistName + ", " + song.mAlbumName);
        // A recycled row takes this song's selection, not the one of the song it showed before.
        boolean selected = mSelectedItems.contains(song);
        holder.itemView.setSelected(selected);
        // Only one of the two controls exists, depending on which layout the mode picked, so the
        // other lookup is null.
        if (holder.mCheckBox != null)
            holder.mCheckBox.setChecked(selected);
        if (holder.mRadioButton != null)
            holder.mRadioButton.setChecked(selected);
    }


    @Override
    public int getViewType(int position) {
        // Every row has the same type; the mode alone picks the layout.
        return 0;
    }

    @Override
    protected int getViewLayout(int viewType) {
        int layout = R.layout.list_item_library_song_select_multi;

        if (mMode == FragmentLibrarySongSelector.Mode.SINGLE) {
            layout = R.layout.list_item_library_song_select_one;
        }
        return layout;
    }

    @Override
    protected ViewHolder getViewHolder(ViewGroup viewGroup, int viewType, View viewLayout) {
        return new ViewHolder(viewLayout, this);
    }

    @Override
    protected void onItemClick(View v, int position, boolean isLongClick) {
        Song item = getItem(position);

        // SINGLE keeps only the tapped song; other modes follow the row's toggled state.
        if (mMode == FragmentLibrarySongSelector.Mode.SINGLE) {
            mSelectedItems.clear();
            mSelectedItems.add(item);
        } else if (v.isSelected()) {
            mSelectedItems.add(item);
        } else {
            mSelectedItems.remove(item);
        }

        // Multi mode keeps the selection only in mSelectedItems and does not call the listener.
        if (mMode == FragmentLibrarySongSelector.Mode.SINGLE) {
            mOnSelectListener.onSelected(mSelectedItems);
        }
    }

    public static class ViewHolder extends ViewHolderBase {

        public final TextView mTitleView;
        public final TextView mSubTitleView;
        public final AppCompatCheckBox mCheckBox;
        public final AppCompatRadioButton mRadioButton;


        public ViewHolder(final View view, RecyclerViewAdapterBase adapter) {
            super(view, adapter);
            this.mTitleView = (TextView) view.findViewById(R.id.txtTitle);
            this.mSubTitleView = (TextView) view.findViewById(R.id.txtSubtitle);
            this.mCheckBox = (AppCompatCheckBox) view.findViewById(R.id.checkbox);
            this.mRadioButton = (AppCompatRadioButton) view.findViewById(R.id.radioButton);
        }

        @Override
        public void onClick(View v) {
            // The toggle has to happen before super.onClick, so that onItemClick reads the new
            // state.
            if (v.isSelected())
                v.setSelected(false);
            else
                v.setSelected(true);

            if (mCheckBox != null)
                mCheckBox.setChecked(v.isSelected());
            if (mRadioButton != null)
                mRadioButton.setChecked(v.isSelected());

            super.onClick(v);
        }

    }
}
