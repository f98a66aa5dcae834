/*
 * Base adapter for library song lists that shows each Song with its title, artist, duration and a
 * small artwork, and marks the row whose song id equals the playing audio id with an animated
 * icon. Binding records that row in mCurrentSongPosition; updatePlayIcon, updateItemPlayState and
 * remove later use it to refresh or reset the marked row. A row tap plays the whole list from the
 * tapped song, using song ids gathered from every row after the header rows. Header count is 0 and
 * every position is a song row here; getViewType, getHeaderViewCnt and useCoverFlowView are the
 * hooks that change this.
 */
package com.nortaria.android.adapters.base;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortaria.android.R;
import com.nortaria.android.controller.artwork.ArtworkLoader;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.models.Song;

public abstract class BaseLibrarySongsAdapter extends RecyclerViewAdapterBase<Song, RecyclerViewAdapterBase.ViewHolderBase> {

    /**
     * View-type codes returned by getViewType; only SONG_VIEW_TYPE is produced in this class, and
     * binding skips any other type.
     */
    public static final int SONG_VIEW_TYPE = 1;
    public static final int HEADER_VIEW_TYPE_PLAY = 0;
    public static final int HEADER_VIEW_COVER_FLOW_TYPE = 2;

    /**
     * Adapter position of the row showing the playing song, or -1 when unknown; set during binding
     * and by updatePlayIcon.
     */
    protected int mCurrentSongPosition = -1;

    public BaseLibrarySongsAdapter(Context context) {
        super(context);
    }

    @Override
    public int getViewType(int position) {
        return SONG_VIEW_TYPE;
    }

    /**
     * Binding also keeps the playing marker current, because it is the only place the row's song
     * id is compared with the playing audio id.
     */
    @Override
    protected void bindDataAndViewHolder(final ViewHolderBase holder, int position) {
        if (getViewType(position) == SONG_VIEW_TYPE) {

            final ViewHolder itemHolder = (ViewHolder) holder;

            Song item = getItem(position);
            itemHolder.mTitleView.setText(item.mSongName);
            itemHolder.mSubTitleView.setText(item.mArtistName);
            itemHolder.mDurationView.setText(MusicUtils.makeTimeString(getContext(), item.getSeconds()));
            // The artwork is looked up by song id alone and requested in the small size, straight
            // into the first image view.
            ArtworkLoader.getInstance().load(item.mSongId, -1L, ArtworkLoader.ArtworkSize.SMALL, false, false, 50L, itemHolder.mImageView1);

            if (item.mSongId == MusicUtils.getCurrentAudioId()) {

                // カレントのポジションを設定
                setCurrentSongPosition(position);

                // カレントアイコンを描画
                itemHolder.mImageView2.setVisibility(View.VISIBLE);
                // The cast below only holds if ic_current_playing is a frame-animation drawable,
                // because getBackground returns whatever drawable was just set.
                itemHolder.mImageView2.setBackgroundResource(R.drawable.ic_current_playing);
                AnimationDrawable frameAnimation = (AnimationDrawable) itemHolder.mImageView2.getBackground();

                // 再生状態に応じてアニメーション
                if (MusicUtils.isPlaying()) {
                    frameAnimation.start();
                } else {
                    frameAnimation.stop();
                }

            } else {
                // Hiding the icon and dropping its background keeps a recycled holder that last
                // showed the playing song from still showing the animation.
                itemHolder.mImageView2.setVisibility(View.GONE);
                itemHolder.mImageView2.setBackgroundResource(0);
            }
        }
    }

    @Override
    protected int getHeaderViewCnt() {
        return 0;
    }

    @Override
    protected int getViewLayout(int viewType) {
        return R.layout.list_item_library_songs_submenu;
    }

    @Override
    protected ViewHolderBase getViewHolder(ViewGroup parent, int viewType, View itemView) {
        return new ViewHolder(itemView, this);
    }

    /**
     * After the base removal, an empty list below the headers triggers a full clear, and with
     * cover flow the row at position 0 is refreshed so it reflects the shorter list.
     */
    @Override
    public void remove(int position) {
        super.remove(position);

        // もしリストをクリアアし、ヘッダーのみがのこったらクリア
        if (getItemCount() == getHeaderViewCnt()) {
            clear();
            notifyDataSetChanged();
            // coverflowを使用する場合は、ヘッダーを更新
        } else if (useCoverFlowView() && getItemCount() > getHeaderViewCnt()) {
            notifyItemChanged(0);
        }

        // カレントアイテムが削除された場合は、ポジションを初期化
        if (position == mCurrentSongPosition) {
            setCurrentSongPosition(-1);
        }
    }

