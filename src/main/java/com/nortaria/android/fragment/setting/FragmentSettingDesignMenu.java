/*
 * Shows the home menu entries as a dark, drag-and-drop reorderable list loaded from
 * SettingDesignMenuController. The list is filled when the content view is created, and the
 * toolbar's reset action asks for confirmation, resets the controller and reloads the list. The
 * list-cell spacing dimension, read once in onCreate, is used for both divider margins.
 */
package com.nortaria.android.fragment.setting;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.nortaria.android.R;
import com.nortaria.android.adapters.base.RecyclerViewAdapterBase;
import com.nortaria.android.adapters.setting.SettingDesignMenuAdapter;
import com.nortaria.android.controller.setting.SettingDesignMenuController;
import com.nortaria.android.fragment.base.RecyclerViewFragmentBase;
import com.nortaria.android.models.HomeMenu;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.library.utils.UIUtils;

import java.util.ArrayList;

public class FragmentSettingDesignMenu extends RecyclerViewFragmentBase {
    /**
     * Pixel size of the list-cell spacing dimension, used for both the left and right divider
     * margins.
     */
    private int mSpace;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSpace = UIUtils.getDimensPixel(getActivity() , R.dimen.list_cell_spacing);
        // Needed for onCreateOptionsMenu to be called, which adds the reset action.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.reset_text, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item ) {
        if (item.getItemId() == R.id.action_reset ) {
            CommonUtils.setLogEvent(getContext() , "/setting/design/menu_sequence", "reset" , "" );
            CommonUtils.showConfirmDialog(getContext(), R.string.dialog_title_confirm, R.string.msg_reset_setting, new CommonUtils.ConfirmDialogResultListener() {
                @Override
                public void onClick(boolean result) {
                    if( result ) {
                        // Runs only when the user confirms; the list is rebuilt afterwards so it
                        // shows the controller's reset order.
                        SettingDesignMenuController.getInstance().reset();
                        setData();
                    }
                }
            });
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected Theme getTheme() {
        return Theme.DARK;
    }
    @Override
    protected RecyclerViewAdapterBase onCreateAdapter() {
        return new SettingDesignMenuAdapter(getContext());
    }

    @Override
    protected String onSetTitle() {
        return getString(R.string.setting_title_design_menu);
    }
    @Override
    protected boolean isNeedLogin() {
        return false;
    }

    @Override
    protected boolean allowDragDrop() {
        // Lets the user drag rows to change the menu order.
        return true;
    }

    @Override
    protected int onSetDividerLeftMargin() {
        return mSpace;
    }

    @Override
    protected int onSetDividerRightMargin() {
        return mSpace;
    }

    @Override
    protected void onContentViewCreated() {
        super.onContentViewCreated();
        CommonUtils.setLogPageView(getActivity(), "/setting/design/menu_sequence");

        setData();
    }
    private void setData() {
        // Cleared first so a reload after reset replaces the rows rather than appending to them.
        getAdapter().clear();
        ArrayList<HomeMenu> menus = SettingDesignMenuController.getInstance().get();

        for (HomeMenu homeMenu : menus) {
            getAdapter().add(homeMenu);
        }
    }
}
