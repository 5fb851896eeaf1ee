/*
 * Posts a failed news request to the news LiveData as an error Resource with null data.
 */
package app.repository;

import androidx.lifecycle.MutableLiveData;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import app.model.response.NewsDto;
import app.model.response.Resource;
import com.terminal.app.utils.network.Network;

import java.util.List;

final class NewsErrorListener implements Response.ErrorListener {
    final private MutableLiveData<Resource<List<NewsDto>>> liveData;

    NewsErrorListener(MutableLiveData<Resource<List<NewsDto>>> liveData) {
        this.liveData = liveData;
    }

    @Override
    public final void onErrorResponse(VolleyError error) {
        String errorMessage;
        // Auth failures are labelled UNAUTHORIZED instead of using the network message, so
        // observers can tell them apart from other errors.
        if (error instanceof AuthFailureError) {
            errorMessage = "UNAUTHORIZED";
        } else {
            errorMessage = Network.Companion.getErrorMessage(error);
        }
        liveData.setValue(Resource.Companion.error(errorMessage, null));
    }
}
