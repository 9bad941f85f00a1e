/*
 * Drives the app through Robolectric the way its screens do. Each test inserts station or watch
 * rows through the content resolver and gives the page text to serve. It then broadcasts to
 * StavVodyUpdateReceiver or SledovanaHloubkaReceiver and uses await until an update broadcast or
 * the expected rows appear. Finally it checks the stored readings, the station summary columns,
 * the watch loading flags and the notifications. The helpers share one application context and
 * resolver, and openSources runs before every test.
 */
package cz.calvotra.stavyaprutoky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.servers.ItemRepository;
import app.stations.StationContract;
import app.stations.StavyVodyContract;
import standin.StandInTest;

/** Downloading one station's readings and limits, refreshing the watched stations, and failures. */
@RunWith(RobolectricTestRunner.class)
public class StationDownloadTest extends StandInTest {

    /**
     * Appended after the id and basin on every served station line. The tests check these flood
     * levels and flows, with st1=150 expected as prvni_stupen when a source carries limits.
     */
    private static final String LIMITS = "|st1=150|st2=180|st3=200|st3ex=250|sucho=20|q1=1.5|q2=2.5|q3=3.5|q3ex=4.5|suchoQ=0.35";
    /** 12.05.2024 10:30 in Prague. */
    private static final long NEWEST = 1715502600000L;

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    /** The start screen reads the sources first, so the downloads find the servery database made. */
    @Before
    public void openSources() {
        // loadAll runs before each test, ahead of any insert or broadcast.
        new ItemRepository(context).loadAll();
    }

    /**
     * Two readings for one station, the newer at level 120 first. A full download is expected to
     * store 2 rows and copy 120 and the newer time into the station summary.
     */
    private static String station(String id, int basin) {
        return "station|id=" + id + "|basin=" + basin + LIMITS + "\n"
                + "reading|station=" + id + "|time=2024-05-12 10:30|level=120|flow=5.2|temp=11.5\n"
                + "reading|station=" + id + "|time=2024-05-12 10:00|level=118|flow=5.1";
    }

    /**
     * The parser is 0 for every source except the one whose id is a full page address, which uses
     * 1. The station row must exist before the download because row() asserts on it.
     */
    private void addStation(String id, int basin, int parser) {
        ContentValues cv = new ContentValues();
        cv.put("id_povodi", basin);
        cv.put("id_stanice", id);
        cv.put("nazev", "Stanice " + id);
        cv.put("parser", parser);
        resolver.insert(StationContract.STATIONS_URI, cv);
    }

    /**
     * Returns the new watch id taken from the last path segment of the inserted URI. The limit
     * test uses it both for its limit row and as the expected notification number.
     */
    private long watch(String id, int basin) {
        ContentValues cv = new ContentValues();
        cv.put("id_povodi", basin);
        cv.put("id_stanice", id);
        cv.put("nazev_stanice", "Stanice " + id);
        cv.put("posledni_kontrola", 0);
        return Long.parseLong(resolver.insert(DataContract.SLEDOVANI_URI, cv).getLastPathSegment());
    }

    /** As the detail screen asks for one station. */
    private void download(String id, int basin) {
        // The explicit component sends the broadcast straight to StavVodyUpdateReceiver. Both
        // station id and basin go along, because the same id can exist in two basins.
        Intent intent = new Intent(context, StavVodyUpdateReceiver.class);
        intent.putExtra("idStanice", id);
        intent.putExtra("idPovodi", basin);
        context.sendBroadcast(intent);
    }

    /**
     * Counts readings across all basins, since the filter is only on id_stanice.
     */
    private int readings(String id) {
        try (Cursor c = resolver.query(StavyVodyContract.waterLevelsUri, null, "id_stanice = ?", new String[]{id}, null)) {
            return c.getCount();
        }
    }

    /**
     * Copies the first matching row into ContentValues. The assertion fails the test when nothing
     * matches, and only the first of several matches is seen.
     */
    private ContentValues row(Uri uri, String id) {
        try (Cursor c = resolver.query(uri, null, "id_stanice = ?", new String[]{id}, null)) {
            assertTrue(c.moveToFirst());
            ContentValues cv = new ContentValues();
            android.database.DatabaseUtils.cursorRowToContentValues(c, cv);
            return cv;
        }
    }

