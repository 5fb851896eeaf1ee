// Stand-in for Google Play services maps (com.google.android.gms.maps.model.Marker): a marker placed on a map.
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.List;

public final class Marker {
    private final LatLng position;
    private final BitmapDescriptor icon;
    private final List<Marker> owner;
    private final View view;

    /** Stand-in only: made by GoogleMap.addMarker; owner is the map's marker list, view the MapView that draws it. */
    public Marker(MarkerOptions options, List<Marker> owner, View view) {
        this.position = options.getPosition();
        this.icon = options.getIcon();
        this.owner = owner;
        this.view = view;
    }

    public LatLng getPosition() {
        return position;
    }

    /** Stand-in only (not in the real API): the image, null for the default pin. */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void remove() {
        if (owner.remove(this)) {
            view.invalidate();
        }
    }
}
