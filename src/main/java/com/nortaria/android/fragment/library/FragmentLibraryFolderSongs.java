/*
 * Shows the songs of one storage folder and offers folder-wide actions: play, shuffle, queue, add
 * to playlist, rename, artwork search and a delete confirmation. The folder path arrives through
 * the fragment arguments, and onCreate turns it into mFolder. The loader, the adapter, the title
 * and every menu action then read that one field. A folder-updated broadcast goes through
 * onFolderRenamed, which swaps in the new path. An artwork pick comes back through onSelected and
 * is applied to whatever mFolder holds at that moment.
 */
package com.nortaria.android.fragment.library;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.nortaria.android.R;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.adapters.base.RecyclerViewAdapterBase;
import com.nortaria.android.adapters.library.LibraryFolderSongsAdapter;
import com.nortaria.android.controller.ImageSelectController;
import com.nortaria.android.controller.music.ArtworkBulkUpdater;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.fragment.base.BaseLibrarySongsFragment;
import com.nortaria.android.loader.library.LibraryFolderSongsLoader;
import com.nortaria.android.models.Folder;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.NaviUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FragmentLibraryFolderSongs extends BaseLibrarySongsFragment
        implements ImageSelectController.OnImageSelectListener {

    /**
     * Current folder. It is set in onCreate and replaced on rename, so read it at the time of use
     * instead of caching its name or path.
     */
    private File mFolder;

    public static FragmentLibraryFolderSongs newInstance(Folder folder) {
        FragmentLibraryFolderSongs fragment = new FragmentLibraryFolderSongs();
        Bundle args = new Bundle();
        // Only the absolute path is stored, so the fragment can rebuild its File from the
        // arguments after it is recreated.
        args.putString("folder", folder.getFolder().getAbsolutePath());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onFolderRenamed updates both this field and the path in the arguments.
        mFolder = new File(getArguments().getString("folder"));

        setHasOptionsMenu(true);
    }

    @Override
    protected String onSetTitle() {
        return mFolder.getName();
    }

    @Override
    protected boolean useActionMode() {
        return true;
    }

    @Override
    protected int onGetActionMenu() {
        return R.menu.action_mode_songs_default;
    }

    @Override
    protected Loader onGetLoader() {
        return new LibraryFolderSongsLoader(getContext(), mFolder);
    }

    @Override
    protected RecyclerViewAdapterBase onCreateAdapter() {
        return new LibraryFolderSongsAdapter(getContext(), mFolder);
    }

    @Override
    protected void onBecomeActive() {
        super.onBecomeActive();
        CommonUtils.setLogPageView(getActivity(), "/library/foldersongs");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.popup_menu_folder, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean isHandled = false;
        if(item.getItemId() == R.id.menu_music_play) {
            // Each play or queue action asks MusicUtils for a fresh song list for mFolder rather
            // than using the adapter's rows. The list therefore follows the folder on disk, not
            // the current selection.
            MusicUtils.playAll(getContext(), MusicUtils.getSongListInFolder(getContext(), mFolder), 0, false);
            isHandled = true;
        } else if(item.getItemId() == R.id.menu_music_shuffle) {
            MusicUtils.playAll(getContext(), MusicUtils.getSongListInFolder(getContext(), mFolder), 0, true);
            isHandled = true;
        } else if(item.getItemId() == R.id.menu_music_add_to_queue) {
            MusicUtils.addToCurrentPlaylist(getContext(), MusicUtils.getSongListInFolder(getContext(), mFolder));
            isHandled = true;
        } else if(item.getItemId() == R.id.menu_music_playlist_add) {
            NaviUtils.showPlaylistList((HomeActivity)getContext(), MusicUtils.getSongListInFolder(getContext(), mFolder));
            isHandled = true;

        } else if(item.getItemId() == R.id.menu_music_delete) {
            // Shows a two-button confirmation titled with the folder name; the negative button
            // only dismisses the dialog.
            new android.app.AlertDialog.Builder(getContext())
                    .setTitle(getContext().getString(R.string.dialog_title_delete, mFolder.getName()))
                    .setPositiveButton(R.string.btn_delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Folder deletion is not performed here.
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setMessage(R.string.dialog_message_cannot_be_undone)
                    .create()
                    .show();
            isHandled = true;

        } else if(item.getItemId() == R.id.menu_music_folder_rename) {
            NaviUtils.showFolderRenameFragment(getContext(), mFolder);
            isHandled = true;
        } else if(item.getItemId() == R.id.menu_music_artwork_download) {
            // The empty string and the folder name go to the artwork search, and this fragment is
            // the listener, so the chosen image returns through onSelected.
            NaviUtils.showArtworkSearch((HomeActivity)getContext(), "", mFolder.getName(), this);
            isHandled = true;
        } else if(!isHandled) {
            // Any item this fragment does not recognise goes to the base class, which decides the
            // return value.
            isHandled = super.onOptionsItemSelected(item);
        }

        return isHandled;
    }

    /**
     * Both the field and the stored argument are updated. If only the field changed, a recreated
     * fragment would read the old path from its arguments and reload a folder that no longer
     * exists under that name. Only newFile is used; oldFile is not read here.
     */
    public void onFolderRenamed(File oldFile, File newFile) {
        mFolder = newFile;
        getArguments().putString("folder", newFile.getAbsolutePath());
        // Refreshes the visible title, which onSetTitle otherwise only sets from mFolder's name.
        setTitle(mFolder.getName());
    }

    @Override
    protected String[] onSetBroadCastListener() {
        // Copies the base actions into a mutable list before appending the folder-updated action,
        // so the base class keeps receiving its own broadcasts.
        List<String> result = new ArrayList<>(Arrays.asList(super.onSetBroadCastListener()));
        result.add("com.nortaria.android.folder.updated");
        return result.toArray(new String[result.size()]);
    }

    @Override
    protected void onBroadcastReceived(String action, Bundle extras) {
        // The rename path is taken from the broadcast extras "oldFile" and "newFile"; every other
        // action is left to the base class.
        if(action.equals("com.nortaria.android.folder.updated")) {
            File oldFile = new File(extras.getString("oldFile"));
            File newFile = new File(extras.getString("newFile"));
            onFolderRenamed(oldFile, newFile);
        } else {
            super.onBroadcastReceived(action, extras);
        }
    }

    @Override
    public void onSelected(String thumb, String url) {
        // The thumbnail is ignored; the URL is applied to the current folder.
        ArtworkBulkUpdater.getInstance().updateFolder(mFolder, url);
    }
}
