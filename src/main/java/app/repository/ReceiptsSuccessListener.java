/*
 * Parses a receipts page with Gson and posts its receipt list as a success Resource on the
 * repository's LiveData.
 */
package app.repository;

import androidx.lifecycle.MutableLiveData;

import com.android.volley.Response;
import com.google.gson.Gson;

import app.model.response.Receipt;
import com.terminal.app.model.ReceiptsResponse;
import app.model.response.Resource;

import java.util.List;

final class ReceiptsSuccessListener<T> implements Response.Listener<String> {
    final private MutableLiveData<Resource<List<Receipt>>> liveData;

    ReceiptsSuccessListener(MutableLiveData<Resource<List<Receipt>>> liveData) {
        this.liveData = liveData;
    }

    @Override
    public final void onResponse(String response) {
        Gson gson = new Gson();
        // A malformed body throws in this callback instead of reaching ReceiptsErrorListener, and
        // an empty one gives null before getReceipts is called.
        ReceiptsResponse receiptsResponse = gson.fromJson(response, ReceiptsResponse.class);
        liveData.setValue(Resource.Companion.success(receiptsResponse.getReceipts()));
    }
}
