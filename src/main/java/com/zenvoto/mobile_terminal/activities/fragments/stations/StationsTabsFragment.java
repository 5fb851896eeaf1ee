/*
 * Builds the stations screen in onCreateView. It inflates the layout, gives the pager an adapter
 * that creates the map and list pages on demand, and links the tab strip to the pager so that
 * titles and selection follow it.
 */
package com.zenvoto.mobile_terminal.activities.fragments.stations;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.mtbwahr.mtbtankapp.R;
import com.zenvoto.mobile_terminal.activities.map.MapFragment;

/**
 * The stations screen: two tabs in a ViewPager, the map (position 0) and the list (position 1).
 */
public class StationsTabsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_stations_tabs, container, false);

        ViewPager pager = view.findViewById(R.id.stations_pager);
        // The child fragment manager is used because the pages live inside this fragment. The
        // behaviour flag keeps the older setUserVisibleHint calls for the pages.
        pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT) {
            @Override
            public Fragment getItem(int position) {
                // Called only when the pager holds no fragment yet for the position; after that,
                // the manager reuses the fragment it already has.
                return position == 0 ? MapFragment.getInstance() : SelectStationFragment.getInstance();
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.stations_tab_map : R.string.stations_tab_list);
            }
        });

        TabLayout tabs = view.findViewById(R.id.stations_tabs);
        // Creates one tab per page from getPageTitle and keeps tab taps and swipes in step.
        tabs.setupWithViewPager(pager);
        return view;
    }
}
