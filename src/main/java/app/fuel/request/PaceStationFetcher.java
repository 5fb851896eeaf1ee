/*
 * Fetches one station by id from the PACE points-of-interest API and passes the parsed Station to
 * a StationView. fetchStation sends a GET with the stored device id as a Device-ID header, logs
 * the raw reply, parses it with StationParser and calls onStationFetched. Failures other than
 * authorization are only logged.
 */
package app.fuel.request;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.zenvoto.mobile_terminal.activities.NavigationActivity;
import com.zenvoto.mobile_terminal.activities.fragments.stations.StationListView;
import com.zenvoto.mobile_terminal.activities.fragments.stationdetail.StationView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.zenvoto.mobile_terminal.utils.ApiConfig;
import com.zenvoto.mobile_terminal.utils.Prefs;
import app.fuel.core.util.StationParser;
import app.fuel.core.util.net.RequestManager;
import app.model.response.Station;

import java.util.HashMap;
import java.util.Map;

/*
* Class for fetching Pace stations
* */
public class PaceStationFetcher {

    private Context context;
    /**
     * Set only by the StationView constructor.
     */
    private StationView stationView;


    public PaceStationFetcher(StationView stationView, Context context) {
        this.stationView = stationView;
        this.context = context;

    }

    /**
     * The list view argument is not stored; only the context is kept.
     */
    public PaceStationFetcher(StationListView stationView, Context context) {
        this.context = context;

    }


    /**
     * Called when headers are built, so the header carries the id stored at send time.
     */
    private String getDeviceId() {
        return Prefs.getString(context, "device_id_key");
    }


    /**
     * The station id is appended to the path as given, without encoding. A fetcher built for the
     * list has no station view and fetches nothing. The handlers check context and stationView for
     * null but, unlike this guard, do not check isActive.
     */
    public void fetchStation(String stationId) {
        if(stationView != null && stationView.isActive()){
            // Example: id "abc" gives PACE_URL + "/poi/beta/gas-stations/abc".
            String url = ApiConfig.PACE_URL + "/poi/beta/gas-stations/" + stationId;
            StringRequest request = new StringRequest(Request.Method.GET, url,
                    response -> {
                        if (context != null && stationView != null) {
                            if (response != null) {
                                Log.d("PACE", "doGetAllPaceStationsRequest: " + response);
                                // StationParser turns the raw JSON into a Station using the
                                // context, and onStationFetched receives whatever it returns.
                                Station station = StationParser.parse(context, response);
                                stationView.onStationFetched(station);
                            } else {
                                Log.d("PACE", "doGetAllPaceStationsRequest: response is null");
                            }
                        }
                    },
                    error -> {
                        if (context != null && stationView != null) {
                            // A 401 or 403 reply casts context to NavigationActivity, which it
                            // must be here, and shows the session-expired screen.
                            if (error instanceof AuthFailureError) {
                                ((NavigationActivity) context).showSessionExpired();
                            } else {
                                // Other errors are only logged; the view gets no callback for
                                // them.
                                Log.d("PACE", "doGetAllPaceStationsRequest: Error occured");
                            }
                        }
                    }) {


                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Device-ID", getDeviceId());
                    return headers;
                }

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    if (!TextUtils.isEmpty("YOUR_MOBILE_APPLICATION_ID")) {
                        params.put("MobileApplicationId", "YOUR_MOBILE_APPLICATION_ID");
                    }
                    params.put("Device-ID", getDeviceId());
                    return params;
                }
            };

            // No retry policy is set here, so Volley's default policy applies, unlike the other
            // requests in this package.
            RequestManager.instance.enqueue(context, request);
        }


    }
}
