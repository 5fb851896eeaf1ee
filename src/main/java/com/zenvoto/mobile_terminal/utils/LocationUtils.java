/*
 * A single pass over the station list that measures each real station's distance from the given
 * position with Location.distanceBetween.
 */
package com.zenvoto.mobile_terminal.utils;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

import app.model.response.Station;

/**
 * Distances between the user and the stations.
 */
public final class LocationUtils {
    /** A station this close to a position counts as near it. */
    public static final float NEARBY_DISTANCE_METERS = 1000f;

    private LocationUtils() {
    }

    /** The real stations (no placeholder or current-location entry) within NEARBY_DISTANCE_METERS of the position. */
    public static List<Station> findNearbyStations(double latitude, double longitude, ArrayList<Station> stations) {
        List<Station> nearby = new ArrayList<>();
        // One result slot is reused for every station; distanceBetween writes the metres into
        // index 0.
        float[] distance = new float[1];
        for (Station station : stations) {
            // Skipped before any distance is computed.
            if (station.isPlaceholder() || station.isCurrentLocation()) {
                continue;
            }
            Location.distanceBetween(latitude, longitude, station.getLatitude(), station.getLongitude(), distance);
            // The limit is inclusive: stations 800 m and 1000 m away count, and one 1200 m away
            // does not.
            if (distance[0] <= NEARBY_DISTANCE_METERS) {
                nearby.add(station);
            }
        }
        return nearby;
    }
}
