/*
 * Exercises the content provider only through ContentResolver and the contract URIs, covering
 * readings, stations, station info, watches, limits, aliases and the import staging table. Most
 * checks are on what a bulk insert of readings does beyond its own table. It copies the newest
 * reading into the station and station info rows and records reached limits on the watch. It also
 * hands activity to the next higher limit and broadcasts to NotificationReceiver. Other tests
 * cover watch ordering by poradi and moving staged import readings. The helpers insert watches and
 * limits and return the ids that later assertions compare.
 */
package cz.calvotra.stavyaprutoky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.export.ImportContract;
import app.stations.StationContract;
import app.stations.StationInfoContract;
import app.stations.StavyVodyContract;

/** The provider as the app calls it, through ContentResolver and the contract URIs. */
@RunWith(RobolectricTestRunner.class)
public class StavVodyProviderTest {

    /**
     * The id contains "=" and "&", and every query passes it as a selection argument.
     */
    private static final String STATION = "oid=1&id=LOU";
    /**
     * Base time in milliseconds. Readings are spaced by HOUR from it.
     */
    private static final long T = 1_715_500_000_000L;
    private static final long HOUR = 3_600_000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = app.getContentResolver();

    @Test
    public void storesAndReturnsReadingsStationsWatchesAndLimitsWithTheirJoins() {
        // One station with prvni_stupen 150 and two readings feed the joins. The detail query is
        // expected to return both readings with the station's limit, the newer (130) first.
        ContentValues stanice = new ContentValues();
        stanice.put("id_povodi", 0);
        stanice.put("id_stanice", STATION);
        stanice.put("nazev", "Louny");
        stanice.put("prvni_stupen", 150);
        assertEquals(1, cr.bulkInsert(StationContract.STATIONS_URI, new ContentValues[]{stanice}));
        // Readings are inserted newest first, one flow written with a decimal comma.
        cr.bulkInsert(StavyVodyContract.waterLevelsUri, new ContentValues[]{reading(T + HOUR, "130", "6,1"), reading(T, "120", "5.2")});
        long watch = watch(STATION);
        long limit = limit(watch, 0, 150, true);

        assertEquals(2, count(cr.query(StavyVodyContract.waterLevelsUri, null, "id_stanice = ?", new String[]{STATION}, null)));
        try (Cursor c = cr.query(StavyVodyContract.stationLevelsUri, StavyVodyContract.detailColumns,
                "stavvody.id_stanice = ?", new String[]{STATION}, null)) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("130", c.getString(c.getColumnIndex("hloubka")));
            assertEquals(150, c.getInt(c.getColumnIndex("prvni_stupen")));
        }
        // The watch's alias row is expected to have alias_stav 150, the value carried by both
        // prvni_stupen and the level limit. alias_prutok stays null because no flow limit exists.
        try (Cursor c = cr.query(DataContract.stationAliasUri, DataContract.stationAliasColumns,
                "id_stanice = ?", new String[]{STATION}, "poradi ASC")) {
            assertTrue(c.moveToFirst());
            assertEquals(watch, c.getLong(c.getColumnIndex("_id")));
            assertEquals(150, c.getDouble(c.getColumnIndex("alias_stav")), 0);
            assertTrue(c.isNull(c.getColumnIndex("alias_prutok")));
        }
        // The limit is read back by its own id appended to watchesUri.
        assertEquals(1, count(cr.query(ContentUris.withAppendedId(DataContract.watchesUri, limit), null, null, null, null)));
        try (Cursor c = cr.query(DataContract.infoStaniceUri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("130", c.getString(c.getColumnIndex("hloubka")));
        }

        // Deleting through WATCHES_URI by id removes the row that SLEDOVANI_URI lists, leaving
        // none.
        assertEquals(1, cr.delete(ContentUris.withAppendedId(DataContract.WATCHES_URI, watch), null, null));
        assertEquals(0, count(cr.query(DataContract.SLEDOVANI_URI, null, null, null, null)));
    }

