/*
 * A drawer screen with no behaviour beyond its layout.
 */
package com.zenvoto.mobile_terminal.activities.screens.payment;

import androidx.fragment.app.Fragment;

import com.mtbwahr.mtbtankapp.R;

/**
 * The drawer's change payment screen. It has no content yet.
 */
public class ChangePaymentFragment extends Fragment {
    public ChangePaymentFragment() {
        // Fragment's default onCreateView inflates this layout id.
        super(R.layout.fragment_menu_screen);
    }
}
