/*
 * Hosts child fragments in one FrameLayout and stacks them through the child fragment manager.
 * Subclasses supply a fragment through onCreateFragment, and setContentFragment puts a fragment
 * into the container, either replacing an empty container or pushing onto a back stack.
 */
package com.nortaria.android.fragment.base;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.nortaria.android.R;

public abstract class FragmentContainerBase extends FragmentBase {
    /**
     * The frame from fragment_container_base that holds the child fragments.
     */
    FrameLayout mContainterFrameLayout;

    /**
     * Subclasses return the FragmentBase that this container hosts.
     */
    protected abstract FragmentBase onCreateFragment();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_container_base, container, false);
        mContainterFrameLayout = (FrameLayout) v.findViewById(R.id.containterFrameLayout);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public void setContentFragment(Fragment fragment) {
        // A null fragment is ignored. In the stacked case add keeps the earlier child beneath, and
        // popping the "fragmentContainer" entry reveals it again with the reverse slide.
        if (fragment != null) {
            // With a child already shown in the container, the new fragment is added on top with
            // slide animations and its own back-stack entry. Otherwise it replaces the current
            // child without a back-stack entry.
            if (getChildFragmentManager().findFragmentById(R.id.containterFrameLayout) != null) {
                getChildFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.right_slide_in, R.anim.right_slide_out,
                                R.anim.right_slide_in, R.anim.right_slide_out
                        )
                        .add(R.id.containterFrameLayout, fragment)
                        .addToBackStack("fragmentContainer")
                        .commit();
            } else {
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.containterFrameLayout, fragment)
                        .commit();
            }
        }
    }
}
