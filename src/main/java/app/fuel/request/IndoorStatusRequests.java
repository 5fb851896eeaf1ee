/*
 * Serves the indoor payment screen. getIndoorStatus sends one poll by match code and
 * abortTransaction sends one abort, and both build their request in enqueue. enqueue adds the
 * access-token cookie, a timeout from the given resource and no retries. Only the poll's answer is
 * used, and only while the screen is active. Errors other than an expired session are dropped for
 * both calls.
 */
package app.fuel.request;

import android.content.Context;

import com.zenvoto.mobile_terminal.activities.NavigationActivity;
import com.zenvoto.mobile_terminal.activities.payment.qrcode.PaymentStatusListener;
import com.mtbwahr.mtbtankapp.R;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.zenvoto.mobile_terminal.utils.ApiConfig;
import com.zenvoto.mobile_terminal.utils.Prefs;
import app.fuel.core.util.net.RequestManager;

import java.util.HashMap;
import java.util.Map;

/*
* Network class polling the status of an indoor transaction by its match code, and aborting it
* */
public class IndoorStatusRequests {

    /**
     * Used without a null check anywhere, so it must not be null.
     */
    private PaymentStatusListener view;
    private Context context;

    public IndoorStatusRequests(PaymentStatusListener view, Context context) {
        this.view = view;
        this.context = context;
    }

    private String getAccessToken() {
        return Prefs.getString(context, "access_token");
    }

    //Request for the API - GetIndoorStatus. The raw answer ({"Status", "Code", "RequestMileage"}) goes to the
    //view; a failed poll is left to the next one.
    //RequestManager.instance.enqueue - 1x
    public void getIndoorStatus(String matchCode) {
        // The match code goes into the query exactly as given, with no encoding.
        String url = ApiConfig.BASE_URL + "/api/controllers/filling/GetIndoorStatus?TransactionMatchCode="
                + matchCode;
        enqueue(Request.Method.GET, url, R.integer.polling_timeout,
                response -> {
                    if (view.isScreenActive()) {
                        view.onStatusReceived(response);
                    }
                });
    }

    //Request for the API - AbortTransaction. The screens leave at once, so the answer is not used.
    //RequestManager.instance.enqueue - 1x
    public void abortTransaction() {
        String url = ApiConfig.BASE_URL + "/api/controllers/filling/AbortTransaction";
        // The empty listener satisfies Volley's constructor; nothing is done with the answer.
        enqueue(Request.Method.POST, url, R.integer.default_timeout, response -> {});
    }

    /**
     * timeoutResId is an integer resource id read for each request; example:
     * R.integer.polling_timeout for polls, default_timeout for the abort.
     */
    private void enqueue(int method, String url, int timeoutResId, Response.Listener<String> listener) {
        StringRequest request = new StringRequest(method, url, listener,
                error -> {
                    if (error instanceof AuthFailureError) {
                        // Runs for an expired session on the abort too, not only on polls, and
                        // then opens the session-expired screen on the context, which must be a
                        // NavigationActivity.
                        view.stopPolling();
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
        request.setRetryPolicy(
                new DefaultRetryPolicy(context.getResources().getInteger(timeoutResId),
                        0,
                        0.0F)
        );
        RequestManager.instance.enqueue(context, request);
    }
}
