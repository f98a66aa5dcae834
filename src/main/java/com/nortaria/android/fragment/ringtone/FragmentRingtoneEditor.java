/*
 * Runs the ringtone editor from song id to saved file. The decoded SoundFile and the title live on
 * the fragment, so they outlive a view rebuild, while the loaders, saver and controller listener
 * are created with each content view and released in onDestroyView. Loader and saver callbacks may
 * arrive after the fragment detaches, so each UI step checks isAdded. mIsSaving hides the save
 * menu item from the start of a save until registration succeeds or fails. On success the user may
 * set the new ringtone or notification sound as the default before the editor closes.
 */
package com.nortaria.android.fragment.ringtone;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.nortaria.android.R;
import com.nortaria.android.controller.BroadcastController;
import com.nortaria.android.controller.music.LocalMusicInfoController;
import com.nortaria.android.controller.ringtone.FileLoader;
import com.nortaria.android.controller.ringtone.RingtoneController;
import com.nortaria.android.controller.ringtone.RingtoneFileSaver;
import com.nortaria.android.fragment.base.ToolbarFragmentBase;
import com.nortaria.android.fragment.ringtone.soundfile.SoundFile;
import com.nortaria.android.models.LocalMusic;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.PermissionUtils;
import com.nortaria.android.widget.ringtone.WaveformView;

import java.util.Locale;

/**
 * Cuts a ringtone out of one song. FileLoader decodes the song into a SoundFile, the WaveformView
 * shows it with start and end markers the user drags, RingtoneFileSaver writes the range, and
 * RingtoneController registers the file in the media store. Success is broadcast as
 * ringtone.created, so the ringtone list reloads.
 */
