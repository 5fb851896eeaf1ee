/*
 * Tells the account API to delete the current session with a fire-and-forget POST whose reply and
 * errors are both ignored. The access token is captured when the object is built and sent as a
 * cookie. The device id goes in a form field and is read when the body is built.
 */
package app.fuel.request;

import android.content.Context;

import com.mtbwahr.mtbtankapp.R;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.zenvoto.mobile_terminal.utils.ApiConfig;
import com.zenvoto.mobile_terminal.utils.Prefs;
import app.fuel.core.util.net.RequestManager;

import java.util.HashMap;
import java.util.Map;

/*
* Network class making requests about deleting user session
* */
public class SessionDeleter {

    private Context context;
    /**
     * Captured once, so the request still carries this token if preferences are cleared before it
     * is sent.
     */
    private String accessToken;

    public SessionDeleter(Context context) {
        this.context = context;
        this.accessToken = Prefs.getString(context, "access_token");
    }

    private String getAccessToken() {
        return accessToken;
    }

    //Request for the API - DeleteSession
    //** RequestManager.instance.enqueue() - 1x
    public void deleteSession() {
        String url = ApiConfig.BASE_URL + "/api/controllers/account/DeleteSession";
        // Empty listeners: the caller gets no result and no error.
        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> {},
                error -> {}
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Cookie",
                        "ASP_COOKIE=" + getAccessToken());
                return headers;
            }
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("ComesFromWebsite", "false");
                params.put("DeviceIMEI",
                        Prefs.getString(context, "device_id_key"));
                return params;
            }
        };
        // Uses the polling timeout resource instead of the default one, with no retries.
        request.setRetryPolicy(
                new DefaultRetryPolicy(context.getResources().getInteger(R.integer.polling_timeout),
                        0,
                        0.0F)
        );

        RequestManager.instance.enqueue(context, request);
    }
}
