/*
 * Lists Ringtone models with a type icon and label, plays a tapped row through one MediaPlayer,
 * and acts on items through a popup menu. A tap on a row's submenu button opens PopupmenuRingtone,
 * whose choice comes back to OnPopupMenuClicked to assign a contact, set a system default, or
 * confirm and delete the file. Playback state is kept in two places. Each Ringtone's playing flag
 * is read by bindDataAndViewHolder to show the animated indicator. mMediaPlayer and
 * currentPlayPosition are kept by togglePlay so that starting one row stops the last.
 */
package com.nortaria.android.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nortaria.android.R;
import com.nortaria.android.adapters.base.RecyclerViewAdapterBase;
import com.nortaria.android.controller.popupmenu.PopupmenuRingtone;
import com.nortaria.android.models.Ringtone;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.PermissionUtils;

import java.io.File;
import java.io.IOException;

public class RingtoneListAdapter extends RecyclerViewAdapterBase<Ringtone, RingtoneListAdapter.ViewHolder> implements
        PopupmenuRingtone.OnPopupMenuListener {

    /**
     * The one player shared by all rows; stopPlaying releases it and sets it to null.
     */
    private MediaPlayer mMediaPlayer;

    /**
     * Receives the contact-assign menu choice, which this adapter does not handle itself.
     */
    private OnSelectContactListener mOnSelectContactListener;

    public interface OnSelectContactListener {
        void OnSelectContactMenuSelected(Ringtone ringtone);
    }

    public RingtoneListAdapter(final Context context, OnSelectContactListener onSelectContactListener) {
        super(context);
        mOnSelectContactListener = onSelectContactListener;
    }

    @Override
    protected void bindDataAndViewHolder(ViewHolder holder, int position) {
        final Ringtone item = getItem(position);

        holder.mTxtLabel1.setText(item.getTitle());
        // Any type other than alarm or notification is shown as a phone ringtone.
        if (item.getType() == Ringtone.TYPE_ALARM) {
            holder.mIconView.setImageResource(R.drawable.ic_alarm_white_24dp);
            holder.mTxtLabel2.setText(R.string.type_alarm);
        } else if (item.getType() == Ringtone.TYPE_NOTIFICATION) {
            holder.mIconView.setImageResource(R.drawable.ic_notifications_white_24dp);
            holder.mTxtLabel2.setText(R.string.type_notification);
        } else {
            holder.mIconView.setImageResource(R.drawable.ic_phone_white_24dp);
            holder.mTxtLabel2.setText(R.string.type_ringtone);
        }

        if (item.isPlaying()) {
            holder.mIconView2.setVisibility(View.VISIBLE);
            holder.mIconView2.setBackgroundResource(R.drawable.ic_current_playing);

            // The cast needs ic_current_playing to be a frame-animation drawable, and the
            // animation does not run until start() is called.
            AnimationDrawable frameAnimation = (AnimationDrawable) holder.mIconView2.getBackground();
            frameAnimation.start();
        } else {
            holder.mIconView2.setVisibility(View.GONE);
            // Clearing the background with 0 removes the animation from a recycled row.
            holder.mIconView2.setBackgroundResource(0);
        }
    }

    @Override
    public int getViewType(int position) {
        return 0;
    }

    @Override
    protected int getViewLayout(int viewType) {
        return R.layout.list_item_ringtone;
    }

    @Override
    protected ViewHolder getViewHolder(ViewGroup parent, int viewType, View itemView) {
        return new ViewHolder(itemView, this);
    }

    @Override
    protected void onItemClick(View v, int position, boolean isLongClick) {
        Ringtone ringtone = getItem(position);
        // Clicks on btnSubmenu arrive here because the holder registers itself as that button's
        // listener. Any other view id is treated as a tap on the row and toggles playback.
        if (v.getId() == R.id.btnSubmenu) {
            // Create the PopupMenu
            PopupmenuRingtone popup = new PopupmenuRingtone(getContext(), v, ringtone, this);
            popup.show();
        } else {
            togglePlay(position);
        }
    }

    @Override
    public void OnPopupMenuClicked(Ringtone ringtone, int menuId) {
        // Every menu action, including contact assignment and deletion, is skipped when the
        // settings permission check fails.
        if (!PermissionUtils.checkSettingPermission(getContext())) {
            return;
        }

        switch (menuId) {
            case R.id.menu_ringtone_contact:
                mOnSelectContactListener.OnSelectContactMenuSelected(ringtone);
                break;
            // Both default choices call one method, which picks ringtone or notification from the
            // item's type rather than from the menu id.
            case R.id.menu_ringtone_default_ringtone:
                setAsDefaultRingtoneOrNotification(ringtone);
                break;
            case R.id.menu_ringtone_default_notification:
                setAsDefaultRingtoneOrNotification(ringtone);
                break;
            case R.id.menu_ringtone_delete:
                confirmDelete(ringtone);
                break;
        }
    }

    private void editRingtone(Ringtone ringtone) {

    }

    private void setAsDefaultRingtoneOrNotification(Ringtone ringtone) {
        // Only TYPE_RINGTONE items become the default ringtone; alarms and all other types are set
        // as the default notification sound.
        if (ringtone.getType() == Ringtone.TYPE_RINGTONE) {
            RingtoneManager.setActualDefaultRingtoneUri(getContext(), RingtoneManager.TYPE_RINGTONE, ringtone.getUri());
            Toast.makeText(getContext(), R.string.default_ringtone_success_message, Toast.LENGTH_SHORT).show();
        } else {
            RingtoneManager.setActualDefaultRingtoneUri(getContext(), RingtoneManager.TYPE_NOTIFICATION, ringtone.getUri());
            Toast.makeText(getContext(), R.string.default_notification_success_message, Toast.LENGTH_SHORT).show();
        }
    }

    private void confirmDelete(final Ringtone ringtone) {

        String message = "";
        // Items whose artist equals the literal compared here get the custom-ringtone message; all
        // others get the not-custom warning.
        if (ringtone.getArtist().equals("Shary")) {
            message = getContext().getResources().getString(R.string.confirm_delete_ringtone);
        } else {
            message = getContext().getResources().getString(R.string.confirm_delete_not_custom);
        }

        String title = "";
        switch (ringtone.getType()) {
            case Ringtone.TYPE_NOTIFICATION:
                title = getContext().getResources().getString(R.string.delete_notification);
                break;
            case Ringtone.TYPE_RINGTONE:
                title = getContext().getResources().getString(R.string.delete_ringtone);
                break;
            case Ringtone.TYPE_ALARM:
                title = getContext().getResources().getString(R.string.delete_alarm);
                break;
            default:
                title = getContext().getResources().getString(R.string.delete_audio);
                break;
        }

        // Deletion runs only from the positive button; cancelling or dismissing the dialog leaves
        // the file untouched.
        new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.delete_ok_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        onDelete(ringtone);
                    }
                })
                .setNegativeButton(R.string.delete_cancel_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setCancelable(true)
                .show();
    }


    /**
     * The file is deleted first. The MediaStore row is removed and the item dropped from the list
     * only if that succeeds, so a failed delete changes nothing and shows an error.
     */
    private void onDelete(Ringtone ringtone) {

        File fileToRemove = new File(ringtone.getFilPath());
        boolean isDeleted = fileToRemove.delete();
        if (!isDeleted) {
            CommonUtils.showAlert(getContext(), R.string.dialog_title_error, R.string.delete_failed);
        } else {
            //remove from MediaStore
            Uri uri = MediaStore.Audio.Media.getContentUriForPath(ringtone.getFilPath());
            // The media row is matched by its DATA path column, so the system audio list stops
            // showing the deleted file.
            getContext().getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{ringtone.getFilPath()});

            remove(ringtone);
        }
    }

    /**
     * Position last started by togglePlay. As an int field it starts at 0, so the first play also
     * clears and refreshes row 0.
     */
    private int currentPlayPosition;

    private void togglePlay(final int position) {

        final Ringtone ringtone = getItem(position);

        // A second tap on the playing row stops it. A tap on another row clears the old row's
        // flag, stops its sound and starts this one.
        if (ringtone.isPlaying()) {
            stopPlaying();
            ringtone.setPlaying(false);
            notifyItemChanged(position);
        } else {
            try {
                final int curPos = currentPlayPosition;
                if (curPos >= 0) {
                    Ringtone currentItem = getItem(curPos);
                    if (currentItem != null) {
                        currentItem.setPlaying(false);
                        notifyItemChanged(curPos);
                    }
                }

                // Releases any previous player before the new one is created, so only one sound
                // plays at a time.
                stopPlaying();

                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setDataSource(getContext(), ringtone.getUri());
                mMediaPlayer.setLooping(false);
                // Preparation is asynchronous, so playback starts in onPrepared rather than here.
                mMediaPlayer.prepareAsync();
                mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                    }
                });
                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // When the sound ends on its own, the player is released here and the
                        // row's indicator is cleared through notifyItemChanged.
                        mp.reset();
                        mp.release();
                        ringtone.setPlaying(false);
                        notifyItemChanged(position);
                    }
                });

                // The flag is set before the sound starts, so the row shows the indicator while
                // the player is still preparing.
                ringtone.setPlaying(true);
                currentPlayPosition = position;
                notifyItemChanged(position);

            } catch (IOException e) {
            }
        }
    }

    /**
     * Stops, resets and releases the current player and sets the field to null; with no player it
     * does nothing. It leaves every Ringtone's playing flag unchanged.
     */
    public void stopPlaying() {
        try {
            if (mMediaPlayer != null) {
                try {
                    mMediaPlayer.stop();
                } catch (IllegalStateException e) {
                    // A player whose data source failed is still idle; it is reset and released
                    // all the same.
                }
                mMediaPlayer.reset();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        } catch (IllegalStateException e) {

        }
    }

    public static class ViewHolder extends RecyclerViewAdapterBase.ViewHolderBase {

        private ImageView mIconView;
        private TextView mTxtLabel1;
        private TextView mTxtLabel2;
        private ImageView mIconView2;
        private ImageButton mBtnSubmenu;

        public ViewHolder(View view, RecyclerViewAdapterBase adapter) {
            super(view, adapter);

            mIconView = (ImageView) view.findViewById(R.id.picView);
            mTxtLabel1 = (TextView) view.findViewById(R.id.txtLabel1);
            mTxtLabel2 = (TextView) view.findViewById(R.id.txtLabel2);
            mIconView2 = (ImageView) view.findViewById(R.id.picView2);

            mBtnSubmenu = (ImageButton) view.findViewById(R.id.btnSubmenu);
            // Registering the holder as the button's listener is how btnSubmenu clicks reach
            // onItemClick with that view's id.
            mBtnSubmenu.setOnClickListener(this);
        }
    }
}
