// Stand-in for Google Play services location (com.google.android.gms.location.LocationRequest): how often and how exact
// the fixes should be.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    int priority = 102;
    long interval = 3600000L;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        // Any int is kept here, while the real request rejects an unknown priority with
        // IllegalArgumentException.
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    /** LocationManager never delivers faster than the interval asked for, so there is no faster rate to cap. */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }
}