public class FragmentRingtoneEditor extends ToolbarFragmentBase implements
        FileLoader.OnFileLoaderListener,
        RingtoneFileSaver.OnRingtoneSaveListener,
        RingtoneController.OnRingtoneRegisterListener,
        LocalMusicInfoController.OnLocalMusicLoadListener,
        WaveformView.WaveformListener {

    private static final String PARAM_SONG_ID = "SONG_ID";
    /**
     * Length of the first selection in seconds, shortened to the song.
     */
    private static final double DEFAULT_SELECTION_SECONDS = 30.0;
    /**
     * fileKind values of RingtoneFileSaver and RingtoneController.
     */
    private static final int KIND_ALARM = 1;
    /**
     * Picked in the save dialog and passed through to onFileSaveSuccess and onRegisterSuccess
     * unchanged.
     */
    private static final int KIND_NOTIFICATION = 2;
    private static final int KIND_RINGTONE = 3;

    private long mSongId;
    /**
     * Empty until onMusicInfoLoaded runs; also the fallback name in the save dialog.
     */
    private String mSongTitle = "";
    /**
     * Kept across view rebuilds, so onContentViewCreated skips decoding when it is already set.
     */
    private SoundFile mSoundFile;
    /**
     * Set in save and cleared in onRegisterSuccess or showSaveFailed; onCreateOptionsMenu hides
     * the save item while it is true.
     */
    private boolean mIsSaving = false;

    private FileLoader mFileLoader;
    private RingtoneFileSaver mRingtoneFileSaver;
    private LocalMusicInfoController mMusicInfoLoader;

    private WaveformView mWaveformView;
    private TextView mTxtTitle;
    private TextView mTxtStartTime;
    private TextView mTxtEndTime;
    private TextView mTxtDuration;

    public static synchronized FragmentRingtoneEditor newInstance(long songId) {
        FragmentRingtoneEditor fragment = new FragmentRingtoneEditor();
        Bundle bundle = new Bundle();
        bundle.putLong(PARAM_SONG_ID, songId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the argument, getLong yields 0.
        mSongId = getArguments().getLong(PARAM_SONG_ID);
        // Lets the options menu be built through onCreateOptionsMenu.
        setHasOptionsMenu(true);
    }

    @Override
    protected int onGetContentLayout() {
        return R.layout.fragment_ringtone_editor;
    }

    @Override
    protected String onSetTitle() {
        return getString(R.string.title_ringtone_editor);
    }

    /**
     * The song is read from and the ringtone written to external storage.
     */
    @Override
    protected String[] onGetPermissions() {
        return new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    @Override
    protected void onBecomeActive() {
        super.onBecomeActive();
        CommonUtils.setLogPageView(getActivity(), "/ringtone/editor");
    }

    @Override
    protected void onContentViewCreated() {
        super.onContentViewCreated();

        mWaveformView = (WaveformView) getView().findViewById(R.id.waveformView);
        mTxtTitle = (TextView) getView().findViewById(R.id.txtTitle);
        mTxtStartTime = (TextView) getView().findViewById(R.id.txtStartTime);
        mTxtEndTime = (TextView) getView().findViewById(R.id.txtEndTime);
        mTxtDuration = (TextView) getView().findViewById(R.id.txtDuration);
        mWaveformView.setListener(this);
        // Still empty if the music info hasn't arrived; onMusicInfoLoaded fills it in later.
        mTxtTitle.setText(mSongTitle);

        mRingtoneFileSaver = RingtoneFileSaver.newInstance(getContext());
        mRingtoneFileSaver.setListener(this);
        // The controller is shared through getInstance, so this fragment becomes its listener;
        // onDestroyView releases it again.
        RingtoneController.getInstance().setListener(this);

        mMusicInfoLoader = new LocalMusicInfoController(LocalMusicInfoController.InfoLevel.BASIC, this);
        // The title arrives asynchronously at onMusicInfoLoaded.
        mMusicInfoLoader.load(mSongId);

        if (mSoundFile != null) {
            showSoundFile();
        } else {
            showLoadingView(getString(R.string.msg_ringtone_loading));
            mFileLoader = FileLoader.newInstance();
            // Progress, result and failure come back through onFileLoadProgress, onFileLoaded and
            // onFileLoadFailed.
            mFileLoader.load(mSongId, this);
        }
    }

    @Override
    public void onDestroyView() {
        // No callback may reach this fragment once its views are gone.
        if (mFileLoader != null) {
            mFileLoader.release();
            mFileLoader = null;
        }
        if (mRingtoneFileSaver != null) {
            mRingtoneFileSaver.release();
            mRingtoneFileSaver = null;
        }
        if (mMusicInfoLoader != null) {
            mMusicInfoLoader.cancel();
            mMusicInfoLoader = null;
        }
        RingtoneController.getInstance().release();
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Saving is offered once the song is decoded, and not while a save runs.
        if (mSoundFile != null && !mIsSaving) {
            inflater.inflate(R.menu.save, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // action_save comes from R.menu.save, which onCreateOptionsMenu inflates only once the
        // song is decoded.
        if (item.getItemId() == R.id.action_save) {
            showSaveDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMusicInfoLoaded(LocalMusic localMusic) {
        // A missing title becomes empty rather than null, since it is also the dialog's default
        // name.
        mSongTitle = localMusic.getTitle() != null ? localMusic.getTitle() : "";
        if (mTxtTitle != null) {
            mTxtTitle.setText(mSongTitle);
        }
    }

    @Override
    public void onFileLoadProgress(int progress) {
        // progress runs from 0 to 360.
        if (isAdded()) {
            // Integer math, e.g. 180 gives 180 * 100 / 360 = 50, so "50%"; 1 gives 0%.
            showLoadingView(getString(R.string.msg_ringtone_loading) + " " + (progress * 100 / 360) + "%");
        }
    }

    @Override
    public void onFileLoaded(SoundFile soundFile) {
        // Stored even when detached, so a later view shows it without decoding again.
        mSoundFile = soundFile;
        if (isAdded()) {
            showSoundFile();
        }
    }

    @Override
    public void onFileLoadFailed() {
        if (isAdded()) {
            Toast.makeText(getContext(), R.string.msg_ringtone_load_failed, Toast.LENGTH_LONG).show();
            // A song that can't be decoded closes the editor.
            getHomeActivity().closeTopContentFragment();
        }
    }

    /**
     * Puts the decoded song in the waveform with the first DEFAULT_SELECTION_SECONDS selected.
     */
    private void showSoundFile() {
        // Only an uninitialized waveform gets the song and default selection; one already set up
        // keeps the user's markers.
        if (!mWaveformView.isInitialized()) {
            mWaveformView.setSoundFile(mSoundFile);
            // For a song shorter than 30 seconds, maxPos is smaller, so the end marker lands at
            // the song's end and the whole song is selected.
            int end = Math.min(mWaveformView.secondsToPixels(DEFAULT_SELECTION_SECONDS), mWaveformView.maxPos());
            mWaveformView.setSelection(0, end);
        }
        updateTimes();
        showContentView();
        // Now that mSoundFile is set, the rebuilt menu shows the save item.
        invalidateOptionsMenu();
    }

    @Override
    public void onWaveformSelectionChanged(int startPos, int endPos) {
        updateTimes();
    }

    private void updateTimes() {
        // Markers are kept as waveform pixel positions and converted to seconds only for display.
        double start = mWaveformView.pixelsToSeconds(mWaveformView.getStart());
        double end = mWaveformView.pixelsToSeconds(mWaveformView.getEnd());
        mTxtStartTime.setText(formatTime(start));
        mTxtEndTime.setText(formatTime(end));
        mTxtDuration.setText(formatTime(end - start));
    }

    /**
     * Minutes, seconds and tenths, e.g. 75.25 seconds gives "1:15.2".
     */
    private static String formatTime(double seconds) {
        // Truncates rather than rounds, e.g. 3.99 seconds gives 39 tenths and "0:03.9"; negative
        // values show as 0:00.0.
        int tenths = (int) (Math.max(0, seconds) * 10);
        // tenths / 600 gives whole minutes, (tenths / 10) % 60 the seconds within the minute,
        // tenths % 10 the tenth.
        return String.format(Locale.US, "%d:%02d.%d", tenths / 600, (tenths / 10) % 60, tenths % 10);
    }

    /**
     * Asks for the name and the kind (ringtone, notification or alarm) of the new file.
     */
    private void showSaveDialog() {
        final View view = View.inflate(getContext(), R.layout.dialog_ringtone_save, null);
        final EditText edtName = (EditText) view.findViewById(R.id.edtName);
        final RadioGroup rdoKind = (RadioGroup) view.findViewById(R.id.rdoKind);
        edtName.setText(mSongTitle);

        new AlertDialog.Builder(getContext())
                .setTitle(R.string.dialog_title_save_ringtone)
                .setView(view)
                .setPositiveButton(R.string.menu_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String title = edtName.getText().toString().trim();
                        // A blank name falls back to the song title, which may itself be empty.
                        if (TextUtils.isEmpty(title)) {
                            title = mSongTitle;
                        }
                        int kind;
                        // With no button checked, or rdoRingtone checked, the kind stays ringtone.
                        if (rdoKind.getCheckedRadioButtonId() == R.id.rdoNotification) {
                            kind = KIND_NOTIFICATION;
                        } else if (rdoKind.getCheckedRadioButtonId() == R.id.rdoAlarm) {
                            kind = KIND_ALARM;
                        } else {
                            kind = KIND_RINGTONE;
                        }
                        save(kind, title);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void save(int fileKind, String title) {
        // The dialog can outlive the view, after onDestroyView has nulled the saver.
        if (mSoundFile == null || mRingtoneFileSaver == null) {
            return;
        }
        // The flag is set before the menu rebuild, so the save item disappears before writing
        // starts and can't start a second save.
        mIsSaving = true;
        invalidateOptionsMenu();
        // The range is passed in waveform pixels, not seconds.
        mRingtoneFileSaver.save(mWaveformView, mSoundFile, fileKind, mWaveformView.getStart(), mWaveformView.getEnd(), title);
    }

    @Override
    public void onFileSaveProgress() {
        if (isAdded()) {
            // The loading view covers the editor until a success or failure callback.
            showLoadingView(getString(R.string.msg_ringtone_saving));
        }
    }

    @Override
    public void onFileSaveError(@RingtoneFileSaver.ErrorCode int errorCode) {
        // Only two error codes get their own message; any other shows the generic save failure.
        int message;
        switch (errorCode) {
            case RingtoneFileSaver.ERROR_NO_UNIQUE_FILENAME:
                message = R.string.msg_ringtone_no_unique_filename;
                break;
            case RingtoneFileSaver.ERROR_NO_SPACE:
                message = R.string.msg_ringtone_no_space;
                break;
            default:
                message = R.string.msg_ringtone_save_failed;
                break;
        }
        showSaveFailed(message);
    }

    /**
     * Once the file is written, it goes on to registration, whose outcome arrives at
     * onRegisterSuccess or onRegisterError.
     */
    @Override
    public void onFileSaveSuccess(int fileKind, String title, String resultFilePath, long resultDuration) {
        // The saver gives whole seconds; the media store keeps milliseconds.
        RingtoneController.getInstance().register(getContext(), resultFilePath, title, resultDuration * 1000, fileKind);
    }

    @Override
    public void onRegisterError(@RingtoneController.ErrorCode int errorCode) {
        // Every registration error code gets this same message.
        showSaveFailed(R.string.msg_ringtone_too_small);
    }

    @Override
    public void onRegisterSuccess(final Uri newUri, int fileKind) {
        // Cleared before the isAdded check so the flag resets even when detached.
        mIsSaving = false;
        // Broadcast even when the editor is gone, so the ringtone list still reloads.
        BroadcastController.ringtoneCreated();
        if (!isAdded()) {
            return;
        }
        Toast.makeText(getContext(), R.string.msg_ringtone_saved, Toast.LENGTH_SHORT).show();

        // A new ringtone or notification sound can become the default one at once.
        if (newUri != null && (fileKind == KIND_RINGTONE || fileKind == KIND_NOTIFICATION)) {
            final boolean isRingtone = fileKind == KIND_RINGTONE;
            final Context context = getContext();
            CommonUtils.showConfirmDialog(context, R.string.dialog_title_confirm,
                    isRingtone ? R.string.msg_ringtone_set_default : R.string.msg_notification_set_default,
                    new CommonUtils.ConfirmDialogResultListener() {
                        @Override
                        public void onClick(boolean result) {
                            // The default changes only on a yes and when checkSettingPermission
                            // passes; otherwise the editor just closes.
                            if (result && PermissionUtils.checkSettingPermission(context)) {
                                RingtoneManager.setActualDefaultRingtoneUri(context,
                                        isRingtone ? RingtoneManager.TYPE_RINGTONE : RingtoneManager.TYPE_NOTIFICATION, newUri);
                                Toast.makeText(context, isRingtone ? R.string.default_ringtone_success_message
                                        : R.string.default_notification_success_message, Toast.LENGTH_SHORT).show();
                            }
                            // Closes after either answer.
                            close();
                        }
                    });
        } else {
            // Alarms, and files the media store returned no Uri for, close without the default
            // prompt.
            close();
        }
    }

    private void showSaveFailed(int message) {
        // Clears the flag, brings back the editor and its save item, then explains the failure.
        mIsSaving = false;
        if (isAdded()) {
            showContentView();
            invalidateOptionsMenu();
            CommonUtils.showAlert(getContext(), R.string.alert_title_failure, message);
        }
    }

    private void close() {
        if (isAdded()) {
            // Only while attached, since a save callback can arrive after the editor has left.
            getHomeActivity().closeTopContentFragment();
        }
    }
}
