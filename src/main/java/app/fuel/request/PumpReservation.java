/*
 * Handles two pump-screen requests for a PumpSelectContract view: reserving a pump with a
 * pre-authorized amount, and toggling a station's favorite status. Both post form parameters with
 * the stored access token as a cookie, make one attempt with the default timeout and go through
 * the shared RequestManager queue. A reservation reply first stores the IgnorePin and
 * RequestMileage flags in preferences. It then starts an extra payment step, confirms the pump or
 * reports failure. Each callback checks isActive again, because the reply is delivered after the
 * request completes.
 */
package app.fuel.request;

import android.content.Context;

import com.zenvoto.mobile_terminal.activities.NavigationActivity;
import com.zenvoto.mobile_terminal.activities.pumpselect.PumpSelectContract;
import com.mtbwahr.mtbtankapp.R;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.zenvoto.mobile_terminal.utils.ApiConfig;
import com.zenvoto.mobile_terminal.utils.Prefs;
import app.fuel.core.util.net.RequestManager;
import app.model.response.Pump;
import app.model.response.Station;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/*
* Network class for pump reservation request
* */
public class PumpReservation {

    private PumpSelectContract view;
    private Context context;

    public PumpReservation(PumpSelectContract view, Context context) {
        this.view = view;
        this.context = context;
    }

    /**
     * Called when headers are built, so the cookie carries the token stored at send time.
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

    //Reserve Pump
    //RequestManager.instance.enqueue - 1x
    public void reservePump(final Station station, final int preAuthAmount, final Pump pump) {
        // Nothing is sent while the view is inactive.
        if (view.isActive()) {
            String url = ApiConfig.BASE_URL + "/api/controllers/filling/ReservePump";
            StringRequest request = new StringRequest(Request.Method.POST, url,
                    response -> {
                        // An empty body gives the empty-response text with true. JSON and network
                        // failures also pass true with their resource texts, while a server
                        // failure status passes false with the raw reply.
                        if (response.equals("")) {
                            if (view.isActive()) {
                                view.onReservationResult(context.getResources()
                                        .getString(R.string.empty_response_message), true);
                            }
                        } else {
                            try {
                                boolean requestMileageFlag = false;
                                JSONObject json = new JSONObject(response);
                                // Status of any JSON type is turned into text, and only "success"
                                // proceeds. A missing key throws into the catch.
                                String status = json.get("Status").toString();
                                // Stored before the status is checked, so a failed reservation
                                // still updates ignore_pin_flag.
                                if(json.has("IgnorePin")) {
                                    Prefs.putBoolean(context,
                                            "ignore_pin_flag",
                                            json.getBoolean("IgnorePin"));
                                }
                                if(json.has("RequestMileage") && json.getBoolean("RequestMileage")) {
                                    requestMileageFlag = true;
                                }

                                saveRequestMileage(requestMileageFlag);
                                if (status.equals("success")) {
                                    if (view.isActive()) {
                                        // A token and redirect URL mean an additional payment step is needed
                                        if(json.has("RedirectUrl") &&
                                            !json.isNull("RedirectUrl") &&
                                            json.has("Token") &&
                                            !json.isNull("Token")) {
                                            // Reached only when both keys exist and neither is
                                            // JSON null; a missing or null value sends the flow to
                                            // onPumpSelected instead.
                                            view.onSaferPayRequired(station, pump,
                                                json.getString("Token"), json.getString("RedirectUrl"));
                                        } else {
                                            view.onPumpSelected(station, pump, requestMileageFlag);
                                        }


                                    }
                                } else {
                                    if (view.isActive()) {
                                        // The whole reply text goes to the view, not a single
                                        // field.
                                        view.onReservationResult(response, false);
                                    }
                                }



                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (view.isActive()) {
                                    view.onReservationResult(context.getResources()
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
                                view.onReservationResult(context.getResources()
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
                    // Example: pump number 3 and preAuthAmount 50 are sent as "3" and "50".
                    params.put("pumpNumber", String.valueOf(pump.getNumber()));
                    params.put("workstationID", pump.getWorkstationId());
                    params.put("cardAcceptorID", station.getCardAcceptorId());
                    params.put("StationName", station.getName());
                    params.put("PreAuthAmount", String.valueOf(preAuthAmount));
                    params.put("CeWpPOIID", station.getCeWpPoiId());
                    params.put("CeWProviderId", station.getCeWProviderId());
                    return params;
                }
            };
            request.setRetryPolicy(
                    new DefaultRetryPolicy(context.getResources().getInteger(R.integer.default_timeout),
                            0,
                            0.0F)
            );
            // Queued through the shared RequestManager.
            RequestManager.instance.enqueue(context, request);
        }
    }

    //Change favorite status of station
    //RequestManager.instance.enqueue - 1x
   public void changeFavoriteStatus(final String stationGuid) {
        // Nothing is sent while the view is inactive.
        if (view.isActive()) {
            String url = ApiConfig.BASE_URL + "/api/controllers/station/ChangeStatusFavoriteStation";
            StringRequest request = new StringRequest(Request.Method.POST, url,
                    (String response) -> {
                        if (!response.equals("")) {
                            try {
                                JSONObject json = new JSONObject(response);
                                // Both Success and Message are read before the check, so a reply
                                // missing Message fails into the catch even when Success is true.
                                String success = json.getString("Success");
                                String message = json.getString("Message");
                                if (success.equals("true")) {
                                    if (view.isActive()) {
                                        // On success, only devices with is_mobile_device_key set
                                        // show the message through onFavoriteToggled; the rest
                                        // just re-enable the favorite button.
                                        if (Prefs.getBoolean(context, "is_mobile_device_key")) {
                                            view.onFavoriteToggled(message);
                                        } else {
                                            view.enableFavoriteButton();
                                        }
                                    }
                                } else {
                                    if (view.isActive()) {
                                        // Every other non-auth outcome ends in
                                        // enableFavoriteButton: a refused toggle, bad JSON, an
                                        // empty body or a network error.
                                        view.enableFavoriteButton();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (view.isActive()) {
                                    view.enableFavoriteButton();
                                }
                            }
                        } else {
                            if (view.isActive()) {

                                view.enableFavoriteButton();
                            }
                        }
                    },
                    error -> {
                        // A 401 or 403 reply shows the session-expired screen and does not
                        // re-enable the button.
                        if (error instanceof AuthFailureError) {
                            ((NavigationActivity) context).showSessionExpired();
                        } else {
                            if (view.isActive()) {
                                view.enableFavoriteButton();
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
                    params.put("StationGuid", stationGuid);
                    return params;
                }
            };

            request.setRetryPolicy(
                    new DefaultRetryPolicy(context.getResources().getInteger(R.integer.default_timeout),
                            0,
                            0.0F)
            );
            // Queued through the shared RequestManager with one attempt.
            RequestManager.instance.enqueue(context, request);
        }
    }
}
