/*
 * Volley string request for the news list that sends the stored access token as the ASP_COOKIE
 * cookie. The context is kept for the Prefs lookup in getHeaders.
 */
package app.repository;

import android.content.Context;

import androidx.lifecycle.MutableLiveData;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import app.model.response.NewsDto;
import app.model.response.Resource;
import com.zenvoto.mobile_terminal.utils.Prefs;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class NewsRequest extends StringRequest {
    final private Context context;

    NewsRequest(Context context, String tag, MutableLiveData<Resource<List<NewsDto>>> liveData, int
            method, String url, Response.Listener<String> mNewsSuccessListener,
                Response.ErrorListener mNewsErrorListener) {
        super(method, url, mNewsSuccessListener, mNewsErrorListener);
        this.context = context;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        // The token is looked up when Volley builds the headers, not when the request is
        // constructed.
        headers.put("Cookie", "ASP_COOKIE=" + Prefs.getString(context, "access_token"));
        return headers;
    }
}
