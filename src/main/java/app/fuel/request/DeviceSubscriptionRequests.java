/*
 * Registers or removes this device for push notifications by POSTing form fields to the server.
 * subscribeDevice sends the push token and the stored device id, unsubscribeDevice only the device
 * id, and both go through send. send builds one Volley request that carries the stored access
 * token as a cookie, is never retried, and reports the server's Message to the callback as success
 * or error.
 */
package app.fuel.request;

import android.content.Context;

import com.zenvoto.mobile_terminal.activities.NavigationActivity;
import com.zenvoto.mobile_terminal.activities.NotificationsCallback;
import com.mtbwahr.mtbtankapp.R;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.zenvoto.mobile_terminal.utils.ApiConfig;
import com.zenvoto.mobile_terminal.utils.Prefs;
import app.fuel.core.util.net.RequestManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/*
* Network class subscribing this device to push notifications, or unsubscribing it
* */
public class DeviceSubscriptionRequests {

    //Request for the API - SubscribeDevice
    public static void subscribeDevice(Context context, String token, NotificationsCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("DeviceToken", token);
        // The same Prefs key is read on unsubscribe, so both calls name the device the same way.
        params.put("DeviceIMEI", Prefs.getString(context, "device_id_key"));
        send(context, "/api/controllers/device/SubscribeDevice", params, callback);
    }

    //Request for the API - UnsubscribeDevice
    public static void unsubscribeDevice(Context context, NotificationsCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("DeviceIMEI", Prefs.getString(context, "device_id_key"));
        send(context, "/api/controllers/device/UnsubscribeDevice", params, callback);
    }

    //The answer is {"Success", "Message"}; the callback gets the Message either way.
    //RequestManager.instance.enqueue - 1x
    private static void send(final Context context, String path, final Map<String, String> params,
                             final NotificationsCallback callback) {
        StringRequest request = new StringRequest(Request.Method.POST, ApiConfig.BASE_URL + path,
                response -> {
                    try {
                        JSONObject json = new JSONObject(response);
                        // Success is read as text and compared with "true", so a JSON boolean true
                        // also passes because getString converts it; any other value goes to
                        // onError.
                        if (json.getString("Success").equals("true")) {
                            callback.onResponse(json.getString("Message"));
                        } else {
                            callback.onError(json.getString("Message"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Also reached when Success or Message is missing from an otherwise valid
                        // answer.
                        callback.onError(context.getResources().getString(R.string.json_error_text));
                    }
                },
                error -> {
                    // An expired session opens the session-expired screen instead of calling the
                    // callback; the cast requires context to be a NavigationActivity.
                    if (error instanceof AuthFailureError) {
                        ((NavigationActivity) context).showSessionExpired();
                    } else {
                        callback.onError(context.getResources().getString(R.string.server_error_title));
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Cookie",
                        "ASP_COOKIE=" + Prefs.getString(context, "access_token"));
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                // Volley form-encodes this map as the POST body.
                return params;
            }
        };
        // Timeout from the default_timeout resource, zero retries and no backoff, so each
        // subscription is sent once.
        request.setRetryPolicy(
                new DefaultRetryPolicy(context.getResources().getInteger(R.integer.default_timeout),
                        0,
                        0.0F)
        );
        RequestManager.instance.enqueue(context, request);
    }
}
