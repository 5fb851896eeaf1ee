/*
 * Shows the receipt history as a master-detail screen. It puts a ReceiptListFragment into the
 * master container and sets the host's toolbar and drawer state through DrawerLocker. When its
 * view is destroyed, it removes the child list and detail fragments. The host activity is captured
 * in onCreate, which runs before onCreateView uses it.
 */
package com.zenvoto.mobile_terminal.activities.fragments.receipt_history;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenvoto.mobile_terminal.activities.DrawerLocker;
import com.mtbwahr.mtbtankapp.R;

public class ReceiptHistoryFragment extends Fragment {

    /**
     * Cached in onCreate; it stays null if the fragment was created without a host.
     */
    private Activity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_master_detail_tablet, container, false);

        // A list restored with the view (or kept from before) is not added again.
        if (getChildFragmentManager().findFragmentById(R.id.master_fragment_container) == null) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(R.id.master_fragment_container, new ReceiptListFragment());
            transaction.commit();
        }

        // activity is set in onCreate(), so drawer and toolbar setup is skipped without a host.
        if (activity != null) {

            ((DrawerLocker) activity).setBackButtonVisibility(View.GONE);
            ((DrawerLocker) activity).setToolbarTitle(getString(R.string.receipt_history_activity_title));
            ((DrawerLocker) activity).setMenuButtonState(true, true);
            ((DrawerLocker) activity).setNavigationItemChecked(1, true);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        // Removes the master and detail children only when both exist. If only the list is
        // present, it stays in the child manager, and the check in onCreateView then keeps it from
        // being added twice.
        super.onDestroyView();
        FragmentManager mgr = getChildFragmentManager();
        if (mgr != null) {
            Fragment masterFragment = mgr.findFragmentById(R.id.master_fragment_container);
            Fragment detailFragment = mgr.findFragmentById(R.id.detail_fragment_container);
            if (detailFragment != null && masterFragment != null) {
                FragmentTransaction trans = mgr.beginTransaction();
                trans.remove(detailFragment);
                trans.remove(masterFragment);
                // Allows state loss because the view can be destroyed after the host has already
                // saved its state, when a normal commit throws.
                trans.commitAllowingStateLoss();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
    }
}