    /**
     * Downloads every source in turn. The STAVVODY_UPDATED count is taken before each download, so
     * the wait ends only on that station's own update and not on an earlier one.
     */
    @Test
    public void downloadsOneStationOfEverySource() throws Exception {
        // id, basin, parser type, whether the page has limits
        Object[][] sources = {
                {"oid=1&id=LOU", 0, 0, true},           // POVODI_ASPX
                {"123", 10, 0, true},                   // CHMU
                {"UL-05", 12, 0, true},                 // POVODNOVY_SYSTEM
                {"HR01", 14, 0, false},                 // DVT
                {"50101", 20, 0, false},                // HLADINY_CZ
                {"VOX77", 30, 0, true},                 // VOX
                {"SK5120", 21, 0, true},                // POVODIA_SK
                {"SK5140", 25, 0, true},                // SHMU
                {"https://stations.example/stanice/lom.html", 100, 1, true}}; // OSTATNI
        StringBuilder data = new StringBuilder();
        // All sources' pages go into one served text, one station block after another.
        for (Object[] s : sources) {
            data.append(station((String) s[0], (int) s[1])).append("\n");
        }
        // ŠHMÚ shows "-" for a missing reading
        serve(data + "reading|station=SK5140|time=2024-05-12 10:45|level=-");

        for (Object[] s : sources) {
            String id = (String) s[0];
            addStation(id, (int) s[1], (int) s[2]);
            int updates = sent("cz.calvotra.stavyaprutoky.action.STAVVODY_UPDATED").size();
            download(id, (int) s[1]);
            await(() -> sent("cz.calvotra.stavyaprutoky.action.STAVVODY_UPDATED").size() > updates);
            // For SK5140 the extra 10:45 line with level "-" must not add a third row, so 2 holds
            // for every source.
            assertEquals(id, 2, readings(id));
            ContentValues stanice = row(StationContract.STATIONS_URI, id);
            assertEquals(id, NEWEST, (long) stanice.getAsLong("datum"));
            assertEquals(id, 120, stanice.getAsDouble("hloubka"), 0);
            // Sources flagged false are expected to leave prvni_stupen at 0, although their served
            // line holds st1=150.
            assertEquals(id, (boolean) s[3] ? 150 : 0, (int) stanice.getAsInteger("prvni_stupen"));
            assertEquals(id, 1, (int) stanice.getAsInteger("informace_stazeny"));
        }
        // One STAVVODY_START broadcast is expected per download, nine in all.
        assertEquals(sources.length, sent("cz.calvotra.stavyaprutoky.action.STAVVODY_START").size());
    }

    @Test
    public void aStationWithNoHistoryYetKeepsItsCurrentReading() throws Exception {
        // a hladiny.cz station with one reading has an empty history object
        serve("station|id=50101|basin=20" + LIMITS, "reading|station=50101|time=2024-05-12 10:30|level=120");
        // The served station has a single reading. It must still be stored and still set the
        // summary date.
        addStation("50101", 20, 0);
        download("50101", 20);
        await(() -> !sent("cz.calvotra.stavyaprutoky.action.STAVVODY_UPDATED").isEmpty());
        assertEquals(1, readings("50101"));
        assertEquals(NEWEST, (long) row(StationContract.STATIONS_URI, "50101").getAsLong("datum"));
    }

