/*
 * Fetches station lists and station matches from the server for a listener that reports whether it
 * is still active. Each public method builds its URL from ApiConfig.BASE_URL and passes it to
 * enqueue with a success lambda and an error Runnable, then returns at once. Results arrive later
 * through onStationsLoaded, onNearStationsLoaded or onStationMatched. The listener is checked
 * before sending and again before each callback, so one that went inactive while the request ran
 * gets nothing. enqueue adds the access-token cookie, a single-try timeout and the session-expired
 * path that all three calls share.
 */
package app.fuel.request;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.zenvoto.mobile_terminal.activities.NavigationActivity;
import com.zenvoto.mobile_terminal.activities.fragments.stations.StationsRequestListener;
import com.mtbwahr.mtbtankapp.R;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.zenvoto.mobile_terminal.utils.ApiConfig;
import com.zenvoto.mobile_terminal.utils.Prefs;
import app.fuel.core.util.net.RequestManager;
import app.model.response.Station;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/*
* Network class for the station list, the stations near the user and the PPOI match of a station
* */
public class StationRequester {

    private StationsRequestListener view;
    /**
     * The auth-failure path in enqueue casts this to NavigationActivity; it also supplies the
     * stored token and the timeout resource.
     */
    private Context context;

    public StationRequester(StationsRequestListener view, FragmentActivity context) {
        this.view = view;
        this.context = context;
    }

    /**
     * Read each time headers are built, so a token saved after construction is still sent.
     */
    private String getAccessToken() {
        return Prefs.getString(context, "access_token");
    }

    //Request for the API - GetStations
    //RequestManager.instance.enqueue - 1x
    public void loadStations() {
        if (view.isActive()) {
            String url = ApiConfig.BASE_URL + "/api/controllers/station/GetStations";
            // A GET with null params sends no form body. A failure delivers null to the same
            // callback that gets the list, and an unreadable body also arrives there as null
            // through parseStations.
            enqueue(Request.Method.GET, url, null, response -> {
                if (view.isActive()) {
                    view.onStationsLoaded(parseStations(response));
                }
            }, () -> view.onStationsLoaded(null));
        }
    }

    //Request for the API - GetNearStations. A single station with the id "null" means none is near.
    //RequestManager.instance.enqueue - 1x
    public void loadStationsNear(double latitude, double longitude) {
        if (view.isActive()) {
            // Coordinates are appended with Java's default double formatting, e.g. 52.52 and
            // 13.405 give ?latitude=52.52&longitude=13.405.
            String url = ApiConfig.BASE_URL + "/api/controllers/station/GetNearStations?latitude="
                    + latitude + "&longitude=" + longitude;
            enqueue(Request.Method.GET, url, null, response -> {
                if (view.isActive()) {
                    view.onNearStationsLoaded(parseStations(response));
                }
            }, () -> view.onNearStationsLoaded(null));
        }
    }

    //Request for the API - MatchStation. Null codes mean the station has no PPOI match.
    //RequestManager.instance.enqueue - 1x
    public void matchStation(final Station station) {
        if (view.isActive()) {
            // Sent as form fields through the getParams override in enqueue.
            Map<String, String> params = new HashMap<>();
            params.put("StationGuid", station.getGuid());
            params.put("PpoiId", station.getPpoiId());
            String url = ApiConfig.BASE_URL + "/api/controllers/station/MatchStation";
            enqueue(Request.Method.POST, url, params, response -> {
                String matchCode = null;
                String ppoiCode = null;
                try {
                    JSONObject json = new JSONObject(response);
                    // Both keys must be present and non-null; if either is missing or null, both
                    // codes stay null, and a body that is not JSON also leaves both null.
                    if (!json.isNull("MatchCode") && !json.isNull("PpoiCode")) {
                        matchCode = json.getString("MatchCode");
                        ppoiCode = json.getString("PpoiCode");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (view.isActive()) {
                    view.onStationMatched(station, matchCode, ppoiCode);
                }
            }, () -> view.onStationMatched(station, null, null));
        }
    }

    /** The stations of a JSON array, or null for an empty or unreadable answer. */
    private ArrayList<Station> parseStations(String response) {
        try {
            // The anonymous TypeToken subclass keeps the generic ArrayList<Station> type that Gson
            // needs to build Station objects instead of plain maps.
            return new Gson().fromJson(response, new TypeToken<ArrayList<Station>>() { }.getType());
        } catch (JsonParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Shared by all three requests: the listener gets the raw body as a String, and onError runs
     * only for non-auth failures and only while the view is active.
     */
    private void enqueue(int method, String url, final Map<String, String> params,
                         Response.Listener<String> listener, final Runnable onError) {
        StringRequest request = new StringRequest(method, url, listener,
                error -> {
                    // An AuthFailureError skips onError and opens the activity's session-expired
                    // prompt instead, so the listener is not told about that failure.
                    if (error instanceof AuthFailureError) {
                        ((NavigationActivity) context).showSessionExpired();
                    } else {
                        if (view.isActive()) {
                            onError.run();
                        }
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                // A new map on every call; the cookie carries the stored access token under the
                // ASP_COOKIE name.
                Map<String, String> headers = new HashMap<>();
                headers.put("Cookie",
                        "ASP_COOKIE=" + getAccessToken());
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                // Volley sends these as a form-encoded body for POST; null, as the GET calls pass,
                // means no body.
                return params;
            }
        };
        // The timeout comes from the default_timeout integer resource; zero retries and a zero
        // backoff multiplier mean one attempt only, after which the error listener runs.
        request.setRetryPolicy(
                new DefaultRetryPolicy(context.getResources().getInteger(R.integer.default_timeout),
                        0,
                        0.0F)
        );
        RequestManager.instance.enqueue(context, request);
    }
}
