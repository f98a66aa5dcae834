/*
 * Runs a dialog that links one local song to a remote music id, either by picking a search result
 * or by filling in a registration form. The local song id comes in through the arguments, and the
 * caller's listener is kept in a field rather than in the arguments. The UI is built only after
 * the local song info finishes loading, because setupUI needs its artist and title. The search
 * list and the form fragment are two pages of a pager with swiping disabled, so the "add new"
 * button is the only way to move to the form. Every path that finishes or cancels the dialog
 * reports to the listener, and the finish and form-cancel paths also dismiss the dialog.
 */
package com.nortaria.android.music.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.nortaria.android.R;
import com.nortaria.android.controller.listitem.ListAdapter;
import com.nortaria.android.controller.music.LocalMusicInfoController;
import com.nortaria.android.fragment.FragmentHttpList;
import com.nortaria.android.fragment.FragmentMusicRegisterForm;
import com.nortaria.android.models.LocalMusic;
import com.nortaria.android.widget.SHViewPager;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentDialogMusicRegister extends DialogFragment implements LocalMusicInfoController.OnLocalMusicLoadListener {

    private int dialog_height;
    private int dialog_width;

    LinearLayout viewGroupSearch;
    EditText txtKeyword;
    ImageButton btnSearch;
    ImageButton btnSelect;
    Button btnAddNew;
    SHViewPager viewPager;
    private ViewPagerAdapter viewPagerAdapter;
    FragmentHttpList fragmentHttpList;
    FragmentMusicRegisterForm fragmentRegisterForm;

    LocalMusicInfoController mLocalMusicInfoLoader;
    long mLocalSongId;
    LocalMusic mLocalMusic;

    OnRegisterListener listener;

    public static FragmentDialogMusicRegister newInstance(Context context, long local_id, OnRegisterListener listener) {
        FragmentDialogMusicRegister f = new FragmentDialogMusicRegister();

        Bundle args = new Bundle();
        args.putLong("SONG_ID", local_id);
        f.setArguments(args);

        // The listener lives only in this field, while the song id goes through the arguments
        // bundle.
        f.listener = listener;

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Shary_DialogTransParent);

        Bundle bundle = getArguments();
        if (bundle != null) {
            mLocalSongId = bundle.getLong("SONG_ID");
        }

        // get phone window size
        WindowManager wm = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        dialog_width = display.getWidth();
        dialog_height = display.getHeight();
        // Scales each side to 85% and rounds it; a 1080 by 1920 display gives 918 by 1632.
        dialog_width = (int) Math.round(dialog_width * 0.85);
        dialog_height = (int) Math.round(dialog_height * 0.85);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_music_register, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getView().setBackgroundResource(R.drawable.bg_dialog_black_translucent);
        viewGroupSearch = (LinearLayout) view.findViewById(R.id.viewGroupSearch);
        txtKeyword = (EditText) view.findViewById(R.id.txtKeyword);
        btnSelect = (ImageButton) view.findViewById(R.id.btnSelect);
        btnSearch = (ImageButton) view.findViewById(R.id.btnSearch);
        btnAddNew = (Button) view.findViewById(R.id.btnAddNew);

        // click listenr
        btnSelect.setOnClickListener(clickListener);
        btnSearch.setOnClickListener(clickListener);
        btnAddNew.setOnClickListener(clickListener);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Keeps the keyboard hidden when the dialog opens, even though the keyword field is on
        // screen.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // get local song info and create ui
        mLocalMusicInfoLoader = new LocalMusicInfoController(LocalMusicInfoController.InfoLevel.FULL, this);
        // Loading is asynchronous with respect to this method; the result arrives in
        // onMusicInfoLoaded, which builds the rest of the UI.
        mLocalMusicInfoLoader.load(mLocalSongId);
    }

    private void setupUI() {

        // set default keyword
        txtKeyword.setText(mLocalMusic.getArtist() + " " + mLocalMusic.getTitle());

        // create regiser form
        fragmentRegisterForm = FragmentMusicRegisterForm.newInstance(mLocalSongId);
        // Whichever way the form ends, the result is forwarded to the caller and the dialog is
        // dismissed; the dialog's OnRegisterListener extends the form's listener type, which is
        // why it can be passed here.
        fragmentRegisterForm.setListener(new OnRegisterListener() {
            @Override
            public void onFinished(long local_id, long music_id) {
                if (listener != null) listener.onFinished(local_id, music_id);
                FragmentDialogMusicRegister.this.dismiss();
            }

            @Override
            public void onCancelled() {
                if (listener != null) listener.onCancelled();
                FragmentDialogMusicRegister.this.dismiss();
            }
        });

        // create search list
        fragmentHttpList = FragmentHttpList.newInstance(ListAdapter.ListMode.HTTP_SONG_SEARCH.ordinal(), mLocalMusic.getTitle(), mLocalMusic.getArtist(), 0, false);
        fragmentHttpList.setListener(new FragmentHttpList.OnItemSelectListener() {
            @Override
            public void onItemSelect(JSONObject json, boolean selected) {
                try {
                    // Records the chosen result's id and shows the select button; if the JSON
                    // lacks "music_id" the exception is printed, and both the stored id and the
                    // button stay as they were.
                    selected_music_id = json.getLong("music_id");
                    btnSelect.setVisibility(View.VISIBLE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void clearAll() {
            }
        });

        viewPager = (SHViewPager) getView().findViewById(R.id.viewPager);
        // With paging off, swiping cannot change pages; the page moves only through
        // setCurrentItem.
        viewPager.setPagingEnabled(false);
        viewPagerAdapter = new ViewPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(viewPagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The search bar and the add button belong to page 0 only, so they are hidden
                // while the form page shows.
                if(position == 0) {
                    viewGroupSearch.setVisibility(View.VISIBLE);
                    btnAddNew.setVisibility(View.VISIBLE);
                } else {
                    viewGroupSearch.setVisibility(View.GONE);
                    btnAddNew.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    @Override

    public  Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
        // Touching outside cancels the dialog, which runs onCancel and reports onCancelled to the
        // listener.
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_transparent);
        dialog.getWindow().setWindowAnimations(R.style.dialog_animation_center_expand);

        // Set Dialog size
        WindowManager manager = getActivity().getWindowManager();
        Display display = manager.getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        // Truncates to 90% of each side, so a 1080 by 1920 display gives a 972 by 1728 window.
        int w = (int) (width * 0.9);
        int h = (int) (height * 0.9);
        dialog.getWindow().setLayout(w, h);

        return dialog;
    }

    @Override
    public void onDestroyView() {
        viewPagerAdapter.clearCache();
        super.onDestroyView();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (listener != null) listener.onCancelled();
        super.onCancel(dialog);
    }

    @Override
    public void onMusicInfoLoaded(LocalMusic localMusic) {
        mLocalMusic = localMusic;
        setupUI();
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.equals(btnSearch)) {

                String keyword = txtKeyword.getText().toString().trim();
                // A keyword that is empty after trimming starts no search and leaves the current
                // selection in place.
                if (!keyword.equals("")) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(txtKeyword.getWindowToken(), 0);
                    // Clears the previous pick and hides the select button, so an id from an
                    // earlier result list cannot be registered against the new results.
                    selected_music_id = -1;
                    btnSelect.setVisibility(View.GONE);
                    fragmentHttpList.search(keyword, "");
                }

            } else if (v.equals(btnSelect)) {

                registerSong();

            } else if (v.equals(btnAddNew)) {

                viewPager.setCurrentItem(1);

            }
        }
    };

    /**
     * -1 means nothing is selected; registerSong does nothing until a search result sets a real
     * id.
     */
    long selected_music_id = -1;

    private void registerSong() {
        if (selected_music_id != -1) {
            // Saves the match on the local song, tells the listener which local and remote ids
            // were paired, then closes the dialog.
            mLocalMusic.saveMatchedRemoteSongId(selected_music_id);
            if (listener != null) listener.onFinished(mLocalSongId, selected_music_id);
            dismiss();
        }
    }

    private class ViewPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Maps a page position to its instantiated object; entries are added on instantiate,
         * removed on destroy, and all cleared when the dialog's view is destroyed.
         */
        private SparseArray<Object> mPageReferenceMap = new SparseArray<Object>();

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        // ページ参照をクリア
        public void clearCache() {
            mPageReferenceMap.clear();
        }

        // Fragment切り替え
        @Override
        public Fragment getItem(int position) {
            // Returns the fragments built in setupUI, so the adapter must not be attached before
            // they exist; setupUI assigns the adapter only after creating both.
            return position == 0 ? fragmentHttpList : fragmentRegisterForm;
        }

        // ページ数
        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Object instantiateItem(ViewGroup viewGroup, int position) {
            Object obj = super.instantiateItem(viewGroup, position);
            mPageReferenceMap.put(position, obj);
            return obj;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            mPageReferenceMap.remove(position);
            super.destroyItem(container, position, object);
        }
    }

    public interface OnRegisterListener extends FragmentMusicRegisterForm.OnRegisterListener {
        public void onFinished(long local_id, long music_id);
        public void onCancelled();
    }
}
