/*
 * Wraps a Station as a map cluster item.
 */
package app.model.response;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class MapMarker implements ClusterItem {
    private String title;
    private Station item;
    private LatLng position;
    private String snippet;

    /**
     * The position is built once here from the station's latitude and longitude, so later reads of
     * getPosition return this stored LatLng and do not query the station again.
     */
    public MapMarker(Station item) {
        this.item = item;
        position = new LatLng(item.getLatitude(), item.getLongitude());
    }

    /**
     * Title and snippet are never assigned in this class, so both getters return null.
     */
    @Override
    public LatLng getPosition() {
        return position;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getSnippet() {
        return snippet;
    }

    public Station getItem() {
        return item;
    }
}
