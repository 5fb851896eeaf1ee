/*
 * Filters a copied station list against saved preferences and posts the result to the main thread.
 * Callers set the stations and the reason, then call execute, which runs the loop on the calling
 * thread. matches reads every preference again for each station and applies the checks in turn,
 * returning false at the first that fails. hasProduct walks pumps and nozzles for the fuel check.
 */
package app.stationfilter;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zenvoto.mobile_terminal.activities.fragments.stations.StationsFilterListener;
import com.zenvoto.mobile_terminal.utils.Prefs;

import java.util.ArrayList;

import app.model.response.Pump;
import app.model.response.PumpNozzle;
import app.model.response.Station;

/**
 * Applies the filters saved by the filter screen to a stations list and hands the result to the listener on
 * the main thread, with the reason it was given.
 * - filter_search_method "user_loc_stations_search": only stations within radius_search_value km of
 *   user_latitude/user_longitude (when both are saved).
 * - fuel_type_search_value (other than empty or "no_selection"): only stations with a nozzle of that product.
 * - charging_stations_active false: no charging stations.
 * - pace_stations true: only PACE stations.
 * Placeholder and current-location entries stay in front while any station is left.
 */
public class FilterStationsTask {
    private final StationsFilterListener listener;
    private final Context context;
    /**
     * Starts empty, so calling execute before setStations posts an empty list.
     */
    private ArrayList<Station> stations = new ArrayList<>();
    private String reason;

    public FilterStationsTask(StationsFilterListener listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    public void setStations(ArrayList<Station> stations) {
        // Copies the list so the caller may change its own list afterwards without affecting the
        // filter.
        this.stations = new ArrayList<>(stations);
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void execute() {
        ArrayList<Station> leading = new ArrayList<>();
        ArrayList<Station> filtered = new ArrayList<>();
        for (Station station : stations) {
            // These entries bypass matches entirely, whatever the filters say.
            if (station.isPlaceholder() || station.isCurrentLocation()) {
                leading.add(station);
            } else if (matches(station)) {
                filtered.add(station);
            }
        }
        // If no real station matches, the leading entries are dropped too and the listener gets an
        // empty list; otherwise they go in front in their original order.
        if (!filtered.isEmpty()) {
            filtered.addAll(0, leading);
        }
        // execute may run on any thread; only the listener call is moved to the main looper.
        new Handler(Looper.getMainLooper()).post(() -> listener.onStationsFiltered(filtered, reason));
    }

    private boolean matches(Station station) {
        String userLat = Prefs.getString(context, "user_latitude"), userLong = Prefs.getString(context, "user_longitude");
        if ("user_loc_stations_search".equals(Prefs.getString(context, "filter_search_method"))
                && !TextUtils.isEmpty(userLat) && !TextUtils.isEmpty(userLong)) {
            float[] distance = new float[1];
            Location.distanceBetween(Double.parseDouble(userLat), Double.parseDouble(userLong),
                    station.getLatitude(), station.getLongitude(), distance);
            // distanceBetween writes meters into distance[0] while the saved radius is in km: with
            // radius 5 the limit is 5000 m, so a station 5200 m away is dropped and one exactly
            // 5000 m away is kept.
            if (distance[0] > Prefs.getInt(context, "radius_search_value") * 1000f) {
                return false;
            }
        }

        String fuelType = Prefs.getString(context, "fuel_type_search_value");
        // While a fuel type is chosen, a station with no matching nozzle, including one with null
        // pumps, is dropped.
        if (!fuelType.isEmpty() && !fuelType.equals("no_selection") && !hasProduct(station, fuelType)) {
            return false;
        }

        if (!Prefs.getBoolean(context, "charging_stations_active") && "ChargingStation".equals(station.getType())) {
            return false;
        }

        // With pace_stations false every remaining station passes; with it true only a stationType
        // of "PaceStation" passes.
        return !Prefs.getBoolean(context, "pace_stations") || "PaceStation".equals(station.getStationType());
    }

    private static boolean hasProduct(Station station, String fuelType) {
        if (station.getPumps() != null) {
            for (Pump pump : station.getPumps()) {
                for (PumpNozzle nozzle : pump.getNozzles()) {
                    // Compares the nozzle's type, not its display name, and stops at the first
                    // match.
                    if (fuelType.equals(nozzle.getType())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
