/*
 * Defines the content URI of the stations table, which is the provider authority with the segment
 * "stanice" appended, and the column names used as its query projection. A cursor from a query
 * with STATION_COLUMNS returns the columns in this order, so index-based reads depend on it.
 */
package app.stations;

import android.net.Uri;

/**
 * Contract class for the stations content URI
 */
public abstract class StationContract {

    private static final Uri AUTHORITY = Uri.parse("content://cz.calvotra.stavyaprutoky.provider");

    public static final Uri STATIONS_URI = Uri.withAppendedPath(AUTHORITY, "stanice");

    public static final String[] STATION_COLUMNS = {
            "_id",
            "id_povodi",
            "id_stanice",
            "nazev",
            "prvni_stupen",
            "druhy_stupen",
            "treti_stupen",
            "treti_stupen_ex",
            "sucho",
            "prvni_stupen_prutok",
            "druhy_stupen_prutok",
            "treti_stupen_prutok",
            "treti_stupen_ex_prutok",
            "sucho_prutok",
            "prumer_stav",
            "prumer_prutok",
            "sjizdnost",
            "informace_stazeny",
            "datum",
            "hloubka",
            "prutok",
            "aktualizace",
            "parser"};

}
