/*
 * Holds the content URIs and column arrays for the provider authority
 * cz.calvotra.stavyaprutoky.provider. Each URI is the base with one path segment appended. Every
 * alias field refers to the same object as the field it is set from, so any of the names reaches
 * the same table or join. The column arrays are shared references, not copies, so changing an
 * element through one name shows through all its aliases.
 */
package cz.calvotra.stavyaprutoky;

import android.net.Uri;

/**
 * URIs and columns of the watched stations (sledovani), their limits (sledovani_data) and the joins
 * over them in StavVodyProvider. The files name each one under several names.
 */
public class DataContract {
    private static final Uri BASE = Uri.parse("content://cz.calvotra.stavyaprutoky.provider");

    /** The sledovani table. */
    public static final Uri SLEDOVANI_URI = Uri.withAppendedPath(BASE, "sledovani");
    /**
     * Every alias here is the same Uri instance as SLEDOVANI_URI, so a query or update through any
     * of them goes to the plain sledovani table.
     */
    public static final Uri sledovaniUri = SLEDOVANI_URI;
    public static final Uri contentUri = SLEDOVANI_URI;
    public static final Uri WATCHES_URI = SLEDOVANI_URI;
    public static final Uri watchedStationsUri = SLEDOVANI_URI;
    public static final Uri WATCHED_URI = SLEDOVANI_URI;
    public static final Uri STATIONS_URI = SLEDOVANI_URI;
    public static final Uri loadingUri = SLEDOVANI_URI;
    public static final Uri trackingUri = SLEDOVANI_URI;

    /** The sledovani_data table. */
    public static final Uri SLEDOVANI_DATA_URI = Uri.withAppendedPath(BASE, "sledovani_data");
    /**
     * These point at the limits table; watchesUri belongs to this group, not to sledovani.
     */
    public static final Uri sledovaniDataUri = SLEDOVANI_DATA_URI;
    public static final Uri LIMITS_URI = SLEDOVANI_DATA_URI;
    public static final Uri watchesUri = SLEDOVANI_DATA_URI;
    public static final Uri WATCH_DATA_URI = SLEDOVANI_DATA_URI;
    public static final Uri trackingValuesUri = SLEDOVANI_DATA_URI;
    public static final Uri valuesUri = SLEDOVANI_DATA_URI;

    /** sledovani with its active level and flow limits (alias_stav, alias_prutok). */
    public static final Uri SLEDOVANI_PLUS_DATA_URI = Uri.withAppendedPath(BASE, "sledovani_plus_data");
    /**
     * CONTENT_URI is the joined sledovani_plus_data URI, not the plain sledovani table, despite
     * its generic name.
     */
    public static final Uri CONTENT_URI = SLEDOVANI_PLUS_DATA_URI;
    public static final Uri stationsUri = SLEDOVANI_PLUS_DATA_URI;
    public static final Uri WATCH_LIST_URI = SLEDOVANI_PLUS_DATA_URI;
    public static final Uri stationAliasUri = SLEDOVANI_PLUS_DATA_URI;
    public static final Uri uriStanice = SLEDOVANI_PLUS_DATA_URI;

    /** The newest reading of each watched station. */
    public static final Uri infoStaniceUri = Uri.withAppendedPath(BASE, "sledovani_souradnice");

    /**
     * Twelve columns; the cursor returns them in this order, so column indices follow this array.
     */
    public static final String[] SLEDOVANI_COLUMNS = {"_id", "id_povodi", "id_stanice", "nazev_stanice",
            "posledni_kontrola", "notifikace", "typ_prekroceni", "id_sledovani_data_prekroceni_stav",
            "id_sledovani_data_prekroceni_prutok", "poradi", "nacitani", "ulozeno"};
    public static final String[] columns = SLEDOVANI_COLUMNS;
    public static final String[] projection = SLEDOVANI_COLUMNS;
    public static final String[] WATCHES_COLUMNS = SLEDOVANI_COLUMNS;
    public static final String[] watchedStationColumns = SLEDOVANI_COLUMNS;
    public static final String[] WATCHED_COLUMNS = SLEDOVANI_COLUMNS;
    public static final String[] STATION_ID_PROJECTION = SLEDOVANI_COLUMNS;
    public static final String[] PROJECTION = SLEDOVANI_COLUMNS;

    /**
     * Eight columns of sledovani_data, shared by the five aliases below.
     */
    public static final String[] SLEDOVANI_DATA_COLUMNS = {"_id", "id_sledovani", "data_sledovani", "hodnota",
            "popis", "smer_sledovani", "aktivni", "ulozeno"};
    public static final String[] sledovaniDataColumns = SLEDOVANI_DATA_COLUMNS;
    public static final String[] LIMITS_COLUMNS = SLEDOVANI_DATA_COLUMNS;
    public static final String[] watchColumns = SLEDOVANI_DATA_COLUMNS;
    public static final String[] WATCH_DATA_PROJECTION = SLEDOVANI_DATA_COLUMNS;
    public static final String[] valuesProjection = SLEDOVANI_DATA_COLUMNS;

    /** sledovani_plus_data rows: the sledovani columns and both active limits. */
    public static final String[] WATCH_LIST_COLUMNS = {"_id", "id_povodi", "id_stanice", "nazev_stanice",
            "posledni_kontrola", "notifikace", "typ_prekroceni", "id_sledovani_data_prekroceni_stav",
            "id_sledovani_data_prekroceni_prutok", "poradi", "nacitani", "ulozeno", "alias_stav", "alias_prutok"};
    /**
     * WATCH_LIST_COLUMNS repeats the twelve SLEDOVANI_COLUMNS in the same order and appends
     * alias_stav and alias_prutok, so those two sit at indices 12 and 13.
     */
    public static final String[] stationAliasColumns = WATCH_LIST_COLUMNS;
    public static final String[] seznamSloupcuInfoOStanici = WATCH_LIST_COLUMNS;
    public static final String[] stationColumns = WATCH_LIST_COLUMNS;
    public static final String[] stationsProjection = WATCH_LIST_COLUMNS;
    public static final String[] stationProjection = WATCH_LIST_COLUMNS;

    /** The sledovani columns before database version 22, which still held hloubka and prutok. */
    public static final String[] legacyColumns = {"_id", "id_povodi", "id_stanice", "nazev_stanice", "hloubka",
            "prutok", "posledni_kontrola", "notifikace", "typ_prekroceni", "poradi", "nacitani", "ulozeno"};
}
