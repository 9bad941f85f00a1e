package cz.calvotra.stavyaprutoky.mapa;

import com.google.android.gms.maps.model.LatLng;

/**
 * Immutable value for one station. Every field is fixed at construction, and a() and b() return
 * the position and snippet as given.
 */
public class StationClusterItem implements e3.b_2 {

    private final String title;
    private final String snippet;
    private final String watercourse;
    private final LatLng position;
    private final j2.b_2 icon;

    /**
     * Argument order: snippet comes before icon, and watercourse comes last.
     */
    StationClusterItem(double lat, double lng, String title, String snippet, j2.b_2 icon, String watercourse) {
        position = new LatLng(lat, lng);
        this.title = title;
        this.snippet = snippet;
        this.icon = icon;
        this.watercourse = watercourse;
    }

    @Override
    public LatLng a() {
        return position;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String b() {
        return snippet;
    }

    j2.b_2 getIcon() {
        return icon;
    }

    public String getWatercourse() {
        return watercourse;
    }
}
