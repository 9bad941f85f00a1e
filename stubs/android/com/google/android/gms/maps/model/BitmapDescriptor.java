/*
 * Stand-in for the Google Maps SDK (not the library): a marker image. The stand-in map draws no
 * markers, so an image is only the hue of the default pin it stands for; two with the same hue are
 * equal.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BitmapDescriptor && ((BitmapDescriptor) o).hue == hue;
    }

    @Override
    public int hashCode() {
        return Float.hashCode(hue);
    }

    @Override
    public String toString() {
        return "default marker, hue " + hue;
    }
}
