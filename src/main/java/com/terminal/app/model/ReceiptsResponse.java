/*
 * Wraps a page of receipts: Gson fills the list from the key "value", and getReceipts returns null
 * when that key is absent.
 */
package com.terminal.app.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import app.model.response.Receipt;

/**
 * The server's Receipts feed: the requested page in "value".
 */
public class ReceiptsResponse {
    @SerializedName("value")
    private List<Receipt> receipts;

    public List<Receipt> getReceipts() {
        return receipts;
    }
}
