// Stand-in for android-maps-utils (com.google.maps.android.clustering.view.DefaultClusterRenderer): puts a
// ClusterManager's groups on the map, one marker per cluster or one per item, and remembers which marker shows what.
package com.google.maps.android.clustering.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DefaultClusterRenderer<T extends ClusterItem> {
    private final Context context;
    private final GoogleMap map;
    private final Map<Marker, Cluster<T>> clusterMarkers = new HashMap<>();
    private final Map<Marker, T> itemMarkers = new HashMap<>();

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.context = context;
        this.map = map;
    }

    /** Replaces the markers this renderer put on the map by ones for the given clusters. */
    public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
        // Every marker is removed and added again at once, with no animation, while the real
        // renderer works in the background, reuses markers and animates them.
        for (Marker marker : clusterMarkers.keySet()) {
            marker.remove();
        }
        for (Marker marker : itemMarkers.keySet()) {
            marker.remove();
        }
        clusterMarkers.clear();
        itemMarkers.clear();
        for (Cluster<T> cluster : clusters) {
            if (shouldRenderAsCluster(cluster)) {
                MarkerOptions options = new MarkerOptions().position(cluster.getPosition());
                onBeforeClusterRendered(cluster, options);
                clusterMarkers.put(map.addMarker(options), cluster);
            } else {
                for (T item : cluster.getItems()) {
                    MarkerOptions options = new MarkerOptions().position(item.getPosition());
                    onBeforeClusterItemRendered(item, options);
                    itemMarkers.put(map.addMarker(options), item);
                }
            }
        }
    }

    /** The cluster a marker shows, or null. */
    public Cluster<T> getCluster(Marker marker) {
        return clusterMarkers.get(marker);
    }

    /** The item a marker shows, or null. */
    public T getClusterItem(Marker marker) {
        return itemMarkers.get(marker);
    }

    /** The default item marker is the map's default pin. */
    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    /** The default cluster marker: a circle in getColor(size) with the number of items on it. */
    protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {
        float density = context.getResources().getDisplayMetrics().density;
        int size = (int) (40 * density);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(getColor(cluster.getSize()));
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(16 * density);
        paint.setTextAlign(Paint.Align.CENTER);
        // The exact count is drawn here, while the real renderer shows counts above 10 as a bucket
        // such as "10+".
        canvas.drawText(String.valueOf(cluster.getSize()), size / 2f,
                size / 2f - (paint.descent() + paint.ascent()) / 2, paint);
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
    }

    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        // Here any group of two or more shows as a cluster, while the real default needs at least
        // four items.
        return cluster.getSize() > 1;
    }

    /** Colour of a cluster's circle. */
    protected int getColor(int clusterSize) {
        // Every size gets one fixed blue here, while the real renderer shifts the hue with the
        // cluster size.
        return Color.rgb(51, 102, 204);
    }
}
