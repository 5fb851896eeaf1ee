/*
 * Callback for a fuel transaction authorization: an error with its readable flag, or the
 * transaction GUID and whether to keep it.
 */
package com.zenvoto.mobile_terminal.activities.pincode;

/**
 * Answers of FillingAuthorizer. readable is true for a local text, false for the server's JSON answer with its Code.
 */
public interface PinCodeListener {
    void onTransactionError(String message, Boolean readable);

    void onTransactionSuccess(String transactionGuid, boolean saveGuid);
}
