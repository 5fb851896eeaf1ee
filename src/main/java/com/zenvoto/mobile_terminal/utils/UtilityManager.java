/*
 * Two in-place passes over a station list around sorting. The first drops incomplete entries, and
 * the second moves placeholder and current-location entries to the front.
 */
package com.zenvoto.mobile_terminal.utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.model.response.Station;

/**
 * Helpers around the sorting of the stations list.
 */
public final class UtilityManager {

    private UtilityManager() {
    }

    /** Takes out what the station comparator cannot order: entries without a name or an address. */
    public static void prepareForSort(List<Station> stations) {
        // Works on the given list itself, so that list must be modifiable.
        stations.removeIf(station -> station == null || station.getName() == null || station.getAddress() == null);
    }

    /** After sorting, puts the placeholder and current-location entries back in front, where the screens expect them. */
    public static void applyOrder(Context context, List<Station> stations) {
        List<Station> leading = new ArrayList<>();
        for (Station station : stations) {
            if (station.isPlaceholder() || station.isCurrentLocation()) {
                leading.add(station);
            }
        }
        stations.removeAll(leading);
        // Removing first and then inserting at 0 keeps the moved entries in the order they were
        // found: [A, P, B, L] becomes [P, L, A, B].
        stations.addAll(0, leading);
    }
}
