// Stand-in for Google Play services maps (com.google.android.gms.maps.CameraUpdate): a camera move, applied by GoogleMap.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Only bounds fits exist here; real camera updates also zoom, scroll and move to positions.
 */
public final class CameraUpdate {
    final LatLngBounds bounds;
    /** Size of the area the bounds are fitted in; -1 means the map view's own size. */
    final int width;
    final int height;
    final int padding;

    CameraUpdate(LatLngBounds bounds, int width, int height, int padding) {
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }
}
