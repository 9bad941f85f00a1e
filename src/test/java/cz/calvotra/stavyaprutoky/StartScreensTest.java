/*
 * Drives the app's screens on Robolectric and checks what they show and store. Each test seeds
 * preferences and stanice, sledovani, limit and reading rows through the content resolver, then
 * starts an activity. It acts through views, menus or dialogs and idles the main looper so that
 * posted work runs. It then reads the views back with texts or the tables with column. The screens
 * covered are the launcher's basin and watched views, limit editing, the watched export, settings
 * and alarms, reordering, removal, deleting old readings and About. Night mode is reset after each
 * test because it is global.
 */
package cz.calvotra.stavyaprutoky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import app.stations.StationContract;
import app.stations.StavyVodyContract;
import cz.calvotra.stavyaprutoky.activity.NastaveniActivity;
import cz.calvotra.stavyaprutoky.activity.OProgramuActivity;
import cz.calvotra.stavyaprutoky.activity.PoradiSledovaniActivity;
import standin.StandInTest;

/** The launcher with its two screens, the settings, and the small list screens. */
@RunWith(RobolectricTestRunner.class)
public class StartScreensTest extends StandInTest {

    /**
     * The long literal makes the product long, so multiples such as 400 * DAY (34,560,000,000) do
     * not overflow int.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    @After
    public void followSystem() {
        // setDefaultNightMode is static and outlives the activity, so without this reset the mode
        // set in nightModeFollowsTheAppearanceSetting would carry into later tests.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    /** Starts the launcher as Android does, through the launch intent. */
    private static AppCompatActivity launch() {
        // The assert checks that the manifest still names StaniceActivity as the launcher before
        // the activity is built from that intent.
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        assertEquals(StaniceActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(StaniceActivity.class, launch).setup().get();
    }

    /** The texts of the shown TextViews under the view, in layout order. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A hidden view and everything under it are skipped, so the list holds only what the user
        // sees; children come in child-index order, and TextView subclasses such as buttons count
        // too.
        if (view.isShown() && view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view.isShown() && view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /**
     * Inserts a watched station in basin 1 and looks its _id back up by id_stanice, so the id must
     * not be watched yet; limit rows link to that _id.
     */
    private static long watch(String idStanice, String name) {
        ContentValues cv = new ContentValues();
        cv.put("id_povodi", 1);
        cv.put("id_stanice", idStanice);
        cv.put("nazev_stanice", name);
        cv.put("posledni_kontrola", 0);
        context().getContentResolver().insert(DataContract.SLEDOVANI_URI, cv);
        try (Cursor c = context().getContentResolver().query(DataContract.SLEDOVANI_URI, null, "id_stanice = ?",
                new String[]{idStanice}, null)) {
            c.moveToFirst();
            return c.getLong(c.getColumnIndexOrThrow("_id"));
        }
    }

    /**
     * kind goes into data_sledovani, and every limit this helper inserts is active.
     */
    private static void limit(long idSledovani, int kind, double value) {
        ContentValues cv = new ContentValues();
        cv.put("id_sledovani", idSledovani);
        cv.put("data_sledovani", kind);
        cv.put("hodnota", value);
        cv.put("aktivni", 1);
        context().getContentResolver().insert(DataContract.SLEDOVANI_DATA_URI, cv);
    }

    private static void reading(String idStanice, long time, String level, String flow) {
        ContentValues cv = new ContentValues();
        cv.put("id_stanice", idStanice);
        cv.put("datum", time);
        cv.put("hloubka", level);
        cv.put("prutok", flow);
        context().getContentResolver().insert(StavyVodyContract.waterLevelsUri, cv);
    }

    /**
     * Reads one column of a table as strings; a null order leaves the order to the provider.
     */
    private static List<String> column(android.net.Uri uri, String column, String order) {
        List<String> values = new ArrayList<>();
        try (Cursor c = context().getContentResolver().query(uri, null, null, null, order)) {
            while (c.moveToNext()) {
                values.add(c.getString(c.getColumnIndexOrThrow(column)));
            }
        }
        return values;
    }

    /**
     * Presses OK on the newest dialog, then idles the looper so the work the click posted is done
     * before the asserts.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void launcherListsTheBasinsAndLoadsTheChosenBasinsStationsWithTheirLevels() throws Exception {
        // The flow uses a decimal comma, and the list shows it unchanged as "120 cm / 35,5
        // m3s-1".
        serve("basin|id=1", "station|id=oid=1&id=PRA|basin=1|name=Praha|river=Vltava",
                "reading|station=oid=1&id=PRA|time=2024-05-06 07:30|level=120|flow=35,5");
        // Basin 1 is preselected, so the spinner opens on "Povodí Vltavy".
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putInt("zvolenePovodi", 1).apply();

        AppCompatActivity launcher = launch();
        Spinner basins = launcher.findViewById(R.id.spinnerPovodi);
        // The spinner holds one entry for each basin that loadAll returns.
        assertEquals(new app.servers.ItemRepository(context()).loadAll().size(), basins.getCount());
        assertEquals("Povodí Vltavy", basins.getSelectedItem());
        // the basin has no stations yet: the launcher loads its list, then the levels
        await(() -> texts(launcher.findViewById(R.id.listStanice)).contains("120 cm / 35,5  m3s-1"));
        assertTrue(texts(launcher.findViewById(R.id.listStanice)).contains("Praha"));
    }

    @Test
    public void aBasinChosenWhileTheLastOneLoadsGetsItsLevelsOnceItsListArrives() throws Exception {
        serve("basin|id=0", "basin|id=1", "station|id=oid=1&id=PRA|basin=1|name=Praha|river=Vltava",
                "station|id=oid=1&id=LOU|basin=0|name=Louny|river=Ohře",
                "reading|station=oid=1&id=LOU|time=2024-05-06 07:30|level=120|flow=25,2");
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putInt("zvolenePovodi", 1).apply();
        AppCompatActivity launcher = launch();
        // basin 1's list is stored and its STANICE_UPDATED waits in the queue when basin 0 is chosen
        while (appThreadsRunning()) {
            Thread.sleep(20);
        }
        Spinner basins = launcher.findViewById(R.id.spinnerPovodi);
        assertEquals("Povodí Ohře", basins.getItemAtPosition(0));
        // Calling the listener directly acts as a user's choice of position 0.
        basins.getOnItemSelectedListener().onItemSelected(basins, null, 0, 0);

        await(() -> texts(launcher.findViewById(R.id.listStanice)).contains("120 cm / 25,2  m3s-1"));
        // the levels were asked for after basin 0's list had come (a STANICE_UPDATED in between)
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Walks back from the newest broadcast to the last send to StaniceUpdateReceiver, then
        // forward to the next send to StaniceStavyUpdateReceiver; if either is missing, the index
        // leaves the list and the test fails with an exception.
        int list = sent.size() - 1;
        while (!StaniceUpdateReceiver.class.getName().equals(className(sent.get(list)))) {
            list--;
        }
        int levels = list;
        while (!StaniceStavyUpdateReceiver.class.getName().equals(className(sent.get(levels)))) {
            levels++;
        }
        assertTrue(sent.subList(list, levels).stream()
                .anyMatch(i -> "cz.calvotra.stavyaprutoky.action.STANICE_UPDATED".equals(i.getAction())));
    }

    private static String className(Intent intent) {
        // Implicit broadcasts have no component, so they map to null and never match a receiver
        // name.
        return intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void swipeRefreshesTheBasinsLevelsAndTheMenuSwitchesToTheWatched() {
        ContentValues station = new ContentValues();
        station.put("id_povodi", 0);
        station.put("id_stanice", "LOU");
        station.put("nazev", "Louny");
        // Basin 0 already has a station, so the screen has no reason to reload the list.
        context().getContentResolver().insert(StationContract.STATIONS_URI, station);

        StaniceActivity launcher = (StaniceActivity) launch();
        launcher.onRefresh();
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // With no zvolenePovodi stored, the launcher is on basin 0, and the newest broadcast has
        // to be that basin's level refresh.
        Intent refresh = broadcasts.get(broadcasts.size() - 1);
        assertEquals(StaniceStavyUpdateReceiver.class.getName(), refresh.getComponent().getClassName());
        assertEquals(0, refresh.getIntExtra("idPovodi", -1));
        // No broadcast went to StaniceUpdateReceiver, either at start or on the swipe, so the
        // station list was never reloaded.
        assertFalse(broadcasts.stream().anyMatch(i -> i.getComponent() != null
                && i.getComponent().getClassName().equals(StaniceUpdateReceiver.class.getName())));

        shadowOf(launcher).clickMenuItem(R.id.zobrazitSledovane);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // After the menu switch the basin view is hidden and the watched fragment sits in its
        // container.
        assertFalse(launcher.findViewById(R.id.stanice_povodi).isShown());
        assertNotNull(launcher.getSupportFragmentManager().findFragmentById(R.id.sledovane_container));
    }

    @Test
    public void startWindowOneShowsTheWatchedStationsWithTheirLatestReadings() throws Exception {
        startOnTheWatchedStationsWithPraha();
        // Kind 0 with value 150 and no other limit is expected to show as "150 cm / -".
        limit(watch("PRA", "Vltava - Praha"), 0, 150);
        long now = System.currentTimeMillis();
        // Two readings an hour apart: the newest is expected as "120 cm / 35,5" and the older as
        // "118 cm / 30".
        reading("PRA", now - 2 * 3600 * 1000, "118", "30");
        reading("PRA", now - 3600 * 1000, "120", "35,5");

        AppCompatActivity launcher = launch();
        View list = launcher.findViewById(R.id.recyclerList);
        await(() -> texts(list).contains("120 cm / 35,5"));
        List<String> shown = texts(list);
        assertTrue(shown.toString(), shown.containsAll(List.of("Vltava - Praha", "Povodí Vltavy", "150 cm / -", "118 cm / 30")));
        assertFalse(launcher.findViewById(R.id.stanice_povodi).isShown());
    }

    private void startOnTheWatchedStationsWithPraha() {
        // start_okno is stored as a string, as a ListPreference stores it; "1" opens the launcher
        // on the watched stations.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("start_okno", "1").apply();
        ContentValues station = new ContentValues();
        station.put("id_povodi", 1);
        station.put("id_stanice", "PRA");
        station.put("nazev", "Praha");
        context().getContentResolver().insert(StationContract.STATIONS_URI, station);
    }

    @Test
    public void aWatchedStationWithOneReadingShowsDashesForTheOtherTwo() throws Exception {
        startOnTheWatchedStationsWithPraha();
        watch("PRA", "Vltava - Praha");
        reading("PRA", System.currentTimeMillis(), "120", "35,5");
        View list = launch().findViewById(R.id.recyclerList);
        await(() -> texts(list).contains("120 cm / 35,5"));
        // subList(size - 5, size - 1) takes four texts and drops the last one, the update time;
        // each missing reading gives "-" and "- cm / -".
        List<String> shown = texts(list);
        // the second and third readings, then the update time
        assertEquals(List.of("-", "- cm / -", "-", "- cm / -"), shown.subList(shown.size() - 5, shown.size() - 1));
    }

    @Test
    public void editingAWatchedLimitFromTheContextMenuStoresTheNewValue() {
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("start_okno", "1").apply();
        long id = watch("PRA", "Vltava - Praha");
        limit(id, 0, 150);
        // With two limits, the column after the edit is read in data_sledovani order: 175 for kind
        // 0, and 2.5 unchanged for kind 1.
        limit(id, 1, 2.5);
        AppCompatActivity launcher = launch();
        RecyclerView list = launcher.findViewById(R.id.recyclerList);

        // A long click opens the context menu, and its item 0 opens the edit dialog.
        list.getChildAt(0).performLongClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.widget.ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        shadowOf(menu).performItemClick(0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Dialog edit = ShadowDialog.getLatestDialog();
        // the level is preselected, so only its fields show
        assertTrue(edit.findViewById(R.id.stavyHodnota).isShown());
        assertFalse(edit.findViewById(R.id.prutokyHodnota).isShown());
        ((TextView) edit.findViewById(R.id.stavyHodnota)).setText("175");
        confirm();

        assertEquals(List.of("175", "2.5"), column(DataContract.SLEDOVANI_DATA_URI, "hodnota", "data_sledovani ASC"));
    }

    @Test
    public void aWatchedLevelTooLongForANumberLeavesTheLimitAsItWas() {
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("start_okno", "1").apply();
        limit(watch("PRA", "Vltava - Praha"), 0, 150);
        RecyclerView list = launch().findViewById(R.id.recyclerList);
        list.getChildAt(0).performLongClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        shadowOf(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.stavyHodnota)).setText("99999999999");
        confirm();
        assertEquals(List.of("150"), column(DataContract.SLEDOVANI_DATA_URI, "hodnota", null));
    }

    @Test
    public void theWatchedXmlExportReportsItsResultAfterTheScreenIsGone() {
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("start_okno", "1").apply();
        watch("PRA", "Vltava - Praha");
        // Running AsyncTasks inline makes the export run during receiveResult, while its result is
        // still posted to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        ActivityController<StaniceActivity> controller = Robolectric.buildActivity(StaniceActivity.class, launch).setup();
        StaniceActivity launcher = controller.get();
        // The menu item starts the document picker; the reply points it at a URI with a registered
        // output stream, so the write has somewhere to go.
        shadowOf(launcher).clickMenuItem(R.id.importData);
        Intent pick = shadowOf(launcher).getNextStartedActivityForResult().intent;
        Uri document = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Asledovani.xml");
        shadowOf(context().getContentResolver()).registerOutputStream(document, new ByteArrayOutputStream());
        // the export's result arrives on the main looper after the screen has closed
        shadowOf(launcher).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(document));
        controller.pause().stop().destroy();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The expected toast is read from resources, so the check does not depend on the wording.
        assertEquals(context().getString(R.string.toast_export_ok), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsStoreEachPreferenceUnderTheKeyTheAppReads() {
        NastaveniActivity settings = Robolectric.buildActivity(NastaveniActivity.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(R.id.settings_container);
        // Every key the app reads has to exist on the settings screen; a missing one fails with
        // the key as the message.
        for (String key : new String[]{"upozorneni", "zvuk_notifikace", "vlastni_zvuk", "aut_stahovani", "cas_opakovani",
                "automaticke_posunuti_sledovani", "start_okno", "mod_aplikace", "graf_dny", "pruhlednost", "graf_od_nuly",
                "ikony_sjizdnost", "satelitni_zobrazeni", "mazani_historie", "nick", "logovani"}) {
            assertNotNull(key, fragment.findPreference(key));
        }

        ((TwoStatePreference) fragment.findPreference("graf_od_nuly")).performClick();
        // performClick flips the switch and stores it at once, so the getter already sees true.
        assertTrue(AppPreferences.getGraphFromZero(context()));
        ((ListPreference) fragment.findPreference("cas_opakovani")).setValue("5");
        // The list stores "5" as a string, and getRepeatInterval gives it back as the int 5.
        assertEquals(5, AppPreferences.getRepeatInterval(context()));

        // the seek bar dialog stores the day count as an int, offset by its minimum of 1
        fragment.findPreference("graf_dny").performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.seekbar)).setProgress(6);
        // Progress 6 plus the minimum of 1 gives 7, shown as "7 dnů" and stored as 7 after OK.
        assertEquals("7 dnů", ((TextView) dialog.findViewById(R.id.value)).getText().toString());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(7, AppPreferences.getGraphDays(context()));
    }

    @Test
    public void autoDownloadSetsTheAlarmAndTheNextUpdateAndSwitchingItOffCancelsBoth() {
        NastaveniActivity settings = Robolectric.buildActivity(NastaveniActivity.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(R.id.settings_container);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
        long before = System.currentTimeMillis();

        ((TwoStatePreference) fragment.findPreference("aut_stahovani")).performClick();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The expected interval is 4 hours, 4 * 3600 * 1000 = 14,400,000 ms, and the first trigger
        // must be the stored next-update time, at least one interval after the click.
        assertEquals(4 * 3600 * 1000L, alarm.getIntervalMs());
        assertEquals(AppPreferences.getNextUpdate(context()), alarm.getTriggerAtMs());
        assertTrue(alarm.getTriggerAtMs() >= before + 4 * 3600 * 1000L);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(SledovanaHloubkaReceiver.class.getName(), fired.getComponent().getClassName());
        // The alarm fires SledovanaHloubkaReceiver with nacasovanaUdalost true.
        assertTrue(fired.getBooleanExtra("nacasovanaUdalost", false));

        ((TwoStatePreference) fragment.findPreference("aut_stahovani")).performClick();
        // The second click switches downloads off: no alarm is left and the next-update time goes
        // back to 0.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(0, AppPreferences.getNextUpdate(context()));
    }

    @Test
    public void nightModeFollowsTheAppearanceSetting() {
        NastaveniActivity settings = Robolectric.buildActivity(NastaveniActivity.class).setup().get();
        ListPreference mode = ((PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(R.id.settings_container)).findPreference("mod_aplikace");

        // "2" maps to MODE_NIGHT_YES and "1" to MODE_NIGHT_NO, taking effect as soon as the value
        // is set.
        mode.setValue("2");
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        mode.setValue("1");
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void changingTheStartWindowRestartsTheLauncherOnOk() {
        AppCompatActivity launcher = launch();
        NastaveniActivity settings = Robolectric.buildActivity(NastaveniActivity.class).setup().get();
        ListPreference start = ((PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(R.id.settings_container)).findPreference("start_okno");

        // The new start window asks for confirmation; only after OK are the launcher and the
        // settings finished and StaniceActivity started again.
        start.setValue("1");
        confirm();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(1, AppPreferences.getStartWindow(context()));
        assertTrue(launcher.isFinishing());
        assertTrue(settings.isFinishing());
        assertEquals(StaniceActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void reorderingSwapsAStationWithItsNeighbour() {
        watch("A", "Alfa");
        watch("B", "Beta");
        watch("C", "Gama");
        PoradiSledovaniActivity order = Robolectric.buildActivity(PoradiSledovaniActivity.class).setup().get();
        RecyclerView rows = order.findViewById(R.id.order_recycler_order);

        // Moving the first row down swaps its poradi with the next row's, so A, B, C becomes B, A,
        // C.
        rows.getChildAt(0).findViewById(R.id.poradi_dolu).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(List.of("B", "A", "C"), column(DataContract.SLEDOVANI_URI, "id_stanice", "poradi ASC"));
        assertEquals("Beta", ((TextView) rows.getChildAt(0).findViewById(R.id.nazev_stanice)).getText().toString());

        // the top row cannot move up, nor the last one down
        rows.getChildAt(0).findViewById(R.id.poradi_nahoru).performClick();
        rows.getChildAt(2).findViewById(R.id.poradi_dolu).performClick();
        // After the two moves that cannot happen, the positions stay 1, 2, 3 with no gap or
        // duplicate.
        assertEquals(List.of("1", "2", "3"), column(DataContract.SLEDOVANI_URI, "poradi", "poradi ASC"));
        assertEquals(List.of("B", "A", "C"), column(DataContract.SLEDOVANI_URI, "id_stanice", "poradi ASC"));
    }

    @Test
    public void removingTheSelectedWatchesDeletesThemAndTheirLimits() {
        long a = watch("A", "Alfa");
        long b = watch("B", "Beta");
        limit(a, 0, 100);
        limit(a, 1, 2.5);
        limit(b, 0, 200);
        OdstranitSledovaniActivity remove = Robolectric.buildActivity(OdstranitSledovaniActivity.class).setup().get();
        RecyclerView cards = remove.findViewById(R.id.listSledovaniStanice);

        // The click selects the first card; the parent's second child then starts the removal that
        // confirm approves.
        cards.getChildAt(0).performClick();
        ((ViewGroup) cards.getParent()).getChildAt(1).performClick();
        confirm();

        assertEquals(List.of("B"), column(DataContract.SLEDOVANI_URI, "id_stanice", null));
        // A's two limits go with it, and only B's limit row remains, linked by B's _id.
        assertEquals(List.of(String.valueOf(b)), column(DataContract.SLEDOVANI_DATA_URI, "id_sledovani", null));
        assertTrue(remove.isFinishing());
    }

    @Test
    public void removedWatchesAreNoLongerSelectedWhenTheScreenOpensAgain() {
        watch("A", "Alfa");
        OdstranitSledovaniActivity remove = Robolectric.buildActivity(OdstranitSledovaniActivity.class).setup().get();
        RecyclerView cards = remove.findViewById(R.id.listSledovaniStanice);
        cards.getChildAt(0).performClick();
        ((ViewGroup) cards.getParent()).getChildAt(1).performClick();
        confirm();
        // The newest dialog is kept so that the end of the test can show no new one appeared.
        Dialog asked = ShadowDialog.getLatestDialog();

        watch("B", "Beta");
        // A new screen must start with nothing selected, although A was chosen and removed on the
        // previous one.
        remove = Robolectric.buildActivity(OdstranitSledovaniActivity.class).setup().get();
        ((ViewGroup) remove.findViewById(R.id.listSledovaniStanice).getParent()).getChildAt(1).performClick();
        // nothing is chosen, so no dialog asks
        assertEquals(asked, ShadowDialog.getLatestDialog());
    }

    @Test
    public void deletingOldReadingsRemovesOnlyTheRowsOlderThanTheChosenPeriod() {
        long now = System.currentTimeMillis();
        // The readings are 3, 13, 15 and 400 days old; with the 14-day choice only the 3- and
        // 13-day ones should remain.
        reading("A", now - 3 * DAY, "10", "1");
        reading("A", now - 13 * DAY, "11", "1");
        reading("A", now - 15 * DAY, "12", "1");
        reading("B", now - 400 * DAY, "13", "1");
        SmazatActivity delete = Robolectric.buildActivity(SmazatActivity.class).setup().get();
        Spinner period = delete.findViewById(R.id.spinnerCas);
        // The spinner opens on the 14-day entry; after the deletion the choice is stored as 2.
        assertEquals("Starší než 14 dní", period.getSelectedItem());

        ((ViewGroup) period.getParent()).getChildAt(1).performClick();
        confirm();

        assertEquals(List.of("10", "11"), column(StavyVodyContract.waterLevelsUri, "hloubka", "datum DESC"));
        assertEquals(2, AppPreferences.getRecordDeletionChoice(context()));
        assertTrue(delete.isFinishing());
    }

    @Test
    public void aboutShowsTheVersion() {
        OProgramuActivity about = Robolectric.buildActivity(OProgramuActivity.class).setup().get();

        // The text comes from the o_programu_verze string filled with the package's versionName.
        assertTrue(texts(about.getWindow().getDecorView()).contains("Verze 1.0"));
    }
}
