/*
 * Hosts a fragment's content under its own Toolbar, using a container layout that holds the
 * toolbar, the content area and a floating action button. onCreateView picks the toolbar out of
 * the container view, and onViewCreated configures it before handing over to the base class. After
 * that, it builds the toolbar menu from the fragment's onCreateOptionsMenu. Overridable hooks
 * decide the title, the back arrow and whether the toolbar and button appear. Child fragments can
 * be swapped into the content area through the child fragment manager.
 */
package com.nortaria.android.fragment.base;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.nortaria.android.R;

/**
 * FragmentBase with its own Toolbar above the content. The toolbar shows onSetTitle(), a back
 * arrow when setHomeAsUpIndicator() is true, and the fragment's options menu: onCreateOptionsMenu
 * fills the toolbar menu and its items go to onOptionsItemSelected.
 */
public abstract class ToolbarFragmentBase extends FragmentBase {

    private Toolbar mToolbar;

    /**
     * Default title is empty; subclasses override it to name the screen.
     */
    protected String onSetTitle() {
        return "";
    }

    /**
     * true shows a back arrow that acts as the back key.
     */
    protected boolean setHomeAsUpIndicator() {
        return true;
    }

    /**
     * false hides the toolbar, e.g. for pages inside another fragment's tabs.
     */
    public boolean useToolbar() {
        return true;
    }

    /**
     * Unlike useToolbar, which also gates the floating button, this only decides whether the
     * toolbar itself is shown.
     */
    public boolean displayToolbar() {
        return true;
    }

    @Override
    protected int onGetContainerLayout() {
        return R.layout.fragment_toolbar_base;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Kept until onDestroyView; every later toolbar call checks it for null, since the
        // container layout may lack a toolbar.
        mToolbar = (Toolbar) view.findViewById(R.id.toolbar);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The toolbar is set up before the content view is created in super, so content code can
        // already use it.
        if (mToolbar != null) {
            if (useToolbar() && displayToolbar()) {
                mToolbar.setVisibility(View.VISIBLE);
                mToolbar.setTitle(onSetTitle());
                if (setHomeAsUpIndicator()) {
                    mToolbar.setNavigationIcon(R.drawable.ic_action_navigation_arrow_back);
                    mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A click can arrive after the fragment is detached, when
                            // getActivity() returns null.
                            if (getActivity() != null) {
                                getActivity().onBackPressed();
                            }
                        }
                    });
                }
                // Routes toolbar item clicks into the usual onOptionsItemSelected override, so
                // subclasses handle them as ordinary options menu items.
                mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        return onOptionsItemSelected(item);
                    }
                });
            } else {
                // With the toolbar hidden, no title, navigation or menu listener is installed.
                mToolbar.setVisibility(View.GONE);
            }
        }
        // A page in another fragment's tabs (no toolbar) gets the pager's button instead.
        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        if (fab != null && useToolbar() && useFabButton()) {
            fab.setImageDrawable(onGetFabButtonIcon(getContext()));
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onFabButtonClicked((FloatingActionButton) v);
                }
            });
            fab.setVisibility(View.VISIBLE);
        }
        super.onViewCreated(view, savedInstanceState);
        // Runs after super so the first menu build sees whatever state the content code set up.
        invalidateOptionsMenu();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the reference turns setTitle and invalidateOptionsMenu into no-ops once the
        // views are gone.
        mToolbar = null;
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    public void setTitle(String title) {
        if (mToolbar != null) {
            mToolbar.setTitle(title);
        }
    }

    /**
     * Builds the toolbar menu again from onCreateOptionsMenu.
     */
    public void invalidateOptionsMenu() {
        // isAdded guards the getActivity() call below, and a hidden toolbar gets no menu.
        if (mToolbar != null && isAdded() && useToolbar() && displayToolbar()) {
            Menu menu = mToolbar.getMenu();
            // Clearing first keeps repeated calls from stacking duplicate items.
            menu.clear();
            onCreateOptionsMenu(menu, getActivity().getMenuInflater());
        }
    }

    /**
     * Shows a fragment in the content area of this fragment, replacing the previous one.
     */
    public void setContentFragment(Fragment fragment) {
        // The child fragment manager is only used while attached; the transaction replaces
        // whatever child sits in contentContainer.
        if (fragment != null && isAdded()) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.contentContainer, fragment)
                    .commit();
        }
    }
}
