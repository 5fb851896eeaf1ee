// Stand-in for Google Play services maps (com.google.android.gms.maps.GoogleMap): the map of a MapView; keeps the camera
// and the markers, which the MapView draws with a plain linear projection.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    private final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    final List<Marker> markers = new ArrayList<>();
    private LatLng target = new LatLng(0, 0);
    private float zoom = MIN_ZOOM;
    private int paddingLeft, paddingTop, paddingRight, paddingBottom;
    private OnCameraIdleListener cameraIdleListener;
    private OnMarkerClickListener markerClickListener;

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        /** true when the click is consumed; false lets the map centre on the marker. */
        boolean onMarkerClick(Marker marker);
    }

    GoogleMap(MapView view) {
        this.view = view;
    }

    public void clear() {
        markers.clear();
        view.invalidate();
    }

    /** The stand-in draws no location layer. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
        view.invalidate();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers, view);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        int width = update.width >= 0 ? update.width : view.getWidth();
        int height = update.height >= 0 ? update.height : view.getHeight();
        if (width == 0 || height == 0) {
            throw new IllegalStateException("The map view has no size yet, so the bounds cannot be fitted; move the camera after layout.");
        }
        LatLngBounds bounds = update.bounds;
        double latSpan = bounds.northeast.latitude - bounds.southwest.latitude;
        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        // Latitude is treated as linear in pixels here, unlike the real map's Mercator projection,
        // so fits far from the equator come out different.
        double degreesPerPixel = Math.max(lngSpan / Math.max(1, width - 2 * update.padding),
                latSpan / Math.max(1, height - 2 * update.padding));
        float fitted = degreesPerPixel > 0
                ? (float) (Math.log(360 / (256 * degreesPerPixel * density())) / Math.log(2)) : MAX_ZOOM;
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, fitted));
        target = bounds.getCenter();
        cameraMoved();
    }

    public CameraPosition getCameraPosition() {
        return CameraPosition.fromLatLngZoom(target, zoom);
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /** A click on a marker: the listener first; if it does not consume it, the camera centres on the marker. */
    boolean performMarkerClick(Marker marker) {
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
            return true;
        }
        // No info window opens here; the real map also shows the marker's info window when the
        // listener does not consume the click.
        target = marker.getPosition();
        cameraMoved();
        return false;
    }

    /** Screen position of a point in the view: x and y pixels from the view's top left. */
    float[] toScreen(LatLng point) {
        double degreesPerPixel = 360 / (256 * Math.pow(2, zoom) * density());
        float centerX = (paddingLeft + view.getWidth() - paddingRight) / 2f;
        float centerY = (paddingTop + view.getHeight() - paddingBottom) / 2f;
        return new float[]{
                centerX + (float) ((point.longitude - target.longitude) / degreesPerPixel),
                centerY - (float) ((point.latitude - target.latitude) / degreesPerPixel)};
    }

    private float density() {
        return view.getResources().getDisplayMetrics().density;
    }

    private void cameraMoved() {
        view.invalidate();
        // Like the real map, the idle callback comes after the move, on the main thread.
        handler.post(() -> {
            if (cameraIdleListener != null) {
                cameraIdleListener.onCameraIdle();
            }
        });
    }
}
