/*
 * Defines the content URI, column names and CREATE/DROP statements for the staging table
 * "stavvody_imp", which holds imported water readings until the importer moves them on.
 */
package app.export;

import android.net.Uri;

public abstract class ImportContract {
    private static final Uri baseUri = Uri.parse("content://cz.calvotra.stavyaprutoky.provider");
    /**
     * The provider serves the staging table at the base URI plus "stavyVodyImp".
     */
    public static final Uri importUri = Uri.withAppendedPath(baseUri, "stavyVodyImp");
    /**
     * The order here matches the column order in createTableSql.
     */
    public static final String[] columns = {Columns.id, Columns.stationId, Columns.date, Columns.level, Columns.discharge, Columns.temperature, Columns.saved};
    /**
     * Temperature is the only nullable column. The date and saved columns are integers and the
     * other value columns are text.
     */
    public static String createTableSql = String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY NOT NULL, %s TEXT NOT NULL, %s INTEGER NOT NULL, %s TEXT NOT NULL, %s TEXT NOT NULL, %s TEXT, %s INTEGER NOT NULL); ", "stavvody_imp", Columns.id, Columns.stationId, Columns.date, Columns.level, Columns.discharge, Columns.temperature, Columns.saved);
    public static String dropTableSql = String.format("DROP TABLE %s; ", "stavvody_imp");

    public static class Columns {
        public static final String id = "_id";
        public static final String stationId = "id_stanice";
        public static final String date = "datum";
        public static final String level = "hloubka";
        public static final String discharge = "prutok";
        public static final String temperature = "teplota";
        public static final String saved = "ulozeno";
    }
}
