/*
 * Lists ringtones found by RingtoneLoader on a dark-themed screen. It adds a search box that
 * filters by keyword, an add action that opens the ringtone maker, and a per-item action that sets
 * a ringtone for a chosen contact. Typing updates mKeyword and refreshes, and onGetLoader builds
 * the loader from that keyword. Choosing a contact takes two steps: chooseContactForRingtone
 * remembers the ringtone in mFileUri and starts the system contact picker, then onActivityResult
 * reads the picked contact and writes mFileUri into its custom ringtone. A ringtone-created
 * broadcast refreshes the list, and onStop stops adapter playback.
 */
package com.nortaria.android.fragment.ringtone;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.content.Loader;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.nortaria.android.R;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.adapters.RingtoneListAdapter;
import com.nortaria.android.adapters.base.RecyclerViewAdapterBase;
import com.nortaria.android.fragment.base.DataLoaderRecyclerViewFragmentBase;
import com.nortaria.android.loader.RingtoneLoader;
import com.nortaria.android.models.Ringtone;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.NaviUtils;
import com.nortaria.android.utils.PermissionUtils;

public class FragmentRingtoneList extends DataLoaderRecyclerViewFragmentBase<Ringtone>
        implements RingtoneListAdapter.OnSelectContactListener, SearchView.OnQueryTextListener {
    private SearchView mFilter;
    /**
     * Starts empty; onQueryTextChange later stores null instead of an empty string when the box is
     * cleared.
     */
    private String mKeyword = "";
    /**
     * Tags the contact picker request so onActivityResult can tell its result apart.
     */
    private static final int REQUEST_CODE_CHOOSE_CONTACT = 2;
    private static final String STATE_FILE_URI = "state_file_uri";
    /**
     * Ringtone chosen for the contact, kept between starting the picker and handling its result.
     * It is saved in onSaveInstanceState and restored in onCreate, so it survives the fragment
     * being recreated while the picker is open.
     */
    private Uri mFileUri;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu would not be called, so the search view and add item
        // would not appear.
        setHasOptionsMenu(true);
        if (savedInstanceState != null) {
            mFileUri = savedInstanceState.getParcelable(STATE_FILE_URI);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_FILE_URI, mFileUri);
    }


    @Override
    protected String onSetTitle() {
        return getString(R.string.title_ringtone);
    }

    @Override
    protected Theme getTheme() {
        return Theme.DARK;
    }

    @Override
    protected Loader onGetLoader() {
        return new RingtoneLoader(getContext(), mKeyword);
    }

    @Override
    protected RecyclerViewAdapterBase onCreateAdapter() {
        return new RingtoneListAdapter(getContext(), this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.ringtone_list_menu, menu);
        // Runs after inflation because it looks up menu_search_view in the just-inflated menu.
        setupSearchView(menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isConsume;
        if (item.getItemId() == R.id.menu_add) {
            // The maker opens only when the permission check passes, but the item counts as
            // handled either way, so it is not passed on to the base class.
            if(PermissionUtils.checkSettingPermission(getContext())) {
                NaviUtils.showRingtoneMaker((HomeActivity)getContext());
            }

            isConsume = true;
        } else {
            isConsume = super.onOptionsItemSelected(item);
        }
        return isConsume;
    }

    private void setupSearchView(Menu menu) {
        mFilter = (SearchView) menu.findItem(R.id.menu_search_view).getActionView();
        mFilter.setIconifiedByDefault(true);
        mFilter.setOnQueryTextListener(this);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
        mFilter.setSearchableInfo(info);
    }

    @Override
    protected void onContentViewCreated() {
        super.onContentViewCreated();
        String status = Environment.getExternalStorageState();
        // Read-only and shared states are tested first so they get their own messages. Any other
        // state that is not fully mounted falls through to the generic no-card message, and a
        // mounted card shows no alert.
        if (status.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            showFinalAlert(getResources().getText(R.string.sdcard_readonly));
        } else if (status.equals(Environment.MEDIA_SHARED)) {
            showFinalAlert(getResources().getText(R.string.sdcard_shared));
        } else if (!status.equals(Environment.MEDIA_MOUNTED)) {
            showFinalAlert(getResources().getText(R.string.no_sdcard));
        }
    }

    @Override
    protected void onBecomeActive() {
        super.onBecomeActive();
        CommonUtils.setLogPageView(getActivity(), "/ringtone/list");
    }

    /**
     * Non-cancelable dialog: the only way out is OK, which closes this fragment as the top content
     * fragment of the HomeActivity.
     */
    private void showFinalAlert(CharSequence message) {
        new AlertDialog.Builder(getContext())
                .setTitle(getResources().getText(R.string.alert_title_failure))
                .setMessage(message)
                .setPositiveButton(R.string.alert_ok_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ((HomeActivity) getActivity()).closeTopContentFragment();
                    }
                })
                .setCancelable(false)
                .show();
    }

    @Override
    public void OnSelectContactMenuSelected(Ringtone ringtone) {
        chooseContactForRingtone(ringtone.getUri());
    }

    private void chooseContactForRingtone(Uri uri) {
        mFileUri = uri;
        if(checkPermissionForEvent( Manifest.permission.WRITE_CONTACTS)) {
            try {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                startActivityForResult(intent, REQUEST_CODE_CHOOSE_CONTACT);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getContext(), "Couldn't open Choose Contact window", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for the contact picker is handled; cancels and other request
        // codes are ignored here.
        if (requestCode == REQUEST_CODE_CHOOSE_CONTACT && resultCode == Activity.RESULT_OK) {
            // Get the URI that points to the selected contact
            Uri contactUri = data.getData();
            ContentResolver cr = getContext().getContentResolver();
            Cursor c = cr.query(contactUri, null, null, null, null);

            // Nothing is assigned when the query returns no cursor or no rows, and a non-null
            // cursor is closed in either case.
            if (c != null && c.moveToFirst()) {
                // lookupKey receives the _ID column; assignRingtoneToContact appends it to
                // Contacts.CONTENT_URI to address that contact.
                String lookupKey    = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                String name         = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));

                assignRingtoneToContact(lookupKey, name);
            }
            if (c != null) {
                c.close();
            }
        }
    }

    private void assignRingtoneToContact(String lookupKey, String display_name) {

        // An empty id skips both the update and the success toast.
        if(!lookupKey.equals("")) {

            Uri contactUri = ContactsContract.Contacts.CONTENT_URI;
            contactUri = Uri.withAppendedPath(contactUri, lookupKey);

            ContentValues newValues = new ContentValues();
            // Writes mFileUri, set in chooseContactForRingtone, as the contact's CUSTOM_RINGTONE
            // string.
            newValues.put(ContactsContract.Contacts.CUSTOM_RINGTONE, mFileUri.toString());
            getSupportActivity().getContentResolver().update(contactUri,
                    newValues, null, null);

            String msg = getResources().getText(R.string.success_contact_ringtone) + " " + display_name;
            Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        boolean isComsume = false;
        // Only a non-empty query is consumed; returning false for an empty one leaves SearchView's
        // default handling in place. Filtering itself happens in onQueryTextChange, so submit just
        // hides the keyboard and drops focus.
        if (!TextUtils.isEmpty(query)) {
            /* Hide the keyboard and clear focus from the search view */
            if (mFilter != null) {
                InputMethodManager mgr = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (mgr != null) {
                    mgr.hideSoftInputFromWindow(mFilter.getWindowToken(), 0);
                }
                mFilter.clearFocus();
            }

            isComsume = true;
        }
        return isComsume;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Empty text maps to null before refresh. onGetLoader passes the current mKeyword to
        // RingtoneLoader, so the keyword is set before refresh is called.
        mKeyword = TextUtils.isEmpty(newText) ? null : newText;
        refresh();
        return true;
    }


    @Override
    protected String[] onSetBroadCastListener() {
        // The same action string is matched in onBroadcastReceived to refresh the list after a new
        // ringtone is created.
        String[] ACTIONS = {"com.nortaria.android.ringtone.created"};
        return ACTIONS;
    }

    @Override
    protected void onBroadcastReceived(String action, Bundle b) {
        super.onBroadcastReceived(action, b);
        if (action.equals("com.nortaria.android.ringtone.created")) {
            refresh();
        }
    }

    /**
     * Stops any preview playback in the adapter once the fragment stops.
     */
    @Override
    public void onStop() {
        super.onStop();
        ((RingtoneListAdapter)getAdapter()).stopPlaying();
    }
}
