/*
 * Checks an entered mileage against the fuel card with one POST and reports to the MileageView.
 * Success calls onMileageEntered with the same mileage, and every other outcome calls
 * showTransactionError. Nothing is sent when the screen is already inactive. Each answer is
 * checked against isScreenActive again before the view is touched, since the screen may have gone
 * while the request ran. An expired session instead opens the session-expired screen.
 */
package app.fuel.request;

import android.content.Context;

import com.zenvoto.mobile_terminal.activities.NavigationActivity;
import com.zenvoto.mobile_terminal.activities.refuelling.mileage.MileageView;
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
* Network class checking the entered mileage against the fuel card
* */
public class MileageCardAuthorizer {

    private MileageView view;
    private Context context;

    public MileageCardAuthorizer(MileageView view, Context context) {
        this.view = view;
        this.context = context;
    }

    private String getAccessToken() {
        return Prefs.getString(context, "access_token");
    }

    //Request for the API - AuthorizeMileage
    //RequestManager.instance.enqueue - 1x
    public void authorize(final int mileage) {
        // When the screen is inactive no request is made, so no callback follows either.
        if (view.isScreenActive()) {
            String url = ApiConfig.BASE_URL + "/api/controllers/filling/AuthorizeMileage";
            StringRequest request = new StringRequest(Request.Method.POST, url,
                    response -> {
                        if (response.equals("")) {
                            if (view.isScreenActive()) {
                                // A true flag marks a ready message; false, used below, marks the
                                // raw answer whose Code the screen reads.
                                view.showTransactionError(context.getResources()
                                        .getString(R.string.empty_response_message), true);
                            }
                        } else {
                            try {
                                JSONObject json = new JSONObject(response);
                                // Parsing happens before the activity check, so a malformed answer
                                // always reaches the catch; example: {} lacks Status and, if the
                                // screen is active, shows json_error_text.
                                String status = json.get("Status").toString();
                                if (view.isScreenActive()) {
                                    if (status.equals("success")) {
                                        // Passes back the mileage captured when the request was
                                        // made.
                                        view.onMileageEntered(mileage);
                                    } else {
                                        // The raw answer goes on with false; the screen reads its Code.
                                        view.showTransactionError(response, false);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (view.isScreenActive()) {
                                    view.showTransactionError(context.getResources()
                                            .getString(R.string.json_error_text), true);
                                }
                            }
                        }
                    },
                    error -> {
                        // No activity check here: the session-expired screen opens even when the
                        // mileage screen has gone, which requires context to be a
                        // NavigationActivity.
                        if (error instanceof AuthFailureError) {
                            ((NavigationActivity) context).showSessionExpired();
                        } else {
                            if (view.isScreenActive()) {
                                view.showTransactionError(context.getResources()
                                        .getString(R.string.server_error_title), true);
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

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    // Example: a mileage of 12345 is sent as the form field Mileage=12345.
                    params.put("Mileage", String.valueOf(mileage));
                    return params;
                }
            };
            // Timeout from the default_timeout resource and no retries: one check per call.
            request.setRetryPolicy(
                    new DefaultRetryPolicy(context.getResources().getInteger(R.integer.default_timeout),
                            0,
                            0.0F)
            );
            RequestManager.instance.enqueue(context, request);
        }
    }
}
