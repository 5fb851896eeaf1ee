/*
 * Volley string request for the account details, which differs from a plain StringRequest only by
 * attaching the session cookie. The context is kept so that the cookie can be built when Volley
 * asks for the headers.
 */
package app.repository;

import android.content.Context;

import androidx.lifecycle.MutableLiveData;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import com.terminal.app.model.AccountDetailsResponse;
import app.model.response.Resource;
import com.zenvoto.mobile_terminal.utils.Prefs;

import java.util.HashMap;
import java.util.Map;

public final class AccountDetailsRequest extends StringRequest {
    final private Context context;

    AccountDetailsRequest(Context context, String tag, MutableLiveData<Resource<AccountDetailsResponse>> liveData, int
            method, String url, Response.Listener<String> mAccountDetailsSuccessListener,
                          Response.ErrorListener mAccountDetailsErrorListener) {
        // Only the method, URL and the two listeners go to StringRequest, and they decide where
        // the response and the errors are delivered.
        super(method, url, mAccountDetailsSuccessListener, mAccountDetailsErrorListener);
        this.context = context;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        // The token is read from Prefs each time the headers are built, so a token stored after
        // construction but before sending is still used.
        headers.put("Cookie", "ASP_COOKIE=" + Prefs.getString(context, "access_token"));

        return headers;
    }
}
