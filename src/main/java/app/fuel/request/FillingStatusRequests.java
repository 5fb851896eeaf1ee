/*
 * Serves the outdoor refuelling screen with two calls that share the stored access-token cookie.
 * getFillingStatus sends one poll, and abortTransaction asks the server to end the transaction in
 * flow. Every callback checks isViewActive first, so answers arriving after the view is gone, or
 * when no view was given, are dropped. The caller drives polling: each getFillingStatus call sends
 * one request, and stopPolling is called on the view only when the session has expired.
 */
package app.fuel.request;

import android.content.Context;

import com.zenvoto.mobile_terminal.activities.NavigationActivity;
import com.zenvoto.mobile_terminal.activities.refuelling.RefuellingView;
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
* Network class polling the status of an outdoor filling and aborting the transaction in flow
* */
public class FillingStatusRequests {

    // Null when the caller only aborts.
    private RefuellingView view;
    private Context context;

    public FillingStatusRequests(RefuellingView view, Context context) {
        this.view = view;
        this.context = context;
    }

    private String getAccessToken() {
        return Prefs.getString(context, "access_token");
    }

    private boolean isViewActive() {
        // False both for a null view and for one that reports itself inactive.
        return view != null && view.isActive();
    }

    //Request for the API - GetFillingStatus. The raw answer ({"Status", "Code"}) goes to the view; a failed poll
    //is left to the next one.
    //RequestManager.instance.enqueue - 1x
    public void getFillingStatus(String transactionGuid) {
        // The guid goes into the query exactly as given, with no encoding.
        String url = ApiConfig.BASE_URL + "/api/controllers/filling/GetFillingStatus?TransactionGuid="
                + transactionGuid;
        StringRequest request = new StringRequest(Request.Method.GET, url,
                response -> {
                    if (isViewActive()) {
                        view.onStatusReceived(response);
                    }
                },
                error -> {
                    if (error instanceof AuthFailureError) {
                        // Polling stops before the session-expired screen opens; the null check is
                        // needed because an abort-only instance has no view.
                        if (view != null) {
                            view.stopPolling();
                        }
                        ((NavigationActivity) context).showSessionExpired();
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Cookie",
                        "ASP_COOKIE=" + getAccessToken());
                return headers;
            }
        };
        // Each poll is bounded by polling_timeout and never retried, so a slow poll fails once and
        // leaves the next one to try.
        request.setRetryPolicy(
                new DefaultRetryPolicy(context.getResources().getInteger(R.integer.polling_timeout),
                        0,
                        0.0F)
        );
        RequestManager.instance.enqueue(context, request);
    }

    //Request for the API - AbortTransaction. Only a failure is reported (onCancelFailed; null for the server's
    //refusal, so the view shows its own text); after a success the polls go on to the receipt.
    //RequestManager.instance.enqueue - 1x
    public void abortTransaction() {
        String url = ApiConfig.BASE_URL + "/api/controllers/filling/AbortTransaction";
        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> {
                    String failure = null;
                    boolean failed;
                    // An empty body counts as a failure with the empty-response text.
                    if (response.equals("")) {
                        failed = true;
                        failure = context.getResources().getString(R.string.empty_response_message);
                    } else {
                        try {
                            // Example: {"Status":"error"} marks a failure with failure still null;
                            // {} has no Status, throws, and ends in the catch with the JSON error
                            // text.
                            failed = !new JSONObject(response).get("Status").toString().equals("success");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            failed = true;
                            failure = context.getResources().getString(R.string.json_error_text);
                        }
                    }
                    if (failed && isViewActive()) {
                        view.onCancelFailed(failure);
                    }
                },
                error -> {
                    // Unlike a failed poll, an expired session during an abort does not call
                    // stopPolling.
                    if (error instanceof AuthFailureError) {
                        ((NavigationActivity) context).showSessionExpired();
                    } else {
                        if (isViewActive()) {
                            // A network failure reaches the view with the server-error text, and
                            // only while the view is active.
                            view.onCancelFailed(context.getResources().getString(R.string.server_error_title));
                        }
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Cookie",
                        "ASP_COOKIE=" + getAccessToken());
                return headers;
            }
        };
        request.setRetryPolicy(
                new DefaultRetryPolicy(context.getResources().getInteger(R.integer.default_timeout),
                        0,
                        0.0F)
        );
        RequestManager.instance.enqueue(context, request);
    }
}
