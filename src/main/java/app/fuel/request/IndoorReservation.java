/*
 * Asks the filling API to reserve an indoor station and reports the result to a
 * StationReservationListener. reserveIndoor posts the station's guid, card acceptor id and name,
 * with the stored access token as a cookie. The response listener writes the IgnorePin and
 * RequestMileage flags into preferences as a side effect, then calls onStationReserved with the
 * transaction match code or onReservationFailed with a message.
 */
package app.fuel.request;

import android.content.Context;

import com.zenvoto.mobile_terminal.activities.NavigationActivity;
import com.zenvoto.mobile_terminal.activities.fragments.stations.StationReservationListener;
import com.mtbwahr.mtbtankapp.R;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.zenvoto.mobile_terminal.utils.ApiConfig;
import com.zenvoto.mobile_terminal.utils.Prefs;
import app.fuel.core.util.net.RequestManager;
import app.model.response.Station;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/*
* Network class for indoor reservation
* */
public class IndoorReservation {

    private StationReservationListener view;
    private Context context;

    public IndoorReservation(StationReservationListener view, Context context) {
        this.view = view;
        this.context = context;
    }

    /**
     * Called when headers are built, so the cookie carries whatever token is stored when Volley
     * sends the request.
     */
    private String getAccessToken() {
        return Prefs.getString(context, "access_token");
    }

    //Save request_mileage flag to sharedpreferences
    private void saveRequestMileage(boolean flag) {
        // Written on every parsed reply, success or not, so a false here replaces a true left by
        // an earlier reservation.
        Prefs.putBoolean(context, "request_mileage", flag);
    }

    //Reserve Indoor
    //RequestManager.instance.enqueue - 1x
    public void reserveIndoor(final Station station) {
        // Nothing is sent while the listener is inactive.
        if (view.isActive()) {


            String url = ApiConfig.BASE_URL + "/api/controllers/filling/ReserveIndoor";
            StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> {
                    // An empty body is reported with the empty-response text and true as second
                    // argument, the same flag used for the JSON and network failures below; only a
                    // server failure status passes false.
                    if (response.equals("")) {
                        if (view.isActive()) {

                            view.onReservationFailed(context.getResources()
                                .getString(R.string.empty_response_message), true);
                        }
                    } else {
                        try {
                            boolean requestMileageFlag = false;
                            boolean isInError = false;
                            JSONObject json = new JSONObject(response);
                            // Status may be any JSON type; toString turns it into text, and only
                            // the exact lower-case "success" counts as reserved. A missing Status
                            // key throws into the catch.
                            String status = json.get("Status").toString();
                            if(json.has("IgnorePin")) {
                                Prefs.putBoolean(context,
                                    "ignore_pin_flag",
                                    json.getBoolean("IgnorePin"));
                            }

                            // Read before the status is checked, so a reply without
                            // TransactionMatchCode ends in the JSON error path even when Status
                            // reports a failure with a Code.
                            String matchCode = json.getString("TransactionMatchCode");
                            // Example: RequestMileage true gives flag true; false or an absent key
                            // gives false.
                            if(json.has("RequestMileage") &&
                                json.getBoolean("RequestMileage")) {
                                requestMileageFlag = true;
                            }

                            saveRequestMileage(requestMileageFlag);



                            if (status.equals("success")) {
                                if (view.isActive()) {
                                    view.onStationReserved(station, matchCode, requestMileageFlag);
                                }

                            } else {
                                if (view.isActive()) {
                                    isInError = false;
                                    // The server's Code value is passed as the message.
                                    view.onReservationFailed(json.getString("Code"), isInError);
                                }

                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (view.isActive()) {

                                view.onReservationFailed(context.getResources()
                                    .getString(R.string.json_error_text), true);
                            }

                        }
                    }
                },
                error -> {
                    // A 401 or 403 reply skips the isActive check and casts context to
                    // NavigationActivity, which it must be here.
                    if (error instanceof AuthFailureError) {
                        ((NavigationActivity) context).showSessionExpired();
                    } else {
                        if (view.isActive()) {
                            view.onReservationFailed(context.getResources()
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
                    params.put("StationGuid", station.getGuid());
                    params.put("CardAcceptorID", station.getCardAcceptorId());
                    params.put("StationName", station.getName());
                    return params;
                }
            };
            request.setRetryPolicy(
                    new DefaultRetryPolicy(context.getResources().getInteger(R.integer.default_timeout),
                            0,
                            0.0F)
            );

            // Queued through the shared RequestManager rather than a new queue.
            RequestManager.instance.enqueue(context, request);
        }
    }
}
