/*
 * Hosts one fragment in the containterFrameLayout of a fixed layout. Subclasses supply the first
 * fragment, and setContentFragment swaps in later ones.
 */
package com.nortaria.android.activity.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.nortaria.android.R;
import com.nortaria.android.fragment.base.FragmentBase;

/**
 * An activity that shows one fragment at a time. onCreateFragment() gives the first one; it may
 * return null and set the fragment later with setContentFragment(). A later fragment goes on the
 * back stack, so back returns to the previous one.
 */
public abstract class BaseFragmentActivity extends BaseActivity {

    protected abstract FragmentBase onCreateFragment();

    @Override
    protected int onGetContentLayout() {
        return R.layout.activity_fragment_base;
    }

    @Override
    protected void onContentViewCreated(Bundle savedInstanceState) {
        // After a restore the fragment manager already holds the fragments.
        if (savedInstanceState == null) {
            FragmentBase fragment = onCreateFragment();
            if (fragment != null) {
                setContentFragment(fragment);
            }
        }
    }

    public void setContentFragment(Fragment fragment) {
        if (fragment == null) {
            return;
        }
        // The first fragment is not put on the back stack, so back from it leaves the activity
        // rather than showing an empty container. Each later fragment is put on the stack. For
        // example, after A and then B, back shows A, and another back closes the activity.
        if (getSupportFragmentManager().findFragmentById(R.id.containterFrameLayout) == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.containterFrameLayout, fragment)
                    .commit();
        } else {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.containterFrameLayout, fragment)
                    .addToBackStack(null)
                    .commit();
        }
    }
}
