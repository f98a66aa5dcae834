/*
 * Describes one row of a menu list: icon resource, name, bold and separator flags, a badge string,
 * whether the row shows a switch and the switch's initial state, whether it reacts to taps, and
 * whether it is a title row. Every value comes from the constructor, and only the badge can change
 * afterwards.
 */
package com.nortaria.android.models;

import com.nortaria.android.models.base.BaseRecyclerViewItemModel;

public class Menu extends BaseRecyclerViewItemModel{
    private int iconRes;
    private String name;
    private boolean bold;
    private boolean separator;
    private String badge;
    private boolean hasSwitch;
    private boolean switchOn;
    private boolean isClickable;
    private boolean isTitle;

    /**
     * The parameter order differs from the field order: isTitle comes second and switchOn comes
     * last, after isClickable, so positional boolean arguments must follow this signature and not
     * the field list.
     */
    public Menu(int iconRes, boolean isTitle, String name, boolean bold, boolean separator, String badge, boolean hasSwitch, boolean isClickable, boolean switchOn) {
        this.iconRes = iconRes;
        this.name = name;
        this.bold = bold;
        this.separator = separator;
        this.badge = badge;
        this.hasSwitch = hasSwitch;
        this.switchOn = switchOn;
        this.isClickable = isClickable;
        this.isTitle = isTitle;
    }

    public void setBadge(String val) {
        badge = val;
    }

    public String getName() {
        return name;
    }

    public boolean getBold() {
        return bold;
    }

    public int getIconRes() {
        return iconRes;
    }

    public boolean isNeedSeparator() {
        return separator;
    }

    public String getBadge() {
        return badge;
    }

    public boolean hasSwitch() {
        return hasSwitch;
    }

    public boolean isClickable() {
        return isClickable;
    }

    public boolean switchOn() {
        return switchOn;
    }

    public boolean isTitle() {
        return isTitle;
    }
}
