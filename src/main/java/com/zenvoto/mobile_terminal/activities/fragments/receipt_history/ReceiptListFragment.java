/*
 * Keeps the loaded receipts and paging state in fields and fetches pages from
 * ReceiptsRepositoryImpl as LiveData tied to the view's lifecycle. Each successful page is
 * appended, and the empty text and the adapter are updated. A failed page leaves the counter
 * unchanged, so the next scroll asks for it again. An unauthorized answer hands over to the host's
 * session-expired handling.
 */
package com.zenvoto.mobile_terminal.activities.fragments.receipt_history;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mtbwahr.mtbtankapp.R;
import com.zenvoto.mobile_terminal.activities.NavigationActivity;

import java.util.ArrayList;
import java.util.List;

import app.model.response.Receipt;
import app.model.response.ResultType;
import app.repository.ReceiptsRepositoryImpl;

/**
 * Lists the user's receipts a page at a time; the next page loads when the list is scrolled to
 * its end. A tap opens the receipt: in the detail pane of the tablet layout, else as a screen.
 */
public class ReceiptListFragment extends Fragment {

    /**
     * Sent as the page size and also used to spot the last page.
     */
    private static final int PAGE_SIZE = 20;

    private final List<Receipt> receipts = new ArrayList<>();
    private final ReceiptsRepositoryImpl receiptsRepository = new ReceiptsRepositoryImpl();
    /**
     * Number of pages loaded so far; requests use page + 1, so pages count from 1.
     */
    private int page = 0;
    private boolean loading;
    private boolean lastPage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_receipt_list, container, false);
        // A new view starts again from the first page.
        receipts.clear();
        page = 0;
        loading = lastPage = false;
        RecyclerView list = view.findViewById(R.id.receipt_list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(new ReceiptAdapter());
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Reaching the list's bottom asks for another page; the guards in loadNextPage
                // drop repeated calls.
                if (!recyclerView.canScrollVertically(1)) loadNextPage();
            }
        });
        loadNextPage();
        return view;
    }

    private void loadNextPage() {
        // Only one request runs at a time, and none runs after the last page.
        if (loading || lastPage) return;
        loading = true;
        // Observing with the view's lifecycle owner means answers that arrive after the view is
        // destroyed are not delivered.
        receiptsRepository.getReceipts(requireContext(), page + 1, PAGE_SIZE).observe(getViewLifecycleOwner(), resource -> {
            loading = false;
            if (resource.getStatus() != ResultType.SUCCESS) {
                // The message text "UNAUTHORIZED" marks an expired session; any other failure
                // shows its message in a toast.
                if ("UNAUTHORIZED".equals(resource.getMessage()))
                    ((NavigationActivity) requireActivity()).showSessionExpired();
                else
                    Toast.makeText(getContext(), resource.getMessage(), Toast.LENGTH_LONG).show();
                return;
            }
            page++;
            // With 20 per page, a page of 13 ends the paging. If the last page holds exactly 20,
            // one more request returns 0 items and then ends it.
            lastPage = resource.getData().size() < PAGE_SIZE;
            receipts.addAll(resource.getData());
            View view = requireView();
            ((RecyclerView) view.findViewById(R.id.receipt_list)).getAdapter().notifyDataSetChanged();
            // The empty text reflects the whole list, and it can only change after a successful
            // page.
            view.findViewById(R.id.empty_receipts_text).setVisibility(receipts.isEmpty() ? View.VISIBLE : View.GONE);
        });
    }

    private void openReceipt(Receipt receipt) {
        Bundle bundle = new Bundle();
        bundle.putString("transactionGuid", receipt.getTransactionGuid());
        bundle.putString("transactionFlag", receipt.getTransactionFlag());
        bundle.putString("receiptStartDate", receipt.getReceiptStartDate());
        bundle.putString("receiptEndDate", receipt.getReceiptEndDate());
        bundle.putString("receipt", receipt.getReceipt());
        // The details fragment is told it was opened from the history, not after refuelling.
        bundle.putBoolean("comesFromRefuel", false);
        Fragment receiptFragment = new ReceiptDetailsFragment();
        receiptFragment.setArguments(bundle);

        // On the tablet layout the parent is ReceiptHistoryFragment: the detail pane is replaced
        // on the back stack, so Back shows the previous receipt.
        if (getParentFragment() instanceof ReceiptHistoryFragment) {
            getParentFragmentManager().beginTransaction()
                    .replace(R.id.detail_fragment_container, receiptFragment)
                    .addToBackStack(null)
                    .commit();
        } else {
            ((NavigationActivity) requireActivity()).showFragment(receiptFragment, "RECEIPT_FRAGMENT");
        }
    }

    private class ReceiptAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.receipt_list_item, parent, false);
            return new RecyclerView.ViewHolder(item) { };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            Receipt receipt = receipts.get(position);
            ((TextView) holder.itemView).setText(receipt.getReceiptStartDate());
            holder.itemView.setOnClickListener(v -> openReceipt(receipt));
        }

        @Override
        public int getItemCount() {
            return receipts.size();
        }
    }
}
