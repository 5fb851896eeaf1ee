/*
 * Parses the account-details body with Gson and posts it as a success Resource on the repository's
 * LiveData.
 */
package app.repository;

import androidx.lifecycle.MutableLiveData;

import com.android.volley.Response;
import com.google.gson.Gson;

import com.terminal.app.model.AccountDetailsResponse;
import app.model.response.Resource;

final class AccountDetailsSuccessListener<T> implements Response.Listener<String> {
    final private MutableLiveData<Resource<AccountDetailsResponse>> liveData;

    AccountDetailsSuccessListener(MutableLiveData<Resource<AccountDetailsResponse>> liveData) {
        this.liveData = liveData;
    }

    @Override
    public final void onResponse(String response) {
        Gson gson = new Gson();
        // Gson returns null for an empty body, which would post a success with null data, while
        // malformed JSON throws JsonSyntaxException inside this callback instead of reaching the
        // error listener.
        AccountDetailsResponse accountDetailsResponse = gson.fromJson(response, AccountDetailsResponse.class);
        liveData.setValue(Resource.Companion.success(accountDetailsResponse));
    }
}
