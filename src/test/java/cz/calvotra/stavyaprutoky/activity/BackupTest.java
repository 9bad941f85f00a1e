/*
 * Tests the backup screen ExportImportActivity, driving it only through its buttons, its Dropbox
 * switch and the results it asks for. There are two kinds of target. For local files, the test
 * answers the document picker with a file URI and then checks the zip or the database. For a
 * linked Dropbox account, linkDropbox plays through the sign-in redirect, and the served account
 * folder is checked for uploads or seeded with a backup to import. setUp serves the accounts, a
 * basin and a station, clears both account folders and mounts external storage. Helpers build the
 * rows and backup zips the tests need and read results back.
 */
package cz.calvotra.stavyaprutoky.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dropbox.core.android.AuthActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import app.stations.StationContract;
import app.stations.StavyVodyContract;
import cz.calvotra.stavyaprutoky.AppPreferences;
import cz.calvotra.stavyaprutoky.DataContract;
import cz.calvotra.stavyaprutoky.R;
import standin.DropboxPages;
import standin.StandInTest;

/** The backup jobs, each started from the backup screen as a user would. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest extends StandInTest {

    /**
     * The two account uids pair with the codes in DATA; linkDropbox must pass the matching code
     * for each uid.
     */
    private static final String UID = "4711";
    private static final String UID2 = "815";
    /**
     * Served records: two Dropbox accounts with their sign-in codes, basin 2, and station KRO in
     * basin 2 with its name and river.
     */
    private static final String[] DATA = {
            "dropbox_account|uid=" + UID + "|code=kod-4711|name=Jan Novák|email=jan@example.cz",
            "dropbox_account|uid=" + UID2 + "|code=kod-815|name=Eva Malá|email=eva@example.cz",
            "basin|id=2",
            "station|id=PMOoid=5&id=KRO|basin=2|name=Kroměříž|river=Morava"};
    /** 2024-05-12 10:00 and 10:30 in Prague. */
    private static final long T1 = 1715500800000L;
    /**
     * 1,800,000 ms, that is 30 minutes, after T1, so an import containing both readings adds
     * exactly one new row when T1 already exists.
     */
    private static final long T2 = 1715502600000L;

    private Application app;
    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        serve(DATA);
        DropboxPages.trustStandIn();
        // Both account folders are wiped so earlier uploads don't count; the relink test relies on
        // the first account's folder not existing afterwards.
        deleteTree(DropboxPages.folder(UID).toFile());
        deleteTree(DropboxPages.folder(UID2).toFile());
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        // Export and import write through external storage, so it must report as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // a fresh process: no sign-in result is left from an earlier test
        AuthActivity.result = null;
    }

    @Test
    public void exportToFileZipsSettingsWatchesAndReadings() throws Exception {
        // The export should contain one watch, its limit of 150, one reading at T1 and the
        // graph-days setting of 9.
        long watch = watch("PMOoid=5&id=KRO", "Kroměříž", 2);
        limit(watch, 0, 150, "bdělost");
        reading("PMOoid=5&id=KRO", T1, "110");
        AppPreferences.setGraphDays(app, 9);
        ActivityController<ExportImportActivity> screen = open();
        click(screen, R.id.btn_export);
        // Export without Dropbox must first ask for a target document with ACTION_CREATE_DOCUMENT.
        Intent picker = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        // The app's suggested file name is taken from EXTRA_TITLE, so the test writes to a file of
        // that name in the cache dir.
        File target = new File(app.getCacheDir(), picker.getStringExtra(Intent.EXTRA_TITLE));
        // Answering the picker result with a file URI lets the export write straight to that file.
        shadowOf(screen.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        await(() -> app.getString(R.string.data_successfully_exported).equals(ShadowToast.getTextOfLatestToast()));

        // Expected layout: export_nastaveni.json holds "nastaveni" settings and "sledovani"
        // watches with their "hodnoty" limits, while readings go to "<station id>/data00001.json".
        Map<String, String> zip = unzip(Files.readAllBytes(target.toPath()));
        JSONObject settings = new JSONObject(zip.get("export_nastaveni.json"));
        assertEquals(9, settings.getJSONObject("nastaveni").getInt("graf_dny"));
        JSONObject watched = settings.getJSONArray("sledovani").getJSONObject(0);
        assertEquals("PMOoid=5&id=KRO", watched.getString("id_stanice"));
        assertEquals(150, watched.getJSONArray("hodnoty").getJSONObject(0).getInt("hodnota"));
        JSONObject readings = new JSONObject(zip.get("PMOoid=5&id=KRO/data00001.json"));
        assertEquals(T1, readings.getJSONArray("data").getJSONObject(0).getLong("datum"));
    }

    @Test
    public void importFromFileAddsReadingsRestoresSettingsLoadsBasinAndRestarts() throws Exception {
        // T1 already exists locally and the backup holds T1 and T2, so a count of 2 afterwards
        // means T1 was not duplicated.
        reading("PMOoid=5&id=KRO", T1, "110");
        File backup = backupFile(true);
        ActivityController<ExportImportActivity> screen = open();
        click(screen, R.id.btn_import);
        Intent picker = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(screen.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(backup)));
        // The import ends by asking for a restart; the dialog is returned so its button can be
        // pressed later.
        AlertDialog restart = waitForDialog(app.getString(R.string.data_imported_restart));

        assertEquals(2, count(StavyVodyContract.waterLevelsUri, "id_stanice = ?", "PMOoid=5&id=KRO"));
        // The backup's graf_dny of 7 replaces the current setting.
        assertEquals(7, AppPreferences.getGraphDays(app));
        assertEquals(1, count(DataContract.sledovaniUri, "id_stanice = ?", "PMOoid=5&id=KRO"));
        assertEquals(1, count(DataContract.sledovaniDataUri, "hodnota = ?", "180"));
        // The station-list row for KRO appears only some time after the import, so it is polled
        // for rather than checked at once.
        await(() -> count(StationContract.STATIONS_URI, "id_stanice = ?", "PMOoid=5&id=KRO") == 1);

        // Confirming the restart must finish the screen and schedule an hourly repeating alarm, 60
        // × 60 × 1000 = 3,600,000 ms, with the next update in the future.
        restart.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.get().isFinishing());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(60L * 60 * 1000, alarms.getNextScheduledAlarm().getIntervalMs());
        assertTrue(AppPreferences.getNextUpdate(app) > System.currentTimeMillis());
    }

    @Test
    public void linkDropboxShowsTheAccount() throws Exception {
        ActivityController<ExportImportActivity> screen = open();
        linkDropbox(screen);
        // The label is expected to read "name (email)" for the first served account.
        assertEquals("Jan Novák (jan@example.cz)", ((TextView) screen.get().findViewById(R.id.credentials_label)).getText().toString());
        // Linking must leave a stored credential and the account uid under "user-id" in the
        // Dropbox preferences.
        assertNotNull(dropboxPrefs().getString("credential", null));
        assertEquals(UID, dropboxPrefs().getString("user-id", null));
    }

    @Test
    public void exportToDropboxUploadsIntoBackupAndDeletesTheLocalCopy() throws Exception {
        watch("PMOoid=5&id=KRO", "Kroměříž", 2);
        ActivityController<ExportImportActivity> screen = open();
        linkDropbox(screen);
        // With Dropbox linked, export needs no picker; it uploads into the account's "backup"
        // folder.
        click(screen, R.id.btn_export);
        await(() -> app.getString(R.string.data_successfully_exported).equals(ShadowToast.getTextOfLatestToast()));

        File[] uploaded = DropboxPages.folder(UID).resolve("backup").toFile().listFiles();
        assertEquals(1, uploaded.length);
        // The name must be "stavy-zaloha-" plus six digits, a dash, four digits and ".data".
        assertTrue(uploaded[0].getName().matches("stavy-zaloha-\\d{6}-\\d{4}\\.data"));
        assertTrue(unzip(Files.readAllBytes(uploaded[0].toPath())).containsKey("export_nastaveni.json"));
        // The local copy staged in the "upload/" files dir must be gone after the upload.
        assertEquals(0, screen.get().getExternalFilesDir("upload/").listFiles().length);
    }

    @Test
    public void importFromDropboxDownloadsThePickedBackup() throws Exception {
        // A backup file is placed in the first account's "backup" folder before the screen opens,
        // so the import list has one entry.
        File remote = DropboxPages.folder(UID).resolve("backup/stavy-zaloha-240512-1100.data").toFile();
        remote.getParentFile().mkdirs();
        Files.copy(backupFile(false).toPath(), remote.toPath());
        ActivityController<ExportImportActivity> screen = open();
        linkDropbox(screen);
        click(screen, R.id.btn_import);
        // Import from Dropbox first shows an AlertDialog with a list of remote backups; the test
        // waits until it exists.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("stavy-zaloha-240512-1100.data", list.getAdapter().getItem(0).toString());
        // ListView.performItemClick needs a row view, so one is created from the adapter for
        // position 0.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        waitForDialog(app.getString(R.string.data_imported_restart));

        assertEquals(2, count(StavyVodyContract.waterLevelsUri, "id_stanice = ?", "PMOoid=5&id=KRO"));
        // After the import, the "download/" files dir must hold no leftover copy.
        assertEquals(0, screen.get().getExternalFilesDir("download/").listFiles().length);
    }

    @Test
    public void unlinkDropboxRemovesTheCredentialAndStaysOff() throws Exception {
        ActivityController<ExportImportActivity> screen = open();
        linkDropbox(screen);
        Switch dropbox = screen.get().findViewById(R.id.dropbox_switch);
        // Clicking the switch while linked unlinks: the credential goes and "pouzivat-dropbox"
        // becomes false.
        dropbox.performClick();
        assertNull(dropboxPrefs().getString("credential", null));
        assertFalse(dropboxPrefs().getBoolean("pouzivat-dropbox", true));

        // A pause and resume must neither turn the switch back on nor start the sign-in activity
        // again.
        screen.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dropbox.isChecked());
        assertNull(shadowOf(screen.get()).getNextStartedActivity());
    }

    @Test
    public void relinkingAnotherAccountExportsToThatAccount() throws Exception {
        ActivityController<ExportImportActivity> screen = open();
        linkDropbox(screen);
        ((Switch) screen.get().findViewById(R.id.dropbox_switch)).performClick();
        linkDropbox(screen, UID2, "kod-815");
        assertEquals("Eva Malá (eva@example.cz)", ((TextView) screen.get().findViewById(R.id.credentials_label)).getText().toString());
        click(screen, R.id.btn_export);
        await(() -> app.getString(R.string.data_successfully_exported).equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(1, DropboxPages.folder(UID2).resolve("backup").toFile().listFiles().length);
        // The first account's folder was deleted in setUp and must not be created by this export.
        assertFalse(DropboxPages.folder(UID).toFile().exists());
    }

    @Test
    public void aFileThatIsNotABackupFailsAndChangesNothing() throws Exception {
        // One existing reading and graph days of 4 must both survive the failed import.
        reading("PMOoid=5&id=KRO", T1, "110");
        AppPreferences.setGraphDays(app, 4);
        File notBackup = new File(app.getCacheDir(), "poznamky.txt");
        // A plain text file, not a zip backup.
        Files.write(notBackup.toPath(), "toto není záloha".getBytes(StandardCharsets.UTF_8));
        ActivityController<ExportImportActivity> screen = open();
        click(screen, R.id.btn_import);
        Intent picker = shadowOf(screen.get()).getNextStartedActivity();
        shadowOf(screen.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notBackup)));
        // Failure is shown both as a dialog and as a toast with the same message.
        waitForDialog(app.getString(R.string.data_import_failed));

        assertEquals(app.getString(R.string.data_import_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(1, count(StavyVodyContract.waterLevelsUri, null));
        assertEquals(4, AppPreferences.getGraphDays(app));
    }

    // --- helpers ---

    private ActivityController<ExportImportActivity> open() {
        // setup() runs the activity through create, start and resume, so its views are ready.
        return Robolectric.buildActivity(ExportImportActivity.class).setup();
    }

    private static void click(ActivityController<?> screen, int id) {
        View button = screen.get().findViewById(id);
        // A disabled button fails the test here instead of being clicked to no effect; idling the
        // main looper then runs what the click posted.
        assertTrue(button.isEnabled());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Turns the switch on and plays the browser: hands AuthActivity the redirect with the code. */
    private void linkDropbox(ActivityController<ExportImportActivity> screen) throws InterruptedException {
        linkDropbox(screen, UID, "kod-4711");
    }

    private void linkDropbox(ActivityController<ExportImportActivity> screen, String uid, String code) throws InterruptedException {
        Switch dropbox = screen.get().findViewById(R.id.dropbox_switch);
        dropbox.performClick();
        Intent auth = shadowOf(screen.get()).getNextStartedActivity();
        ActivityController<AuthActivity> authScreen = Robolectric.buildActivity(AuthActivity.class, auth).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Intent browser = shadowOf(authScreen.get()).getNextStartedActivity();
        assertEquals("www.dropbox.com", browser.getData().getHost());
        // The redirect uses the scheme "db-" plus the link_dropbox string and carries the code as
        // oauth_token_secret, the uid, and the state copied from the browser request.
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse("db-" + app.getString(R.string.link_dropbox) + "://1/connect")
                .buildUpon().appendQueryParameter("oauth_token", "oauth2code:")
                .appendQueryParameter("oauth_token_secret", code).appendQueryParameter("uid", uid)
                .appendQueryParameter("state", browser.getData().getQueryParameter("state")).build());
        // The manifest must route this redirect to AuthActivity, as it would be when coming back
        // from the browser.
        assertEquals(AuthActivity.class.getName(),
                app.getPackageManager().resolveActivity(redirect, 0).activityInfo.name);
        // Delivering the redirect must make AuthActivity finish; pause and resume then let the
        // backup screen pick up the sign-in and show the account label.
        authScreen.newIntent(redirect);
        assertTrue(authScreen.get().isFinishing());
        screen.pause().resume();
        TextView label = screen.get().findViewById(R.id.credentials_label);
        await(() -> label.getVisibility() == View.VISIBLE);
        assertTrue(dropbox.isChecked());
    }

    /** A backup with settings, a watch of KRO with one limit, and two readings of KRO (T1, T2). */
    private File backupFile(boolean autoDownload) throws Exception {
        // The settings object used for import; autoDownload sets aut_stahovani, and graf_dny is 7.
        JSONObject settings = new JSONObject()
                .put("upozorneni", true).put("cas_opakovani", 2).put("zvuk_notifikace", false)
                .put("vlastni_zvuk", false).put("aut_stahovani", autoDownload).put("mazani_historie", 0)
                .put("odstraneni_zaznamu_vyber", 3).put("start_okno", 0).put("pruhlednost", 50)
                .put("graf_dny", 7).put("satelitni_zobrazeni", false).put("nick", "jan")
                .put("ikony_sjizdnost", true).put("automaticke_posunuti_sledovani", true)
                .put("graf_od_nuly", false);
        // One watch of KRO in basin 2 with one active limit of 180.
        String watches = "[{\"id_stanice\":\"PMOoid=5&id=KRO\",\"nazev_stanice\":\"Kroměříž\",\"id_povodi\":2,"
                + "\"hodnoty\":[{\"data\":0,\"popis\":\"pohotovost\",\"smer\":0,\"hodnota\":180,\"aktivni\":true}]}]";
        String readings = "{\"id_stanice\":\"PMOoid=5&id=KRO\",\"data\":["
                + "{\"datum\":" + T1 + ",\"stav\":\"110\",\"prutok\":\"4.1\"},"
                + "{\"datum\":" + T2 + ",\"stav\":\"120\",\"prutok\":\"5.2\"}]}";
        // The name follows the export naming pattern; the Dropbox import test copies the file
        // under this same name.
        File file = new File(app.getCacheDir(), "stavy-zaloha-240512-1100.data");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("export_nastaveni.json"));
            // The settings entry wraps both parts as {"nastaveni": ..., "sledovani": [...]}, the
            // same shape the export test reads.
            zip.write(("{\"nastaveni\":" + settings + ",\"sledovani\":" + watches + "}").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("PMOoid=5&id=KRO/data00001.json"));
            zip.write(readings.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    /**
     * Inserts a watch, then returns the _id of the first row found for that station.
     */
    private long watch(String station, String name, int basin) {
        ContentValues values = new ContentValues();
        values.put("id_povodi", basin);
        values.put("id_stanice", station);
        values.put("nazev_stanice", name);
        values.put("posledni_kontrola", 0);
        values.put("notifikace", false);
        resolver.insert(DataContract.sledovaniUri, values);
        try (Cursor c = resolver.query(DataContract.sledovaniUri, new String[]{"_id"}, "id_stanice = ?", new String[]{station}, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    /**
     * Inserts an active limit with the given kind, value and description, and smer_sledovani set
     * to 0.
     */
    private void limit(long watch, int type, double value, String description) {
        ContentValues values = new ContentValues();
        values.put("id_sledovani", watch);
        values.put("data_sledovani", type);
        values.put("hodnota", value);
        values.put("popis", description);
        values.put("smer_sledovani", 0);
        values.put("aktivni", true);
        resolver.insert(DataContract.sledovaniDataUri, values);
    }

    /**
     * Inserts one reading with an empty flow.
     */
    private void reading(String station, long time, String level) {
        ContentValues values = new ContentValues();
        values.put("id_stanice", station);
        values.put("datum", time);
        values.put("hloubka", level);
        values.put("prutok", "");
        resolver.insert(StavyVodyContract.waterLevelsUri, values);
    }

    private int count(Uri uri, String selection, String... args) {
        // Selection args are passed only with a selection, so count(uri, null) counts every row.
        try (Cursor c = resolver.query(uri, null, selection, selection == null ? null : args, null)) {
            return c.getCount();
        }
    }

    private SharedPreferences dropboxPrefs() {
        return app.getSharedPreferences("dropbox-stavyprutoky", Context.MODE_PRIVATE);
    }

    /**
     * Polls until the newest dialog is an AlertDialog that is showing and whose message view holds
     * exactly the given text.
     */
    private static AlertDialog waitForDialog(String message) throws InterruptedException {
        await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (!(dialog instanceof AlertDialog) || !dialog.isShowing()) {
                return false;
            }
            TextView text = dialog.findViewById(android.R.id.message);
            return text != null && message.equals(text.getText().toString());
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Reads every zip entry into a UTF-8 string keyed by entry name; a later entry with the same
     * name replaces an earlier one.
     */
    private static Map<String, String> unzip(byte[] bytes) throws IOException {
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new java.io.ByteArrayInputStream(bytes))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // transferTo reads only up to the end of the current entry, because ZipInputStream
                // signals end of stream at each entry boundary.
                zip.transferTo(out);
                entries.put(e.getName(), out.toString(StandardCharsets.UTF_8.name()));
            }
        }
        return entries;
    }

    /**
     * Deletes depth first, so directories are empty before their own delete; listFiles gives null
     * for files and missing paths, which ends the loop.
     */
    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteTree(children[i]);
        }
        file.delete();
    }
}
