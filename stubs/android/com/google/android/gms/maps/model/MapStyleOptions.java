/* Stand-in for the Google Maps SDK (not the library): a map style as its JSON text. */
package com.google.android.gms.maps.model;

public final class MapStyleOptions {

    private final String json;

    public MapStyleOptions(String json) {
        this.json = json;
    }

    /** The style JSON as given; GoogleMap.setMapStyle checks it. */
    @Override
    public String toString() {
        return json;
    }
}
