/*
 * Shows FacebookPhotoSelectorFragment in a full-screen dialog and relays its outcome to the parent
 * fragment when that parent is a DialogPhotoSelector. A selected photo path is forwarded and then
 * the dialog dismisses itself; a cancel is only forwarded.
 */
package com.nortaria.android.fragment.facebook;

import com.nortaria.android.fragment.DialogPhotoSelector;
import com.nortaria.android.fragment.base.DialogFragmentBase;
import com.nortaria.android.fragment.base.FragmentBase;

/**
 * Full-screen dialog hosting the Facebook photo selector
 */
public class FacebookPhotoDialog extends DialogFragmentBase implements FacebookPhotoSelectorFragment.OnFacebookPhotoSelectListener {

    /*
     * (non-Javadoc)
     *
     * @see com.nortaria.android.fragment.base.DialogFragmentBase#isFullScreen()
     */
    @Override
    protected boolean isFullScreen() {
        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.nortaria.android.fragment.base.DialogFragmentBase#onCreateFragment()
     */
    @Override
    protected FragmentBase onCreateFragment() {
        return new FacebookPhotoSelectorFragment();
    }

    @Override
    public void onCancelled() {
        if (getParentFragment() != null && getParentFragment() instanceof DialogPhotoSelector) {
            // The cast relies on DialogPhotoSelector implementing this listener interface.
            FacebookPhotoSelectorFragment.OnFacebookPhotoSelectListener listeners = (FacebookPhotoSelectorFragment.OnFacebookPhotoSelectListener) getParentFragment();
            listeners.onCancelled();
        }
    }

    @Override
    public void onFacebookPhotoSelected(String path) {
        if (getParentFragment() != null && getParentFragment() instanceof DialogPhotoSelector) {
            FacebookPhotoSelectorFragment.OnFacebookPhotoSelectListener listeners = (FacebookPhotoSelectorFragment.OnFacebookPhotoSelectListener) getParentFragment();
            listeners.onFacebookPhotoSelected(path);
        }

        // Dismisses even when no DialogPhotoSelector parent received the path.
        dismiss();
    }
}
