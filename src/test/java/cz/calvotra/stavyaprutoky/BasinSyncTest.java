/*
 * Exercises the receivers and WaterDataSyncer against served data. The cases are the version check
 * that rereads changed basins, the flood-level and navigability edits that a banned nick cannot
 * make, and the connection error when a site gives no data. The file also holds the static helpers
 * the other basin tests import: the context, inserting and reading stanice rows, and sending a
 * broadcast and then waiting for the n-th STANICE_UPDATED. Each test seeds preferences and rows
 * first, then waits on a condition with await instead of a fixed time.
 */
package cz.calvotra.stavyaprutoky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.stations.StationContract;
import standin.StandInTest;

/** Version sync, the edits sent to the own backend, and a site that is down. */
@RunWith(RobolectricTestRunner.class)
public class BasinSyncTest extends StandInTest {

    static final String STANICE_UPDATED = "cz.calvotra.stavyaprutoky.action.STANICE_UPDATED";
    /**
     * sent(...) finds broadcasts by this exact action; each edit the backend accepts shows up as
     * one such broadcast.
     */
    static final String SPA_ZMENENY = "cz.calvotra.stavyaprutoky.action.STANCIE_SPA_ZMENENY";

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** A stanice row as the station list leaves it. */
    static void station(int basin, String id) {
        // Only the basin, id and name are set; the limit columns keep their defaults, which the
        // edit tests read as 0.
        ContentValues cv = new ContentValues();
        cv.put("id_povodi", basin);
        cv.put("id_stanice", id);
        cv.put("nazev", id);
        context().getContentResolver().insert(StationContract.STATIONS_URI, cv);
    }

    /** The stanice rows of a basin, by _id. */
    static List<ContentValues> stations(int basin) {
        List<ContentValues> rows = new ArrayList<>();
        // Sorting by _id makes index 0 the row with the smallest _id.
        try (Cursor c = context().getContentResolver().query(StationContract.STATIONS_URI, null, "id_povodi = ?",
                new String[]{String.valueOf(basin)}, "_id ASC")) {
            while (c.moveToNext()) {
                ContentValues row = new ContentValues();
                // Every column is copied, so a test can read any of them by name.
                DatabaseUtils.cursorRowToContentValues(c, row);
                rows.add(row);
            }
        }
        return rows;
    }

    /** Sends an explicit broadcast to a receiver and waits for its n-th STANICE_UPDATED. */
    static Intent sendAndAwait(Intent intent, int n) throws InterruptedException {
        context().sendBroadcast(intent);
        // The wait is for at least n because earlier broadcasts of the same test stay in the list;
        // the n-th one, at index n - 1, is the reply to this send.
        await(() -> sent(STANICE_UPDATED).size() >= n);
        return sent(STANICE_UPDATED).get(n - 1);
    }

    @Test
    public void versionSyncRereadsChangedGroupsAndLimits() throws Exception {
        // The served group version 4 and station version 9 are each one above the stored 3 and 8,
        // so basin 30 and its stations are reread.
        serve("basin|id=30|version=4", "version|group=4|station=9",
                "station|id=VOX1|basin=30|name=A|st1=300|q1=3.5|version=9",
                "station|id=VOX4|basin=30|name=D|st1=120");
        station(30, "VOX1");
        station(30, "VOX2");
        station(30, "VOX3");
        // VOX3 is not served but is watched, and that keeps its row from being deleted.
        ContentValues watched = new ContentValues();
        watched.put("id_povodi", 30);
        watched.put("id_stanice", "VOX3");
        watched.put("nazev_stanice", "C");
        watched.put("posledni_kontrola", 0);
        context().getContentResolver().insert(DataContract.SLEDOVANI_URI, watched);
        AppPreferences.setGroupVersion(context(), 3);
        AppPreferences.setStationVersion(context(), 8);

        context().sendBroadcast(new Intent(context(), AktualizaceVerziReceiver.class));
        // The sync has finished its station step once the stored station version reaches 9.
        await(() -> AppPreferences.getStationVersion(context()) == 9);

        assertEquals(4, AppPreferences.getGroupVersion(context()));
        List<ContentValues> rows = stations(30);
        // VOX2 vanished and is deleted, the watched VOX3 stays, the new VOX4 comes with its limits
        assertEquals("[VOX1, VOX3, VOX4]", rows.stream().map(r -> r.getAsString("id_stanice")).toList().toString());
        assertEquals(300, (int) rows.get(0).getAsInteger("prvni_stupen"));
        assertEquals(3.5, rows.get(0).getAsDouble("prvni_stupen_prutok"), 0);
        assertEquals(120, (int) rows.get(2).getAsInteger("prvni_stupen"));
    }

