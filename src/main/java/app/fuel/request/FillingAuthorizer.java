/*
 * Authorises the reserved filling with a single POST carrying PIN, mileage, indoor flag and
 * product id, and reports the outcome to a PinCodeListener. A success answer hands on the
 * TransactionGuid. Other answers, empty bodies, unreadable JSON and network errors all become
 * onTransactionError. Its boolean marks a ready message (true) or the raw answer for the screen to
 * read (false). An expired session skips the listener and opens the session-expired screen, which
 * requires context to be a NavigationActivity.
 */
package app.fuel.request;

import android.content.Context;

import com.zenvoto.mobile_terminal.activities.NavigationActivity;
import com.zenvoto.mobile_terminal.activities.pincode.PinCodeListener;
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
* Network class authorizing the reserved filling with PIN, mileage and vehicle product
* */
public class FillingAuthorizer {

    private PinCodeListener listener;
    private Context context;

    public FillingAuthorizer(PinCodeListener listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    private String getAccessToken() {
        // Read when Volley builds the headers, so a token stored after construction is still used.
        return Prefs.getString(context, "access_token");
    }

    //Request for the API - AuthorizeFilling. An empty or null PIN is for fillings without PIN (ignore_pin_flag,
    //paid on the payment page); mileage is -1 or -999 when none was entered.
    //RequestManager.instance.enqueue - 1x
    public void authorize(final String pin, final int mileage, final boolean indoor, final String productId) {
        String url = ApiConfig.BASE_URL + "/api/controllers/filling/AuthorizeFilling";
        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> {
                    // An empty body cannot be parsed, so it gets its own message instead of the
                    // JSON error.
                    if (response.equals("")) {
                        listener.onTransactionError(context.getResources()
                                .getString(R.string.empty_response_message), true);
                    } else {
                        try {
                            JSONObject json = new JSONObject(response);
                            // get().toString() accepts a Status of any JSON type; a missing Status
                            // throws and ends in the JSON-error branch.
                            String status = json.get("Status").toString();
                            if (status.equals("success")) {
                                // A success answer without TransactionGuid also throws and ends in
                                // the catch below.
                                listener.onTransactionSuccess(json.getString("TransactionGuid"), true);
                            } else {
                                // The raw answer goes on with false; the screens read its Code.
                                listener.onTransactionError(response, false);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            listener.onTransactionError(context.getResources()
                                    .getString(R.string.json_error_text), true);
                        }
                    }
                },
                error -> {
                    if (error instanceof AuthFailureError) {
                        ((NavigationActivity) context).showSessionExpired();
                    } else {
                        listener.onTransactionError(context.getResources()
                                .getString(R.string.server_error_title), true);
                    }
                }) {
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
                // Null PIN and product id are sent as empty strings, so the field is always
                // present.
                params.put("Pin", pin == null ? "" : pin);
                // Mileage goes as its decimal text; example: no mileage entered, -999, is sent as
                // "-999".
                params.put("Mileage", String.valueOf(mileage));
                // Sent as "true" or "false".
                params.put("Indoor", String.valueOf(indoor));
                params.put("ProductId", productId == null ? "" : productId);
                return params;
            }
        };
        // Timeout from the default_timeout resource, no retries and no backoff: the authorisation
        // is sent once.
        request.setRetryPolicy(
                new DefaultRetryPolicy(context.getResources().getInteger(R.integer.default_timeout),
                        0,
                        0.0F)
        );
        RequestManager.instance.enqueue(context, request);
    }
}
