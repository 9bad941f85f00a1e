/*
 * Serves the app's water-level data from one SQLite database through a content provider: each URI
 * is mapped to an integer code, and query, insert, bulkInsert, update, delete and getType switch
 * on that code to pick a table or a hand-built join. A batch of readings for one station also
 * refreshes that station's rows, compares the batch maxima with the watch entry's active limits,
 * may move those limits up, and then announces the change to the rest of the app by broadcasts.
 * The call method creates, fills from and drops a staging table for imported readings. The nested
 * helper creates the schema and upgrades older database files step by step.
 */
package cz.calvotra.stavyaprutoky;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import cz.calvotra.stavyaprutoky.logovanichyb.LogovaniChybReceiver;
import cz.calvotra.stavyaprutoky.widget.StavyWidget;
import app.export.ImportContract;
import app.stations.StationContract;
import app.stations.StationInfoContract;
import app.stations.StavyVodyContract;
import app.text.DiacriticsRemover;

import java.util.Date;
import java.util.Locale;

public class StavVodyProvider extends ContentProvider {
    /**
     * Created in onCreate and shared by every operation. Each method asks it for a readable or
     * writable database at the moment it needs one instead of keeping a database here. The
     * framework runs onCreate before the other provider methods, so the field is set by the time
     * they use it.
     */
    private SQLiteOpenHelper dbHelper;

    /**
     * Match codes returned by the UriMatcher below. Most come in pairs: a collection path and the
     * same path followed by a numeric row id. The two joined views, the coordinate query, the
     * update-only path and nothing else have no id form. The values only need to be distinct,
     * because they are compared in the switches and never stored.
     */
    private static final int STAVVODY = 0;
    private static final int STAVVODY_ID = 1;
    private static final int STANICE = 2;
    private static final int STANICE_ID = 3;
    private static final int SLEDOVANI = 4;
    private static final int SLEDOVANI_ID = 5;
    private static final int STAVYVODYSTANICE = 6;
    private static final int INFO_STANICE = 7;
    private static final int INFO_STANICE_ID = 8;

    private static final int INFO_STANICE_SOURADNICE = 9;
    private static final int INFO_STANICE_UPDATE = 10;
    private static final int SLEDOVANI_PLUS_DATA = 11;
    private static final int SLEDOVANI_DATA = 12;
    private static final int SLEDOVANI_DATA_ID = 13;
    private static final int IMPORT_STAVYVODY = 14;
    private static final int IMPORT_STAVYVODY_ID = 15;