    @Test
    public void bulkInsertKeepsOnlyNewerReadingsAndCopiesTheFirstRowIntoTheStationTables() {
        ContentValues stanice = new ContentValues();
        stanice.put("id_povodi", 0);
        stanice.put("id_stanice", STATION);
        stanice.put("nazev", "Louny");
        cr.insert(StationContract.STATIONS_URI, stanice);
        ContentValues info = new ContentValues();
        info.put("id_info_stanice", 1);
        info.put("id_stanice", STATION);
        cr.insert(StationInfoContract.STATION_INFO_URI, info);
        // The first batch stores the readings at T and T + HOUR.
        cr.bulkInsert(StavyVodyContract.waterLevelsUri, new ContentValues[]{reading(T + HOUR, "130", "6"), reading(T, "120", "5")});

        // the reading at T + HOUR is stored already
        int stored = cr.bulkInsert(StavyVodyContract.waterLevelsUri,
                new ContentValues[]{reading(T + 2 * HOUR, "140", "7"), reading(T + HOUR, "130", "6")});

        // Only the T + 2 * HOUR reading is new, so 1 is returned and the table holds 3.
        assertEquals(1, stored);
        assertEquals(3, count(cr.query(StavyVodyContract.waterLevelsUri, null, null, null, null)));
        // Both the station row and the station info row take level 140 and the time of the new
        // reading.
        try (Cursor c = cr.query(StationContract.STATIONS_URI, null, "id_stanice = ?", new String[]{STATION}, null)) {
            c.moveToFirst();
            assertEquals("140", c.getString(c.getColumnIndex("hloubka")));
            assertEquals(T + 2 * HOUR, c.getLong(c.getColumnIndex("datum")));
        }
        try (Cursor c = cr.query(StationInfoContract.STATION_INFO_URI, null, "id_stanice = ?", new String[]{STATION}, null)) {
            c.moveToFirst();
            assertEquals("140", c.getString(c.getColumnIndex("hloubka")));
        }
        // A NotificationReceiver broadcast naming the station is expected after the insert.
        assertTrue(sentTo(NotificationReceiver.class, STATION));
    }

    @Test
    public void bulkInsertMarksTheReachedActiveLimitsOfAWatchedStation() {
        // The limits are active level 150, inactive level 100 and active flow 20.
        long watch = watch(STATION);
        long level = limit(watch, 0, 150, true);
        limit(watch, 0, 100, false);
        long flow = limit(watch, 1, 20, true);

        // 160 and 18 reach only the level limit, giving typ_prekroceni 1 and the level limit's id.
        cr.bulkInsert(StavyVodyContract.waterLevelsUri, new ContentValues[]{reading(T, "160", "18")});
        try (Cursor c = watchRow(watch)) {
            assertEquals(1, c.getInt(c.getColumnIndex("notifikace")));
            assertEquals(1, c.getInt(c.getColumnIndex("typ_prekroceni")));
            assertEquals(level, c.getLong(c.getColumnIndex("id_sledovani_data_prekroceni_stav")));
            assertEquals(0, c.getInt(c.getColumnIndex("nacitani")));
        }

        // 155 and 25.5 (written with a comma) reach both the level and flow limits, giving
        // typ_prekroceni 3 and the flow limit's id.
        cr.bulkInsert(StavyVodyContract.waterLevelsUri, new ContentValues[]{reading(T + HOUR, "155", "25,5")});
        try (Cursor c = watchRow(watch)) {
            assertEquals(3, c.getInt(c.getColumnIndex("typ_prekroceni")));
            assertEquals(flow, c.getLong(c.getColumnIndex("id_sledovani_data_prekroceni_prutok")));
        }

        // below both limits: nothing is reached
        cr.bulkInsert(StavyVodyContract.waterLevelsUri, new ContentValues[]{reading(T + 2 * HOUR, "140", "-")});
        // 140 is above the inactive 100 but typ_prekroceni is 0, so an inactive limit never
        // counts.
        try (Cursor c = watchRow(watch)) {
            assertEquals(0, c.getInt(c.getColumnIndex("typ_prekroceni")));
        }
    }

