/*
 * Implemented by MileageFragment, which passes itself to MileageCardAuthorizer.
 */
package com.zenvoto.mobile_terminal.activities.refuelling.mileage;

public interface MileageView {
    void showTransactionError(String error, boolean hasMessage);
    void onMileageEntered(int mileage);
    boolean isScreenActive();
}
