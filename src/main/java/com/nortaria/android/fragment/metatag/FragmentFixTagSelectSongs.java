/*
 * First step of tag conversion: loads songs into a selectable list and, on the next action, asks
 * which charset to use. It then opens FragmentFixTagPreview with that charset and the selected
 * tags. The loader and adapter are handed to the data-loading base fragment through its overrides.
 */
package com.nortaria.android.fragment.metatag;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.nortaria.android.R;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.adapters.base.RecyclerViewAdapterBase;
import com.nortaria.android.adapters.metatag.TagFixSelectSongsAdapter;
import com.nortaria.android.fragment.base.DataLoaderRecyclerViewFragmentBase;
import com.nortaria.android.fragment.base.RecyclerViewFragmentBase;
import com.nortaria.android.loader.metatag.TagFixSelectSongsLoader;
import com.nortaria.android.models.SongMetaTag;
import com.nortaria.android.utils.CommonUtils;

import java.util.ArrayList;

public class FragmentFixTagSelectSongs extends DataLoaderRecyclerViewFragmentBase<SongMetaTag> {

    /**
     * Takes no arguments, since the songs come from TagFixSelectSongsLoader rather than from the
     * caller.
     */
    public static synchronized FragmentFixTagSelectSongs newInstance() {
        FragmentFixTagSelectSongs fragment = new FragmentFixTagSelectSongs();
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called, which adds the next action.
        setHasOptionsMenu(true);
    }

    @Override
    protected Loader onGetLoader() {
        return new TagFixSelectSongsLoader(getContext());
    }

    @Override
    protected RecyclerViewFragmentBase.Theme getTheme() {
        return RecyclerViewFragmentBase.Theme.DARK;
    }

    @Override
    protected RecyclerViewAdapterBase onCreateAdapter() {
        return new TagFixSelectSongsAdapter(getContext());
    }

    @Override
    protected boolean isNeedLogin() {
        return false;
    }

    @Override
    protected String onSetTitle() {
        return getString(R.string.title_converter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.next_text, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_next) {
            showLanguageSelector();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void showLanguageSelector() {
        final ArrayList<SongMetaTag> list = ((TagFixSelectSongsAdapter) getAdapter()).getSelectedList();
        // With no songs selected, the next action does nothing and no dialog opens.
        if (list.size() != 0) {
            // codes and names are parallel arrays: the user picks from names, and the same index
            // selects the charset code, so picking the third name passes codes[2]. Both arrays
            // must keep the same order and length.
            final String[] codes = getResources().getStringArray(R.array.charset_codes);
            String[] names = getResources().getStringArray(R.array.charset_names);
            CommonUtils.showChoiceDialogs(getActivity(), getString(R.string.dialog_title_select), names, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The dialog is dismissed before the preview is added, and the list read when
                    // the dialog opened is what gets passed on.
                    dialog.dismiss();
                    String charset = codes[which];
                    showPreview(charset, list);
                }
            }, null, null);
        }
    }

    /**
     * The preview is added in HomeActivity under the tag "tagfix_preview" and carries the charset
     * and list in its own arguments.
     */
    private void showPreview(String charset, ArrayList<SongMetaTag> list) {
        ((HomeActivity) getActivity()).addContentFragment(FragmentFixTagPreview.newInstance(charset, list), "tagfix_preview");
    }
}
