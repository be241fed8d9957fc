/*
 * Icon resource id and title for one dialog row. The public disabled flag is set by BaseActivity
 * when the icon id is 0 and read by OptionAdapter.
 */
package com.teltario.maxxaudio.audiowizard;

public final class OptionItem {
    private int iconRes;
    private String title;
    public boolean disabled = false;

    public OptionItem(int iconRes, String title) {
        this.iconRes = iconRes;
        this.title = title;
    }

    public final int getIconRes() {
        return this.iconRes;
    }

    public final String getTitle() {
        return this.title;
    }
}
