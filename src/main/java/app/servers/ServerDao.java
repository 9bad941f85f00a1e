/*
 * Turns rows of the servery table into Station objects, passing id_povodi, nazev, url and
 * typ_server to the constructor in that order. queryAll keeps only rows with aktivita=1 and sorts
 * them by razeni. queryById applies no activity filter. The helper is built once for each instance
 * and returned through getHelper.
 */
package app.servers;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import model.Station;

/**
 * Reads the data sources of the servery table as Station objects.
 */
class ServerDao extends DatabaseHolder {

    private final ServerDatabaseHelper helper;

    ServerDao(Context context) {
        helper = new ServerDatabaseHelper(context);
    }

    @Override
    public SQLiteOpenHelper getHelper() {
        return helper;
    }

    /** The active sources in display order. */
    List<Station> queryAll() {
        List<Station> list = new ArrayList<>();
        // try-with-resources closes the cursor even if read throws partway through the rows.
        try (Cursor c = getDatabase().query("servery", null, "aktivita=1", null, null, null, "razeni")) {
            while (c.moveToNext()) {
                list.add(read(c));
            }
        }
        return list;
    }

    Station queryById(int idPovodi) {
        try (Cursor c = getDatabase().query("servery", null, "id_povodi=?",
                new String[]{String.valueOf(idPovodi)}, null, null, null)) {
            // Only the first matching row is read; no match returns null rather than throwing.
            return c.moveToFirst() ? read(c) : null;
        }
    }

    private static Station read(Cursor c) {
        return new Station(c.getInt(c.getColumnIndexOrThrow("id_povodi")),
                c.getString(c.getColumnIndexOrThrow("nazev")),
                c.getString(c.getColumnIndexOrThrow("url")),
                c.getInt(c.getColumnIndexOrThrow("typ_server")));
    }
}
