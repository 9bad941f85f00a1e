/*
 * Stand-in for android-maps-utils clustering (not the library): draws every item as its own marker
 * in the cluster manager's marker collection, after onBeforeClusterItemRendered has set its look.
 */
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultClusterRenderer<T extends ClusterItem> {

    private final ClusterManager<T> clusterManager;
    private final Map<T, Marker> itemMarkers = new HashMap<>();
    private final Map<Marker, T> markerItems = new HashMap<>();

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.clusterManager = clusterManager;
    }

    /** Each item is a cluster of one: the old markers are removed and one is added per item. */
    public void onClustersChanged(List<T> items) {
        for (Marker marker : itemMarkers.values()) {
            clusterManager.getMarkerCollection().remove(marker);
        }
        itemMarkers.clear();
        markerItems.clear();
        for (T item : items) {
            MarkerOptions options = new MarkerOptions().position(item.getPosition());
            if (item.getTitle() != null) {
                options.title(item.getTitle());
                options.snippet(item.getSnippet());
            }
            onBeforeClusterItemRendered(item, options);
            Marker marker = clusterManager.getMarkerCollection().addMarker(options);
            itemMarkers.put(item, marker);
            markerItems.put(marker, item);
        }
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    public Marker getMarker(T item) {
        return itemMarkers.get(item);
    }

    public T getClusterItem(Marker marker) {
        return markerItems.get(marker);
    }
}