    @Test
    public void versionSyncSkipsAChangedGroupThatIsNotKnownHere() throws Exception {
        // Basin 999 has no row here, so the sync has to skip it and still raise both versions.
        serve("basin|id=999|version=4", "version|group=4|station=9");
        AppPreferences.setGroupVersion(context(), 3);
        AppPreferences.setStationVersion(context(), 8);

        context().sendBroadcast(new Intent(context(), AktualizaceVerziReceiver.class));
        await(() -> AppPreferences.getStationVersion(context()) == 9);
        assertEquals(4, AppPreferences.getGroupVersion(context()));
    }

    @Test
    public void floodLevelEditIsStoredOnOkAndRefusedToABannedNick() throws Exception {
        serve("basin|id=5", "station|id=123|basin=5|name=Brno", "ban|nick=troll");
        station(5, "123");
        // The fields are pipe-separated with decimal commas, and %s is the nick, the only field
        // that differs between the refused and the accepted call; "0,35" is expected back as
        // sucho_prutok 0.35 and 250 as treti_stupen_ex.
        String edit = "123|150|180|200|250|20|1,5|2,5|3,5|4,5|0,35|%s|android-id|none|";
        Intent refused = new Intent(context(), StaniceUpdateReceiver.class).putExtra("zmeny_data", String.format(edit, "troll"));

        // A banned nick still ends with chybaPripojeni 0, since the refusal is no connection
        // failure; the limit stays at 0 and no SPA_ZMENENY is sent.
        assertEquals(0, sendAndAwait(refused, 1).getIntExtra("chybaPripojeni", 0));
        assertEquals(0, (int) stations(5).get(0).getAsInteger("prvni_stupen"));
        assertTrue(sent(SPA_ZMENENY).isEmpty());

        // n is 2 because the refused edit already produced one STANICE_UPDATED.
        sendAndAwait(new Intent(context(), StaniceUpdateReceiver.class).putExtra("zmeny_data", String.format(edit, "karel")), 2);
        ContentValues row = stations(5).get(0);
        assertEquals(150, (int) row.getAsInteger("prvni_stupen"));
        assertEquals(250, (int) row.getAsInteger("treti_stupen_ex"));
        assertEquals(0.35, row.getAsDouble("sucho_prutok"), 0);
        assertEquals(1, sent(SPA_ZMENENY).size());
        // The accepted edit also sends STAVVODY_UPDATED for station 123, so that station's open
        // screens reload.
        assertEquals("123", sent("cz.calvotra.stavyaprutoky.action.STAVVODY_UPDATED").get(0).getStringExtra("extraIdStanice"));
    }

    @Test
    public void navigabilityEditIsStoredOnOkAndRefusedToABannedNick() throws Exception {
        serve("basin|id=5", "station|id=123|basin=5|name=Brno", "ban|nick=troll");
        station(5, "123");
        WaterDataSyncer syncer = new WaterDataSyncer(context());

        // updateSjizdnost returns 1 for the banned nick and 0 for an accepted edit; the table is
        // checked straight after the call.
        assertEquals(1, syncer.updateSjizdnost("123|3|troll|android-id|none|"));
        assertEquals(0, stations(5).get(0).getAsDouble("sjizdnost"), 0);

        // The decimal comma in "2,5" is stored as 2.5.
        assertEquals(0, syncer.updateSjizdnost("123|2,5|karel|android-id|none|"));
        assertEquals(2.5, stations(5).get(0).getAsDouble("sjizdnost"), 0);
        assertEquals(1, sent(SPA_ZMENENY).size());
    }

    @Test
    public void aSiteThatIsDownEndsWithAConnectionErrorAndKeepsTheStations() throws Exception {
        // Basin 20 gets only a station record and no basin record, and the test expects a
        // connection error.
        serve("station|id=50101|basin=20|name=Label");
        station(20, "50101");

        Intent list = sendAndAwait(new Intent(context(), StaniceUpdateReceiver.class).putExtra("idPovodi", 20), 1);
        assertEquals(1, list.getIntExtra("chybaPripojeni", 0));
        // The reply names the basin, so a receiver of it can tell which basin's load failed.
        assertEquals(20, list.getIntExtra("extraIdPovodi", -1));
        assertEquals(1, stations(20).size());

        // Basin 21 has no served data at all; this is the test's second STANICE_UPDATED, hence n
        // is 2.
        Intent readings = sendAndAwait(new Intent(context(), StaniceStavyUpdateReceiver.class).putExtra("idPovodi", 21), 2);
        assertEquals(1, readings.getIntExtra("chybaPripojeni", 0));
    }
}
