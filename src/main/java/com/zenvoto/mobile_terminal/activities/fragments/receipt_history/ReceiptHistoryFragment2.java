/*
 * Adds the phone's toolbar and drawer settings to the receipt list; opening a receipt is left to
 * ReceiptListFragment.
 */
package com.zenvoto.mobile_terminal.activities.fragments.receipt_history;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mtbwahr.mtbtankapp.R;
import com.zenvoto.mobile_terminal.activities.DrawerLocker;

/**
 * The phone's receipt history: the receipt list alone, with the same toolbar and drawer state as
 * the tablet's ReceiptHistoryFragment. A tap opens the receipt as its own screen.
 */
public class ReceiptHistoryFragment2 extends ReceiptListFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list's view, and its first page request, come from ReceiptListFragment.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The host activity must implement DrawerLocker, or this cast throws.
        DrawerLocker drawerLocker = (DrawerLocker) requireActivity();
        drawerLocker.setBackButtonVisibility(View.GONE);
        drawerLocker.setToolbarTitle(getString(R.string.receipt_history_activity_title));
        // The menu button is shown and swiping the drawer open is allowed, and drawer entry 1 is
        // checked, as on the tablet screen.
        drawerLocker.setMenuButtonState(true, true);
        drawerLocker.setNavigationItemChecked(1, true);
        return view;
    }
}
