/*
 * Edits the tags of one local music file, picked by song id, and writes them back. onCreate reads
 * the id, onContentViewCreated binds the views and wires the listeners and starts loading, and
 * onMusicInfoLoaded fills the form and sets mLocalMusic, but only for mp3 and m4a files.
 * mLocalMusic stays null until then, which blocks the search buttons and update(). Saving copies
 * the form into mLocalMusic and then either downloads the artwork chosen through onSelected or
 * saves with no image. MetaDataUpdateController reports back through onMetaTagUpdateResult, which
 * closes the editor on success.
 */
package com.nortaria.android.fragment.metatag;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nortaria.android.R;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.controller.ImageSelectController;
import com.nortaria.android.controller.artwork.ArtworkLoader;
import com.nortaria.android.controller.artwork.Utils;
import com.nortaria.android.controller.image.ImageLoadController;
import com.nortaria.android.controller.image.ImageSearchDailyLimitChecker;
import com.nortaria.android.controller.music.ArtistSuggestionController;
import com.nortaria.android.controller.music.GenreSuggestionController;
import com.nortaria.android.controller.music.LocalMusicInfoController;
import com.nortaria.android.controller.music.MetaDataUpdateController;
import com.nortaria.android.fragment.base.ToolbarFragmentBase;
import com.nortaria.android.models.Artist;
import com.nortaria.android.models.Genre;
import com.nortaria.android.models.LocalMusic;
import com.nortaria.android.utils.BitmapUtils;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.FileUtils;
import com.nortaria.android.utils.NaviUtils;
import com.nortaria.android.utils.PreferenceUtils;
import com.nortaria.library.utils.DateUtils;
import com.nortaria.library.utils.NumberUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * タグエディター
 */
