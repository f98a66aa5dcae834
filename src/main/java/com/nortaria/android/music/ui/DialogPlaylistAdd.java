/*
 * Asks for a playlist name and either renames an existing playlist or creates a new one holding
 * the given songs, choosing by whether the id argument is positive. When renaming, onViewCreated
 * fills the field with the current name queried from MediaStore. The positive button trims the
 * name and rejects an empty one with a toast, keeping the dialog open. Otherwise it writes the
 * change, tells the listener if one is set or sends a broadcast, and closes.
 */
package com.nortaria.android.music.ui;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.nortaria.android.R;
import com.nortaria.android.controller.BroadcastController;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.fragment.base.DialogFragmentLightBase;

public class DialogPlaylistAdd extends DialogFragmentLightBase {
    EditText edtPlayListName;
    long[] songs;
    /**
     * -1 means create; only ids above 0 are treated as existing playlists.
     */
    long mPlaylistId = -1;
    /**
     * Set by newInstance or setListener but not kept in the arguments, so a dialog re-created from
     * saved state has no listener until setListener is called again.
     */
    PlayListAddListener listener;

    public static DialogPlaylistAdd newInstance(long playlistId, long[] songs, PlayListAddListener listener) {
        DialogPlaylistAdd f = new DialogPlaylistAdd();
        Bundle args = new Bundle();
        args.putLong("ID", playlistId);
        args.putLongArray("songs", songs);
        f.setArguments(args);
        f.listener = listener;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            mPlaylistId = bundle.getLong("ID");
            songs = bundle.getLongArray("songs");
        }

        setLayoutResource(R.layout.dialog_playlist_add);
        setTitle(R.string.title_playlist);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        edtPlayListName = (EditText) view.findViewById(R.id.edtName);

        if (mPlaylistId > 0) {
            edtPlayListName.setText(getPlaylistNameFromId(mPlaylistId));
        }
    }

    public void setListener(PlayListAddListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPositiveButtonClick(View v) {
        String name = edtPlayListName.getText().toString().trim();
        // Trimming first means a name made only of spaces counts as empty.
        if (name.equals("")) {
            Toast.makeText(getActivity(), R.string.msg_input_playlist_name, Toast.LENGTH_SHORT).show();
        } else {
            long newId = -1;
            if (mPlaylistId > 0) {
                ContentResolver resolver = getActivity().getContentResolver();
                ContentValues values = new ContentValues(1);
                values.put(MediaStore.Audio.Playlists.NAME, name);
                // Only the NAME column of the row whose _ID equals the playlist id is changed.
                resolver.update(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values, MediaStore.Audio.Playlists._ID + "=?", new String[]{String.valueOf(mPlaylistId)});
            } else {
                // The returned id is used both for adding the songs and for the added broadcast;
                // songs are added only when the array has entries.
                newId = MusicUtils.createPlaylist(getActivity(), name);
                if (songs.length > 0) {
                    MusicUtils.addToPlaylist(getActivity(), songs, newId);
                }
            }
            // A listener takes precedence: when one is set, neither the renamed nor the added
            // broadcast is sent.
            if (listener != null)
                listener.onPlayListUpdated(name);
            else if (mPlaylistId > 0)
                BroadcastController.sendPlayListRenamed(mPlaylistId, name);
            else
                BroadcastController.sendPlayListAdded(newId);
            dismiss();
        }
    }

    private String getPlaylistNameFromId(long mPlaylistId) {
        String where = MediaStore.Audio.Playlists._ID + "=?";
        String whereVal[] = {String.valueOf(mPlaylistId)};
        String[] proj = new String[]{MediaStore.Audio.Playlists.NAME};
        String sortOrder = MediaStore.Audio.Playlists.NAME;

        Cursor cursor = getActivity().getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, proj, where, whereVal, sortOrder);
        String playlistName = null;
        if (cursor != null) {
            // moveToFirst on an empty cursor leaves it after the last row, so when no playlist
            // matches the method returns null and the name field stays empty.
            cursor.moveToFirst();
            if (!cursor.isAfterLast())
                playlistName = cursor.getString(0);
            cursor.close();
        }
        return playlistName;
    }

    public interface PlayListAddListener {
        void onPlayListUpdated(String playlistName);
    }
}
