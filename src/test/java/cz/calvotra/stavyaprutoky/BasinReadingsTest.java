package cz.calvotra.stavyaprutoky;

import static cz.calvotra.stavyaprutoky.BasinSyncTest.context;
import static cz.calvotra.stavyaprutoky.BasinSyncTest.sendAndAwait;
import static cz.calvotra.stavyaprutoky.BasinSyncTest.station;
import static cz.calvotra.stavyaprutoky.BasinSyncTest.stations;
import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import standin.Data;
import standin.StandInTest;

/** Refreshing a basin's current readings (StaniceStavyUpdateReceiver), for each source with an overview page. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class BasinReadingsTest extends StandInTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> sources() {
        // source, basin, station id as the app stores it, the flow the overview gives
        return Arrays.asList(new Object[][]{
                {"POVODI_ASPX", 0, "oid=1&id=LOU", "5.2"},
                {"POVODIA_SK", 22, "SK6001", "5.2"},
                {"CHMU", 11, "456", "5.2"},
                {"POVODNOVY_SYSTEM", 12, "UL-05", ""},
                {"SHMU", 28, "SK5140", ""}});
    }

    private final int basin;
    private final String id;
    private final String flow;

    public BasinReadingsTest(String source, int basin, String id, String flow) {
        this.basin = basin;
        this.id = id;
        this.flow = flow;
    }

    @Test
    public void updatesTheStationsReading() throws Exception {
        // ČHMÚ's overview gives no year: the app takes the current one, as a January day is never
        // from the year before
        String time = Calendar.getInstance().get(Calendar.YEAR) + "-01-12 10:30";
        serve("basin|id=" + basin, "station|id=" + id + "|basin=" + basin + "|name=N|river=R",
                "reading|station=" + id + "|time=" + time + "|level=120|flow=5.2|temp=11.5");
        station(basin, id);

        Intent done = sendAndAwait(new Intent(context(), StaniceStavyUpdateReceiver.class).putExtra("idPovodi", basin), 1);

        assertEquals(0, done.getIntExtra("chybaPripojeni", 0));
        ContentValues row = stations(basin).get(0);
        assertEquals(Data.timeFormat().parse(time).getTime(), (long) row.getAsLong("datum"));
        assertEquals("120", row.getAsString("hloubka"));
        assertEquals(flow, row.getAsString("prutok"));
    }
}
