/*
 * A drawer screen holding only the shared layout.
 */
package com.zenvoto.mobile_terminal.activities.screens.settings;

import androidx.fragment.app.Fragment;

import com.mtbwahr.mtbtankapp.R;

/**
 * The drawer's settings screen. It has no content yet.
 */
public class SettingsFragment extends Fragment {
    public SettingsFragment() {
        // Fragment inflates this layout in its default onCreateView.
        super(R.layout.fragment_menu_screen);
    }
}