    /**
     * Passes the song ids of all song rows plus an index shifted past the headers; for example,
     * with one header row a tap at position 3 starts playback at index 2.
     */
    @Override
    protected void onItemClick(View v, int position, boolean isLongClick) {
        if (position < getItemCount()) {
            MusicUtils.playAll(getContext(), getSongIdList(), position - getHeaderViewCnt());
        }
    }

    @Override
    protected boolean isItemSelectable(int position) {
        if (getViewType(position) == SONG_VIEW_TYPE) {
            return true;
        } else {
            return false;
        }
    }

    protected boolean useCoverFlowView() {
        return false;
    }

    public int getCurrentSongPosition() {
        return mCurrentSongPosition;
    }

    public void setCurrentSongPosition(int position) {
        mCurrentSongPosition = position;
    }

    /**
     * 再生状態(通知バーやロック画面などから)に応じてアイコンを更新する.
     * 更新対象のアイテムがholderに含まれるかどうか微妙
     */
    public void updatePlayIcon() {

        // The old playing row is refreshed first so its icon is hidden, then the new row is found
        // and refreshed; when the playing song is not in the list, position 0 is stored and
        // refreshed.
        if (mCurrentSongPosition >= 0) {
            notifyItemChanged(mCurrentSongPosition);
        }

        // カレント再生中の曲を取得
        mCurrentSongPosition = getItemPositionBySong();

        // アイコン更新
        notifyItemChanged(mCurrentSongPosition);
    }

    public void updateItemPlayState() {
        notifyItemChanged(mCurrentSongPosition);
    }

    /**
     * Builds one id per row after the headers, in list order; for example, 5 rows with 1 header
     * give an array of 4 ids.
     */
    public long[] getSongIdList() {
        long[] songIdList = new long[getItemCount() - getHeaderViewCnt()];
        for (int i = getHeaderViewCnt(), j = 0; i < getItemCount(); i++, j++) {
            songIdList[j] = getItem(i).mSongId;
        }

        return songIdList;
    }

    /**
     * Unlike getSongPosition, this returns 0 rather than -1 when no row holds the playing song id.
     */
    private int getItemPositionBySong() {

        long songId = MusicUtils.getCurrentAudioId();

        for (int i = getHeaderViewCnt(); i < getItemCount(); i++) {

            if (getItem(i).mSongId == songId) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Returns the first row, at or after the headers, whose song id matches, or -1 when there is
     * none.
     */
    public int getSongPosition(long songId) {
        for (int i = getHeaderViewCnt(); i < getItemCount(); i++) {
            if (getItem(i).mSongId == songId) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Maps selected adapter positions to song ids in ascending position order, which is the order
     * getSelectedItems returns them in.
     */
    public long[] getSelectedSongIds() {
        long[] songIds = new long[getSelectedItems().size()];
        for (int i = 0; i < getSelectedItems().size(); i++) {
            int position = getSelectedItems().get(i).intValue();
            songIds[i] = getItem(position).mSongId;
        }
        return songIds;
    }

    /**
     * Holds the views of one song row, looked up by their ids in the song row layout.
     */
    public static class ViewHolder extends ViewHolderBase {
        public final TextView mTitleView;
        public final TextView mSubTitleView;
        public final TextView mDurationView;
        public final ImageView mImageView1;
        public final ImageView mImageView2;
        public final ImageButton mImageButton;

        public ViewHolder(final View v, RecyclerViewAdapterBase a) {
            super(v, a);
            mTitleView = (TextView) v.findViewById(R.id.txtTitle);
            mSubTitleView = (TextView) v.findViewById(R.id.txtSubtitle);
            mDurationView = (TextView) v.findViewById(R.id.txtDuration);
            mImageView1 = (ImageView) v.findViewById(R.id.picView);
            mImageView2 = (ImageView) v.findViewById(R.id.picView3);
            mImageButton = (ImageButton) v.findViewById(R.id.btnSubmenu);
            // The submenu button uses the holder's own click handler, so tapping it reaches
            // onItemClicked with this row's position, the same as tapping the row.
            mImageButton.setOnClickListener(this);
        }
    }
}
