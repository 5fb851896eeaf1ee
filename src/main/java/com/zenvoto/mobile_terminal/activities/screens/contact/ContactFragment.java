/*
 * A drawer screen that only shows the shared layout.
 */
package com.zenvoto.mobile_terminal.activities.screens.contact;

import androidx.fragment.app.Fragment;

import com.mtbwahr.mtbtankapp.R;

/**
 * The drawer's contact screen. It has no content yet.
 */
public class ContactFragment extends Fragment {
    public ContactFragment() {
        // The default onCreateView of Fragment inflates this layout.
        super(R.layout.fragment_menu_screen);
    }
}
