/*
 * Base class for the widget, notification and upload tests. Before each test it inserts one row
 * into the station list and one matching watch row, both for STANICE in basin 0. readings() writes
 * rows into the water-levels table in the same shape the tests expect a download to produce.
 * settle() delivers broadcasts and waits for the threads their receivers spawn.
 */
package cz.calvotra.stavyaprutoky;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

import app.stations.StationContract;
import app.stations.StavyVodyContract;
import standin.Data;
import standin.StandInTest;

/**
 * Base of the widget, notification and upload tests: one watched station (Louny, basin 0) and
 * readings stored the way a download stores them.
 */
public abstract class WatchedStationTest extends StandInTest {

    /**
     * The same station id is used in the station list, in the watch row and in every reading.
     */
    static final String STANICE = "oid=1&id=LOU";

    Context ctx;
    /**
     * Row id of the watch, parsed from the URI that insert returns; tests attach limits to it and
     * use it as a notification id.
     */
    long idSledovani;

    @Before
    public void watchedStation() {
        ctx = RuntimeEnvironment.getApplication();
        ContentValues stanice = new ContentValues();
        stanice.put("id_povodi", 0);
        stanice.put("id_stanice", STANICE);
        stanice.put("nazev", "Louny");
        ctx.getContentResolver().insert(StationContract.STATIONS_URI, stanice);
        ContentValues sledovani = new ContentValues();
        sledovani.put("id_povodi", 0);
        sledovani.put("id_stanice", STANICE);
        sledovani.put("nazev_stanice", "Louny");
        sledovani.put("posledni_kontrola", 0);
        idSledovani = ContentUris.parseId(ctx.getContentResolver().insert(DataContract.SLEDOVANI_URI, sledovani));
    }

    /** Stores readings "yyyy-MM-dd HH:mm|level|flow", newest first, as one download's batch. */
    void readings(String... rows) throws Exception {
        ContentValues[] values = new ContentValues[rows.length];
        for (int i = 0; i < rows.length; i++) {
            // split takes a regex, so the pipe is escaped; a bare "|" would split between every
            // character.
            String[] f = rows[i].split("\\|");
            values[i] = new ContentValues();
            values[i].put("id_stanice", STANICE);
            // Data.timeFormat parses the "yyyy-MM-dd HH:mm" text, and the column stores the result
            // as epoch milliseconds.
            values[i].put("datum", Data.timeFormat().parse(f[0]).getTime());
            values[i].put("hloubka", f[1]);
            values[i].put("prutok", f[2]);
            values[i].put("teplota", "");
        }
        // One bulkInsert call hands all rows to the provider together, rather than one insert per
        // row.
        ctx.getContentResolver().bulkInsert(StavyVodyContract.waterLevelsUri, values);
    }

    /** Sends, runs the broadcasts and waits for the plain threads their receivers started. */
    static void settle(Runnable send) throws InterruptedException {
        // Snapshot of the threads alive before sending, so only threads started by the receivers
        // are joined afterwards.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        send.run();
        // The first await gives the broadcasts a chance to be delivered before new threads are
        // looked for.
        await(() -> true);
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Only new threads with the default "Thread-" name prefix are joined, each for at most
            // 20 s; differently named threads are not waited for.
            if (!before.contains(t) && t.getName().startsWith("Thread-")) {
                t.join(20000);
            }
        }
        // A second await lets anything those threads posted back be handled before the test checks
        // results.
        await(() -> true);
    }
}