public class FragmentTagEditor extends ToolbarFragmentBase implements
        LocalMusicInfoController.OnLocalMusicLoadListener,
        MetaDataUpdateController.OnMetaTagUpdateListener,
        GenreSuggestionController.GenreSuggestionListener,
        ArtistSuggestionController.ArtistSuggestionListener,
        ImageSelectController.OnImageSelectListener {

    /**
     * セットするパラメーター
     */
    private static final String PARAM = "SONG_ID";

    /**
     * 送られた曲のSongId
     */
    private long mSongId;

    /**
     * Created in onContentViewCreated, so it is null until the views are bound; onStart relies on
     * this to tell whether the views exist.
     */
    private LocalMusicInfoController mMusicInfoLoader;
    /**
     * Set only once a supported file has loaded and the form is filled; the search buttons and
     * update() check this for null.
     */
    private LocalMusic mLocalMusic;
    /**
     * Set to true in onSelected; update() then saves through downloadAndSave instead of saving
     * with a null bitmap.
     */
    private boolean mIsPhotoChanged = false;
    /**
     * Full-size image URL from the artwork search; only the thumbnail is shown, and this URL is
     * what gets downloaded and written to the tag.
     */
    private String mImageUrl;

    private ImageView mImgArtwork;
    private ProgressBar mProgressBar;
    private TextView mTxtFileName;
    private EditText mEdtTitle;
    private AutoCompleteTextView mEdtArtist;
    private EditText mEdtAlbum;
    private EditText mEdtYear;
    private EditText mEdtTrack;
    private EditText mEdtLyrics;

    private AutoCompleteTextView mEdtGenre;
    private Button mBtnImageSearch;
    private Button mBtnLyricsSearch;
    private SwitchCompat mSwitchRename;
    private TextView mTxtRenameWarning;

    /**
     * インスタンス生成
     */
    public synchronized static FragmentTagEditor newInstance(long songId) {
        // The id goes into the arguments bundle so it survives when Android recreates the
        // fragment; onCreate reads it back from there.
        FragmentTagEditor f = new FragmentTagEditor();
        Bundle bundle = new Bundle();
        bundle.putLong(PARAM, songId);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getLong returns 0 if the key is missing, so the fragment must be built through
        // newInstance.
        mSongId = getArguments().getLong(PARAM);
        // Without this, onCreateOptionsMenu is never called and the save item cannot appear.
        setHasOptionsMenu(true);
    }

    @Override
    protected int onGetContentLayout() {
        return R.layout.fragment_tag_editor;
    }

    @Override
    protected String onSetTitle() {
        return getString(R.string.title_metatag_editor);
    }

    @Override
    protected boolean isNeedLogin() {
        return false;
    }

    @Override
    protected void onBecomeActive() {
        super.onBecomeActive();
        CommonUtils.setLogPageView(getSupportActivity(), "/metadata editor");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads only when the views are bound but no result has been kept, for example after
        // onStop cancelled a pending load.
        if (mLocalMusic == null && mMusicInfoLoader != null) {
            loadInfo();
        }
    }

    @Override
    public void onStop() {
        if (mMusicInfoLoader != null) {
            // Cancelling here means a stopped fragment gets no result; mLocalMusic then stays
            // null, so onStart loads again.
            mMusicInfoLoader.cancel();
        }
        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides any open keyboard, using the fragment view's window token, so it does not stay up
        // once the editor stops.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        super.onStop();
    }

    @Override
    protected void onContentViewCreated() {
        // The controller is shared, so its results reach onMetaTagUpdateResult, which checks that
        // this fragment is still added and visible.
        MetaDataUpdateController.getInstance().addListener(this);// リスナーセット
        mMusicInfoLoader = new LocalMusicInfoController(LocalMusicInfoController.InfoLevel.FULL, this);
        mImgArtwork = (ImageView) getView().findViewById(R.id.imgArtwork);
        mProgressBar = (ProgressBar) getView().findViewById(R.id.progressBar);
        mTxtFileName = (TextView) getView().findViewById(R.id.txtFileName);
        mEdtTitle = (EditText) getView().findViewById(R.id.edtTitle);
        mEdtArtist = (AutoCompleteTextView) getView().findViewById(R.id.edtArtist);
        mEdtAlbum = (EditText) getView().findViewById(R.id.edtAlbum);
        mEdtYear = (EditText) getView().findViewById(R.id.edtYear);
        mEdtTrack = (EditText) getView().findViewById(R.id.edtTrack);
        mEdtLyrics = (EditText) getView().findViewById(R.id.edtLyris);
        mEdtGenre = (AutoCompleteTextView) getView().findViewById(R.id.edtGenre);
        mBtnImageSearch = (Button) getView().findViewById(R.id.btnImageSearch);
        mBtnLyricsSearch = (Button) getView().findViewById(R.id.btnLyricsSearch);
        mSwitchRename = (SwitchCompat) getView().findViewById(R.id.switchRename);
        mTxtRenameWarning = (TextView) getView().findViewById(R.id.txtRenameWarning);

        // 入力内容からメニューを閉じたり開いたりするリスナー
        mEdtTitle.addTextChangedListener(textWatcher);
        // Both fields drive whether the save item shows, so a change to either one rebuilds the
        // menu.
        mEdtArtist.addTextChangedListener(textWatcher);

        // イメージ検索
        mBtnImageSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clicks are ignored until a supported file has loaded.
                if (mLocalMusic != null) {
                    if (TextUtils.isEmpty(mEdtArtist.getText().toString())) {
                        CommonUtils.showAlert(getContext(), R.string.button_search_artwork, R.string.msg_input_artist);
                    } else {
                        // Passes this fragment as the listener, so the chosen image comes back
                        // through onSelected.
                        NaviUtils.showArtworkSearch((HomeActivity) getActivity(), mEdtTitle.getText().toString(), mEdtArtist.getText()
                                .toString(), FragmentTagEditor.this);
                    }
                }
            }
        });

        // 歌詞検索
        mBtnLyricsSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (mLocalMusic != null) {
                    try {
                        // URLEncoder turns spaces into '+'. For example, title "Hey Jude" and
                        // artist "Beatles" become q=lyrics+Hey+Jude+Beatles.
                        String url = "https://www.google.com/search?q=" + URLEncoder.encode(
                                "lyrics " + mEdtTitle.getText().toString() + " " + mEdtArtist.getText().toString(), "utf-8");
                        CommonUtils.goURL(getActivity(), url);
                    } catch (UnsupportedEncodingException e) {
                        // UTF-8 is always supported by the JVM, but the checked exception still
                        // has to be caught.
                        e.printStackTrace();
                    }
                }
            }
        });

        // サジェストセット
        GenreSuggestionController.set(getContext(), mEdtGenre, this);
        // A picked suggestion comes back through onGenreSelected or onArtistSelected.
        ArtistSuggestionController.set(getContext(), mEdtArtist, this);

        // The rename warning is shown only when Utils.hasKitKat() is true.
        if (Utils.hasKitKat()) {
            mTxtRenameWarning.setVisibility(View.VISIBLE);
        } else {
            mTxtRenameWarning.setVisibility(View.GONE);
        }

        // The switch state is stored under "filerename" and defaults to on; every save reads the
        // switch when it calls update on the controller.
        mSwitchRename.setChecked(PreferenceUtils.get(getContext(), "filerename", true));
        mSwitchRename.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceUtils.set(getContext(), "filerename", isChecked);
            }
        });

        loadInfo();
        super.onContentViewCreated();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // タイトルとアーティストが入力されていたら保存メニューを表示
        if (!mEdtTitle.getText().toString().equals("") && !mEdtArtist.getText().toString().equals("")) {
            inflater.inflate(R.menu.save, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final boolean ret;
        if (item.getItemId() == R.id.action_save) {
            // update() either shows an error or starts an asynchronous save; the result arrives
            // later through onMetaTagUpdateResult.
            update();
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    /**
     * ジャンル候補からの選択
     */
    @Override
    public void onGenreSelected(Genre genre) {
        mEdtGenre.setText(genre.mGenreName);
    }

    @Override
    public void onArtistSelected(Artist artist) {
        mEdtArtist.setText(artist.mArtistName);
    }

    /**
     * 読み込み処理
     */
    private void loadInfo() {
        // The artwork loads into mImgArtwork apart from the tag fields, which arrive later through
        // onMusicInfoLoaded.
        ArtworkLoader.getInstance().load(mSongId, -1L, ArtworkLoader.ArtworkSize.SMALL, false, false, 0L, mImgArtwork);
        mMusicInfoLoader.load(mSongId);
    }

    /**
     * ロード完了時の処理
     */
    @Override
    public void onMusicInfoLoaded(LocalMusic localMusic) {
        // The load can finish after the fragment is detached; the result is then dropped.
        if (isAdded()) {
            // Lower-cased so that, for example, "MP3" is treated the same as "mp3".
            final String extenstion = localMusic.getFileExtenstion().toLowerCase();
            if (extenstion.equals("mp3")
                    || extenstion.equals("m4a")) {
                mTxtFileName.setText(localMusic.getFileName());
                mEdtTitle.setText(localMusic.getTitle());
                mEdtArtist.setText(localMusic.getArtist());
                mEdtAlbum.setText(localMusic.getAlbum());
                // Concatenating with "" passes a String. setText(int) would treat the number as a
                // string resource id. A missing year shows as "0".
                mEdtYear.setText("" + localMusic.getYear());
                mEdtTrack.setText("" + localMusic.getTrack());
                mEdtLyrics.setText(localMusic.getLyrics());
                if (localMusic.getGenres() != null && localMusic.getGenres().size() > 0) {
                    mEdtGenre.setText(localMusic.getGenres().get(0).mGenreName);
                    // The first genre object is kept as the view tag so update() can reuse it
                    // instead of building a new Genre.
                    mEdtGenre.setTag(localMusic.getGenres().get(0));
                }

                // For m4a files the lyrics field and the lyrics search button are hidden.
                if (extenstion.equals("m4a")) {
                    mEdtLyrics.setVisibility(View.GONE);
                    mBtnLyricsSearch.setVisibility(View.GONE);
                } else {
                    mEdtLyrics.setVisibility(View.VISIBLE);
                    mBtnLyricsSearch.setVisibility(View.VISIBLE);
                }

                // Assigned only after the fields are filled, so the buttons and update() never act
                // on a half-filled form.
                mLocalMusic = localMusic;
            } else {
                // Any other extension shows a warning and closes the editor.
                Toast.makeText(getContext(), R.string.msg_warning_only_mp3file, Toast.LENGTH_LONG).show();
                ((HomeActivity) getActivity()).closeTopContentFragment();
            }
        }
    }

    /**
     * タグを書き換える
     */
    private void update() {
        if (mLocalMusic == null) {
            CommonUtils.showAlert(getContext(), "Error", "Music information is not loaded.", "OK");
        } else {
            int year;
            // Year text that DateUtils rejects, including empty text, is saved as 0.
            if (DateUtils.isValidYear(mEdtYear.getText().toString())) {
                year = Integer.parseInt(mEdtYear.getText().toString());
            } else {
                year = 0;
            }
            int track;
            // Track text that NumberUtils rejects, for example "abc" or "", is saved as 1.
            if (NumberUtils.isValidInt(mEdtTrack.getText().toString())) {
                track = Integer.parseInt(mEdtTrack.getText().toString());
            } else {
                track = 1;
            }

            // ユーザーが変えた情報をセット
            mLocalMusic.setTitle(mEdtTitle.getText().toString().trim());
            mLocalMusic.setArtist(mEdtArtist.getText().toString().trim());
            mLocalMusic.setAlbum(mEdtAlbum.getText().toString().trim());
            mLocalMusic.setYear(year);
            mLocalMusic.setTrack(track);
            mLocalMusic.setLyrics(mEdtLyrics.getText().toString().trim());

            // ファイル名のバリデーションチェック
            if (!FileUtils.isValidFileName(MetaDataUpdateController.getInstance().getNewFileName(mLocalMusic))) {
                CommonUtils.showAlert(getActivity(), "error", "invalid file name", "ok");
            } else {
                // ジャンル合わせ
                mLocalMusic.getGenres().clear();
                if (!mEdtGenre.getText().toString().trim().equals("")) {
                    if (mEdtGenre.getTag() != null) {
                        // サジェスト選択からの場合
                        ((Genre) mEdtGenre.getTag()).mGenreName = mEdtGenre.getText().toString().trim();
                        mLocalMusic.getGenres().add((Genre) mEdtGenre.getTag());
                    } else {
                        // テキストオンリーで書き換えた場合
                        mLocalMusic.getGenres().add(new Genre(0, mEdtGenre.getText().toString().trim()));
                    }
                }

                // The cache is flushed so the next load of this song reads the rewritten tags.
                LocalMusicInfoController.flushCache(mLocalMusic.getId());
                showLoadingView();
                // With an image, the save happens later in imageDownload after the download;
                // otherwise it starts at once with a null bitmap.
                if (mIsPhotoChanged) { // 画像が選択されている
                    downloadAndSave();
                } else {
                    MetaDataUpdateController.getInstance().update(mLocalMusic, null, mSwitchRename.isChecked());
                }
            }
        }
    }

    /**
     * 選択された画像をダウンロードしてタグに保存するTarget
     */
    private Target imageDownload = new Target() {

        // Picasso keeps only a weak reference to a Target, so this one is held in a field to keep
        // it from being garbage collected while the download runs.
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
            if (isAdded()) {
                // Scaled down to fit within 1024x1024 while keeping the aspect ratio, and only
                // then embedded in the tag.
                Bitmap resizedBitmap = BitmapUtils.resizeBitmapWithRatio(bitmap, 1024, 1024);
                MetaDataUpdateController.getInstance().update(mLocalMusic, resizedBitmap, mSwitchRename.isChecked());
            }
        }

        @Override
        public void onBitmapFailed(Drawable drawable) {
            if (isAdded()) {
                // Brings the form back with the edits intact, so the user can save again.
                showContentView();
                Toast.makeText(getContext(), "Network error! Can't download image", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onPrepareLoad(Drawable drawable) {

        }
    };

    private void downloadAndSave() {
        showLoadingView();
        // Downloads the full-size URL from the search, not the thumbnail shown on screen.
        ImageLoadController.download(getContext(), mImageUrl, imageDownload);
    }

    @Override
    public void onMetaTagUpdateResult(LocalMusic localMusic, boolean isSuccess) {
        // The listener sits on a shared singleton, so results that arrive while the fragment is
        // detached or hidden are ignored.
        if (isAdded() && isVisible()) {
            if (isSuccess) {
                ((HomeActivity) getActivity()).closeTopContentFragment();
            } else {
                // On failure the loading view is swapped back to the form, and the user's edits
                // stay in place.
                showContentView();
                CommonUtils.showAlert(getContext(), R.string.dialog_title_sorry, R.string.msg_unknown_error, R.string.button_ok);
            }
        }
    }

    /**
     * アートワーク検索フラグメントからの画像選択
     */
    @Override
    public void onSelected(String thumbnail, String url) {
        // Nothing is written until the user saves; this flag makes update() download the URL then.
        mIsPhotoChanged = true;
        mImageUrl = url;
        // Only the thumbnail is loaded here, as a preview in mImgArtwork with mProgressBar showing
        // progress.
        ImageLoadController.load(getContext(), thumbnail, mProgressBar, mImgArtwork);
        // Each image picked counts toward the daily image search limit.
        ImageSearchDailyLimitChecker.getInstance().increase();
    }

    /**
     * 入力内容に応じてメニューを更新する
     */
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Rebuilding the menu reruns onCreateOptionsMenu, which decides again whether the save
            // item shows.
            invalidateOptionsMenu();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

}
