package com.zenvoto.mobile_terminal.activities.fragments.receipt_history;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.m_2;
import androidx.fragment.app.u;

import com.zenvoto.mobile_terminal.activities.DrawerLocker;
import com.mtbwahr.mtbtankapp.R;

/**
 * Uses the tablet master/detail layout with ReceiptListFragment in the master container.
 */
public class ReceiptHistoryFragment extends Fragment {

    private Activity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_master_detail_tablet, container, false);

        if (y() != null) {
            u transaction = y().b();
            transaction.a(R.id.master_fragment_container, new ReceiptListFragment());
            transaction.a();
        }

        // activity is set in c(), so drawer and toolbar setup is skipped without a host.
        if (activity != null) {

            ((DrawerLocker) activity).setDrawerLockMode(8);
            ((DrawerLocker) activity).setTitle(c(R.string.receipt_history_activity_title));
            ((DrawerLocker) activity).setToolbarButtons(true, true);
            ((DrawerLocker) activity).setNavigationState(1, true);
        }

        return view;
    }

    /**
     * Acts only when both master_fragment_container and detail_fragment_container hold a fragment;
     * otherwise nothing changes.
     */
    @Override
    public void b0() {
        super.b0();
        m_2 mgr = y();
        if (mgr != null) {
            Fragment frg = mgr.a(R.id.master_fragment_container);
            Fragment frg2 = mgr.a(R.id.detail_fragment_container);
            if (frg2 != null && frg != null) {
                u trans = mgr.b();
                trans.c(frg2);
                trans.c(frg);
                trans.b();
            }
        }
    }

    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);
        activity = m();
    }
}
