/*
 * Posts a failed receipt-page request to the receipts LiveData as an error Resource with null
 * data.
 */
package app.repository;

import androidx.lifecycle.MutableLiveData;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import app.model.response.Receipt;
import app.model.response.Resource;
import com.terminal.app.utils.network.Network;

import java.util.List;

final class ReceiptsErrorListener implements Response.ErrorListener {
    final private MutableLiveData<Resource<List<Receipt>>> liveData;

    ReceiptsErrorListener(MutableLiveData<Resource<List<Receipt>>> liveData) {
        this.liveData = liveData;
    }

    @Override
    public final void onErrorResponse(VolleyError error) {
        String errorMessage;
        // UNAUTHORIZED is a fixed label for auth failures, and all other errors use Network's
        // message text.
        if (error instanceof AuthFailureError) {
            errorMessage = "UNAUTHORIZED";
        } else {
            errorMessage = Network.Companion.getErrorMessage(error);
        }
        liveData.setValue(Resource.Companion.error(errorMessage, null));
    }
}
