// Stand-in for Google Play services maps (com.google.android.gms.maps.CameraUpdateFactory): makes camera moves.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Only bounds fits are made here; the real factory also makes zoom, scroll and position updates.
 */
public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    /** Fits the bounds in the map view, padding pixels in from each edge. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(bounds, -1, -1, padding);
    }

    /** Fits the bounds in a width x height area, padding pixels in from each edge. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate(bounds, width, height, padding);
    }
}
