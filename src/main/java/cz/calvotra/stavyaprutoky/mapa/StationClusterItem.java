package cz.calvotra.stavyaprutoky.mapa;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/**
 * Immutable value for one station. Every field is fixed at construction, and getPosition() and getSnippet() return
 * the position and snippet as given.
 */
public class StationClusterItem implements ClusterItem {

    private final String title;
    private final String snippet;
    private final String stationId;
    private final LatLng position;
    private final BitmapDescriptor icon;

    /**
     * Argument order: snippet comes before icon, and stationId comes last.
     */
    StationClusterItem(double lat, double lng, String title, String snippet, BitmapDescriptor icon, String stationId) {
        position = new LatLng(lat, lng);
        this.title = title;
        this.snippet = snippet;
        this.icon = icon;
        this.stationId = stationId;
    }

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

    BitmapDescriptor getIcon() {
        return icon;
    }

    public String getStationId() {
        return stationId;
    }
}
