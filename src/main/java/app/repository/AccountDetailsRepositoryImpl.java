/*
 * Starts a GET for the account details and returns a LiveData that is filled later. The success
 * listener posts the parsed response to it, and the error listener posts an error message.
 */
package app.repository;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.mtbwahr.mtbtankapp.R;

import com.terminal.app.model.AccountDetailsResponse;
import app.model.response.Resource;
import com.zenvoto.mobile_terminal.utils.ApiConfig;
import com.terminal.app.utils.network.Network;

public final class AccountDetailsRepositoryImpl {
    public LiveData<Resource<AccountDetailsResponse>> getAccountDetails(Context context) {
        // Each call makes a fresh LiveData that only this request's listeners write to, so a
        // caller must observe the returned object to get the result.
        MutableLiveData<Resource<AccountDetailsResponse>> liveData = new MutableLiveData<>();

        final String url = ApiConfig.BASE_URL + "/api/controllers/account/GetAccountDetails";
        AccountDetailsRequest request = new AccountDetailsRequest(context, url, liveData, Request.Method.GET, url,
                new AccountDetailsSuccessListener<>(liveData), new AccountDetailsErrorListener(liveData));
        // Timeout comes from the default_timeout integer resource in milliseconds; zero retries
        // and a zero backoff mean one attempt only.
        request.setRetryPolicy(new DefaultRetryPolicy
                (context.getResources().getInteger(R.integer.default_timeout),
                        0,
                        0.0F));
        Network.Companion.addRequest(context, request);

        // Returned before the request finishes, so the LiveData has no value until one of the
        // listeners fires.
        return liveData;
    }
}
