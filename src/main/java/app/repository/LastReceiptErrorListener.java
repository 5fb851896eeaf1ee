/*
 * Reports a failed last-receipt lookup to the ReceiptSelectionListener as a message rather than
 * through LiveData.
 */
package app.repository;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenvoto.mobile_terminal.activities.fragments.receipt_history.ReceiptSelectionListener;

import com.terminal.app.utils.network.Network;

final class LastReceiptErrorListener implements Response.ErrorListener {
    final private ReceiptSelectionListener listener;

    LastReceiptErrorListener(ReceiptSelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onErrorResponse(VolleyError error) {
        String errorMessage;
        // An AuthFailureError becomes the fixed label UNAUTHORIZED, which a caller can match on,
        // and every other error keeps Network's text.
        if (error instanceof AuthFailureError) {
            errorMessage = "UNAUTHORIZED";
        } else {
            errorMessage = Network.Companion.getErrorMessage(error);
        }
        listener.onReceiptNotReceived(errorMessage);
    }
}
