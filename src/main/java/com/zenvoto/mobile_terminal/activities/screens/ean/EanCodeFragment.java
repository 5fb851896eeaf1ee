/*
 * A drawer screen with nothing but the shared layout.
 */
package com.zenvoto.mobile_terminal.activities.screens.ean;

import androidx.fragment.app.Fragment;

import com.mtbwahr.mtbtankapp.R;

/**
 * The drawer's EAN code screen. It has no content yet.
 */
public class EanCodeFragment extends Fragment {
    public EanCodeFragment() {
        // Fragment inflates this layout in its default onCreateView.
        super(R.layout.fragment_menu_screen);
    }
}
