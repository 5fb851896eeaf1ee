// Stand-in for Google Play services maps (com.google.android.gms.maps.model.BitmapDescriptor): a marker image.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** Stand-in only (not in the real API): the image, read by the MapView stand-in to draw it. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
