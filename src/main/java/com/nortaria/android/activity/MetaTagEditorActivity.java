/*
 * Lets the user edit the tags of one local song, chosen by the long "ID" intent extra, and save
 * them. onStart loads the artwork and the full song info once. onMusicInfoLoaded then either
 * leaves the screen for a non-mp3 file or fills the fields and stores mLocalMusic. A text watcher
 * on title and artist rebuilds the menu, so the save item shows only while both are non-empty.
 * update() copies the fields back into mLocalMusic, checks the resulting file name, and passes the
 * song, any new artwork and the rename switch to the shared MetaDataUpdateController, whose result
 * arrives in onMetaTagUpdateResult.
 */
package com.nortaria.android.activity;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nortaria.android.R;
import com.nortaria.android.activity.base.SubActivityBase;
import com.nortaria.android.controller.artwork.ArtworkLoader;
import com.nortaria.android.controller.artwork.Utils;
import com.nortaria.android.controller.music.ArtistSuggestionController;
import com.nortaria.android.controller.music.GenreSuggestionController;
import com.nortaria.android.controller.music.LocalMusicInfoController;
import com.nortaria.android.controller.music.MetaDataUpdateController;
import com.nortaria.android.fragment.DialogPhotoSelector;
import com.nortaria.android.models.Artist;
import com.nortaria.android.models.Genre;
import com.nortaria.android.models.LocalMusic;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.DateUtils;
import com.nortaria.android.utils.FileUtils;
import com.nortaria.library.utils.NumberUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class MetaTagEditorActivity extends SubActivityBase implements
        LocalMusicInfoController.OnLocalMusicLoadListener, MetaDataUpdateController.OnMetaTagUpdateListener,GenreSuggestionController.GenreSuggestionListener, ArtistSuggestionController.ArtistSuggestionListener {


    ImageView mImgArtwork;
    TextView mTxtFileName;
    EditText mEdtTitle;
    AutoCompleteTextView mEdtArtist;
    EditText mEdtAlbum;
    EditText mEdtYear;
    EditText mEdtTrack;
    EditText mEdtLyrics;
    AutoCompleteTextView mEdtGenre;
    Button mBtnImageSelect;
    Button mBtnImageSearch;
    Button mBtnLyricsSearch;
    SwitchCompat mSwitchRename;
    TextView mTxtRenameWarning;

    /**
     * Set to -1 when the intent has no "ID" extra, and passed unchanged to both loaders.
     */
    private long mSongId;

    /**
     * Stays null until onMusicInfoLoaded accepts an mp3 file; the two search buttons do nothing
     * while it is null.
     */
    private LocalMusic mLocalMusic;
    /**
     * Set only by the photo selector callback; update() sends the ImageView's bitmap when it is
     * true and null otherwise, so artwork shown by ArtworkLoader alone is not written back.
     */
    private boolean mIsPhotoChanged = false;

    /**
     * Created lazily in onStart, so the info is loaded on the first start only; a later start
     * after onStop does not load it again.
     */
    LocalMusicInfoController mMusicInfoLoader;
    MetaDataUpdateController mMetaDataUpdateController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_metatag_editor);
        mMetaDataUpdateController = MetaDataUpdateController.getInstance();
        setContentView(R.layout.activity_metatag_edit);

        mSongId = getIntent().getLongExtra("ID", -1);

        mImgArtwork = (ImageView) findViewById(R.id.imgArtwork);
        mTxtFileName = (TextView) findViewById(R.id.txtFileName);
        mEdtTitle = (EditText) findViewById(R.id.edtTitle);
        mEdtArtist = (AutoCompleteTextView) findViewById(R.id.edtArtist);
        mEdtAlbum = (EditText) findViewById(R.id.edtAlbum);
        mEdtYear = (EditText) findViewById(R.id.edtYear);
        mEdtTrack = (EditText) findViewById(R.id.edtTrack);
        mEdtLyrics = (EditText) findViewById(R.id.edtLyris);
        mEdtGenre = (AutoCompleteTextView) findViewById(R.id.edtGenre);
        mBtnImageSelect = (Button) findViewById(R.id.btnImageSelect);
        mBtnImageSearch = (Button) findViewById(R.id.btnImageSearch);
        mBtnLyricsSearch = (Button) findViewById(R.id.btnLyricsSearch);
        mSwitchRename = (SwitchCompat) findViewById(R.id.switchRename);
        mTxtRenameWarning = (TextView) findViewById(R.id.txtRenameWarning);

        // Only these two fields get the watcher, because only they decide whether the save item is
        // shown.
        mEdtTitle.addTextChangedListener(textWatcher);
        mEdtArtist.addTextChangedListener(textWatcher);

        mBtnImageSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picked bitmap only replaces the preview here; it reaches the file only if
                // the user then saves.
                DialogPhotoSelector.newInstance(1024, 1024, 1, 1,
                        new DialogPhotoSelector.PhotoSelectorListener() {
                            @Override
                            public void onSelected(Bitmap bitmap) {
                                mIsPhotoChanged = true;
                                mImgArtwork.setImageBitmap(bitmap);
                            }
                        }).show(getSupportFragmentManager(), "photoselector");
            }
        });

        mBtnImageSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mLocalMusic != null) {
                    try {
                        // Built from the current field text, not from mLocalMusic. For example,
                        // title "Song" and artist "Band" give "artwork Song Band", which
                        // URLEncoder turns into "artwork+Song+Band".
                        String text = "artwork " + mEdtTitle.getText().toString() + " "
                                + mEdtArtist.getText().toString();
                        String query = URLEncoder.encode(text, "utf-8");
                        String url = "https://www.google.com/search?tbm=isch&q=" + query;
                        CommonUtils.goURL(MetaTagEditorActivity.this, url);

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        mBtnLyricsSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mLocalMusic != null) {
                    try {
                        // Same query shape as the artwork search, but prefixed with "lyrics" and
                        // sent as a plain web search instead of an image search.
                        String text = "lyrics " + mEdtTitle.getText().toString() + " "
                                + mEdtArtist.getText().toString();
                        String query = URLEncoder.encode(text, "utf-8");
                        String url = "https://www.google.com/search?q=" + query;
                        CommonUtils.goURL(MetaTagEditorActivity.this, url);

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        GenreSuggestionController.set(this, mEdtGenre, this);
        ArtistSuggestionController.set(this, mEdtArtist, this);

        // The rename warning is visible only when Utils.hasKitKat() returns true.
        if (Utils.hasKitKat()) {
            mTxtRenameWarning.setVisibility(View.VISIBLE);
        } else {
            mTxtRenameWarning.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Save results reach this screen only while it is started; onStop stops listening.
        mMetaDataUpdateController.addListener(this);
        if (mMusicInfoLoader == null) {
            mMusicInfoLoader = new LocalMusicInfoController(
                    LocalMusicInfoController.InfoLevel.FULL, this);
            loadInfo();
        }
    }

    @Override
    protected void onStop() {
        // mMusicInfoLoader is never null here, since onStart always runs before onStop and creates
        // it.
        mMusicInfoLoader.cancel();
        mMetaDataUpdateController.removeListener(this);
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        if (item.getItemId() == R.id.action_save) {
            update();
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The test is for exactly empty text, so a title of "  " still shows the save item,
        // although update() trims it to "".
        if (mEdtTitle.getText().toString().equals("")
                || mEdtArtist.getText().toString().equals("")) {
            menu.clear();
        } else {
            getMenuInflater().inflate(R.menu.save, menu);
        }

        return super.onCreateOptionsMenu(menu);
    }

    private void loadInfo() {
        // Artwork is loaded straight into mImgArtwork, separately from the info load on the next
        // line.
        ArtworkLoader.getInstance().load(mSongId, -1,
                ArtworkLoader.ArtworkSize.SMALL, false, false, 0, mImgArtwork);
        mMusicInfoLoader.load(mSongId);
    }

    @Override
    public void onMusicInfoLoaded(final LocalMusic localMusic) {
        // The extension is compared case-sensitively with "mp3"; on any other value mLocalMusic
        // stays null and the screen is left.
        if (!localMusic.getFileExtenstion().equals("mp3")) {
            Toast.makeText(this, R.string.msg_warning_only_mp3file, Toast.LENGTH_LONG).show();
            MetaTagEditorActivity.this.onBackPressed();
        } else {
            mTxtFileName.setText(localMusic.getFileName());
            mEdtTitle.setText(localMusic.getTitle());
            mEdtArtist.setText(localMusic.getArtist());
            mEdtAlbum.setText(localMusic.getAlbum());
            // A year of 0 is shown as "0".
            mEdtYear.setText("" + localMusic.getYear());
            mEdtTrack.setText("" + localMusic.getTrack());
            mEdtLyrics.setText(localMusic.getLyrics());
            // Only the first genre is shown. Its Genre object is kept as the view tag so that
            // update() can reuse it.
            if (localMusic.getGenres().size() > 0) {
                mEdtGenre.setText(localMusic.getGenres().get(0).mGenreName);
                mEdtGenre.setTag(localMusic.getGenres().get(0));
            }
            // Assigned last, so the search buttons start working only after every field is filled.
            mLocalMusic = localMusic;
        }
    }

    private void update() {
        // A year that fails DateUtils.isValidYear is saved as 0, and a track that fails
        // NumberUtils.isValidInt is saved as 1. For example, a track of "abc" becomes 1.
        int year = 0;
        if (DateUtils.isValidYear(mEdtYear.getText().toString())) {
            year = Integer.parseInt(mEdtYear.getText().toString());
        }
        int track = 1;
        if (NumberUtils.isValidInt(mEdtTrack.getText().toString())) {
            track = Integer.parseInt(mEdtTrack.getText().toString());
        }
        mLocalMusic.setTitle(mEdtTitle.getText().toString().trim());
        mLocalMusic.setArtist(mEdtArtist.getText().toString().trim());
        mLocalMusic.setAlbum(mEdtAlbum.getText().toString().trim());
        mLocalMusic.setYear(year);
        mLocalMusic.setTrack(track);
        mLocalMusic.setLyrics(mEdtLyrics.getText().toString().trim());
        // The file name check runs on the edited title and artist, before anything is saved.
        String newFileName = mMetaDataUpdateController.getNewFileName(mLocalMusic);
        boolean valid = FileUtils.isValidFileName(newFileName);
        if (!valid) {
            CommonUtils.showAlert(this, "error", "invalid file name", "ok");
            return;
        }
        // The genre list is replaced by at most one entry. If the field is blank, no genre is
        // kept. If a tag is present, the tagged Genre is renamed to the field text in place.
        // Otherwise a new Genre with id 0 is added.
        mLocalMusic.getGenres().clear();
        if (!mEdtGenre.getText().toString().trim().equals("")) {
            if (mEdtGenre.getTag() != null) {
                ((Genre) mEdtGenre.getTag()).mGenreName = mEdtGenre.getText().toString().trim();
                mLocalMusic.getGenres().add((Genre) mEdtGenre.getTag());
            } else {
                mLocalMusic.getGenres().add(
                        new Genre(0, mEdtGenre.getText().toString().trim()));
            }
        }
        // Runs only after the file name check passes, so an invalid name leaves the loader's cache
        // untouched.
        mMusicInfoLoader.flushCache(mLocalMusic.getId());
        // Hidden again in onMetaTagUpdateResult.
        CommonUtils.showLoading(getSupportFragmentManager(), "", false);
        if (mIsPhotoChanged) {
            // The cast relies on the ImageView holding a BitmapDrawable, which setImageBitmap in
            // the selector callback provides.
            Bitmap artwork = ((BitmapDrawable) mImgArtwork.getDrawable()).getBitmap();
            mMetaDataUpdateController.update(mLocalMusic, artwork, mSwitchRename.isChecked());
        } else {
            mMetaDataUpdateController.update(mLocalMusic, null, mSwitchRename.isChecked());
        }
    }

    /**
     * Runs on every edit of title or artist. supportInvalidateOptionsMenu makes the system call
     * onCreateOptionsMenu again, which shows or hides the save item.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            supportInvalidateOptionsMenu();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

    };

    @Override
    public void onMetaTagUpdateResult(LocalMusic localMusic, boolean succeeded) {
        // The controller is shared, so only the result for this screen's song counts.
        if (mLocalMusic == null || localMusic.getId() != mLocalMusic.getId()) {
            return;
        }
        CommonUtils.hideLoading(getSupportFragmentManager());
        // Both success and a file write failure leave the screen (the controller reports a file
        // write failure as succeeded, after its own toast). Any other result keeps it open for
        // another try.
        if (succeeded) {
            MetaTagEditorActivity.this.onBackPressed();
        } else {
            // On this path the screen stays open with the edited values still in mLocalMusic, so
            // saving can be tried again.
            CommonUtils.showAlert(MetaTagEditorActivity.this, R.string.dialog_title_confirm,
                    R.string.msg_unknown_error, R.string.button_ok);
        }
    }

    @Override
    public void onGenreSelected(Genre genre) {
        // Only the text changes and the tag keeps the previously loaded Genre. A later save
        // therefore renames that Genre object to the picked name instead of adding the picked one.
        mEdtGenre.setText(genre.mGenreName);
    }

    @Override
    public void onArtistSelected(Artist artist) {
        // Setting the text fires the title/artist watcher, so the save item is re-evaluated as
        // well.
        mEdtArtist.setText(artist.mArtistName);
    }
}
