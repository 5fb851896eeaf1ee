/*
 * Sends credential and guest login requests to the account API and hands either a parsed
 * LoginResponse or an ApiResult describing the failure to a FlowCallback. Each method checks
 * callback.isActive, builds a Volley StringRequest carrying a Basic authorization header from
 * RequestManager plus form parameters, sets a single-attempt retry policy and adds it to a newly
 * created queue. Replies are parsed with Gson first; the raw text is parsed again with org.json
 * for the error text under "login" and for nested station and pump objects. The device id is read
 * from preferences once, when the object is built.
 */
package app.fuel.request;

import android.content.Context;

import com.zenvoto.mobile_terminal.activities.flow.routing.FlowCallback;
import com.mtbwahr.mtbtankapp.R;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.zenvoto.mobile_terminal.utils.ApiConfig;
import com.zenvoto.mobile_terminal.utils.Prefs;
import app.fuel.core.util.net.RequestManager;
import app.fuel.core.model.ApiException;
import app.fuel.core.model.ApiResult;
import app.fuel.core.model.LoginResponse;
import app.model.response.Pump;
import app.model.response.Station;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/*
* Requests for logging in with credentials
* and logging in as guest
* */

public class LoginRequests {

    private Context context;
    private FlowCallback callback;
    /**
     * Captured in the constructor, so a device id stored later is not seen by this instance.
     */
    private String deviceId;

    public LoginRequests(FlowCallback callback, Context context){
        this.context = context;
        this.callback = callback;
        this.deviceId = Prefs.getString(context, "device_id_key");
    }

