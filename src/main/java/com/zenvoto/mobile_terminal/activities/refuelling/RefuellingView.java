/*
 * Callbacks a refuelling screen provides for status replies, the activity check, stopping polls
 * and failed cancels.
 */
package com.zenvoto.mobile_terminal.activities.refuelling;

public interface RefuellingView {

    void onStatusReceived(String status);
    boolean isActive();
    void stopPolling();
    void onCancelFailed(String errorMessage);
}
