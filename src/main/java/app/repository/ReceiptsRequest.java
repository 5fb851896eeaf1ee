/*
 * Volley string request for a page of receipts that adds the ASP_COOKIE session cookie taken from
 * Prefs. Results go through the listeners passed to StringRequest, not through the liveData
 * argument.
 */
package app.repository;

import android.content.Context;

import androidx.lifecycle.MutableLiveData;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import app.model.response.Receipt;
import app.model.response.Resource;
import com.zenvoto.mobile_terminal.utils.Prefs;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ReceiptsRequest extends StringRequest {
    final private Context context;

    ReceiptsRequest(Context context, String tag, MutableLiveData<Resource<List<Receipt>>> liveData, int
            method, String url, Response.Listener<String> mReceiptsSuccessListener,
                    Response.ErrorListener mReceiptsErrorListener) {
        super(method, url, mReceiptsSuccessListener, mReceiptsErrorListener);
        this.context = context;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        // The token is read again on each header build, so a refreshed token is picked up at send
        // time.
        headers.put("Cookie", "ASP_COOKIE=" + Prefs.getString(context, "access_token"));
        return headers;
    }
}
