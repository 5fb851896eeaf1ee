// Stand-in for Google Play services maps (com.google.android.gms.maps.MapsInitializer): nothing to load here.
package com.google.android.gms.maps;

import android.content.Context;

/**
 * Returns nothing here, while the real initialize returns a status code.
 */
public final class MapsInitializer {
    private MapsInitializer() {
    }

    /** The stand-in map needs no native renderer, so there is nothing to set up. */
    public static void initialize(Context context) {
    }
}
