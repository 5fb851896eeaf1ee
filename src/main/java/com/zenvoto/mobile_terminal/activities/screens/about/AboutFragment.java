/*
 * A drawer screen with no logic beyond its layout.
 */
package com.zenvoto.mobile_terminal.activities.screens.about;

import androidx.fragment.app.Fragment;

import com.mtbwahr.mtbtankapp.R;

/**
 * The drawer's about screen. It has no content yet.
 */
public class AboutFragment extends Fragment {
    public AboutFragment() {
        // Fragment's default onCreateView inflates this shared layout.
        super(R.layout.fragment_menu_screen);
    }
}