    @Test
    public void aReachedLevelLimitHandsOverToTheLowestHigherOne() {
        // Active 100 is reached by 160. Activity must pass to 170, the lowest of the higher
        // inactive limits, not to 200, leaving exactly one active limit. The watch records 100 as
        // reached.
        long watch = watch(STATION);
        long low = limit(watch, 0, 100, true);
        limit(watch, 0, 200, false);
        long next = limit(watch, 0, 170, false);

        cr.bulkInsert(StavyVodyContract.waterLevelsUri, new ContentValues[]{reading(T, "160", "")});

        try (Cursor c = cr.query(DataContract.watchesUri, null, "aktivni = 1", null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(next, c.getLong(c.getColumnIndex("_id")));
        }
        try (Cursor c = watchRow(watch)) {
            assertEquals(low, c.getLong(c.getColumnIndex("id_sledovani_data_prekroceni_stav")));
        }
    }

    @Test
    public void watchesGoToTheEndOfTheListAndDeletingOneClosesTheGap() {
        // Each new watch gets poradi one past the last, whatever value it is given (0 here).
        // Deleting B renumbers C from 3 to 2.
        Uri first = cr.insert(DataContract.watchedStationsUri, watchValues("A"));
        watch("B");
        watch("C");

        // An insert through watchedStationsUri returns an item URI under SLEDOVANI_URI, id 1 here.
        assertEquals(Uri.withAppendedPath(DataContract.SLEDOVANI_URI, "1"), first);
        assertEquals(List.of("A:1", "B:2", "C:3"), order());
        cr.delete(DataContract.WATCHES_URI, "id_stanice = ?", new String[]{"B"});
        assertEquals(List.of("A:1", "C:2"), order());
    }

    @Test
    public void importStagingMovesOnlyReadingsNotYetStored() {
        // The reading at T is already stored before the staging table is filled.
        cr.bulkInsert(StavyVodyContract.waterLevelsUri, new ContentValues[]{reading(T, "120", "5")});

        cr.call(ImportContract.importUri, "dropTableStavVodyImp", null, null);
        cr.call(ImportContract.importUri, "createTableStavVodyImp", null, null);
        // Staged rows are T, which is already stored, and T - HOUR.
        cr.bulkInsert(ImportContract.importUri, new ContentValues[]{reading(T, "999", "9"), reading(T - HOUR, "110", "4")});
        cr.call(ImportContract.importUri, "presunInsertStavyVody", null, null);
        // The second move must add nothing, and the stored 120 at T must not be replaced by 999.
        cr.call(ImportContract.importUri, "presunInsertStavyVody", null, null);
        cr.call(ImportContract.importUri, "dropTableStavVodyImp", null, null);

        List<String> levels = new ArrayList<>();
        try (Cursor c = cr.query(StavyVodyContract.waterLevelsUri, null, null, null, "datum ASC")) {
            while (c.moveToNext()) {
                levels.add(c.getString(c.getColumnIndex("hloubka")));
            }
        }
        assertEquals(List.of("110", "120"), levels);
        // Once the staging table is dropped, an insert on importUri returns null.
        assertNull(cr.insert(ImportContract.importUri, reading(T, "1", "1")));
    }

    /**
     * Level and flow are strings, so tests can pass a decimal comma, "-" or an empty value.
     */
    private static ContentValues reading(long datum, String level, String flow) {
        ContentValues values = new ContentValues();
        values.put("id_stanice", STATION);
        values.put("datum", datum);
        values.put("hloubka", level);
        values.put("prutok", flow);
        return values;
    }

    private static ContentValues watchValues(String station) {
        ContentValues values = new ContentValues();
        values.put("id_povodi", 0);
        values.put("id_stanice", station);
        values.put("nazev_stanice", station);
        // Each watch starts with poradi 0, which the provider is expected to replace with the next
        // position.
        values.put("posledni_kontrola", T);
        values.put("notifikace", false);
        values.put("poradi", 0);
        return values;
    }

    private long watch(String station) {
        // Returns the id parsed from the returned URI.
        return ContentUris.parseId(cr.insert(DataContract.watchedStationsUri, watchValues(station)));
    }

    /**
     * kind is data_sledovani, 0 for level and 1 for flow as these tests use it. smer_sledovani is
     * always 0.
     */
    private long limit(long watch, int kind, double value, boolean active) {
        ContentValues values = new ContentValues();
        values.put("id_sledovani", watch);
        values.put("data_sledovani", kind);
        values.put("hodnota", value);
        values.put("smer_sledovani", 0);
        values.put("aktivni", active);
        return ContentUris.parseId(cr.insert(DataContract.watchesUri, values));
    }

    /**
     * Returns the cursor already on its first row, and the caller closes it.
     */
    private Cursor watchRow(long watch) {
        Cursor c = cr.query(ContentUris.withAppendedId(DataContract.SLEDOVANI_URI, watch), null, null, null, null);
        c.moveToFirst();
        return c;
    }

    private List<String> order() {
        List<String> list = new ArrayList<>();
        try (Cursor c = cr.query(DataContract.SLEDOVANI_URI, null, null, null, "poradi ASC")) {
            while (c.moveToNext()) {
                // Each entry reads "id:poradi", so one list check covers both order and numbering.
                list.add(c.getString(c.getColumnIndex("id_stanice")) + ":" + c.getInt(c.getColumnIndex("poradi")));
            }
        }
        return list;
    }

    private static int count(Cursor c) {
        // Closes the cursor after counting.
        try (c) {
            return c.getCount();
        }
    }

    private boolean sentTo(Class<?> receiver, String station) {
        // Scans every broadcast Robolectric recorded for one addressed to the receiver class and
        // carrying the station in extraIdStanice.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getComponent() != null && receiver.getName().equals(intent.getComponent().getClassName())
                    && station.equals(intent.getStringExtra("extraIdStanice"))) {
                return true;
            }
        }
        return false;
    }
}
