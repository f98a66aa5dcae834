/*
 * Shows a popup menu of song actions for one LocalMusic, anchored to a view inside a fragment, and
 * sends each chosen item to a navigation or music helper. The fragment supplies the context, and
 * several branches cast it to HomeActivity, so the fragment must be hosted there. The title and
 * artist given at construction are used only for the delete dialog title and the YouTube search.
 * Song ids come from the LocalMusic passed to show. The delete listener is reached only after the
 * user confirms a file delete.
 */
package com.nortaria.android.controller.popupmenu;

import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.nortaria.android.R;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.controller.chat.share.MusicShareController;
import com.nortaria.android.controller.music.LocalMusicInfoController;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.fragment.FragmentMusicShareOtherApp;
import com.nortaria.android.fragment.base.FragmentBase;
import com.nortaria.android.fragment.friendmanage.FragmentFriendSelector;
import com.nortaria.android.loader.library.LibraryQueueLoader;
import com.nortaria.android.loader.library.QueueCursor;
import com.nortaria.android.models.Friend;
import com.nortaria.android.models.LocalMusic;
import com.nortaria.android.models.chat.ChatRoom;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.NaviUtils;

public class PopupmenuPlayer {

    FragmentBase mFragment;
    View mAnchor;
    String mTitle;
    String mArtist;
    /**
     * Optional: when null, a confirmed delete just skips the callback.
     */
    OnSongDeleteListener mListener;

    public PopupmenuPlayer(FragmentBase fragment, View anchor, String title, String artist, OnSongDeleteListener onSongDeleteListener){
        mFragment = fragment;
        mAnchor = anchor;
        mTitle = title;
        mArtist = artist;
        mListener = onSongDeleteListener;
    }

    /**
     * Builds a new menu on every call. The click listener captures the music argument, so each
     * shown menu acts on the song it was shown for.
     */
    public void show(final LocalMusic music){

        PopupMenu popupMenu = new PopupMenu(mFragment.getContext(), mAnchor);
        popupMenu.inflate(R.menu.popup_menu_player_song);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                if( item.getItemId() == R.id.action_music_share_with){

                    // The friend selector answers through a callback. A null friend means sharing
                    // outside the app, which opens the share-link fragment instead of a chat.
                    NaviUtils.showFriendSelector((HomeActivity) mFragment.getContext(), FragmentFriendSelector.FriendSelectMode.SHARE, music.getId(), new FragmentFriendSelector.OnFriendSelectListener() {
                        @Override
                        public void onFriendSelected(@Nullable final Friend friend, long songId) {
                            if(friend != null){
                                // Basic song info is loaded first. Both the share and the chat
                                // navigation run inside the load callback, so the chat opens only
                                // after the info arrives.
                                new LocalMusicInfoController(LocalMusicInfoController.InfoLevel.BASIC, new LocalMusicInfoController.OnLocalMusicLoadListener() {
                                    @Override
                                    public void onMusicInfoLoaded(LocalMusic musicInfo) {
                                        MusicShareController.getInstance().share(new ChatRoom(friend), musicInfo.getSong());
                                        // Uses getActivity() here, while the surrounding branches
                                        // cast getContext(). Both must resolve to a HomeActivity.
                                        NaviUtils.showChat((HomeActivity) mFragment.getActivity(), friend);
                                    }
                                }).load(songId);
                            } else {
                                ((HomeActivity)mFragment.getActivity()).addContentFragment(FragmentMusicShareOtherApp.newInstance(songId), "share_link");
                            }
                        }
                    });

                } else if (item.getItemId() == R.id.action_music_remove_from_queue){
                    // Unlike a confirmed delete, removing from the queue does not notify
                    // mListener.
                    MusicUtils.removeTrack(music.getId());
                } else if (item.getItemId() == R.id.action_music_save_queue){
                    // Saves the whole current queue, not just this song. A cursor over the queue
                    // is turned into an id array and handed to the add-to-playlist screen.
                    LibraryQueueLoader loader = new LibraryQueueLoader(mFragment.getContext());
                    QueueCursor cursor = (QueueCursor) loader.makeCursor();
                    NaviUtils.addSongsToPlaylist((HomeActivity) mFragment.getContext(), MusicUtils.getSongListForCursor(cursor));
                } else if (item.getItemId() == R.id.action_music_go_to_artist){
                    NaviUtils.showArtistView((HomeActivity) mFragment.getContext(), music.getArtistId(), music.getArtist());
                } else if (item.getItemId() == R.id.action_music_add_to_playlist){
                    // Wraps the single id in a one-element array, because the playlist helper
                    // takes a list of ids.
                    NaviUtils.addSongsToPlaylist((HomeActivity) mFragment.getContext(), new long[]{music.getId()});
                } else if (item.getItemId() == R.id.action_music_ringtone){
                    NaviUtils.showRingtoneMaker((HomeActivity) mFragment.getContext(), music.getId());
                } else if (item.getItemId() == R.id.action_music_wallpaper){
                    MusicUtils.setWallpaper(mFragment.getContext(), music.getId());
                } else if (item.getItemId() == R.id.action_music_delete_file){
                    // Nothing is deleted until the dialog reports a result. The title is formatted
                    // with the title given at construction, not with the LocalMusic.
                    CommonUtils.showConfirmDialog(mFragment.getContext(),
                            mFragment.getContext().getString(R.string.dialog_title_delete, mTitle),
                            mFragment.getContext().getString(R.string.dialog_message_cannot_be_undone),
                            new CommonUtils.ConfirmDialogResultListener() {
                                @Override
                                public void onClick(boolean result) {
                                    if (result) {
                                        // Runs only for a positive result. Cancelling leaves the
                                        // file and the listener untouched.
                                        MusicUtils.deleteTracks(mFragment.getContext(), new long[]{ music.getId() } );
                                        if(mListener != null){
                                            mListener.onDeleted();
                                        }
                                    }
                                }
                            });
                } else if (item.getItemId() == R.id.action_music_youtube){
                    NaviUtils.showYoutubeSearch(mFragment.getContext(), mTitle, mArtist);
                } else if ( item.getItemId() == R.id.action_music_comment ){
                    // go to song info
                    if(!music.isRegistered()) {
                        // An unregistered song has no registered id to open, so only a short toast
                        // is shown.
                        Toast.makeText(mFragment.getContext(), R.string.msg_register_song_for_comment, Toast.LENGTH_SHORT).show();
                    } else
                        NaviUtils.showMusicInfo(mFragment.getContext(), music.getRegisteredSongId(), 0);
                } else if ( item.getItemId() == R.id.action_music_edit_tag){
                    NaviUtils.showEditTagView((HomeActivity) mFragment.getContext(), music.getId());
                } else if (item.getItemId() == R.id.action_music_send_file){
                    NaviUtils.sendFile(mFragment.getContext(), Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + music.getId()));
                }
                // Returning false reports the click as not consumed to PopupMenu. The chosen
                // action has already run above.
                return false;
            }
        });

        popupMenu.show();
    }

    /**
     * Implemented by callers that need to refresh after this menu deletes a song file.
     */
    public interface OnSongDeleteListener {
        public void onDeleted();
    }
}