    @Test
    public void theSameStationIdInAnotherBasinKeepsItsOwnSummary() throws Exception {
        // Station 123 is inserted in basins 10 and 12, but only basin 10 is downloaded. The basin
        // 12 row must keep informace_stazeny and prvni_stupen at 0, so the summary update must not
        // match on id alone.
        serve(station("123", 10));
        addStation("123", 10, 0);
        addStation("123", 12, 0);
        download("123", 10);
        // The wait is on the reading count because no broadcast count is taken here.
        await(() -> readings("123") == 2);
        try (Cursor c = resolver.query(StationContract.STATIONS_URI, null, "id_povodi = 12", null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(0, c.getInt(c.getColumnIndexOrThrow("informace_stazeny")));
            assertEquals(0, c.getInt(c.getColumnIndexOrThrow("prvni_stupen")));
        }
    }

    @Test
    public void refreshesEveryWatchedStationAndNotifiesAnExceededLimit() throws Exception {
        // Only LOU gets an active limit: 119 on data_sledovani 0, just under the served level 120,
        // so it alone should be notified.
        serve(station("oid=1&id=LOU", 0), station("123", 10));
        addStation("oid=1&id=LOU", 0, 0);
        addStation("123", 10, 0);
        long watched = watch("oid=1&id=LOU", 0);
        watch("123", 10);
        ContentValues limit = new ContentValues();
        limit.put("id_sledovani", watched);
        limit.put("data_sledovani", 0);
        limit.put("hodnota", 119);
        limit.put("aktivni", true);
        resolver.insert(DataContract.SLEDOVANI_DATA_URI, limit);
        Intent refresh = new Intent(context, SledovanaHloubkaReceiver.class);

        // without a network nothing is asked for
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored after the offline pass.
        NetworkInfo mobile = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        context.sendBroadcast(refresh);
        // The always-true condition only lets pending work run before checking that no
        // STAVVODY_START was sent.
        await(() -> true);
        assertTrue(sent("cz.calvotra.stavyaprutoky.action.STAVVODY_START").isEmpty());

        shadowOf(cm).setActiveNetworkInfo(mobile);
        // Warnings are switched on before the second pass so that an exceeded limit can raise a
        // notification.
        AppPreferences.setWarning(context, true);
        context.sendBroadcast(refresh);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for four things: both stations hold two readings each, a notification exists, and
        // both watch rows are back at nacitani 0.
        await(() -> readings("oid=1&id=LOU") == 2 && readings("123") == 2 && !shadowOf(nm).getAllNotifications().isEmpty()
                && row(DataContract.SLEDOVANI_URI, "123").getAsInteger("nacitani") == 0
                && row(DataContract.SLEDOVANI_URI, "oid=1&id=LOU").getAsInteger("nacitani") == 0);
        // only the station past its limit is notified
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        // The notification is found with the station id as tag and the watch id as its number.
        assertNotNull(shadowOf(nm).getNotification("oid=1&id=LOU", (int) watched));
    }

    @Test
    public void aSiteDownOrAPageThatDoesNotParseEndsLoadingWithAnError() throws Exception {
        // LOU is not on the site (404); 123's page shows a flood level that is no number
        serve(station("123", 10).replace("st1=150", "st1=n/a"));
        // Both stations are watched and marked as loading. Each failing download must send
        // STAVVODY_UPDATED with chybaPripojeni 1 and the station and basin extras, and must clear
        // nacitani on its watch row.
        Object[][] stations = {{"oid=1&id=LOU", 0}, {"123", 10}};
        for (Object[] s : stations) {
            addStation((String) s[0], (int) s[1], 0);
            watch((String) s[0], (int) s[1]);
        }
        ContentValues loading = new ContentValues();
        loading.put("nacitani", true);
        // A null selection updates every watch row.
        resolver.update(DataContract.SLEDOVANI_URI, loading, null, null);
        for (Object[] s : stations) {
            download((String) s[0], (int) s[1]);
        }
        String updated = "cz.calvotra.stavyaprutoky.action.STAVVODY_UPDATED";
        // Exactly two update broadcasts are expected, one error for each station.
        await(() -> sent(updated).size() == 2);
        for (Intent error : sent(updated)) {
            assertEquals(1, error.getIntExtra("chybaPripojeni", 0));
            String id = error.getStringExtra("extraIdStanice");
            // The default of -1 makes a missing basin extra fail: 10 is expected for 123 and 0 for
            // LOU.
            assertEquals(id.equals("123") ? 10 : 0, error.getIntExtra("extraIdPovodi", -1));
            assertEquals(0, (int) row(DataContract.SLEDOVANI_URI, id).getAsInteger("nacitani"));
        }
        // 123's page fails to parse on its limit, so none of its well-formed readings may be
        // stored.
        assertEquals(0, readings("123"));
    }
}
