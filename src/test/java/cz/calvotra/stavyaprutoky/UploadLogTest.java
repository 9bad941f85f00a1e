/*
 * Tests three broadcast-started background jobs: uploading stored readings, sending an error
 * report, and saving each downloaded page to a log folder. Each test first calls serve to get a
 * Data object that records what the app sends. It then delivers the broadcast through settle, so
 * the receivers' worker threads finish before anything is checked. Finally it inspects the
 * recorded "upload" or "errorlog" records, or the files written to external storage.
 */
package cz.calvotra.stavyaprutoky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import app.stations.StavyVodyContract;
import cz.calvotra.stavyaprutoky.logovanichyb.LogovaniChybReceiver;
import cz.calvotra.stavyaprutoky.odesilanidat.OdeslaniDatReceiver;
import standin.Data;

@RunWith(RobolectricTestRunner.class)
public class UploadLogTest extends WatchedStationTest {

    @Test
    public void readingsAreUploadedOnWifiOnly_andTheReplyDateIsStored() throws Exception {
        // No records are served; the returned Data only collects what the upload job sends.
        Data data = serve("");
        // A fixed ANDROID_ID lets the uploaded records be found by their "device" field further
        // down.
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // Flows use a decimal comma and one is negative; the expected upload set {"5.2", "4.8"}
        // shows the comma becoming a dot and the minus sign being dropped.
        readings("2024-05-12 10:00|160|5,2", "2024-05-12 09:00|150|-4,8");

        // Robolectric's network is mobile
        settle(() -> ctx.sendBroadcast(new Intent(ctx, OdeslaniDatReceiver.class)));
        // On the default mobile network nothing is sent and the initial sent date keeps its value
        // of 0.
        assertEquals(0, data.all("upload").size());
        assertEquals(0, AppPreferences.getInitialSentDate(ctx));

        // The active network becomes a connected Wi-Fi one, which the second broadcast needs
        // before it will upload.
        shadowOf(ctx.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        long saved;
        // Sorted by "ulozeno" descending, the first row holds the newest saved time, which the
        // test expects to become the stored initial sent date.
        try (Cursor c = ctx.getContentResolver().query(StavyVodyContract.waterLevelsUri, null, null, null, "ulozeno DESC")) {
            c.moveToFirst();
            saved = c.getLong(c.getColumnIndex("ulozeno"));
        }
        settle(() -> ctx.sendBroadcast(new Intent(ctx, OdeslaniDatReceiver.class)));
        assertEquals(saved, AppPreferences.getInitialSentDate(ctx));
        // Both batch rows arrive, each tagged with the ANDROID_ID set above.
        List<Data.Record> uploaded = data.where("upload", "device", "a1b2c3");
        assertEquals(2, uploaded.size());
        assertEquals(Set.of("5.2", "4.8"), uploaded.stream().map(r -> r.get("flow")).collect(Collectors.toSet()));
    }

    @Test
    public void errorBroadcastReachesTheLogEndpointEncrypted() throws Exception {
        Data data = serve("");
        // The message travels in the "chyba" extra and contains the station code "LOU".
        settle(() -> ctx.sendBroadcast(new Intent(ctx, LogovaniChybReceiver.class).putExtra("chyba", "Chyba stanice LOU")));

        List<Data.Record> reports = data.all("errorlog");
        assertEquals(1, reports.size());
        // The "data" field must not carry the station code readably, while "text" holds the
        // message with the "(v1.0) " prefix added.
        assertFalse(reports.get(0).get("data").contains("LOU"));
        assertEquals("(v1.0) Chyba stanice LOU", reports.get(0).get("text"));
    }

    @Test
    public void withLoggingOnEachDownloadedPageIsSavedToTheLogFolder() throws Exception {
        // One station in basin 0 and one reading with level 160 are served for the update receiver
        // to download.
        serve("station|id=" + STANICE + "|basin=0|st1=150",
                "reading|station=" + STANICE + "|time=2024-05-12 10:00|level=160|flow=5.2");
        // External storage must be mounted and the "logovani" preference on, or no log file would
        // be expected.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("logovani", true).commit();

        settle(() -> ctx.sendBroadcast(new Intent(ctx, StavVodyUpdateReceiver.class)
                .putExtra("idStanice", STANICE).putExtra("idPovodi", 0)));

        // Exactly one file is expected: its name starts with the station id plus "-", and its
        // contents include the level 160.
        File[] logs = new File(Environment.getExternalStorageDirectory(), "StavyAPrutoky/log").listFiles();
        assertEquals(1, logs.length);
        assertTrue(logs[0].getName().startsWith(STANICE + "-"));
        assertTrue(new String(Files.readAllBytes(logs[0].toPath())).contains("160"));
    }
}
