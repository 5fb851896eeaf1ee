/*
 * Turns a failed account-details request into an error Resource with null data on the LiveData
 * that the repository handed out.
 */
package app.repository;

import androidx.lifecycle.MutableLiveData;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.terminal.app.model.AccountDetailsResponse;
import app.model.response.Resource;
import com.terminal.app.utils.network.Network;

final class AccountDetailsErrorListener implements Response.ErrorListener {
    final private MutableLiveData<Resource<AccountDetailsResponse>> liveData;


    AccountDetailsErrorListener(MutableLiveData<Resource<AccountDetailsResponse>> liveData) {
        this.liveData = liveData;
    }

    @Override
    public final void onErrorResponse(VolleyError error) {
        // Unlike the news and receipt listeners, this one gives auth failures no special label, so
        // every Volley error takes its text from Network.getErrorMessage.
        String errorMessage = Network.Companion.getErrorMessage(error);
        liveData.setValue(Resource.Companion.error(errorMessage, null));
    }
}
