/*
 * Stand-in for the Google Maps SDK (not the library): a camera move, worked out against the map's
 * view when it is applied. A box is fitted in Web Mercator with 256 dp tiles, as a map would.
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    static final float MAX_ZOOM = 21f;

    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    CameraPosition apply(View mapView) {
        if (bounds == null) {
            return new CameraPosition(target, Math.min(zoom, MAX_ZOOM));
        }
        float density = mapView.getResources().getDisplayMetrics().density;
        double widthDp = Math.max(1, mapView.getWidth() - 2 * padding) / density;
        double heightDp = Math.max(1, mapView.getHeight() - 2 * padding) / density;
        double lngSpan = (bounds.northeast.longitude - bounds.southwest.longitude) / 360.0;
        double latSpan = (mercator(bounds.northeast.latitude) - mercator(bounds.southwest.latitude)) / (2 * Math.PI);
        double fit = Math.min(Math.log(widthDp / 256 / lngSpan), Math.log(heightDp / 256 / latSpan)) / Math.log(2);
        return new CameraPosition(bounds.getCenter(), (float) Math.max(0, Math.min(fit, MAX_ZOOM)));
    }

    private static double mercator(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 * Math.log((1 + sin) / (1 - sin));
    }
}
