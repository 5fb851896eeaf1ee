/*
 * Handles the last-receipt reply by parsing a ReceiptsResponse and either reporting NO_RECEIPT or
 * passing the first receipt to the selection listener.
 */
package app.repository;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.zenvoto.mobile_terminal.activities.fragments.receipt_history.ReceiptSelectionListener;

import app.model.response.Receipt;
import com.terminal.app.model.ReceiptsResponse;

import kotlin.jvm.internal.Ref;

final class LastReceiptSuccessListener<T> implements Response.Listener<String> {
    final private Ref.ObjectRef<Receipt> receiptRef;
    final private ReceiptSelectionListener listener;

    LastReceiptSuccessListener(Ref.ObjectRef<Receipt> receiptRef, ReceiptSelectionListener listener) {
        this.receiptRef = receiptRef;
        this.listener = listener;
    }

    @Override
    public final void onResponse(String response) {
        Gson gson = new Gson();
        ReceiptsResponse receiptsResponse = gson.fromJson(response, ReceiptsResponse.class);
        // No receipt yet: reported as the receipt not received.
        if (receiptsResponse.getReceipts().isEmpty()) {
            listener.onReceiptNotReceived("NO_RECEIPT");
            return;
        }
        // The request asks for $top=1 ordered by StartDateTime descending, so index 0 is the
        // newest receipt; it is stored in the shared ref before the listener is told, so the ref
        // is already set when onReceiptSelected runs.
        receiptRef.element = receiptsResponse.getReceipts().get(0);
        listener.onReceiptSelected(receiptRef.element);
    }
}