    /**
     * Every path is registered under the authority "cz.calvotra.stavyaprutoky.provider". Another
     * authority or an unregistered path gives NO_MATCH, and every operation then throws
     * IllegalArgumentException.
     */
    private static final UriMatcher uriMatcher =
            new UriMatcher(UriMatcher.NO_MATCH);
    static {
        // A "#" segment matches digits only, so "stavyVody/12" gives STAVVODY_ID, while
        // "stavyVody/abc" gives NO_MATCH. In the id cases that number is read back as path segment
        // 1 and bound as the last selection argument.
        uriMatcher.addURI("cz.calvotra.stavyaprutoky.provider", "stavyVody",
                STAVVODY);
        uriMatcher.addURI("cz.calvotra.stavyaprutoky.provider", "stavyVody/#",
                STAVVODY_ID);
        uriMatcher.addURI("cz.calvotra.stavyaprutoky.provider", "stanice",
                STANICE);
        uriMatcher.addURI("cz.calvotra.stavyaprutoky.provider", "stanice/#",
                STANICE_ID);
        uriMatcher.addURI("cz.calvotra.stavyaprutoky.provider", "sledovani",
                SLEDOVANI);
        uriMatcher.addURI("cz.calvotra.stavyaprutoky.provider", "sledovani/#",
                SLEDOVANI_ID);
        uriMatcher.addURI("cz.calvotra.stavyaprutoky.provider", "stavyVodyStanice",
                STAVYVODYSTANICE);
        uriMatcher.addURI("cz.calvotra.stavyaprutoky.provider", "info_stanice",
                INFO_STANICE);
        uriMatcher.addURI("cz.calvotra.stavyaprutoky.provider", "info_stanice/#",
                INFO_STANICE_ID);
        uriMatcher.addURI("cz.calvotra.stavyaprutoky.provider", "sledovani_souradnice",
                INFO_STANICE_SOURADNICE);
        uriMatcher.addURI("cz.calvotra.stavyaprutoky.provider", "info_stanice_update",
                INFO_STANICE_UPDATE);
        uriMatcher.addURI("cz.calvotra.stavyaprutoky.provider", "sledovani_plus_data",
                SLEDOVANI_PLUS_DATA);

        uriMatcher.addURI("cz.calvotra.stavyaprutoky.provider", "sledovani_data",
                SLEDOVANI_DATA);
        uriMatcher.addURI("cz.calvotra.stavyaprutoky.provider", "sledovani_data/#",
                SLEDOVANI_DATA_ID);

        uriMatcher.addURI("cz.calvotra.stavyaprutoky.provider", "stavyVodyImp",
                IMPORT_STAVYVODY);
        uriMatcher.addURI("cz.calvotra.stavyaprutoky.provider", "stavyVodyImp/#",
                IMPORT_STAVYVODY_ID);
    } // static


    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A new readable database handle is requested on every call. No branch closes the cursor
        // it returns, so closing it is left to the caller.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        db.setLocale(new Locale("cs_CZ"));
        Cursor retCursor;
        String query;
        switch (uriMatcher.match(uri)) {
            case STAVVODY:
                // An empty or missing sort order falls back to the newest row first by _id. A sort
                // order the caller does pass is used exactly as given. Each plain table case
                // repeats this rule with its own default column and direction.
                if (sortOrder == null || sortOrder.equals("")) {
                    sortOrder = "_id DESC";
                }
                retCursor = db.query("stavvody",
                                    projection,
                                    selection,
                                    selectionArgs,
                                    null,
                                    null,
                                    sortOrder);
                break;
            case STAVVODY_ID:
                if (sortOrder == null || sortOrder.equals("")) {
                    sortOrder = "_id DESC";
                }
                // The id from the path is appended as the last bound argument, and addIdCondition
                // appends "_id = ?" as the last placeholder, so the two line up by position.
                // Example: selection "datum > ?" with args ["100"] and URI stavyVody/7 runs "datum
                // > ? AND _id = ?" with ["100", "7"]. With no selection at all the query is just
                // "_id = ?" with ["7"].
                selectionArgs = appendArg(selectionArgs, uri.getPathSegments().get(1));
                selection = addIdCondition(selection, "_id");
                retCursor = db.query("stavvody",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;
            case STAVYVODYSTANICE:
                // The caller's selection is pasted after "AND" as raw text, and both projection
                // and sortOrder are ignored. The column list is fixed, and the order is always
                // newest reading first by stavvody.datum. A caller must pass a selection whose
                // placeholders match selectionArgs. An empty string leaves nothing between AND and
                // ORDER BY, and the statement then fails to parse.
                query = "SELECT " +
                        "stavvody._id, stavvody.id_stanice, stavvody.datum, stavvody.hloubka, stavvody.prutok, stavvody.teplota, " +
                        "stanice.prvni_stupen, stanice.druhy_stupen, stanice.treti_stupen, stanice.treti_stupen_ex, stanice.sucho, " +
                        "stanice.prvni_stupen_prutok, stanice.druhy_stupen_prutok, stanice.treti_stupen_prutok, stanice.treti_stupen_ex_prutok, stanice.sucho_prutok, " +
                        "stanice.prumer_stav, stanice.prumer_prutok, stanice.sjizdnost, stanice.aktualizace" +
                " FROM stavvody, stanice" +
                " WHERE stavvody.id_stanice = stanice.id_stanice" +
                        " AND " +
                            selection +
                        " ORDER BY " + "stavvody" + "." + "datum" + " DESC";
                // The equality join on id_stanice pairs each reading with its station's limit and
                // average columns. Readings whose station has no row in stanice therefore drop out
                // of the result.
                retCursor = db.rawQuery(query, selectionArgs);
                break;
            case STANICE:
                if (sortOrder == null || sortOrder.equals("")) {
                    sortOrder = "_id DESC";
                }
                retCursor = db.query("stanice",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;
            case STANICE_ID:
                if (sortOrder == null || sortOrder.equals("")) {
                    sortOrder = "_id DESC";
                }
                selection = addIdCondition(selection, "_id");
                selectionArgs = appendArg(selectionArgs, uri.getPathSegments().get(1));
                retCursor = db.query("stanice",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;
            case SLEDOVANI:
                // Watch entries, info rows and their id forms default to ascending _id, which is
                // insertion order. This differs from the user-facing order, which is kept in
                // poradi.
                if (sortOrder == null || sortOrder.equals("")) {
                    sortOrder = "_id ASC";
                }
                retCursor = db.query("sledovani",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;
            case SLEDOVANI_ID:
                if (sortOrder == null || sortOrder.equals("")) {
                    sortOrder = "_id ASC";
                }
                selection = addIdCondition(selection, "_id");
                selectionArgs = appendArg(selectionArgs, uri.getPathSegments().get(1));
                retCursor = db.query("sledovani",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;
            case INFO_STANICE:
                if (sortOrder == null || sortOrder.equals("")) {
                    sortOrder = "_id ASC";
                }
                retCursor = db.query("info_stanice",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;
            case INFO_STANICE_ID:
                if (sortOrder == null || sortOrder.equals("")) {
                    sortOrder = "_id ASC";
                }
                selection = addIdCondition(selection, "_id");
                selectionArgs = appendArg(selectionArgs, uri.getPathSegments().get(1));
                retCursor = db.query("info_stanice",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;
            case INFO_STANICE_SOURADNICE:
                // latest water level of every watched station
                query = "SELECT " +
                        "sledovani.id_stanice id_stanice, " +
                        "stavy.stav_datum datum, " +
                        "stavy.stav_hloubka hloubka, " +
                        "stavy.stav_prutok prutok" +
                        " FROM sledovani, (" +
                        "SELECT " +
                                "stav.id_stanice stav_id_stanice, " +
                                "stav.datum stav_datum, " +
                                "stav.hloubka  stav_hloubka, " +
                                "stav.prutok stav_prutok" +
                                " from stavvody stav, (" +
                                "SELECT id_stanice, max(datum) datum_max" +
                                " FROM stavvody" +
                                " group by id_stanice" +
                        ") akt_stav" +
                                " WHERE stav.id_stanice = akt_stav.id_stanice" +
                                " and stav.datum = akt_stav.datum_max" +
                ") stavy" +
                                " WHERE sledovani.id_stanice = stavy.stav_id_stanice";
                // Every caller argument is ignored here. The innermost select finds each station's
                // highest datum in stavvody. The middle select joins back to stavvody to fetch the
                // row carrying that datum. The outer select keeps only stations that also appear
                // in sledovani. Example: a watched station with readings at datum 100 and 200
                // yields the 200 row. A station with readings but no sledovani row yields nothing,
                // and so does a watched station with no readings. If two readings of one station
                // share the top datum, both are returned.
                retCursor = db.rawQuery(query, null);
                break;
            case SLEDOVANI_DATA:
                // Limit rows default to the highest hodnota first rather than to _id order.
                if (sortOrder == null || sortOrder.equals("")) {
                    sortOrder = "hodnota DESC";
                }
                retCursor = db.query("sledovani_data",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;
            case SLEDOVANI_DATA_ID:
                if (sortOrder == null || sortOrder.equals("")) {
                    sortOrder = "hodnota DESC";
                }
                selection = addIdCondition(selection, "_id");
                selectionArgs = appendArg(selectionArgs, uri.getPathSegments().get(1));
                retCursor = db.query("sledovani_data",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;
            case SLEDOVANI_PLUS_DATA:
                // Only a null selection is replaced, by an always-true condition, because the
                // WHERE keyword is always written. sortOrder is pasted after ORDER BY with no
                // default, and the projection argument is ignored in favour of the fixed column
                // list.
                if (selection == null){
                    selection = " 1 = 1 ";
                }
                query = "SELECT " +
                    "sledovani._id, " +
                    "sledovani.id_povodi, " +
                    "sledovani.id_stanice, " +
                    "sledovani.nazev_stanice, " +
                    "sledovani.posledni_kontrola, " +
                    "sledovani.notifikace, " +
                    "sledovani.typ_prekroceni, " +
                    "sledovani.poradi, " +
                    "sledovani.nacitani, " +
                    "sledovani.ulozeno, " +
                    "sledovani_data_1.hodnota as alias_stav, " +
                    "sledovani_data_2.hodnota as alias_prutok" +
                    " FROM sledovani" +
                    " LEFT JOIN sledovani_data as sledovani_data_1 ON (sledovani._id = sledovani_data_1.id_sledovani" +
                        " AND sledovani_data_1.aktivni = 1 AND " +
                            "sledovani_data_1.data_sledovani = 0" +
                    ")" +
                    " LEFT JOIN sledovani_data as sledovani_data_2 ON (sledovani._id = sledovani_data_2.id_sledovani" +
                    " AND sledovani_data_2.aktivni = 1 AND " +
                    "sledovani_data_2.data_sledovani = 1" +
                ")" +
                " WHERE " +
                        selection +
                " ORDER BY "  +
                        sortOrder;
                // Each watch entry is left-joined twice to sledovani_data. The first join finds
                // its active stage limit (data_sledovani 0), returned as alias_stav. The second
                // finds its active flow limit (data_sledovani 1), returned as alias_prutok. An
                // entry with no active limit of a type still appears, with null in that alias
                // column.
                retCursor = db.rawQuery(query, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        } // switch
        return retCursor;
    } // query() - end

    @Override
    public String getType(Uri uri) {
        // Only the plain table paths have MIME types. A bare path gets a directory type and a path
        // with an id gets a single-item type. The joined views, the coordinate query, the
        // update-only path and the import paths are absent from this switch, so they throw
        // IllegalArgumentException just like unknown URIs.
        switch (uriMatcher.match(uri)) {
            case STAVVODY:
                return "vnd.android.cursor.dir/vnd.cz.calvotra.stavyaprutoky.stavvody";
            case STAVVODY_ID:
                return "vnd.android.cursor.item/vnd.cz.calvotra.stavyaprutoky.stavvody";
            case STANICE:
                return "vnd.android.cursor.dir/vnd.cz.calvotra.stavyaprutoky.stanice";
            case STANICE_ID:
                return "vnd.android.cursor.item/vnd.cz.calvotra.stavyaprutoky.stanice";
            case SLEDOVANI:
                return "vnd.android.cursor.dir/vnd.cz.calvotra.stavyaprutoky.sledovani";
            case SLEDOVANI_ID:
                return "vnd.android.cursor.item/vnd.cz.calvotra.stavyaprutoky.sledovani";
            case INFO_STANICE:
                return "vnd.android.cursor.dir/vnd.cz.calvotra.stavyaprutoky.infostanice";
            case INFO_STANICE_ID:
                return "vnd.android.cursor.item/vnd.cz.calvotra.stavyaprutoky.infostanice";
            case SLEDOVANI_DATA:
                return "vnd.android.cursor.dir/vnd.cz.calvotra.stavyaprutoky.sledovani";
            case SLEDOVANI_DATA_ID:
                return "vnd.android.cursor.item/vnd.cz.calvotra.stavyaprutoky.sledovani";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        } // switch
    } // getType() - end

    @Override
    public boolean onCreate() {
        // Only builds the helper. The database file is opened, created or upgraded lazily, the
        // first time a provider method asks the helper for a database. Returning true reports that
        // the provider started.
        dbHelper = new DbHelper(getContext());

        return true;
    } // onCreate() - end

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri returnUri;
        long newId;
        switch (uriMatcher.match(uri)) {
            case STAVVODY:
                // Every insert branch overwrites ulozeno with the current time in milliseconds.
                // The value is written into the caller's own ContentValues object, so any ulozeno
                // the caller passed is discarded and the object is left changed after the call.
                values.put("ulozeno", new Date().getTime());
                newId = dbHelper.getWritableDatabase().insert(
                        "stavvody",
                        null,
                        values);
                // SQLiteDatabase.insert returns -1 when the row cannot be stored, for example when
                // a NOT NULL column such as id_stanice is missing. This check turns that into a
                // null result, which bulkInsert relies on to leave the row out of its count.
                // Rowids start at 1, so a result of 0 is also treated as a failure.
                if (newId <= 0L) {
                    return null;
                }
                returnUri = StavyVodyContract.waterLevelsUri;
                break;
            case STANICE:
                values.put("ulozeno", new Date().getTime());
                newId = dbHelper.getWritableDatabase().insert(
                        "stanice",
                        null,
                        values);

                if (newId <= 0L) {
                    return null;
                }
                returnUri = StationContract.STATIONS_URI;
                break;
            case SLEDOVANI:
                values.put("ulozeno", new Date().getTime());
                // A new watch entry is placed at the end of the list. Example: with existing
                // poradi values 1, 2 and 4 the maximum is 4, so the new row gets 5. Any poradi
                // supplied by the caller is overwritten.
                long pozice = maxPozice() + 1;                // dalsi volna pozice bude maxpozice + 1
                values.put("poradi", pozice);                // pozice sledovane
                newId = dbHelper.getWritableDatabase().insert(
                        "sledovani",
                        null,
                        values);
                if (newId <= 0L) {
                    return null;
                }
                returnUri = DataContract.sledovaniUri;
                break;
            case SLEDOVANI_DATA:
                values.put("ulozeno", new Date().getTime());
                newId = dbHelper.getWritableDatabase().insert(
                        "sledovani_data",
                        null,
                        values);
                if (newId <= 0L) {
                    return null;
                }
                returnUri = DataContract.sledovaniDataUri;
                break;
            case INFO_STANICE:
                values.put("ulozeno", new Date().getTime());
                newId = dbHelper.getWritableDatabase().insert(
                        "info_stanice",
                        null,
                        values);
                if (newId <= 0L) {
                    return null;
                }
                returnUri = StationInfoContract.STATION_INFO_URI;
                break;
            // The stavvody_imp table is created only by call("createTableStavVodyImp"); neither
            // DbHelper.onCreate nor onUpgrade creates it. Until that call has run, this insert
            // fails and null is returned.
            case IMPORT_STAVYVODY:
                values.put("ulozeno", new Date().getTime());
                newId = dbHelper.getWritableDatabase().insert(
                        "stavvody_imp",
                        null,
                        values);
                if (newId <= 0L) {
                    return null;
                }
                returnUri = ImportContract.importUri;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        } // switch
        // The result is the table's contract URI with the new rowid appended. The collection URI
        // passed in is not reused to build it.
        return ContentUris.withAppendedId(returnUri, newId);
    } // insert() - end

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        String id_stanice;
        // Counts the rows for which insert returned a non-null URI, that is, rows actually stored.
        // Rows skipped by the date check or rejected by the database are not counted.
        int pocet = 0;

        // Running maxima and the first row's values for a STAVVODY batch. Throughout, -1 means "no
        // value": empty depth or flow text maps to -1. maxDatum stays -1 when no row of the batch
        // is newer than the stored data, and that later skips the limit test.
        double maxStav = -1;
        double maxPrutok = -1;
        double stavKontrola = -1;
        double prutokKontrola = -1;
        long maxDatum = -1;
        long datum;
        long latestDatum;

        // True until the first row of the batch has been copied into the station tables, so that
        // copy happens exactly once per batch.
        boolean prvniRadek = true;

        switch (uriMatcher.match(uri)) {
            // Staged import rows are inserted one at a time through insert, so each gets its
            // ulozeno stamp. No broadcast is sent, and the number of rows stored is returned.
            case IMPORT_STAVYVODY:
                for (ContentValues cv : values) {
                    if (insert(uri, cv) != null) {
                        pocet++;
                    }
                } // for
                return pocet;

            // Each limit row is inserted separately. After the whole batch, a single watch-list
            // broadcast and a single widget update for all stations (a null id) are sent, rather
            // than one per row.
            case SLEDOVANI_DATA:
                for (ContentValues cv : values) {
                    if (insert(uri, cv) != null) {
                        pocet++;
                    }
                } // for
                sendSledovaniUpdated();
                sendWidgetUpdate(null);
                return pocet;
            // Station rows are inserted one by one without any broadcast, and the number stored is
            // returned.
            case STANICE:
                for (ContentValues cv : values) {
                    if (insert(uri, cv) != null) {
                        pocet++;
                    }
                } // for
                return pocet;
            case STAVVODY:
                // Every row of a STAVVODY batch is treated as belonging to the station of the
                // first row. That station's newest stored datum is read once here, and values[0]'s
                // id_stanice is used again for the station updates, the watch test and all three
                // final broadcasts. With an empty array the cutoff is set to -1.
                if (values.length > 0) {
                    latestDatum = latestDatum(values[0].getAsString("id_stanice"));
                } else {
                    latestDatum = -1;
                }
                for (ContentValues cv : values) {
                    // Only readings strictly newer than the newest stored one are inserted.
                    // Example: the newest stored datum is 1000 and the batch holds 1200, 1100 and
                    // 1000; the first two are stored and counted and the third is skipped.
                    // Reloading the same batch therefore adds nothing. The maxima below are also
                    // taken over these newer rows only.
                    datum = cv.getAsLong("datum");
                    // data musi byt vetsi (novejsi)
                    if (datum > latestDatum) {
                        double stavHodnota;
                        String hloubkaData = cv.getAsString("hloubka");
                        // Depth arrives as text that may use a decimal comma: "12,5" becomes 12.5.
                        // Empty text means no depth and maps to -1, which can never raise maxStav
                        // above its starting value.
                        if (!"".equals(hloubkaData)) {
                            try {
                                stavHodnota = Double.parseDouble(hloubkaData.replace(",", "."));
                            } catch (NumberFormatException e) {
                                // A depth that is not a number is first reported to
                                // LogovaniChybReceiver, together with the text and the station id,
                                // and is then thrown again, which ends the whole batch. Rows
                                // inserted earlier in this loop stay in stavvody, because nothing
                                // here wraps them in a transaction. The watch test and the
                                // broadcasts after the loop do not run.
                                Intent broadcastIntent = new Intent(getContext(), LogovaniChybReceiver.class);
                                broadcastIntent.putExtra("chyba", "StavVodyProvider.bulkInsert - STAVY_VODY - testHloubka - Chyba prevodu dat na cislo (double)='" + hloubkaData + "';"
                                        + "ID_STANICE" + "=" + values[0].getAsString("id_stanice"));
                                if (getContext() != null) {
                                    getContext().sendBroadcast(broadcastIntent);
                                }
                                throw new NumberFormatException("Chyba prevodu dat na cislo (double)='" + hloubkaData + "';"
                                        + "ID_STANICE" + "=" + values[0].getAsString("id_stanice"));
                            }
                        } else {
                            stavHodnota = -1;
                        }
                        if (stavHodnota > maxStav) {
                            maxStav = stavHodnota;
                        }

                        double prutokHodnota;
                        String prutokData = cv.getAsString("prutok");
                        // Flow text accepts the same decimal comma, and both an empty text and a
                        // single dash mean no flow (-1). Example: "3,25" becomes 3.25 and raises
                        // maxPrutok if it is larger than the values seen so far.
                        if (!"".equals(prutokData) && !"-".equals(prutokData)) {
                            prutokHodnota = Double.parseDouble(prutokData.replace(",", "."));
                        } else {
                            prutokHodnota = -1;
                        }

                        if (prutokHodnota > maxPrutok) {
                            maxPrutok = prutokHodnota;
                        }

                        // maxDatum rises above -1 only once at least one row has passed the date
                        // check. The limit test after the loop depends on it.
                        if (datum > maxDatum) {
                            maxDatum = datum;
                        }
                        // The row goes through insert(), which stamps ulozeno. A failed insert is
                        // not counted, but its depth and flow have already been taken into the
                        // maxima above.
                        if (insert(uri, cv) != null) {
                            pocet++;
                        }
                    } // if
// -- zmena hladiny - aktualizace v tabulce stanic
                    if (prvniRadek) {
                        // Runs for the first row of the array whether or not that row passed the
                        // date check, so the station tables are refreshed even when nothing new
                        // was stored. The first row's depth and flow become stavKontrola and
                        // prutokKontrola, the values later compared with the active limits when
                        // deciding whether to shift them.
                        String stavKData = cv.getAsString("hloubka");
                        if (!"".equals(stavKData)) {
                            stavKontrola = Double.parseDouble(stavKData.replace(",", "."));
                        } else {
                            stavKontrola = -1;
                        }

                        String prutokKData = cv.getAsString("prutok");
                        if (!"".equals(prutokKData) && !"-".equals(prutokKData)) {
                            prutokKontrola = Double.parseDouble(prutokKData.replace(",", "."));
                        } else {
                            prutokKontrola = -1;
                        }

                        // Writes the first row's datum and raw depth and flow text to both
                        // info_stanice and stanice for this station, through this provider's own
                        // update so the usual URI handling applies. Because this block runs only
                        // in the first iteration, datum here is the first row's. STANICE_UPDATED
                        // is broadcast once, after both writes.
                        id_stanice = values[0].getAsString("id_stanice");
                        ContentValues cvInfoStanice = new ContentValues();
                        cvInfoStanice.put("datum", datum);
                        cvInfoStanice.put("hloubka", cv.getAsString("hloubka"));
                        cvInfoStanice.put("prutok", cv.getAsString("prutok"));
                        update(StationInfoContract.STATION_INFO_URI, cvInfoStanice, "id_stanice = ?", new String[] {id_stanice });
                        // aktualizace stanice
                        ContentValues cvStanice = new ContentValues();
                        cvStanice.put("datum", datum);
                        cvStanice.put("hloubka", cv.getAsString("hloubka"));
                        cvStanice.put("prutok", cv.getAsString("prutok"));

                        update(
                                StationContract.STATIONS_URI,
                                cvStanice,
                                "id_stanice = ?",
                                new String[] {id_stanice });
                        prvniRadek = false;
                        sendStaniceUpdated();
                    }

                } // for ContentValues
// -- test prekroceni

                SQLiteDatabase db = dbHelper.getWritableDatabase();

                // Looks up the watch entry for this station; the uppercase column name works
                // because SQLite column names are case-insensitive. When the station is not
                // watched, the whole test is skipped and only the three broadcasts at the end are
                // sent.
                Cursor sledovaniCursor = db.query("sledovani",
                        DataContract.columns,
                        "ID_STANICE = ?",
                        new String[] {values[0].getAsString("id_stanice")},
                        null,
                        null,
                        null);
                if(sledovaniCursor.getCount() != 0) {

                    // These values are written to the station's watch rows once the test is done.
                    // Loading is marked finished, and the check time and ulozeno are set to now,
                    // even when no limit was exceeded. Within this method notifikace is only ever
                    // set to true, never to false.
                    ContentValues cv = new ContentValues();
                    cv.put("nacitani", false);
                    cv.put("posledni_kontrola", new Date().getTime());
                    cv.put("ulozeno", new Date().getTime());

                    // The limit test needs at least one newly stored reading (maxDatum above -1);
                    // otherwise only the timestamps and loading flag above are written. Only the
                    // first watch row of the station is examined.
                    if (maxDatum > -1) {
                        sledovaniCursor.moveToFirst();

                        String selection = "id_sledovani = ? and aktivni = 1";

                        // Loads only the active limits of this watch entry. Inactive limits play
                        // no part in the test and are the candidates that markActiveReadings may
                        // switch on.
                        Cursor sledovaniDataCursor = db.query("sledovani_data",
                                DataContract.sledovaniDataColumns,
                                selection,
                                new String[] {String.valueOf(sledovaniCursor.getInt(sledovaniCursor.getColumnIndex("_id")))},
                                null,
                                null,
                                null);

                        if(sledovaniDataCursor.getCount() != 0) {
                            double hodnota_stav = 0, hodnota_prutok = 0;
                            long stav_prekroceni_id = 0;
                            long prutok_prekroceni_id = 0;
                            int prekroceni = 0;

                            // getColumnIndex returns -1 for a column missing from
                            // DataContract.sledovaniDataColumns, so that projection must include
                            // hodnota, data_sledovani and _id for the reads below to work.
                            int columnIndexHodnota = sledovaniDataCursor.getColumnIndex("hodnota");
                            int columnIndexDataSledovani = sledovaniDataCursor.getColumnIndex("data_sledovani");
                            int columnIndexId = sledovaniDataCursor.getColumnIndex("_id");

                            // The cursor starts before the first row, so moveToNext visits every
                            // row. Stage limits (data_sledovani 0) and flow limits (any other
                            // value) are kept apart. If several active rows of one kind exist, the
                            // last one read wins. A kind with no active row keeps the value 0,
                            // which the tests below treat as having no limit.
                            while (sledovaniDataCursor.moveToNext()) {
                                if (sledovaniDataCursor.getInt(columnIndexDataSledovani) == 0) { // data_sledovani 0 = stav
                                    stav_prekroceni_id = sledovaniDataCursor.getLong(columnIndexId);
                                    hodnota_stav = sledovaniDataCursor.getDouble(columnIndexHodnota);
                                } else {
                                    prutok_prekroceni_id = sledovaniDataCursor.getLong(columnIndexId);
                                    hodnota_prutok = sledovaniDataCursor.getDouble(columnIndexHodnota);
                                }
                            }
                            sledovaniDataCursor.close();
                            // A limit counts as exceeded when it is positive and the batch maximum
                            // reaches it. The type code is 1 for stage only, 2 for flow only, 3
                            // for both and 0 for neither. Example: a stage limit of 150 with
                            // maxStav 162 gives 1; adding a flow limit of 20.5 with maxPrutok 21
                            // gives 3. The id of each exceeded limit row is stored with it.
                            if (hodnota_stav > 0 && hodnota_stav <= maxStav) {
                                prekroceni = 1;
                                cv.put("notifikace", true);
                                cv.put("id_sledovani_data_prekroceni_stav", stav_prekroceni_id);
                            }

                            if (hodnota_prutok > 0 && hodnota_prutok <= maxPrutok) {
                                cv.put("notifikace", true);
                                cv.put("id_sledovani_data_prekroceni_prutok", prutok_prekroceni_id);
                                if (prekroceni == 0)
                                    prekroceni = 2;
                                else prekroceni = 3;
                            }
                            // typ_prekroceni is written on every test that found active limits. A
                            // later batch below the limits therefore sets it back to 0, while
                            // notifikace and the stored limit ids keep their earlier values.
                            cv.put("typ_prekroceni", prekroceni);

                            // The value passed on for shifting the stage limit. It is -1 when the
                            // active limit is still above the first row's depth, meaning there is
                            // nothing to shift; otherwise it is that depth. Example: an active
                            // limit of 100 with a current depth of 120 gives 120, and an active
                            // limit of 150 with a depth of 120 gives -1. With no active stage
                            // limit the value 0 is compared, so a real depth is passed on and an
                            // empty depth (-1) gives -1.
                            double punovha;
                            if (hodnota_stav > stavKontrola){
                                punovha = -1;
                            } else {
                                punovha = stavKontrola;
                            }

                            // Applies the same rule to flow, using the first row's flow and the
                            // active flow limit.
                            double punovhaPrutok;
                            if (hodnota_prutok > prutokKontrola){
                                punovhaPrutok = -1;
                            } else {
                                punovhaPrutok = prutokKontrola;
                            }
                            // Limits are moved only when AppPreferences.getAutoShiftTracking
                            // returns true. The test result collected in cv is stored either way.
                            if (AppPreferences.getAutoShiftTracking(getContext())) {
                            markActiveReadings(sledovaniCursor.getInt(sledovaniCursor.getColumnIndex("_id")), punovha, punovhaPrutok);
                            }
                        } else {
                            sledovaniDataCursor.close();
                        }
                    }

                    // Applies the collected values to every watch row of the station, matched by
                    // the same id_stanice used in the lookup above.
                    db.update("sledovani",
                            cv,
                            "ID_STANICE = ?",
                            new String[] {values[0].getAsString("id_stanice")});

                    // Once this station has finished loading, the watch rows still flagged as
                    // loading are counted. The watch-list broadcast goes out only when none
                    // remain, so a refresh of many stations announces it after the last one has
                    // finished. A true value is stored as 1, which is why the argument is "1".
                    Cursor stanicaCursor = db.query("sledovani",
                            DataContract.columns,
                            "nacitani = ?",
                            new String[] {"1"},
                            null,
                            null,
                            null);
                    // no watched station is loading any more
                    if(stanicaCursor.getCount() == 0) {
                        sendSledovaniUpdated();
                    } // if - neni zadna dalsi stanice k nacitani
                    stanicaCursor.close();
// -- test prekroceni - konec
                }
                // Closed on every path after the optional test. The three broadcasts that follow
                // are always sent for the first row's station, even when no row was new. The
                // readings broadcast is limited to this app's package, the widget update to
                // StavyWidget and the notification update to NotificationReceiver.
                sledovaniCursor.close();
// -- send broadcast stavvody
                sendStavvodyUpdated(values[0].getAsString("id_stanice"));
// -- send broadcast STAVVODY_WIDGET_UPDATE
                sendWidgetUpdate(values[0].getAsString("id_stanice"));
// -- send broadcast STAVVODY_NOTIFICATION_UPDATED
                sendNotificationUpdated(values[0].getAsString("id_stanice"));

                return pocet;
            // Each insert takes the next free poradi in turn, so the batch is appended in array
            // order. One watch-list broadcast and one widget update follow the whole batch.
            case SLEDOVANI:
                for (ContentValues cv : values) {
                    if (insert(uri, cv) != null) {
                        pocet++;
                    }
                } // for
                sendSledovaniUpdated();
                sendWidgetUpdate(null);
                return pocet;
            case INFO_STANICE:
                for (ContentValues cv : values) {
                    if (insert(uri, cv) != null) {
                        pocet++;
                    }
                } // for

                // After the inserts, every row returned for DataContract.infoStaniceUri is read,
                // and its datum, depth and flow are written through update on
                // StationInfoContract.STATION_INFO_URI for rows with the same id_stanice. The
                // coordinate broadcast carrying the updatePriblizovat extra is sent once at the
                // end.
                Cursor cursor = query(DataContract.infoStaniceUri, DataContract.columns, null, null, null);

                if (cursor != null) {
                    // These columns must be present in DataContract.columns, because a missing one
                    // gives index -1 and the reads in the loop then fail.
                    int idStaniceIndex = cursor.getColumnIndex("id_stanice");
                    int datumIndex = cursor.getColumnIndex("datum");
                    int hloubkaIndex = cursor.getColumnIndex("hloubka");
                    int prutokIndex = cursor.getColumnIndex("prutok");

                    while (cursor.moveToNext()) {
                        String idStanice = cursor.getString(idStaniceIndex);
                        long datumStanice = cursor.getLong(datumIndex);
                        String hloubkaStanice = cursor.getString(hloubkaIndex);
                        String prutokStanice = cursor.getString(prutokIndex);
                        ContentValues updateValues = new ContentValues();
                        updateValues.put("datum", datumStanice);
                        updateValues.put("hloubka", hloubkaStanice);
                        updateValues.put("prutok", prutokStanice);
                        update(StationInfoContract.STATION_INFO_URI, updateValues, "id_stanice = ?", new String[]{idStanice});
                    }
                    cursor.close();
                } // if

// vraci pocet insertu
                sendSouradniceUpdated(true);
                return pocet;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        } // switch

    } // bulkInsert() - end

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Returns the number of rows the database reports as deleted, which is 0 when the
        // selection matches nothing. A null selection on a collection path deletes every row of
        // that table, as SQLiteDatabase.delete does with a null where clause.
        int pocet = 0;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        switch (uriMatcher.match(uri)) {
            case STAVVODY:
                pocet = db.delete(
                        "stavvody",
                        selection,
                        selectionArgs
                );                                          // vraci pocet delete
                break;
            case STAVVODY_ID:
                selection = addIdCondition(selection, "_id");
                selectionArgs = appendArg(selectionArgs, uri.getPathSegments().get(1));
                pocet = db.delete(
                        "stavvody",
                        selection,
                        selectionArgs
                );                                          // vraci pocet delete
                break;
            case STANICE:
                pocet = db.delete(
                        "stanice",
                        selection,
                        selectionArgs
                );                                          // vraci pocet delete
                break;
            case STANICE_ID:
                selection = addIdCondition(selection, "_id");
                selectionArgs = appendArg(selectionArgs, uri.getPathSegments().get(1));
                pocet = db.delete(
                        "stanice",
                        selection,
                        selectionArgs
                );                                          // vraci pocet delete
                break;
            case SLEDOVANI:
                // pri mazani je treba aktualizovat poradi
                Cursor updateCursor = dbHelper.getReadableDatabase().query(
                        "sledovani",
                        new String[] { "poradi" },
                        selection,
                        selectionArgs,
                        null,
                        null,
                        "poradi ASC",
                        "1");
                // The lookup reads the smallest poradi among the rows about to be deleted, so it
                // must run before the delete removes them. Every row after that position then
                // moves up by one. Example: with poradi 1 to 5, deleting the entry at 3 turns 4
                // and 5 into 3 and 4, and the delete then removes the selected entry, leaving 1 to
                // 4 with no gap. The number in the raw SQL comes from a stored long, not from
                // caller text.
                if (updateCursor.moveToFirst()){
                    long smazanaSledovaniPozice;
                    smazanaSledovaniPozice = updateCursor.getLong(0);
                    String raw = "UPDATE sledovani SET poradi = poradi - 1 WHERE poradi >= " + (smazanaSledovaniPozice + 1);
                    db.execSQL(raw);
                }
                updateCursor.close();
                // pri mazani je treba aktualizovat poradi - end
                pocet = db.delete(
                        "sledovani",
                        selection,
                        selectionArgs
                );                                          // vraci pocet delete
                // After deleting watch entries, whether by collection or by id, listeners get the
                // watch-list broadcast and the widget gets an update for all stations.
                sendSledovaniUpdated();
                sendWidgetUpdate(null);
                break;
            case SLEDOVANI_ID:
                selection = addIdCondition(selection, "_id");
                selectionArgs = appendArg(selectionArgs, uri.getPathSegments().get(1));
                pocet = db.delete(
                        "sledovani",
                        selection,
                        selectionArgs
                );                                          // vraci pocet delete
                sendSledovaniUpdated();
                sendWidgetUpdate(null);
                break;
            case INFO_STANICE:
                pocet = db.delete(
                        "info_stanice",
                        selection,
                        selectionArgs
                );                                          // vraci pocet delete
                break;
            case INFO_STANICE_ID:
                selection = addIdCondition(selection, "_id");
                selectionArgs = appendArg(selectionArgs, uri.getPathSegments().get(1));
                pocet = db.delete(
                        "info_stanice",
                        selection,
                        selectionArgs
                );                                          // vraci pocet delete
                break;
            // Deleting limit rows sends no broadcast on either path.
            case SLEDOVANI_DATA:
                pocet = db.delete(
                        "sledovani_data",
                        selection,
                        selectionArgs
                );                                          // vraci pocet delete
                break;
            case SLEDOVANI_DATA_ID:
                selection = addIdCondition(selection, "_id");
                selectionArgs = appendArg(selectionArgs, uri.getPathSegments().get(1));
                pocet = db.delete(
                        "sledovani_data",
                        selection,
                        selectionArgs
                );                                          // vraci pocet delete
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        } // switch
        return pocet;
    } // delete() - end

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Returns the number of rows changed. Broadcasts depend on the path: only SLEDOVANI_ID and
        // SLEDOVANI_DATA_ID send the watch-list broadcast and a widget update, and only
        // INFO_STANICE sends the coordinate broadcast. The collection paths for readings,
        // stations, watch entries and limits change data without any broadcast.
        int pocet = 0;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        switch (uriMatcher.match(uri)) {
            case STAVVODY:
                pocet  =  db.update("stavvody",
                                values,
                                selection,
                                selectionArgs        );   // vraci pocet UPDATE
                break;
            case STAVVODY_ID:
                selectionArgs = appendArg(selectionArgs, uri.getPathSegments().get(1));
                selection = addIdCondition(selection, "_id");
                pocet  =  db.update("stavvody",
                        values,
                        selection,
                        selectionArgs        );   // vraci pocet UPDATE
                break;
            case STANICE:
                pocet = db.update("stanice",
                                values,
                                selection,
                                selectionArgs
                                );                                  // vraci pocet UPDATE
                break;
            case STANICE_ID:
                selectionArgs = appendArg(selectionArgs, uri.getPathSegments().get(1));
                selection = addIdCondition(selection, "_id");
                pocet  =  db.update("stanice",
                        values,
                        selection,
                        selectionArgs        );   // vraci pocet UPDATE
                break;
            case SLEDOVANI:
                pocet = db.update("sledovani",
                        values,
                        selection,
                        selectionArgs
                );                                  // vraci pocet UPDATE
                break;
            case SLEDOVANI_ID:
                selectionArgs = appendArg(selectionArgs, uri.getPathSegments().get(1));
                selection = addIdCondition(selection, "_id");
                pocet  =  db.update("sledovani",
                        values,
                        selection,
                        selectionArgs        );   // vraci pocet UPDATE
                sendSledovaniUpdated();
                sendWidgetUpdate(null);
                break;
            case INFO_STANICE:
                pocet  =  db.update("info_stanice",
                        values,
                        selection,
                        selectionArgs        );   // vraci pocet UPDATE
                // Sent without the updatePriblizovat extra. Only bulkInsert on INFO_STANICE sends
                // it with the extra.
                sendSouradniceUpdated(false);
                break;
            case INFO_STANICE_ID:
                selectionArgs = appendArg(selectionArgs, uri.getPathSegments().get(1));
                selection = addIdCondition(selection, "_id");
                pocet  =  db.update("info_stanice",
                        values,
                        selection,
                        selectionArgs        );   // vraci pocet UPDATE
                break;
            // Runs the same statement on the same table as INFO_STANICE but sends no broadcast, so
            // an update through this path reaches no listener.
            case INFO_STANICE_UPDATE:
                pocet  =  db.update("info_stanice",
                        values,
                        selection,
                        selectionArgs        );   // vraci pocet UPDATE
                break;
            case SLEDOVANI_DATA:
                pocet = db.update("sledovani_data",
                        values,
                        selection,
                        selectionArgs
                );                                  // vraci pocet UPDATE
                break;
            case SLEDOVANI_DATA_ID:
                selectionArgs = appendArg(selectionArgs, uri.getPathSegments().get(1));
                selection = addIdCondition(selection, "_id");
                pocet  =  db.update("sledovani_data",
                        values,
                        selection,
                        selectionArgs        );   // vraci pocet UPDATE
                sendSledovaniUpdated();
                sendWidgetUpdate(null);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        } // switch
        return pocet;
    } // update() - end

    @Override
    public Bundle call(String method, String arg, Bundle extras) {

        // A writable database is opened for every method name, including names passed on to the
        // base class.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String query;
        switch (method){
            case "presunInsertStavyVody" :
                // copies imported rows that are not yet in stavvody
                query = String.format("INSERT INTO %s (%s, %s, %s, %s, %s, %s) " +
                                "SELECT %s.%s, %s.%s, %s.%s, %s.%s, %s.%s, %s.%s " +
                                "FROM %s " +
                                "LEFT JOIN %s " +
                                "ON (%s.%s = %s.%s AND %s.%s = %s.%s) " +
                                "WHERE %s.%s is null; ",
                        "stavvody", "id_stanice", "datum", "hloubka", "prutok", "teplota", "ulozeno",										// INSERT INTO %s (%s, %s, %s, %s, %s, %s)
                        "stavvody_imp", "id_stanice", "stavvody_imp", "datum", "stavvody_imp", "hloubka", "stavvody_imp", "prutok", "stavvody_imp", "teplota", "stavvody_imp", "ulozeno",       // SELECT %s.%s, %s.%s, %s.%s, %s.%s, %s.%s, %s.%s
                        "stavvody_imp",                                                              // FROM %s
                        "stavvody",                                                          // LEFT JOIN %s
                        "stavvody_imp", "id_stanice", "stavvody", "id_stanice", "stavvody_imp", "datum", "stavvody", "datum",    // ON (%s.%s = %s.%s AND %s.%s = %s.%s)
                        "stavvody", "_id");           				 // WHERE %s.%s is null;
                // The statement is an anti-join. Each stavvody_imp row is copied into stavvody
                // unless a row with the same id_stanice and datum is already there, which shows up
                // as a null stavvody._id after the LEFT JOIN. Example: imported readings at datum
                // 100 and 200 for a station that already has 100 copy only the 200 row. ulozeno is
                // taken from the import row, and no broadcast is sent.
                db.execSQL(query);
                break;
            case "createTableStavVodyImp" :
                // Creates the staging table from ImportContract's SQL. It has to exist before any
                // insert on the stavyVodyImp paths.
                db.execSQL(ImportContract.createTableSql);
                break;
            case "dropTableStavVodyImp" :
                // An SQLiteException from the drop, for example when the table does not exist, is
                // ignored so the cleanup call can be made without first checking for the table.
                try {
                    db.execSQL(ImportContract.dropTableSql);
                } catch (SQLiteException e) {
                }
                    break;
            default:
                // Unknown method names go to ContentProvider.call, whose base version returns
                // null. The handled names also return null, so callers get no Bundle back either
                // way.
                return super.call(method, arg, extras);
        }
        return null;
    } // call() - end

    /**
     * Returns the largest datum stored in stavvody for the station, read as the only row of a
     * newest-first query limited to one, or -1 when the station has no readings. bulkInsert uses
     * it as the exclusive lower bound for new readings, so -1 lets every reading with a
     * non-negative datum through.
     */
    private long latestDatum(String idStanice) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] sloupce = {"datum"};
        String vyber = "ID_STANICE = ?";
        String[] vyberVal = {idStanice};
        String nastaveni = "datum DESC";
        String limit = "1";
        Cursor cursor = db.query("stavvody", sloupce, vyber, vyberVal, null, null, nastaveni, limit);
        long latestDatum;
        if(cursor.moveToFirst()) {
            latestDatum = cursor.getLong(0);
            } else  { latestDatum = -1; }
        cursor.close();
        return latestDatum;
    } // latestDatum() - end

    /**
     * Returns the highest poradi in sledovani. MAX is an aggregate, so the query yields exactly
     * one row even on an empty table, with NULL as its value. insert adds 1 to this result to get
     * the next position.
     */
    private long maxPozice() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String query = "SELECT MAX(poradi) FROM sledovani;";
        Cursor cursor =  db.rawQuery(query, null);
        long maxPozice;
        if(cursor.moveToFirst()) {
            maxPozice = cursor.getLong(0);
        } else  { maxPozice = 1; }
        cursor.close();
        return maxPozice;
    } // maxPozice() - end

    /**
     * All senders build broadcasts the same way: an action string, an optional station id in
     * extraIdStanice, and a target restricted either to this app's package or to one receiver
     * class. Each send is skipped when getContext() returns null.
     */
    private void sendStavvodyUpdated(String id_stanice) {
        Intent intent = new Intent("cz.calvotra.stavyaprutoky.action.STAVVODY_UPDATED");
        intent.putExtra("extraIdStanice", id_stanice);
        intent.setPackage("cz.calvotra.stavyaprutoky");
        if (getContext() != null){
            getContext().sendBroadcast(intent);
        }
    } // sendStavvodyUpdated() - end

    /**
     * setClass addresses the intent explicitly to NotificationReceiver, so only that receiver gets
     * it, whatever else is registered for the action.
     */
    private void sendNotificationUpdated(String id_stanice) {
        Intent intent = new Intent("cz.calvotra.stavyaprutoky.action.STAVVODY_NOTIFICATION_UPDATED");
        intent.putExtra("extraIdStanice", id_stanice);
        if (getContext() != null){
            intent.setClass(getContext(), NotificationReceiver.class);
            getContext().sendBroadcast(intent);
        }
    } // sendNotificationUpdated() - end

    private void sendSledovaniUpdated() {
        Intent intent = new Intent("cz.calvotra.stavyaprutoky.action.SLEDOVANI_UPDATED");
        intent.setPackage("cz.calvotra.stavyaprutoky");
        if (getContext() != null){
            getContext().sendBroadcast(intent);
        }
    } // sendSledovaniUpdated() - end

    /**
     * When resetPriblizovat is true the intent carries updatePriblizovat = 1; otherwise the extra
     * is absent. bulkInsert on INFO_STANICE passes true, and update on INFO_STANICE passes false.
     */
    private void sendSouradniceUpdated(boolean resetPriblizovat) {
        Intent intent = new Intent("cz.calvotra.stavyaprutoky.action.SOURADNICE_UPDATED");
        intent.setPackage("cz.calvotra.stavyaprutoky");
        if (resetPriblizovat) {
            intent.putExtra("updatePriblizovat", 1);
        }
        if (getContext() != null){
            getContext().sendBroadcast(intent);
        }
    } // sendSouradniceUpdated() - end

    private void sendStaniceUpdated() {
        Intent intent = new Intent("cz.calvotra.stavyaprutoky.action.STANICE_UPDATED");
        intent.setPackage("cz.calvotra.stavyaprutoky");
        if (getContext() != null){
            getContext().sendBroadcast(intent);
        }
    } // sendStaniceUpdated() - end

    /**
     * With a null id the update is sent without extraIdStanice. The watch-list paths use this
     * form, while a readings batch passes its station id. The intent is addressed explicitly to
     * StavyWidget.
     */
    private void sendWidgetUpdate(String id_stanice) {
        Intent intent = new Intent("cz.calvotra.stavyaprutoky.action.STAVVODY_WIDGET_UPDATE");
        if (id_stanice != null) {
            intent.putExtra("extraIdStanice", id_stanice);
        }
        if (getContext() != null){
            intent.setClass(getContext(), StavyWidget.class);
            getContext().sendBroadcast(intent);
        }
    } // sendWidgetUpdate() - end

    /**
     * Returns a new array one element longer than the input, with append in the last slot, or a
     * one-element array when the input is null. The caller's array itself is not modified.
     * Example: ["1"] with "7" gives ["1", "7"], and null with "7" gives ["7"].
     */
    private String[] appendArg(String[] selectionArgs, String append) {
        if (selectionArgs != null) {
            selectionArgs = resizeArray(selectionArgs, selectionArgs.length + 1);
        } else {
            selectionArgs = new String[1];
        }
        selectionArgs[selectionArgs.length - 1] = append;
        return selectionArgs;
    } // appendArg()

    private String addIdCondition(String selection, String columnId) {
        // Pripoji podminku na ID k existujici podmince pres AND, pri prazdne podmince
        // se pouzije jen podminka na ID.
        String idCondition = columnId + " = ?";
        // Example: "aktivni = 1" with column "_id" gives "aktivni = 1 AND _id = ?". The new
        // placeholder is always last, matching the argument that appendArg adds last.
        if (selection != null && !selection.equals("")) {
            selection += " AND " + idCondition;
        } else {
            selection = idCondition;
        }
        return selection;
    } // addIdCondition()

    /**
     * Copies the first min(old, new) entries into a fresh array; any extra slots stay null and
     * entries beyond newSize are dropped. Example: ["a", "b"] resized to 3 gives ["a", "b", null],
     * and resized to 1 gives ["a"]. A null oldArray throws here, which is why appendArg checks for
     * null before calling it.
     */
    static String[] resizeArray (String[] oldArray, int newSize) {
        int oldSize = oldArray.length;
        String[] newArray = new String[newSize];
        int preserveLength = Math.min(oldSize,newSize);
        if (preserveLength > 0){
            for (int i = 0; i < preserveLength; i++){
                if (i < oldSize) {
                    newArray[i] = oldArray[i];
                } else {
                    newArray[i] = null;
                }
            } // for
        }
        return  newArray;
    } // resizeArray()

    /**
     * Moves a watch entry's active limit up to the next stored limit once the current value has
     * passed it. Each argument is the current depth or flow, or -1 to leave that kind alone; with
     * both -1 nothing happens. For each kind, the lowest inactive limit at or above the value
     * becomes the only active one. Example: stage limits 100 (active), 150 and 200 with a current
     * depth of 120 give candidates 150 and 200, so 150 is activated and 100 deactivated. With no
     * candidate, the current active limit stays as it is.
     */
    private void markActiveReadings(long sledovaniId, double staraStav, double staraPrutok) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (staraStav != -1 || staraPrutok != -1) {
            boolean stavSet = false;
            boolean prutokSet = false;
            Cursor cursor;
            String selection;
            String[] selectionArgs;
            // -1 znamena, ze se dana hodnota (stav / prutok) nekontroluje.
            // Aktivni se stane nejnizsi neaktivni hodnota sledovani, ktera neni mensi nez zadana.
            if ((staraStav != -1) && (staraPrutok != -1)) {
                // When both kinds are checked, one query returns candidates of both kinds ordered
                // by value. Since that order also holds within each kind, the first row seen of
                // each kind is its lowest candidate. The values are bound as text such as "120.0",
                // and SQLite converts them to numbers when comparing with the numeric hodnota
                // column.
                selection = "id_sledovani = ? and aktivni = 0 " +
                        " and (( data_sledovani = 0 and hodnota >= ? )" +              // stavy
                        " or " +
                        "(data_sledovani = 1 and hodnota >= ? ))" ;                  // prutoky
                selectionArgs = new String[]{String.valueOf(sledovaniId), String.valueOf(staraStav), String.valueOf(staraPrutok)};
            } else {
                if (staraStav != -1) {
                    selection = "id_sledovani = ? and aktivni = 0 " +
                            " and ( data_sledovani = 0 and hodnota >= ? )";              // stavy
                    selectionArgs = new String[]{String.valueOf(sledovaniId), String.valueOf(staraStav)};
                } else {
                    selection = "id_sledovani = ? and aktivni = 0 " +
                            " and ( data_sledovani = 1 and hodnota >= ? )";              // prutoky
                    selectionArgs = new String[]{String.valueOf(sledovaniId), String.valueOf(staraPrutok)};
                }
            }
            cursor = db.query("sledovani_data",
                    DataContract.sledovaniDataColumns,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    ("hodnota ASC"));
            // Indexes are looked up by name in the DataContract.sledovaniDataColumns projection,
            // so it must contain _id and data_sledovani.
            int columnIndexId = cursor.getColumnIndex("_id");
            int columnIndexDataSledovani = cursor.getColumnIndex("data_sledovani");
            while (cursor.moveToNext()) {
                long id = cursor.getLong(columnIndexId);
                int smerSledovani = cursor.getInt(columnIndexDataSledovani);
                if (smerSledovani == 0) {
                    // The first candidate of a kind clears aktivni on every limit of that kind for
                    // the watch entry, and only then sets it on the candidate. Later candidates of
                    // the same kind are skipped by the flag, so exactly one limit of the kind
                    // stays active. The clearing must come first, or it would also clear the row
                    // just activated.
                    if (!stavSet) {
                        // odznacit stare aktivni a nastavit nove aktivni
                        ContentValues cv = new ContentValues();
                        cv.put("aktivni", false);
                        selection = "id_sledovani = ? and data_sledovani = 0 ";
                        db.update("sledovani_data", cv,
                                selection, new String[]{String.valueOf(sledovaniId)});

                        cv = new ContentValues();
                        cv.put("aktivni", true);
                        db.update("sledovani_data", cv, "_id = ? ", new String[]{String.valueOf(id)});
                        stavSet = true;
                    }
                } else {
                    // Flow limits (data_sledovani 1) use the same two-step switch, tracked by
                    // their own flag.
                    if (!prutokSet) {
                        ContentValues cv = new ContentValues();
                        cv.put("aktivni", false);
                        selection = "id_sledovani = ? and data_sledovani = 1 ";
                        db.update("sledovani_data", cv,
                                selection, new String[]{String.valueOf(sledovaniId)});

                        cv = new ContentValues();
                        cv.put("aktivni", true);
                        db.update("sledovani_data", cv, "_id = ? ", new String[]{String.valueOf(id)});
                        prutokSet = true;
                    }
                }
            }
            cursor.close();
        }
    } // markActiveReadings() - end

    /**
     * Opens the database file named "stavyaprutoky" at schema version 25. The context is kept so
     * that upgrade steps can read and write preferences. onCreate builds the current schema
     * directly, and onUpgrade brings an older file to the same shape.
     */
    static class DbHelper extends SQLiteOpenHelper {
        Context context;

        DbHelper(Context context) {
            super(context, "stavyaprutoky", null, 25);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            // A fresh install gets all five tables at once in their final form, and none of the
            // upgrade steps run. Any column added in onUpgrade must therefore also appear here.
            // stavvody_imp is not among these tables; it is created on demand through call.
            database.execSQL("CREATE TABLE stavvody (_id INTEGER PRIMARY KEY,id_stanice TEXT NOT NULL,datum INTEGER NOT NULL,hloubka TEXT NOT NULL,prutok TEXT NOT NULL,teplota TEXT,ulozeno INTEGER NOT NULL);");
            database.execSQL("CREATE TABLE stanice (_id INTEGER PRIMARY KEY,id_povodi INTEGER NOT NULL,id_stanice TEXT NOT NULL,nazev TEXT NOT NULL,nazev_diakritika TEXT,prvni_stupen INTEGER NOT NULL DEFAULT 0,druhy_stupen INTEGER NOT NULL DEFAULT 0,treti_stupen INTEGER NOT NULL DEFAULT 0,treti_stupen_ex INTEGER NOT NULL DEFAULT 0,informace_stazeny BOOLEAN NOT NULL DEFAULT 0,sucho DECIMAL(8,3) NOT NULL DEFAULT 0,prvni_stupen_prutok DECIMAL(8,3) NOT NULL DEFAULT 0,druhy_stupen_prutok DECIMAL(8,3) NOT NULL DEFAULT 0,treti_stupen_prutok DECIMAL(8,3) NOT NULL DEFAULT 0,treti_stupen_ex_prutok DECIMAL(8,3) NOT NULL DEFAULT 0,sucho_prutok DECIMAL(8,3) NOT NULL DEFAULT 0,sjizdnost DECIMAL(8,3) NOT NULL DEFAULT 0,prumer_stav DECIMAL(8,3),prumer_prutok DECIMAL(8,3),aktualizace INTEGER NOT NULL DEFAULT 0,datum INTEGER,hloubka TEXT,prutok TEXT,pov_editace INTEGER NOT NULL DEFAULT 0,parser INTEGER,ulozeno INTEGER NOT NULL);");
            database.execSQL("CREATE TABLE sledovani (_id INTEGER PRIMARY KEY,id_povodi INTEGER NOT NULL,id_stanice TEXT NOT NULL,nazev_stanice TEXT NOT NULL,posledni_kontrola INTEGER NOT NULL,notifikace BOOLEAN NOT NULL DEFAULT 0,typ_prekroceni INTEGER NOT NULL DEFAULT 0,id_sledovani_data_prekroceni_stav INTEGER,id_sledovani_data_prekroceni_prutok INTEGER,poradi INTEGER NOT NULL DEFAULT 0,nacitani BOOLEAN NOT NULL DEFAULT 0,ulozeno INTEGER NOT NULL);");
            database.execSQL("CREATE TABLE sledovani_data (_id INTEGER PRIMARY KEY,id_sledovani INTEGER NOT NULL,data_sledovani INTEGER NOT NULL DEFAULT 0,hodnota DECIMAL(8,3) NOT NULL DEFAULT 0,popis TEXT,smer_sledovani INTEGER NOT NULL DEFAULT 0,aktivni BOOLEAN NOT NULL DEFAULT 0,ulozeno INTEGER NOT NULL);");
            database.execSQL("CREATE TABLE info_stanice (_id INTEGER PRIMARY KEY,id_info_stanice INTEGER NOT NULL,id_stanice TEXT,nazev TEXT,nazev_diakritika TEXT,skupina TEXT,skupina_int INTEGER,latitude DECIMAL(20,18),longitude DECIMAL(20,18),st1 DECIMAL(8,3) NOT NULL DEFAULT 0,st2 DECIMAL(8,3) NOT NULL DEFAULT 0,st3 DECIMAL(8,3) NOT NULL DEFAULT 0,st3ex DECIMAL(8,3) NOT NULL DEFAULT 0,sucho DECIMAL(8,3) NOT NULL DEFAULT 0,st1_pr DECIMAL(8,3) NOT NULL DEFAULT 0,st2_pr DECIMAL(8,3) NOT NULL DEFAULT 0,st3_pr DECIMAL(8,3) NOT NULL DEFAULT 0,st3ex_pr DECIMAL(8,3) NOT NULL DEFAULT 0,sucho_pr DECIMAL(8,3) NOT NULL DEFAULT 0,datum INTEGER,hloubka TEXT,prutok TEXT,ulozeno INTEGER NOT NULL);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            // Each step runs when the stored version is at or below its number and the target
            // version is above it, so the steps apply cumulatively and in order. Example:
            // upgrading from version 20 runs the steps for 20, 21, 22, 23 and 24; from version 1,
            // every step whose other conditions hold runs. A new step must follow the same pattern
            // and be placed after the others.
            if (oldVersion == 1 && newVersion > 1) {
                database.execSQL("ALTER TABLE stanice ADD COLUMN informace_stazeny BOOLEAN NOT NULL DEFAULT 0;");
            }
            if (oldVersion <= 2 && newVersion > 2) {
                // This flow column is later turned into limit rows, and is removed from sledovani
                // by the step for version 21.
                database.execSQL("ALTER TABLE sledovani ADD COLUMN prutok DECIMAL(8,3) NOT NULL DEFAULT 0;");
            }
            if (oldVersion <= 3 && newVersion > 3) {
                database.execSQL("ALTER TABLE sledovani ADD COLUMN typ_prekroceni INTEGER NOT NULL DEFAULT 0;");
            }
            if (oldVersion <= 4 && newVersion > 4) {
                database.execSQL("ALTER TABLE stanice ADD COLUMN sucho DECIMAL(8,3) NOT NULL DEFAULT 0;");
                database.execSQL("ALTER TABLE stanice ADD COLUMN prvni_stupen_prutok DECIMAL(8,3) NOT NULL DEFAULT 0;");
                database.execSQL("ALTER TABLE stanice ADD COLUMN druhy_stupen_prutok DECIMAL(8,3) NOT NULL DEFAULT 0;");
                database.execSQL("ALTER TABLE stanice ADD COLUMN treti_stupen_prutok DECIMAL(8,3) NOT NULL DEFAULT 0;");
                database.execSQL("ALTER TABLE stanice ADD COLUMN treti_stupen_ex_prutok DECIMAL(8,3) NOT NULL DEFAULT 0;");
                database.execSQL("ALTER TABLE stanice ADD COLUMN sucho_prutok DECIMAL(8,3) NOT NULL DEFAULT 0;");
            }
            if (oldVersion <= 5 && newVersion > 5) {
                // poradi is added with the default 0 and then numbered 1, 2, 3 and so on in order
                // of id_povodi and then station name, giving each existing watch entry its own
                // place. Example: entries (0, "B"), (0, "A") and (1, "C") get 2, 1 and 3.
                database.execSQL("ALTER TABLE sledovani ADD COLUMN poradi INTEGER NOT NULL DEFAULT 0;");
                Cursor cursor = database.query("sledovani",
                        new String[]{"_id", "id_povodi", "id_stanice", "nazev_stanice", "hloubka", "prutok",
                        "posledni_kontrola", "notifikace", "typ_prekroceni", "poradi"}, null, null, null, null,
                        "id_povodi ASC, nazev_stanice ASC");
                int columnIndexId = cursor.getColumnIndex("_id");
                int poradi = 1;
                while (cursor.moveToNext()) {
                    String[] args = new String[1];
                    int id = cursor.getInt(columnIndexId);
                    ContentValues values = new ContentValues();
                    values.put("poradi", poradi);
                    args[0] = String.valueOf(id);
                    database.update("sledovani", values, "_id = ?", args);
                    poradi++;
                }
                cursor.close();
            }
            if (oldVersion <= 6 && newVersion > 6) {
                // bulkInsert clears this flag per station and checks whether any watch row still
                // has it set.
                database.execSQL("ALTER TABLE sledovani ADD COLUMN nacitani BOOLEAN NOT NULL DEFAULT 0;");
            }
            if (oldVersion <= 7 && newVersion > 7) {
                database.execSQL("ALTER TABLE stanice ADD COLUMN aktualizace INTEGER NOT NULL DEFAULT 0;");
            }
            // Runs only when AppPreferences.getSelectedData returns 0. Rows with id_povodi 0 or 1
            // whose id_stanice does not start with "oid=" are removed from sledovani and stanice.
            // sledovani is then rebuilt through a temporary table, so _id is renumbered from 1 in
            // poradi order and poradi is set equal to the new _id, closing any gaps. The final
            // INSERT with SELECT * relies on SLEDOVANI_PREVOD having the same columns, in the same
            // order, as sledovani at this version.
            if (oldVersion <= 10 && newVersion > 10 && AppPreferences.getSelectedData(context) == 0) {
                database.execSQL("DELETE FROM sledovani WHERE id_povodi = 0 AND id_stanice NOT LIKE 'oid=%';");
                database.execSQL("DELETE FROM sledovani WHERE id_povodi = 1 AND id_stanice NOT LIKE 'oid=%';");
                database.execSQL("DELETE FROM stanice WHERE id_povodi = 0 AND id_stanice NOT LIKE 'oid=%';");
                database.execSQL("DELETE FROM stanice WHERE id_povodi = 1 AND id_stanice NOT LIKE 'oid=%';");
                database.execSQL("CREATE TABLE SLEDOVANI_PREVOD (_id INTEGER PRIMARY KEY,id_povodi INTEGER NOT NULL,id_stanice TEXT NOT NULL,nazev_stanice TEXT NOT NULL,hloubka INTEGER NOT NULL,prutok DECIMAL(8,3) NOT NULL DEFAULT 0,posledni_kontrola INTEGER NOT NULL,notifikace BOOLEAN NOT NULL DEFAULT 0,typ_prekroceni INTEGER NOT NULL DEFAULT 0,poradi INTEGER NOT NULL DEFAULT 0,nacitani BOOLEAN NOT NULL DEFAULT 0,ulozeno INTEGER NOT NULL);");
                database.execSQL("INSERT INTO SLEDOVANI_PREVOD(id_povodi, id_stanice, nazev_stanice, hloubka, prutok, posledni_kontrola, notifikace, typ_prekroceni, poradi, nacitani, ulozeno) SELECT id_povodi, id_stanice, nazev_stanice, hloubka, prutok, posledni_kontrola, notifikace, typ_prekroceni, poradi, nacitani, ulozeno FROM sledovani ORDER BY poradi;");
                database.execSQL("UPDATE SLEDOVANI_PREVOD SET PORADI = _ID;");
                database.execSQL("DELETE FROM sledovani;");
                database.execSQL("INSERT INTO sledovani SELECT * FROM SLEDOVANI_PREVOD ORDER BY poradi;");
                database.execSQL("DROP TABLE SLEDOVANI_PREVOD;");
            }
            if (oldVersion <= 12 && newVersion > 12) {
                // These columns are left nullable with no default, unlike the limit columns above,
                // so stations without an average keep null.
                database.execSQL("ALTER TABLE stanice ADD COLUMN prumer_stav DECIMAL(8,3);");
                database.execSQL("ALTER TABLE stanice ADD COLUMN prumer_prutok DECIMAL(8,3);");
            }
            if (oldVersion <= 13 && newVersion > 13) {
                database.execSQL("ALTER TABLE stavvody ADD COLUMN teplota TEXT;");
            }
            if (oldVersion <= 14 && newVersion > 14) {
                // The new column is filled for every existing station with DiacriticsRemover's
                // result for its name. The provider's insert does not compute it, so later station
                // rows must supply the value themselves.
                database.execSQL("ALTER TABLE stanice ADD COLUMN nazev_diakritika TEXT;");
                Cursor cursor = database.query("stanice", new String[]{"_id", "id_povodi", "id_stanice", "nazev"}, null,
                        null, null, null, null);
                int columnIndexId = cursor.getColumnIndex("_id");
                int columnIndexNazev = cursor.getColumnIndex("nazev");
                while (cursor.moveToNext()) {
                    String[] args = new String[1];
                    int id = cursor.getInt(columnIndexId);
                    String nazev = cursor.getString(columnIndexNazev);
                    ContentValues values = new ContentValues();
                    values.put("nazev_diakritika", DiacriticsRemover.removeDiacritics(nazev));
                    args[0] = String.valueOf(id);
                    database.update("stanice", values, "_id = ?", args);
                }
                cursor.close();
            }
            if (oldVersion <= 16 && newVersion > 16) {
                database.execSQL("ALTER TABLE stanice ADD COLUMN datum INTEGER;");
                database.execSQL("ALTER TABLE stanice ADD COLUMN hloubka TEXT;");
                database.execSQL("ALTER TABLE stanice ADD COLUMN prutok TEXT;");
            }
            if (oldVersion <= 17 && newVersion > 17) {
                database.execSQL("ALTER TABLE stanice ADD COLUMN pov_editace INTEGER NOT NULL DEFAULT 0;");
            }
            if (oldVersion <= 18 && newVersion > 18) {
                String sql;
                if (AppPreferences.getSelectedData(context) == 0) {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    // The value is -1 when the preference is unset, and the test below leaves that
                    // unchanged.
                    int zvolenePovodi = preferences.getInt("zvolenePovodi", -1);
                    // Shifts the id_povodi numbering. When getSelectedData is 0, values above 4
                    // grow by 7 in stanice and sledovani, and the saved preference zvolenePovodi
                    // is shifted the same way so it still matches the shifted rows. Otherwise
                    // every value grows by 5 and the preference is left alone. Example: 6 becomes
                    // 13 in the first case, and 2 becomes 7 in the second.
                    if (zvolenePovodi > 4) {
                        SharedPreferences.Editor editor = preferences.edit();
                        zvolenePovodi += 7;
                        editor.putInt("zvolenePovodi", zvolenePovodi).apply();
                    }
                    database.execSQL("UPDATE stanice SET id_povodi = id_povodi + 7 WHERE id_povodi > 4;");
                    sql = "UPDATE sledovani SET id_povodi = id_povodi + 7 WHERE id_povodi > 4;";
                } else {
                    database.execSQL("UPDATE stanice SET id_povodi = id_povodi + 5;");
                    sql = "UPDATE sledovani SET id_povodi = id_povodi + 5;";
                }
                database.execSQL(sql);
            }
            if (oldVersion <= 19 && newVersion > 19) {
                // souradnice is dropped and replaced by info_stanice, using the same definition as
                // onCreate. No rows are carried over, so info_stanice starts empty after this
                // step.
                database.execSQL("DROP TABLE souradnice;");
                database.execSQL("CREATE TABLE info_stanice (_id INTEGER PRIMARY KEY,id_info_stanice INTEGER NOT NULL,id_stanice TEXT,nazev TEXT,nazev_diakritika TEXT,skupina TEXT,skupina_int INTEGER,latitude DECIMAL(20,18),longitude DECIMAL(20,18),st1 DECIMAL(8,3) NOT NULL DEFAULT 0,st2 DECIMAL(8,3) NOT NULL DEFAULT 0,st3 DECIMAL(8,3) NOT NULL DEFAULT 0,st3ex DECIMAL(8,3) NOT NULL DEFAULT 0,sucho DECIMAL(8,3) NOT NULL DEFAULT 0,st1_pr DECIMAL(8,3) NOT NULL DEFAULT 0,st2_pr DECIMAL(8,3) NOT NULL DEFAULT 0,st3_pr DECIMAL(8,3) NOT NULL DEFAULT 0,st3ex_pr DECIMAL(8,3) NOT NULL DEFAULT 0,sucho_pr DECIMAL(8,3) NOT NULL DEFAULT 0,datum INTEGER,hloubka TEXT,prutok TEXT,ulozeno INTEGER NOT NULL);");
            }
            if (oldVersion <= 20 && newVersion > 20) {
                // Existing stations get sjizdnost 0. In the same step,
                // AppPreferences.setStationVersion stores 49L.
                database.execSQL("ALTER TABLE stanice ADD COLUMN sjizdnost DECIMAL(8,3) NOT NULL DEFAULT 0;");
                AppPreferences.setStationVersion(context, 49L);
            }
            if (oldVersion <= 21 && newVersion > 21) {
                // limits move from sledovani columns into sledovani_data rows
                database.execSQL("CREATE TABLE sledovani_data (_id INTEGER PRIMARY KEY,id_sledovani INTEGER NOT NULL,data_sledovani INTEGER NOT NULL DEFAULT 0,hodnota DECIMAL(8,3) NOT NULL DEFAULT 0,popis TEXT,smer_sledovani INTEGER NOT NULL DEFAULT 0,aktivni BOOLEAN NOT NULL DEFAULT 0,ulozeno INTEGER NOT NULL);");
                // For each watch entry, a positive depth limit becomes an active sledovani_data
                // row with data_sledovani 0, and a positive flow limit becomes one with
                // data_sledovani 1, both with smer_sledovani 0. A zero means no limit and produces
                // no row. Example: an entry with hloubka 150 and prutok 0 gets a single stage row
                // of value 150. Depth is read as an integer and flow as a double, matching their
                // old column types.
                Cursor cursor = database.query("sledovani", DataContract.legacyColumns, null, null, null, null, null);
                int columnIndexId = cursor.getColumnIndex("_id");
                int columnIndexHloubka = cursor.getColumnIndex("hloubka");
                int columnIndexPrutok = cursor.getColumnIndex("prutok");
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(columnIndexId);
                    int hloubka = cursor.getInt(columnIndexHloubka);
                    double prutok = cursor.getDouble(columnIndexPrutok);
                    if (hloubka > 0) {
                        ContentValues values = new ContentValues();
                        values.put("id_sledovani", id);
                        values.put("data_sledovani", 0);
                        values.put("hodnota", hloubka);
                        values.put("smer_sledovani", 0);
                        values.put("aktivni", Boolean.TRUE);
                        values.put("ulozeno", new Date().getTime());
                        database.insert("sledovani_data", null, values);
                    }
                    if (prutok > 0.0) {
                        ContentValues values = new ContentValues();
                        values.put("id_sledovani", id);
                        values.put("data_sledovani", 1);
                        values.put("hodnota", prutok);
                        values.put("smer_sledovani", 0);
                        values.put("aktivni", Boolean.TRUE);
                        values.put("ulozeno", new Date().getTime());
                        database.insert("sledovani_data", null, values);
                    }
                }
                cursor.close();
                // The table is then rebuilt under its old name with those limit columns left out.
                // The _id values are copied unchanged, so the id_sledovani links just written
                // still point at the right entries.
                database.execSQL("ALTER TABLE sledovani RENAME TO sledovani_old;");
                database.execSQL("CREATE TABLE sledovani (_id INTEGER PRIMARY KEY,id_povodi INTEGER NOT NULL,id_stanice TEXT NOT NULL,nazev_stanice TEXT NOT NULL,posledni_kontrola INTEGER NOT NULL,notifikace BOOLEAN NOT NULL DEFAULT 0,typ_prekroceni INTEGER NOT NULL DEFAULT 0,poradi INTEGER NOT NULL DEFAULT 0,nacitani BOOLEAN NOT NULL DEFAULT 0,ulozeno INTEGER NOT NULL);");
                database.execSQL("INSERT INTO sledovani(_id, id_povodi, id_stanice, nazev_stanice, posledni_kontrola, notifikace, typ_prekroceni, poradi, nacitani, ulozeno) SELECT _id, id_povodi, id_stanice, nazev_stanice, posledni_kontrola, notifikace, typ_prekroceni, poradi, nacitani, ulozeno FROM sledovani_old;");
                database.execSQL("DROP TABLE sledovani_old;");
            }
            if (oldVersion <= 22 && newVersion > 22) {
                // These columns are added after the rebuild above, which left them out, and match
                // the ones onCreate declares. bulkInsert stores in them the ids of the limit rows
                // it found exceeded.
                database.execSQL("ALTER TABLE sledovani ADD COLUMN id_sledovani_data_prekroceni_stav INTEGER;");
                database.execSQL("ALTER TABLE sledovani ADD COLUMN id_sledovani_data_prekroceni_prutok INTEGER;");
            }
            if (oldVersion <= 23 && newVersion > 23) {
                database.execSQL("ALTER TABLE stanice ADD COLUMN parser INTEGER;");
            }
            if (oldVersion <= 24 && newVersion > 24) {
                // Each exact-match update rewrites one bare three-digit station id to its longer
                // form in stanice. Rows holding any other value are untouched, so running the
                // statements again changes nothing. The same mapping is repeated below for
                // stavvody and sledovani, so the three tables keep matching on id_stanice.
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=2&id=038' WHERE id_stanice = '038';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=1&id=006' WHERE id_stanice = '006';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=1&id=043' WHERE id_stanice = '043';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=1&id=046' WHERE id_stanice = '046';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=3&id=118' WHERE id_stanice = '118';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=1&id=036' WHERE id_stanice = '036';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=1&id=051' WHERE id_stanice = '051';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=1&id=035' WHERE id_stanice = '035';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=3&id=034' WHERE id_stanice = '034';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=3&id=008' WHERE id_stanice = '008';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=2&id=029' WHERE id_stanice = '029';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=3&id=032' WHERE id_stanice = '032';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=2&id=026' WHERE id_stanice = '026';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=3&id=031' WHERE id_stanice = '031';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=2&id=027' WHERE id_stanice = '027';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=2&id=064' WHERE id_stanice = '064';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=2&id=048' WHERE id_stanice = '048';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=3&id=115' WHERE id_stanice = '115';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=2&id=121' WHERE id_stanice = '121';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=1&id=111' WHERE id_stanice = '111';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=2&id=123' WHERE id_stanice = '123';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=2&id=030' WHERE id_stanice = '030';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=2&id=120' WHERE id_stanice = '120';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=2&id=019' WHERE id_stanice = '019';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=2&id=011' WHERE id_stanice = '011';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=2&id=067' WHERE id_stanice = '067';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=3&id=021' WHERE id_stanice = '021';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=2&id=020' WHERE id_stanice = '020';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=1&id=117' WHERE id_stanice = '117';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=2&id=044' WHERE id_stanice = '044';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=3&id=049' WHERE id_stanice = '049';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=3&id=060' WHERE id_stanice = '060';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=2&id=122' WHERE id_stanice = '122';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=2&id=047' WHERE id_stanice = '047';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=3&id=007' WHERE id_stanice = '007';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=3&id=081' WHERE id_stanice = '081';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=1&id=002' WHERE id_stanice = '002';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=1&id=003' WHERE id_stanice = '003';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=1&id=001' WHERE id_stanice = '001';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=3&id=037' WHERE id_stanice = '037';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=3&id=010' WHERE id_stanice = '010';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=1&id=045' WHERE id_stanice = '045';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=3&id=124' WHERE id_stanice = '124';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=2&id=025' WHERE id_stanice = '025';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=1&id=042' WHERE id_stanice = '042';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=3&id=009' WHERE id_stanice = '009';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=2&id=040' WHERE id_stanice = '040';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=2&id=068' WHERE id_stanice = '068';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=2&id=023' WHERE id_stanice = '023';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=2&id=022' WHERE id_stanice = '022';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=2&id=024' WHERE id_stanice = '024';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=1&id=004' WHERE id_stanice = '004';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=1&id=116' WHERE id_stanice = '116';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=2&id=017' WHERE id_stanice = '017';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=2&id=016' WHERE id_stanice = '016';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=2&id=012' WHERE id_stanice = '012';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=2&id=015' WHERE id_stanice = '015';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=2&id=086' WHERE id_stanice = '086';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=2&id=087' WHERE id_stanice = '087';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=2&id=014' WHERE id_stanice = '014';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=2&id=018' WHERE id_stanice = '018';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=1&id=110' WHERE id_stanice = '110';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=3&id=119' WHERE id_stanice = '119';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=1&id=005' WHERE id_stanice = '005';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=2&id=041' WHERE id_stanice = '041';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=1&id=113' WHERE id_stanice = '113';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=1&id=175' WHERE id_stanice = '175';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=3&id=176' WHERE id_stanice = '176';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=2&id=173' WHERE id_stanice = '173';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=2&id=174' WHERE id_stanice = '174';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=3&id=170' WHERE id_stanice = '170';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=3&id=172' WHERE id_stanice = '172';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=2&id=171' WHERE id_stanice = '171';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=3&id=169' WHERE id_stanice = '169';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=2&id=168' WHERE id_stanice = '168';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=1&id=167' WHERE id_stanice = '167';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=3&id=166' WHERE id_stanice = '166';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=3&id=165' WHERE id_stanice = '165';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=3&id=164' WHERE id_stanice = '164';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=2&id=162' WHERE id_stanice = '162';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=2&id=161' WHERE id_stanice = '161';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=2&id=163' WHERE id_stanice = '163';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=1&id=160' WHERE id_stanice = '160';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=2&id=158' WHERE id_stanice = '158';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=3&id=157' WHERE id_stanice = '157';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=2&id=155' WHERE id_stanice = '155';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=2&id=154' WHERE id_stanice = '154';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=3&id=152' WHERE id_stanice = '152';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=2&id=153' WHERE id_stanice = '153';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=3&id=151' WHERE id_stanice = '151';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=3&id=055' WHERE id_stanice = '055';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=3&id=149' WHERE id_stanice = '149';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=2&id=150' WHERE id_stanice = '150';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=2&id=146' WHERE id_stanice = '146';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=3&id=147' WHERE id_stanice = '147';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=2&id=148' WHERE id_stanice = '148';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=2&id=145' WHERE id_stanice = '145';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=3&id=144' WHERE id_stanice = '144';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=2&id=143' WHERE id_stanice = '143';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=2&id=142' WHERE id_stanice = '142';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=1&id=140' WHERE id_stanice = '140';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=2&id=137' WHERE id_stanice = '137';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=1&id=139' WHERE id_stanice = '139';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=2&id=138' WHERE id_stanice = '138';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=2&id=136' WHERE id_stanice = '136';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=2&id=132' WHERE id_stanice = '132';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=2&id=134' WHERE id_stanice = '134';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=2&id=135' WHERE id_stanice = '135';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=2&id=130' WHERE id_stanice = '130';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=2&id=013' WHERE id_stanice = '013';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=1&id=050' WHERE id_stanice = '050';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=2&id=218' WHERE id_stanice = '218';");
                database.execSQL("UPDATE stanice SET id_stanice = 'PMOoid=2&id=219' WHERE id_stanice = '219';");
                // Applies the same mapping to stored readings, keeping them joined to their
                // stations and found by latestDatum's per-station lookup.
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=2&id=038' WHERE id_stanice = '038';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=1&id=006' WHERE id_stanice = '006';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=1&id=043' WHERE id_stanice = '043';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=1&id=046' WHERE id_stanice = '046';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=3&id=118' WHERE id_stanice = '118';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=1&id=036' WHERE id_stanice = '036';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=1&id=051' WHERE id_stanice = '051';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=1&id=035' WHERE id_stanice = '035';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=3&id=034' WHERE id_stanice = '034';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=3&id=008' WHERE id_stanice = '008';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=2&id=029' WHERE id_stanice = '029';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=3&id=032' WHERE id_stanice = '032';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=2&id=026' WHERE id_stanice = '026';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=3&id=031' WHERE id_stanice = '031';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=2&id=027' WHERE id_stanice = '027';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=2&id=064' WHERE id_stanice = '064';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=2&id=048' WHERE id_stanice = '048';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=3&id=115' WHERE id_stanice = '115';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=2&id=121' WHERE id_stanice = '121';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=1&id=111' WHERE id_stanice = '111';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=2&id=123' WHERE id_stanice = '123';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=2&id=030' WHERE id_stanice = '030';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=2&id=120' WHERE id_stanice = '120';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=2&id=019' WHERE id_stanice = '019';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=2&id=011' WHERE id_stanice = '011';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=2&id=067' WHERE id_stanice = '067';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=3&id=021' WHERE id_stanice = '021';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=2&id=020' WHERE id_stanice = '020';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=1&id=117' WHERE id_stanice = '117';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=2&id=044' WHERE id_stanice = '044';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=3&id=049' WHERE id_stanice = '049';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=3&id=060' WHERE id_stanice = '060';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=2&id=122' WHERE id_stanice = '122';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=2&id=047' WHERE id_stanice = '047';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=3&id=007' WHERE id_stanice = '007';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=3&id=081' WHERE id_stanice = '081';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=1&id=002' WHERE id_stanice = '002';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=1&id=003' WHERE id_stanice = '003';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=1&id=001' WHERE id_stanice = '001';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=3&id=037' WHERE id_stanice = '037';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=3&id=010' WHERE id_stanice = '010';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=1&id=045' WHERE id_stanice = '045';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=3&id=124' WHERE id_stanice = '124';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=2&id=025' WHERE id_stanice = '025';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=1&id=042' WHERE id_stanice = '042';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=3&id=009' WHERE id_stanice = '009';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=2&id=040' WHERE id_stanice = '040';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=2&id=068' WHERE id_stanice = '068';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=2&id=023' WHERE id_stanice = '023';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=2&id=022' WHERE id_stanice = '022';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=2&id=024' WHERE id_stanice = '024';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=1&id=004' WHERE id_stanice = '004';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=1&id=116' WHERE id_stanice = '116';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=2&id=017' WHERE id_stanice = '017';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=2&id=016' WHERE id_stanice = '016';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=2&id=012' WHERE id_stanice = '012';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=2&id=015' WHERE id_stanice = '015';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=2&id=086' WHERE id_stanice = '086';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=2&id=087' WHERE id_stanice = '087';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=2&id=014' WHERE id_stanice = '014';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=2&id=018' WHERE id_stanice = '018';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=1&id=110' WHERE id_stanice = '110';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=3&id=119' WHERE id_stanice = '119';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=1&id=005' WHERE id_stanice = '005';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=2&id=041' WHERE id_stanice = '041';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=1&id=113' WHERE id_stanice = '113';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=1&id=175' WHERE id_stanice = '175';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=3&id=176' WHERE id_stanice = '176';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=2&id=173' WHERE id_stanice = '173';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=2&id=174' WHERE id_stanice = '174';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=3&id=170' WHERE id_stanice = '170';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=3&id=172' WHERE id_stanice = '172';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=2&id=171' WHERE id_stanice = '171';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=3&id=169' WHERE id_stanice = '169';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=2&id=168' WHERE id_stanice = '168';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=1&id=167' WHERE id_stanice = '167';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=3&id=166' WHERE id_stanice = '166';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=3&id=165' WHERE id_stanice = '165';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=3&id=164' WHERE id_stanice = '164';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=2&id=162' WHERE id_stanice = '162';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=2&id=161' WHERE id_stanice = '161';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=2&id=163' WHERE id_stanice = '163';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=1&id=160' WHERE id_stanice = '160';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=2&id=158' WHERE id_stanice = '158';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=3&id=157' WHERE id_stanice = '157';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=2&id=155' WHERE id_stanice = '155';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=2&id=154' WHERE id_stanice = '154';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=3&id=152' WHERE id_stanice = '152';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=2&id=153' WHERE id_stanice = '153';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=3&id=151' WHERE id_stanice = '151';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=3&id=055' WHERE id_stanice = '055';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=3&id=149' WHERE id_stanice = '149';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=2&id=150' WHERE id_stanice = '150';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=2&id=146' WHERE id_stanice = '146';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=3&id=147' WHERE id_stanice = '147';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=2&id=148' WHERE id_stanice = '148';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=2&id=145' WHERE id_stanice = '145';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=3&id=144' WHERE id_stanice = '144';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=2&id=143' WHERE id_stanice = '143';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=2&id=142' WHERE id_stanice = '142';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=1&id=140' WHERE id_stanice = '140';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=2&id=137' WHERE id_stanice = '137';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=1&id=139' WHERE id_stanice = '139';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=2&id=138' WHERE id_stanice = '138';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=2&id=136' WHERE id_stanice = '136';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=2&id=132' WHERE id_stanice = '132';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=2&id=134' WHERE id_stanice = '134';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=2&id=135' WHERE id_stanice = '135';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=2&id=130' WHERE id_stanice = '130';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=2&id=013' WHERE id_stanice = '013';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=1&id=050' WHERE id_stanice = '050';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=2&id=218' WHERE id_stanice = '218';");
                database.execSQL("UPDATE stavvody SET id_stanice = 'PMOoid=2&id=219' WHERE id_stanice = '219';");
                // Applies the same mapping to watch entries. Their limit rows in sledovani_data
                // are linked by id_sledovani rather than by station id, so they need no change.
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=2&id=038' WHERE id_stanice = '038';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=1&id=006' WHERE id_stanice = '006';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=1&id=043' WHERE id_stanice = '043';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=1&id=046' WHERE id_stanice = '046';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=3&id=118' WHERE id_stanice = '118';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=1&id=036' WHERE id_stanice = '036';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=1&id=051' WHERE id_stanice = '051';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=1&id=035' WHERE id_stanice = '035';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=3&id=034' WHERE id_stanice = '034';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=3&id=008' WHERE id_stanice = '008';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=2&id=029' WHERE id_stanice = '029';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=3&id=032' WHERE id_stanice = '032';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=2&id=026' WHERE id_stanice = '026';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=3&id=031' WHERE id_stanice = '031';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=2&id=027' WHERE id_stanice = '027';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=2&id=064' WHERE id_stanice = '064';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=2&id=048' WHERE id_stanice = '048';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=3&id=115' WHERE id_stanice = '115';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=2&id=121' WHERE id_stanice = '121';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=1&id=111' WHERE id_stanice = '111';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=2&id=123' WHERE id_stanice = '123';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=2&id=030' WHERE id_stanice = '030';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=2&id=120' WHERE id_stanice = '120';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=2&id=019' WHERE id_stanice = '019';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=2&id=011' WHERE id_stanice = '011';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=2&id=067' WHERE id_stanice = '067';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=3&id=021' WHERE id_stanice = '021';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=2&id=020' WHERE id_stanice = '020';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=1&id=117' WHERE id_stanice = '117';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=2&id=044' WHERE id_stanice = '044';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=3&id=049' WHERE id_stanice = '049';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=3&id=060' WHERE id_stanice = '060';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=2&id=122' WHERE id_stanice = '122';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=2&id=047' WHERE id_stanice = '047';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=3&id=007' WHERE id_stanice = '007';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=3&id=081' WHERE id_stanice = '081';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=1&id=002' WHERE id_stanice = '002';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=1&id=003' WHERE id_stanice = '003';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=1&id=001' WHERE id_stanice = '001';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=3&id=037' WHERE id_stanice = '037';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=3&id=010' WHERE id_stanice = '010';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=1&id=045' WHERE id_stanice = '045';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=3&id=124' WHERE id_stanice = '124';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=2&id=025' WHERE id_stanice = '025';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=1&id=042' WHERE id_stanice = '042';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=3&id=009' WHERE id_stanice = '009';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=2&id=040' WHERE id_stanice = '040';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=2&id=068' WHERE id_stanice = '068';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=2&id=023' WHERE id_stanice = '023';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=2&id=022' WHERE id_stanice = '022';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=2&id=024' WHERE id_stanice = '024';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=1&id=004' WHERE id_stanice = '004';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=1&id=116' WHERE id_stanice = '116';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=2&id=017' WHERE id_stanice = '017';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=2&id=016' WHERE id_stanice = '016';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=2&id=012' WHERE id_stanice = '012';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=2&id=015' WHERE id_stanice = '015';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=2&id=086' WHERE id_stanice = '086';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=2&id=087' WHERE id_stanice = '087';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=2&id=014' WHERE id_stanice = '014';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=2&id=018' WHERE id_stanice = '018';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=1&id=110' WHERE id_stanice = '110';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=3&id=119' WHERE id_stanice = '119';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=1&id=005' WHERE id_stanice = '005';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=2&id=041' WHERE id_stanice = '041';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=1&id=113' WHERE id_stanice = '113';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=1&id=175' WHERE id_stanice = '175';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=3&id=176' WHERE id_stanice = '176';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=2&id=173' WHERE id_stanice = '173';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=2&id=174' WHERE id_stanice = '174';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=3&id=170' WHERE id_stanice = '170';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=3&id=172' WHERE id_stanice = '172';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=2&id=171' WHERE id_stanice = '171';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=3&id=169' WHERE id_stanice = '169';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=2&id=168' WHERE id_stanice = '168';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=1&id=167' WHERE id_stanice = '167';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=3&id=166' WHERE id_stanice = '166';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=3&id=165' WHERE id_stanice = '165';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=3&id=164' WHERE id_stanice = '164';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=2&id=162' WHERE id_stanice = '162';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=2&id=161' WHERE id_stanice = '161';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=2&id=163' WHERE id_stanice = '163';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=1&id=160' WHERE id_stanice = '160';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=2&id=158' WHERE id_stanice = '158';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=3&id=157' WHERE id_stanice = '157';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=2&id=155' WHERE id_stanice = '155';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=2&id=154' WHERE id_stanice = '154';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=3&id=152' WHERE id_stanice = '152';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=2&id=153' WHERE id_stanice = '153';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=3&id=151' WHERE id_stanice = '151';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=3&id=055' WHERE id_stanice = '055';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=3&id=149' WHERE id_stanice = '149';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=2&id=150' WHERE id_stanice = '150';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=2&id=146' WHERE id_stanice = '146';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=3&id=147' WHERE id_stanice = '147';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=2&id=148' WHERE id_stanice = '148';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=2&id=145' WHERE id_stanice = '145';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=3&id=144' WHERE id_stanice = '144';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=2&id=143' WHERE id_stanice = '143';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=2&id=142' WHERE id_stanice = '142';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=1&id=140' WHERE id_stanice = '140';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=2&id=137' WHERE id_stanice = '137';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=1&id=139' WHERE id_stanice = '139';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=2&id=138' WHERE id_stanice = '138';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=2&id=136' WHERE id_stanice = '136';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=2&id=132' WHERE id_stanice = '132';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=2&id=134' WHERE id_stanice = '134';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=2&id=135' WHERE id_stanice = '135';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=2&id=130' WHERE id_stanice = '130';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=2&id=013' WHERE id_stanice = '013';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=1&id=050' WHERE id_stanice = '050';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=2&id=218' WHERE id_stanice = '218';");
                database.execSQL("UPDATE sledovani SET id_stanice = 'PMOoid=2&id=219' WHERE id_stanice = '219';");
            }
        }
    } // DbHelper
} // StavVodyProvider - end
