/*
 * Lets a screen set the host's toolbar title, its back and menu buttons, and its drawer, including
 * which drawer entry is checked.
 */
package com.zenvoto.mobile_terminal.activities;

/**
 * The host's toolbar and navigation drawer, as the screens set them.
 */
public interface DrawerLocker {
    void setToolbarTitle(String title);

    void setMenuButtonState(boolean visible, boolean swipeEnabled);

    /**
     * Takes a View visibility constant; ReceiptHistoryFragment2 passes View.GONE.
     */
    void setBackButtonVisibility(int value);

    void setNavigationItemChecked(int index, boolean checked);

    void closeDrawer();

    void restoreDrawer();
}
