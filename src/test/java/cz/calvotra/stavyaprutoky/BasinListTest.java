/*
 * Runs StaniceUpdateReceiver once for each source type and checks the stanice row it stores. Each
 * case serves one basin with one station and its limits, sends the receiver an idPovodi extra and
 * waits for the first STANICE_UPDATED. It then expects no connection error and exactly one row.
 * That row must have the station id as given, the name built the way that source builds it, and
 * the flood-level, flow, navigability and pov_editace values copied through.
 */
package cz.calvotra.stavyaprutoky;

import static cz.calvotra.stavyaprutoky.BasinSyncTest.context;
import static cz.calvotra.stavyaprutoky.BasinSyncTest.sendAndAwait;
import static cz.calvotra.stavyaprutoky.BasinSyncTest.stations;
import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import standin.StandInTest;

/** Loading a basin's station list (StaniceUpdateReceiver, extra idPovodi), for each source's list page. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class BasinListTest extends StandInTest {

    /**
     * The "{0}" name pattern labels each case with its source, so a failure names the source that
     * broke.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> sources() {
        // source, basin, station id as the app stores it, its name and river on the site, the name the app makes
        return Arrays.asList(new Object[][]{
                {"POVODI_ASPX", 2, "PMOoid=5&id=KRO", "Kroměříž", "Morava", "Kroměříž"},
                {"CHMU", 5, "123", "Brno", "Svratka", "Svratka - Brno"},
                {"POVODNOVY_SYSTEM", 12, "UL-05", "Obec", "Tok", "Tok - UL-05 Obec"},
                {"DVT", 14, "HR01", "Hranice", "Bečva", "Hranice - Bečva"},
                {"HLADINY_CZ", 20, "50101", "Label", "Labe", "Labe - Label"},
                {"VOX", 30, "VOX77", "Senzor", "Labe", "Senzor"},
                {"POVODIA_SK", 21, "SK5120", "Bratislava", "Dunaj", "Bratislava"},
                {"SHMU", 25, "SK5140", "Most", "Morava", "Morava - Most"},
                {"OSTATNI", 100, "https://stations.example/stanice/lom.html", "Lom", "", "Lom"}});
    }

    private final int basin;
    private final String id;
    private final String name;
    private final String river;
    private final String nazev;

    /**
     * source only labels the case and is not kept.
     */
    public BasinListTest(String source, int basin, String id, String name, String river, String nazev) {
        this.basin = basin;
        this.id = id;
        this.name = name;
        this.river = river;
        this.nazev = nazev;
    }

    @Test
    public void loadsTheStationsWithTheirLimits() throws Exception {
        // The served record carries st1=150, q1=1.5, sjizdnost=2 and pov_editace=1; the asserts
        // below expect them in prvni_stupen, prvni_stupen_prutok, sjizdnost and pov_editace.
        serve("basin|id=" + basin, "station|id=" + id + "|basin=" + basin + "|name=" + name + "|river=" + river
                + "|st1=150|q1=1.5|sjizdnost=2|pov_editace=1");

        // n is 1 because nothing else in the test sends STANICE_UPDATED before this broadcast.
        Intent done = sendAndAwait(new Intent(context(), StaniceUpdateReceiver.class).putExtra("idPovodi", basin), 1);

        assertEquals(0, done.getIntExtra("chybaPripojeni", 0));
        List<ContentValues> rows = stations(basin);
        assertEquals(1, rows.size());
        ContentValues row = rows.get(0);
        assertEquals(id, row.getAsString("id_stanice"));
        // The stored name depends on the source: ČHMÚ puts the river first ("Svratka - Brno"), DVT
        // puts the station first ("Hranice - Bečva"), Povodňový systém adds the id ("Tok - UL-05
        // Obec"), and Povodí and VOX keep the site's name alone.
        assertEquals(nazev, row.getAsString("nazev"));
        assertEquals(150, (int) row.getAsInteger("prvni_stupen"));
        assertEquals(1.5, row.getAsDouble("prvni_stupen_prutok"), 0);
        assertEquals(2, row.getAsDouble("sjizdnost"), 0);
        assertEquals(1, (int) row.getAsInteger("pov_editace"));
    }
}
