// Stand-in for Google Play services location (com.google.android.gms.location.FusedLocationProviderApi): hands on to
// Android's LocationManager (GPS for high accuracy, and the network provider when there is one).
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

/**
 * This is a class in the stub, whereas the real FusedLocationProviderApi is an interface.
 */
public class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> registered = new HashMap<>();

    FusedLocationProviderApi() {
    }

    /**
     * Fixes go to the listener on the main thread. The status is a success when at least one provider is enabled and
     * could be registered, a failure otherwise (for example without the location permission).
     */
    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
            LocationListener listener) {
        LocationManager manager = locationManager(client);
        removeLocationUpdates(client, listener);
        android.location.LocationListener forwarder = listener::onLocationChanged;
        Status status;
        try {
            boolean registeredOne = false;
            // Only GPS and the network provider are used, so every priority other than high
            // accuracy, no-power included, asks the network provider for active fixes.
            String[] providers = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                    ? new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}
                    : new String[]{LocationManager.NETWORK_PROVIDER};
            for (String provider : providers) {
                if (manager.getAllProviders().contains(provider) && manager.isProviderEnabled(provider)) {
                    manager.requestLocationUpdates(provider, request.interval, 0f, forwarder,
                            Looper.getMainLooper());
                    registeredOne = true;
                }
            }
            if (registeredOne) {
                registered.put(listener, forwarder);
                status = Status.RESULT_SUCCESS;
            } else {
                status = new Status(CommonStatusCodes.ERROR, "no location provider is enabled");
            }
        } catch (SecurityException e) {
            manager.removeUpdates(forwarder);
            status = new Status(CommonStatusCodes.ERROR, e.getMessage());
        }
        final Status result = status;
        return new PendingResult<Status>() {
            @Override
            public void setResultCallback(ResultCallback<? super Status> callback) {
                new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
            }
        };
    }

    /**
     * Returns nothing here, whereas the real method returns a PendingResult<Status>.
     */
    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        LocationManager manager = locationManager(client);
        android.location.LocationListener forwarder = registered.remove(listener);
        if (forwarder != null) {
            manager.removeUpdates(forwarder);
        }
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("Location asked for before the client finished connecting.");
        }
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
