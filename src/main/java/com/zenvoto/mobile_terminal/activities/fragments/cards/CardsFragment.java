/*
 * Shows only the shared fragment_menu_screen layout, which the Fragment(int) constructor inflates
 * as this screen's view.
 */
package com.zenvoto.mobile_terminal.activities.fragments.cards;

import androidx.fragment.app.Fragment;

import com.mtbwahr.mtbtankapp.R;

/**
 * The drawer's cards screen. It has no content yet.
 */
public class CardsFragment extends Fragment {
    public CardsFragment() {
        super(R.layout.fragment_menu_screen);
    }
}
