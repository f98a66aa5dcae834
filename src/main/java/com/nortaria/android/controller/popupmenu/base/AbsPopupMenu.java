/*
 * Generic base for popup menus keyed on an item of type T: subclasses supply the menu resource and
 * show logic for each item.
 */
package com.nortaria.android.controller.popupmenu.base;

import android.content.Context;
import android.support.annotation.MenuRes;
import android.support.v7.widget.PopupMenu;

public abstract class AbsPopupMenu<T> {
    PopupMenu mPopupMenu;

    @MenuRes
    protected abstract int onGetMenuResource(T t);
    protected abstract void show(T t);

    public AbsPopupMenu(Context context) {
    }

}
