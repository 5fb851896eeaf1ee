/*
 * A drawer screen that shows only the shared menu layout.
 */
package com.zenvoto.mobile_terminal.activities.screens.password;

import androidx.fragment.app.Fragment;

import com.mtbwahr.mtbtankapp.R;

/**
 * The drawer's change password screen. It has no content yet.
 */
public class ChangePasswordFragment extends Fragment {
    public ChangePasswordFragment() {
        // The layout id goes to Fragment, whose default onCreateView inflates it.
        super(R.layout.fragment_menu_screen);
    }
}
