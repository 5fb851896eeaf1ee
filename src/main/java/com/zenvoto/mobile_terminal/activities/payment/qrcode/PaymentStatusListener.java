/*
 * Receives polled payment status JSON, reports whether the screen is attached, and stops polling.
 */
package com.zenvoto.mobile_terminal.activities.payment.qrcode;

public interface PaymentStatusListener {
    void onStatusReceived(String json);
    boolean isScreenActive();
    void stopPolling();
}
