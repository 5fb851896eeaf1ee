package com.zenvoto.mobile_terminal.activities.fragments.receipt_history;

import app.model.response.Receipt;

/**
 * Callback for a chosen Receipt and a title string.
 */
public interface ReceiptSelectionListener {
    void onReceiptSelected(Receipt receipt);
    void setTitle(String title);
}