    /**
     * Guest login sends the device id as both Username and DeviceIMEI. Every outcome, success or
     * failure, is reported through onGuestLoginResult.
     */
    public void loginAsGuest() {
        if(callback.isActive()) {

            // Volley.newRequestQueue creates and starts a new queue on each call.
            RequestQueue requestQueue = Volley.newRequestQueue(context.getApplicationContext());
            Request<String> newRequest = new StringRequest(Request.Method.POST,
                ApiConfig.BASE_URL + "/api/controllers/account/LogInGuest",
                response -> {
                    if(callback.isActive()) {
                        try {
                            // Gson returns null for an empty body; that becomes an ApiException
                            // with the could-not-parse text, reported through the catch.
                            LoginResponse loginResponse = new Gson().fromJson(response, LoginResponse.class);
                            if (loginResponse == null) {
                                throw new ApiException(context.getString(R.string.could_not_parse));
                            }
                            // Only a status of exactly "success" counts. On any other status the
                            // reply's login field becomes the error message; a reply without that
                            // field throws JSONException into the catch instead.
                            if ("success".equals(loginResponse.getStatus())) {
                                callback.onGuestLoginResult(loginResponse, null);
                            } else {

                                JSONObject json = new JSONObject(response);
                                callback.onGuestLoginResult(null, new ApiResult(json,
                                    new ApiException(json.getString("login"))));
                            }
                        } catch (Exception e) {
                            if (callback.isActive()) {
                                callback.onGuestLoginResult(null, new ApiResult(null, e));
                            }
                        }
                    }
                },
                error -> {
                    if(callback.isActive()) {
                        callback.onGuestLoginResult(null, new ApiResult(null, error));
                    }
                }) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization",
                        "Basic " + RequestManager.instance.basicAuth());
                    return headers;
                }
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("Content-Type", "application/json");
                    // The device id stands in as username, and no password is sent.
                    params.put("Username", deviceId);
                    params.put("DeviceIMEI",
                            deviceId);
                    // Guest login always sends IsPSP as true, while login derives it from the
                    // stored payment type.
                    params.put("IsPSP", String.valueOf(true));
                    params.put("GrantType", "password");
                    return params;
                }
            };

            newRequest.setRetryPolicy(
                new DefaultRetryPolicy(context.getResources().getInteger(R.integer.default_timeout),
                    0,
                    0.0F)
            );
            // Add the request to the RequestQueue.
            requestQueue.add(newRequest);
        }
    }

    /**
     * Every outcome is reported through onLoginResult. tryAgainLogin is sent as "true" or
     * "false".
     */
    public void login(final String username, final String password, final boolean tryAgainLogin) {
        if(callback.isActive()) {

            RequestQueue requestQueue = Volley.newRequestQueue(context.getApplicationContext());
            Request<String> newRequest = new StringRequest(Request.Method.POST,
                ApiConfig.BASE_URL + "/api/controllers/account/login",
                response -> {
                    if(callback.isActive()) {
                        try {
                            LoginResponse loginResponse = new Gson().fromJson(response, LoginResponse.class);
                            if (loginResponse == null) {
                                throw new ApiException(context.getString(R.string.could_not_parse));
                            }
                            // Any non-empty status is taken as a successful login, unlike the
                            // guest path, which needs "success". If getStatus returns null,
                            // isEmpty throws inside the try and the catch reports it.
                            if (!loginResponse.getStatus().isEmpty()) {

                                JSONObject json = new JSONObject(response);

                                // An empty or "null" stored value is normalized to the text
                                // "null"; any other stored choice is left as is.
                                String deviceNotification = Prefs.getString(context, "device_allow_notifications");
                                if(deviceNotification.isEmpty() || deviceNotification.equals("null")) {
                                    Prefs.putString(context, "device_allow_notifications", "null");
                                }

                                // getString returns a nested object as its JSON text and JSON null
                                // as the text "null", so this skips absent, null and empty values
                                // before Gson builds a Station from the text. Example:
                                // "station":null leaves the station unset, while "station":{...}
                                // is parsed and attached.
                                if(json.has("station") &&
                                        !json.getString("station").equals("null") &&
                                        !json.getString("station").equals("")) {
                                    loginResponse.setStation(new Gson().fromJson(json.getString("station"), Station.class));

                                }

                                if(json.has("pump") &&
                                        !json.getString("pump").equals("null") &&
                                        !json.getString("pump").equals("")) {
                                    // Same rule as for station, building a Pump.
                                    loginResponse.setPump(new Gson().fromJson(json.getString("pump"), Pump.class));

                                }


                                callback.onLoginResult(loginResponse, null);
                            } else {

                                // The failure branch reads the login field the same way as the
                                // guest path.
                                JSONObject json = new JSONObject(response);
                                callback.onLoginResult(null, new ApiResult(json,
                                    new ApiException(json.getString("login"))));


                            }
                        } catch (Exception e) {
                            // Missing keys, JSON errors and Gson syntax errors all end here as an
                            // ApiResult with no JSON.
                            callback.onLoginResult(null, new ApiResult(null, e));
                        }

                    }
                },
                error -> {
                    if(callback.isActive()) {
                        callback.onLoginResult(null, new ApiResult(null, error));
                    }
                }) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization",
                        "Basic " + RequestManager.instance.basicAuth());
                    return headers;
                }



                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("Content-Type", "application/json");
                    params.put("Username", username);
                    params.put("Password", password);
                    params.put("MobileApplicationId", "YOUR_MOBILE_APPLICATION_ID");
                    params.put("DeviceIMEI",
                            deviceId);
                    params.put("TryAgainLogin", String.valueOf(tryAgainLogin));
                    // Example: a stored payment type of OTHER_PAYMENT sends "true", any other
                    // value "false"; unlike registration, the key is always present.
                    params.put("IsPSP", String.valueOf(Prefs.getString(context, "payment_type_value")
                            .equals(ApiConfig.PaymentType.OTHER_PAYMENT.name())));
                    params.put("GrantType", "password");
                    return params;
                }
            };

            // One attempt with the default timeout; a timeout goes to the error listener as an
            // ApiResult.
            newRequest.setRetryPolicy(
                new DefaultRetryPolicy(context.getResources().getInteger(R.integer.default_timeout),
                    0,
                    0.0F)
            );
            // Add the request to the RequestQueue.
            requestQueue.add(newRequest);
        }
    }
}
