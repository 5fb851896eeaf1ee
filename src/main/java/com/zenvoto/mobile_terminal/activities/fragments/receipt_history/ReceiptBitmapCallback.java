/*
 * Receives, in a single call, all the content URIs of the receipt images written by
 * ReceiptBitmapTask.
 */
package com.zenvoto.mobile_terminal.activities.fragments.receipt_history;

import android.net.Uri;

import java.util.List;

/**
 * Receives the content URIs of the receipt images written by ReceiptBitmapTask.
 */
public interface ReceiptBitmapCallback {
    void onUrisReady(List<Uri> uris);
}
