/*
 * Shows a popup menu for one Ringtone and passes the chosen item id, together with the ringtone,
 * to the listener, leaving every action to the caller. The menu is first trimmed to the items that
 * fit the ringtone's type.
 */
package com.nortaria.android.controller.popupmenu;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;

import com.nortaria.android.R;
import com.nortaria.android.models.Ringtone;

public class PopupmenuRingtone {

    Context mContext;
    View mAnchor;
    Ringtone mRingtone;
    /**
     * Required: show's click handler calls it without a null check.
     */
    OnPopupMenuListener mListener;
    public interface OnPopupMenuListener {
        public void OnPopupMenuClicked(Ringtone ringtone, int menu_id);
    }

    public PopupmenuRingtone(Context context, View anchor, Ringtone ringtone, OnPopupMenuListener listener){
        mContext = context;
        mAnchor = anchor;
        mRingtone = ringtone;
        mListener = listener;
    }

    public void show(){

        PopupMenu popupMenu = new PopupMenu(mContext, mAnchor);
        popupMenu.inflate(R.menu.popup_menu_ringtone);

        // A ringtone loses the default-notification item. A notification loses the contact and
        // default-ringtone items. Any other type keeps the full menu.
        if ( mRingtone.getType() == Ringtone.TYPE_RINGTONE ){
            popupMenu.getMenu().removeItem(R.id.menu_ringtone_default_notification);
        } else if ( mRingtone.getType() == Ringtone.TYPE_NOTIFICATION ) {
            popupMenu.getMenu().removeItem(R.id.menu_ringtone_contact);
            popupMenu.getMenu().removeItem(R.id.menu_ringtone_default_ringtone);
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The menu item id goes to the listener unchanged. The listener decides what to do
                // with each id.
                mListener.OnPopupMenuClicked(mRingtone, item.getItemId());
                // Returning true marks the click as consumed, unlike the other popup menus in this
                // package.
                return true;
            }
        });
        popupMenu.show();
    }
}
