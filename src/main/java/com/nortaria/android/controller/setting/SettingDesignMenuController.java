/*
 * Keeps the user's ordering of the home menu tabs, each a key plus a display name, as a singleton.
 * The list is persisted as JSON in preferences together with the language the names were written
 * in. On creation it restores the saved list, or builds the default order from two parallel
 * resource arrays. Reordering rotates the list, saves it, and tells a single weakly held listener
 * on the main thread after a 500 ms debounce. Titles are renamed by key whenever the device
 * language no longer matches the saved one.
 */
package com.nortaria.android.controller.setting;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.nortaria.android.R;
import com.nortaria.android.SharyApplication;
import com.nortaria.android.lib.http.GsonParser;
import com.nortaria.android.models.HomeMenu;
import com.nortaria.android.utils.PreferenceUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class SettingDesignMenuController {

    /**
     * Created lazily inside the synchronized getInstance, so the restore or init in the
     * constructor runs at most once per process.
     */
    private static SettingDesignMenuController mInstance = null;
	private static final String PREF_KEY = "setting_design_home_menu_sequence";
    private static final String PREF_KEY_LANG = "setting_design_home_menu_sequence_lang";

	private String mLang;
    private ArrayList<HomeMenu> mMenus = new ArrayList<HomeMenu>();
	/**
	 * Only one listener is kept, and setListener replaces it; the weak reference does not keep it
	 * alive.
	 */
	private WeakReference<OnMenuChangeListener> mListener;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Checks both the reference and its referent, because the listener may have been collected
	 * before the delayed run.
	 */
	private Runnable mDelayNotifyRunnable = new Runnable() {
		
		@Override
		public void run() {
			if(mListener != null
					&& mListener.get() != null) {
				mListener.get().onMenuSequenceChanged();
			}
		}
	};
	
	private SettingDesignMenuController() {
		if (!restore()) {
            init();
        }
    }
    public final static synchronized SettingDesignMenuController getInstance(){
    	if(mInstance==null)
    		mInstance = new SettingDesignMenuController();
    	return mInstance;
    }
	
    /**
     * Indexes the key array by the length of the name array, so tabs_home_key must have at least
     * as many entries as tabs_home. Saving at once lets the next restore find the list.
     */
    private void init() {
        mMenus.clear();

		mLang = Locale.getDefault().getLanguage();
        final String[] menuNames = SharyApplication.getContext().getResources().getStringArray(R.array.tabs_home);
        final String[] menuKeys = SharyApplication.getContext().getResources().getStringArray(R.array.tabs_home_key);
        for(int i=0; i<menuNames.length; i++) {
            mMenus.add(new HomeMenu(menuKeys[i], menuNames[i]));
        }

        save();
	}

	/**
	 * Returns false only when no JSON is stored, which makes the constructor fall back to init. If
	 * the list is stored but the language is not, mLang becomes empty, and getTitleArray then
	 * triggers a rename.
	 */
	private boolean restore() {
        mMenus.clear();

        mLang = PreferenceUtils.get(SharyApplication.getContext(), PREF_KEY_LANG, "");
		final String jsonString = PreferenceUtils.get(SharyApplication.getContext(), PREF_KEY, "");
		if(!TextUtils.isEmpty(jsonString)) {
			mMenus = GsonParser.getInstance().fromJson(jsonString, new TypeToken<List<HomeMenu>>(){}.getType());

            return true;
		}

        return false;
	}
	
	private void save() {
		final String jsonString = GsonParser.getInstance().toJson(mMenus);
		PreferenceUtils.set(SharyApplication.getContext(), PREF_KEY, jsonString);
        PreferenceUtils.set(SharyApplication.getContext(), PREF_KEY_LANG, mLang);
	}

    /**
     * Matches by key rather than by position, so the user's order is kept; keys that are missing
     * from the saved list are skipped, not added.
     */
    private void reloadMenuNames() {
        int pos;
        final String[] menuNames = SharyApplication.getContext().getResources().getStringArray(R.array.tabs_home);
        final String[] menuKeys = SharyApplication.getContext().getResources().getStringArray(R.array.tabs_home_key);
        for(int i=0; i<menuKeys.length; i++) {
            pos = getMenuPosition(menuKeys[i]);
            if(pos >= 0) {
                mMenus.get(pos).setName(menuNames[i]);
            }
        }

        mLang = Locale.getDefault().getLanguage();
        save();
    }

	/**
	 * Returns the live list, so changes made by a caller are neither saved nor announced.
	 */
	public ArrayList<HomeMenu> get() {
		return mMenus;
	}
	
	public HomeMenu[] getArray() {
		return mMenus.toArray(new HomeMenu[mMenus.size()]);
	}
    public String[] getTitleArray() {
        if(!mLang.equals(Locale.getDefault().getLanguage())) {
            // reload menu names to show correctly in new language
            reloadMenuNames();
        }

        final ArrayList<String> titles = new ArrayList<String>(mMenus.size());
        for(HomeMenu menu : mMenus) {
            titles.add(menu.getName());
        }
        return titles.toArray(new String[titles.size()]);
    }

	/**
	 * Example: with A B C at positions 1 to 3, moving 1 to 3 rotates that sublist by -1 to B C A.
	 * Moving 3 to 1 rotates it by 1 to C A B. Equal positions leave the order unchanged but still
	 * save and notify. subList throws on out-of-range positions.
	 */
	public void update(int fromPosition, int toPosition) {
        // item moved to a later position
        if(fromPosition <= toPosition) {
            Collections.rotate(mMenus.subList(fromPosition, toPosition + 1), -1);

        // item moved to an earlier position
        } else {
            Collections.rotate(mMenus.subList(toPosition, fromPosition + 1), 1);
        }

        save();
        notifySequenceChanged();
	}
	
	public void setListener(OnMenuChangeListener listener) {
		mListener = new WeakReference<SettingDesignMenuController.OnMenuChangeListener>(listener);
	}

    /**
     * Linear search returning -1 when the key is absent; key must not be null because equals is
     * called on it.
     */
    public int getMenuPosition(String key) {
        for(int i=0; i<mMenus.size(); i++) {
            HomeMenu menu = mMenus.get(i);
            if(key.equals(menu.getKey())) {
                return i;
            }
        }

        return -1;
    }
    
    /**
     * Discards the user's order and rebuilds the defaults under the current language.
     */
    public void reset() {
    	init();
        notifySequenceChanged();
    }

	/**
	 * Removing the pending callback first merges rapid changes into one call, 500 ms after the
	 * last change.
	 */
	private void notifySequenceChanged() {
		mHandler.removeCallbacks(mDelayNotifyRunnable);
		mHandler.postDelayed(mDelayNotifyRunnable, 500);
	}
	
	public static interface OnMenuChangeListener {
		public void onMenuSequenceChanged();
	}
}
