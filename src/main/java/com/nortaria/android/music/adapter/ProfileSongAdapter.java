/*
 * Binds Song items to list rows, with a display setting choosing how each row looks. getView
 * reuses each row through a ListCellWrapper kept in the view tag and fills in the title and
 * artist. In select-one mode it then shows a radio button; otherwise it loads artwork, marks the
 * track now playing with an animation and attaches a popup menu whose delete callback removes the
 * song from this adapter. Items live in ArrayAdapter's own list, and getSongIdList reads them back
 * as ids in order.
 */
package com.nortaria.android.music.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.nortaria.android.R;
import com.nortaria.android.controller.BroadcastController;
import com.nortaria.android.controller.artwork.ArtworkLoader;
import com.nortaria.android.controller.listitem.ListCellWrapper;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.controller.popupmenu.PopupmenuSong;
import com.nortaria.android.models.Artist;
import com.nortaria.android.models.Lists;
import com.nortaria.android.models.Song;

import java.util.List;

public class ProfileSongAdapter extends ArrayAdapter<Song> {

    private final LayoutInflater mInflater;
    /**
     * Only DISPLAY_SELECT_ONE changes what getView draws; every other value takes the artwork and
     * popup path.
     */
    private final int mDisplaySetting;
    private final int mLayoutId;
    private Context mContext;
    private static final int VIEW_TYPE_COUNT = 3;
    private static final int ITEM_VIEW_TYPE_HEADER = 0;
    private static final int ITEM_VIEW_TYPE_MUSIC = 1;
    private final String SEPARATOR_STRING = " - ";
    private List<Song> mSongs = Lists.newArrayList();
    private Object mParentObject;

    public static final int DISPLAY_DEFAULT_SETTING = 0;

    public static final int DISPLAY_PLAYLIST_SETTING = 1;

    public static final int DISPLAY_ALBUM_SETTING = 2;

    public static final int DISPLAY_SELECT_ONE  = 3;

    /**
     * Uses DISPLAY_DEFAULT_SETTING, so rows get artwork, the playing marker and the popup menu.
     */
    public ProfileSongAdapter(Context context, Object parentObject, int layout) {
        this(context, parentObject, layout, DISPLAY_DEFAULT_SETTING);
    }


    public ProfileSongAdapter(Context context, Object parentObject, int layout, int displaySetting) {
        // Resource id 0 because getView inflates mLayoutId itself; the item list starts empty and
        // is filled through ArrayAdapter methods.
        super(context, 0);
        mInflater = LayoutInflater.from(context);
        mLayoutId = layout;
        mDisplaySetting = displaySetting;
        mContext = context;
        mParentObject = parentObject;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        final ListCellWrapper wrapper;

        // A recycled row keeps its wrapper in the tag, so later binds skip both inflating and view
        // lookups.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(mLayoutId, null);
            wrapper = new ListCellWrapper(convertView);
            convertView.setTag(wrapper);
        } else
            wrapper = (ListCellWrapper) convertView.getTag();

        final Song song = getItem(pos);


        wrapper.getTitleView().setText(song.mSongName);
        wrapper.getSubTitleView().setText(song.mArtistName);

        if(mDisplaySetting == DISPLAY_SELECT_ONE) {
            wrapper.getPicView().setVisibility(View.GONE);
            wrapper.getRadioButton().setVisibility(View.VISIBLE);
            // Not clickable, so a tap reaches the list row rather than the button.
            wrapper.getRadioButton().setClickable(false);
        } else {
            if (mLayoutId == R.layout.row_music_songs_drag_submenu_light)
            {
                ((ImageView) convertView.findViewById(R.id.edit_track_list_item_handle)).setVisibility(View.VISIBLE);
            }

            // The title tag records which song's artwork this row last requested, so a row bound
            // again to song 42 finds tag "42" and skips the reload.
            if (wrapper.getTitleView().getTag() == null || !wrapper.getTitleView().getTag().equals(""+song.mSongId)) {
                wrapper.getTitleView().setTag("" + song.mSongId);
                ArtworkLoader.getInstance().load(song.mSongId, -1L, ArtworkLoader.ArtworkSize.SMALL, false, false, 50L, wrapper.getPicView());
            }

            // The marker is set or cleared on every bind, since a recycled row may still show the
            // animation from an earlier song.
            if (song.mSongId == MusicUtils.getCurrentAudioId()) {
                wrapper.getPicView3().setVisibility(View.VISIBLE);
                wrapper.getPicView3().setBackgroundResource(R.drawable.ic_current_playing);

                AnimationDrawable  frameAnimation = (AnimationDrawable) wrapper.getPicView3().getBackground();

                if (MusicUtils.isPlaying()) {
                    frameAnimation.start();
                } else {
                    frameAnimation.stop();
                }

            } else {
                wrapper.getPicView3().setVisibility(View.GONE);
                // Dropping the background stops the frame animation from lingering on a reused
                // row.
                wrapper.getPicView3().setBackgroundResource(0);
            }

            // A fresh popup is built on every bind, so its delete callback always refers to the
            // song now shown in this row.
            new PopupmenuSong(mContext, wrapper.getSubmenuButton(), mParentObject, song.mSongId, song.mSongName, song.mArtistName, new PopupmenuSong.OnSongDeleteListener() {
                @Override
                public void onDeleted() {
                    remove(song);
                    notifyDataSetChanged();

                    if(mParentObject instanceof Artist){
                        BroadcastController.sendArtistUpdated();
                    }

                }
            });

        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Ids are positions, so an id names a slot; after a removal, later songs take the ids of the
     * slots they move into.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
    public void unload() {
        clear();
    }

    /**
     * Only replaces mSongs; the items that getCount and getItem read are left unchanged.
     */
    public void setCount(List<Song> data){
        mSongs = data;
    }

    /**
     * The ids of the listed songs, in list order.
     */
    public long[] getSongIdList() {
        // Sized from getCount, so an empty adapter gives a zero-length array; songs 7 and 3 give
        // [7, 3].
        long[] list = new long[getCount()];
        for (int i = 0; i < getCount(); i++) {
            list[i] = getItem(i).mSongId;
        }
        return list;
    }

}
