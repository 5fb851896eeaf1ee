package com.zenvoto.mobile_terminal.activities.fragments.receipt_history;

import app.model.response.Receipt;

/**
 * Callback for a chosen Receipt, or for the reason that no receipt was received.
 */
public interface ReceiptSelectionListener {
    void onReceiptSelected(Receipt receipt);
    void onReceiptNotReceived(String reason);
}
