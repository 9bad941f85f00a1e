/*
 * Drives the station detail activity under Robolectric against a content provider seeded for each
 * test. setUp inserts one station with its flood stages and three hourly readings, and every test
 * opens the activity with the same intent extras. The tests then work the tabs, the options and
 * context menus and their dialogs. Background tasks run inline and the main looper is idled after
 * each action, so assertions can read views and provider rows as soon as a click returns. Limits
 * are read back as a compact string through limits(), and station columns through stationValue.
 * The controller field is shared with tearDown, which destroys whichever activity was opened last.
 */
package cz.calvotra.stavyaprutoky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import app.stations.StationContract;
import app.stations.StavyVodyContract;
import cz.calvotra.stavyaprutoky.activity.OProgramuActivity;
import cz.calvotra.stavyaprutoky.activity.StaniceInformaceEditaceActivity;
import cz.calvotra.stavyaprutoky.mapa.MapaActivity;
import standin.StandInTest;

/**
 * The station detail screen, opened the way the lists and notifications open it: the five tabs,
 * refresh, watch limits, XML export, the navigability and flood-level edits and the ad banner.
 */
@RunWith(RobolectricTestRunner.class)
public class StationDetailTest extends StandInTest {
    /**
     * Every inserted row and every intent extra uses these keys, so the helper queries find the
     * rows setUp wrote.
     */
    private static final String STATION = "1234";
    private static final int BASIN = 5; // CHMU
    /**
     * The seeded readings are spaced one hour apart, counted back from T0, so T0 holds the newest.
     */
    private static final long HOUR = 3600000L;
    private static final long T0 = 1700000000000L;

    /**
     * The activity reads from the same application resolver the test writes to, so seeded rows are
     * visible to it.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();
    /**
     * open sets this; tests that close the activity themselves set it to null so tearDown does not
     * destroy it a second time.
     */
    private ActivityController<StavVodyFragmentActivity> controller;

    @Before
    public void setUp() {
        // background tasks run in place, so each step is finished when the click returns
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The flood stages 150/200/250, the average 80 and pov_editace 1 are what tab 3 and the
        // admin-edit tests read back.
        ContentValues station = new ContentValues();
        station.put("id_povodi", BASIN);
        station.put("id_stanice", STATION);
        station.put("nazev", "Louny");
        station.put("prvni_stupen", 150);
        station.put("druhy_stupen", 200);
        station.put("treti_stupen", 250);
        station.put("sucho", 30);
        station.put("prvni_stupen_prutok", 40.5);
        station.put("prumer_stav", 80);
        station.put("pov_editace", 1);
        station.put("informace_stazeny", 1);
        station.put("aktualizace", T0);
        resolver.insert(StationContract.STATIONS_URI, station);
        // Three readings, oldest first: 100, 160, 120. So the newest is 120, the maximum 160 and
        // the minimum 100. The middle flow uses a decimal comma, which the flow tab shows as 12.25
        // and the export keeps as 12,25.
        reading(T0 - 2 * HOUR, "100", "10.5");
        reading(T0 - HOUR, "160", "12,25");
        reading(T0, "120", "11.0");
    }

    @After
    public void tearDown() {
        // A null controller means the test already closed its activity.
        if (controller != null) controller.pause().stop().destroy();
    }

    /**
     * Level and flow are stored as strings, so tests can insert empty, "-" or comma-decimal values
     * exactly as given.
     */
    private void reading(long datum, String level, String flow) {
        ContentValues v = new ContentValues();
        v.put("id_stanice", STATION);
        v.put("datum", datum);
        v.put("hloubka", level);
        v.put("prutok", flow);
        resolver.insert(StavyVodyContract.waterLevelsUri, v);
    }

    /**
     * These three extras are enough to open the detail; the notification test adds two more to the
     * same intent.
     */
    private Intent detailIntent() {
        Intent intent = new Intent(context, StavVodyFragmentActivity.class);
        intent.putExtra("extraIdStanice", STATION);
        intent.putExtra("extraIdPovodi", BASIN);
        intent.putExtra("extraNazevStanice", "Louny");
        return intent;
    }

    /**
     * setup() runs the lifecycle up to resume; the idle afterwards lets posted loads fill the tabs
     * before the caller inspects them.
     */
    private StavVodyFragmentActivity open(Intent intent) {
        controller = Robolectric.buildActivity(StavVodyFragmentActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    /**
     * Each helper that triggers UI work ends here, so queued main-thread messages such as adapter
     * updates have run.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Passing false skips the page animation, so the page is current as soon as the looper idles.
     */
    private static void showTab(Activity activity, int tab) {
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(tab, false);
        idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The item is dispatched as if the user had chosen it from the options menu.
     */
    private static void menu(Activity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    /**
     * This returns the androidx dialog type; a row's context menu is a platform dialog and is cast
     * separately in contextItem.
     */
    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * The projection and sort order are null, so the provider's columns and default order apply.
     */
    private Cursor query(Uri uri, String selection, String... args) {
        return resolver.query(uri, null, selection, args, null);
    }

    /**
     * A null selection counts every row of the uri.
     */
    private int count(Uri uri) {
        try (Cursor c = query(uri, null)) {
            return c.getCount();
        }
    }

    /** hodnota of each watch limit, "level|flow" for level ("L") and flow ("F"), active marked "*". */
    private String limits() {
        // Level rows (data_sledovani 0) sort before flow rows, then by hodnota. This gives strings
        // such as "L120* L150 F9.877*". The trailing space is trimmed, and no rows give "".
        StringBuilder s = new StringBuilder();
        try (Cursor c = resolver.query(DataContract.SLEDOVANI_DATA_URI, null, null, null, "data_sledovani ASC, hodnota ASC")) {
            while (c.moveToNext()) {
                s.append(c.getInt(c.getColumnIndex("data_sledovani")) == 0 ? "L" : "F")
                        .append(c.getString(c.getColumnIndex("hodnota")))
                        .append(c.getInt(c.getColumnIndex("aktivni")) == 1 ? "* " : " ");
            }
        }
        return s.toString().trim();
    }

    /**
     * Takes the first matching row; callers only pass a hodnota that exists at that moment, since
     * an empty cursor has no row to read.
     */
    private long limitId(String hodnota) {
        try (Cursor c = query(DataContract.SLEDOVANI_DATA_URI, "hodnota = ?", hodnota)) {
            c.moveToFirst();
            return c.getLong(c.getColumnIndex("_id"));
        }
    }

    /** Opens the context menu of a row of a watch list as a click does, and picks an item. */
    private void contextItem(StavVodyFragmentActivity activity, int listId, long limitId, int item) {
        // Only rows that are laid out are children, so the limit's row must be on screen; the
        // adapter's item id maps each child back to its limit.
        RecyclerView list = activity.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (list.getAdapter().getItemId(list.getChildAdapterPosition(row)) == limitId) {
                // The click opens the row's menu as a platform list dialog. The tests use position
                // 0 to activate, 1 to edit and 2 to delete.
                row.performClick();
                idle();
                android.app.AlertDialog menuDialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
                menuDialog.getListView().performItemClick(null, item, item);
                idle();
                return;
            }
        }
        // Reached only when no visible row carried that id.
        throw new AssertionError("no row for limit " + limitId);
    }

    /**
     * Visibility is read from the toolbar's own menu, so it reflects the state after the last
     * invalidateOptionsMenu.
     */
    private static android.view.MenuItem optionsItem(Activity activity, int id) {
        return ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /**
     * commit writes synchronously, so the next menu rebuild already sees the new rights.
     */
    private void setAdminRights(int rights) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("admin_prava", rights).commit();
    }

    @Test
    public void theFiveTabsShowTheStation() {
        // A watched station with one active level limit of 130 exists before opening, so tab 4 and
        // the level chart both include it.
        ContentValues watched = new ContentValues();
        watched.put("id_povodi", BASIN);
        watched.put("id_stanice", STATION);
        watched.put("nazev_stanice", "Louny");
        watched.put("posledni_kontrola", T0);
        // The new watch row's id is the last path segment of the returned uri, and the limit row
        // is linked to it.
        long watchId = Long.parseLong(resolver.insert(DataContract.SLEDOVANI_URI, watched).getLastPathSegment());
        ContentValues limit = new ContentValues();
        limit.put("id_sledovani", watchId);
        limit.put("data_sledovani", 0);
        limit.put("hodnota", 130);
        limit.put("aktivni", true);
        resolver.bulkInsert(DataContract.SLEDOVANI_DATA_URI, new ContentValues[]{limit});

        StavVodyFragmentActivity activity = open(detailIntent());
        assertEquals(5, ((TabLayout) activity.findViewById(R.id.sticky_view)).getTabCount());

        RecyclerView values = activity.findViewById(R.id.hodnoty_recyclerview);
        // Rows are newest first: 120 at the top, 100 at the bottom.
        assertEquals(3, values.getAdapter().getItemCount());
        assertEquals("120", text(values.getChildAt(0), R.id.text_hloubka));
        assertEquals("100", text(values.getChildAt(2), R.id.text_hloubka));

        showTab(activity, 1);
        LineChart levelChart = activity.findViewById(R.id.chart_vodniStav);
        // the first-stage band, the readings and the watched level; the other limits lie off the axis
        assertEquals(3, levelChart.getData().getDataSetCount());
        // Index 1 is the readings set; the first-stage band comes before it.
        ILineDataSet levels = levelChart.getData().getDataSets().get(1);
        assertEquals(3, levels.getEntryCount());
        assertEquals(160f, levels.getYMax(), 0f);
        assertEquals("160 cm", text(activity.findViewById(R.id.relativeLayout_maximum), R.id.textView_stationMax));
        assertEquals("100 cm", text(activity.findViewById(R.id.relativeLayout_minimum), R.id.textView_stationMin));

        showTab(activity, 2);
        LineChart flowChart = activity.findViewById(R.id.graf);
        // "12,25" is read with the comma as the decimal separator, giving a flow maximum of 12.25.
        assertEquals(12.25f, flowChart.getData().getDataSets().get(0).getYMax(), 0.001f);
        assertEquals("12.25", text(activity.findViewById(R.id.aktualniObal), R.id.aktualni));

        showTab(activity, 3);
        assertEquals("150 cm", text(activity.getWindow().getDecorView(), R.id.tv_h1_hodnota));
        assertEquals("80 cm", text(activity.getWindow().getDecorView(), R.id.tv_prumerny_stav_hodnota));

        showTab(activity, 4);
        // The add button is shown on the watch tab.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.addFab).getVisibility());
        RecyclerView levelLimits = activity.findViewById(R.id.sledovani_dnes_recyclerview);
        assertEquals(1, levelLimits.getAdapter().getItemCount());
        assertEquals("130", text(levelLimits.getChildAt(0), R.id.int_value));
    }

    @Test
    public void aNewestRowWithoutAReadingLeavesTheMinimaToTheReadings() {
        // The newest row has an empty level and a "-" flow, so it holds no reading. The minima
        // still come from the real readings: 10.5 for flow and 100 cm for level.
        reading(T0 + HOUR, "", "-");
        StavVodyFragmentActivity activity = open(detailIntent());
        showTab(activity, 2);
        assertEquals("10.5", text(activity.findViewById(R.id.minimumObal), R.id.minimum));
        showTab(activity, 1);
        assertEquals("100 cm", text(activity.findViewById(R.id.relativeLayout_minimum), R.id.textView_stationMin));
    }

    @Test
    public void aNegativeLevelWithAFractionKeepsItsDecimalInTheChartLabel() {
        // A sign and a decimal comma together; the asserted label keeps one decimal, -0.3.
        reading(T0 + HOUR, "-0,3", "11.0");
        StavVodyFragmentActivity activity = open(detailIntent());
        showTab(activity, 1);
        LineChart levelChart = activity.findViewById(R.id.chart_vodniStav);
        // The readings set is found by its "Stav" label rather than by position.
        ILineDataSet levels = levelChart.getData().getDataSets().stream().filter(s -> "Stav".equals(s.getLabel())).findFirst().get();
        assertEquals("-0.3", levels.getValueFormatter().getFormattedValue(levels.getYMin()));
    }

    @Test
    public void refreshDownloadsTheStationsNewReadingsAndTheTabsReload() throws Exception {
        // The records handed to serve include two later readings, 125 and 131, which the refresh
        // is expected to bring in.
        serve("basin|id=5",
                "station|id=" + STATION + "|basin=5|name=Louny",
                "reading|station=" + STATION + "|time=2023-11-15 08:00|level=125|flow=11.5",
                "reading|station=" + STATION + "|time=2023-11-15 09:00|level=131|flow=11.9");
        StavVodyFragmentActivity activity = open(detailIntent());
        RecyclerView values = activity.findViewById(R.id.hodnoty_recyclerview);
        assertEquals(3, values.getAdapter().getItemCount());

        menu(activity, R.id.action_update);
        // The download does not finish inside the click, so the test polls until the list grows
        // from 3 to 5 rows, then idles so the chart catches up.
        await(() -> values.getAdapter().getItemCount() == 5);
        idle();
        assertEquals("131", text(values.getChildAt(0), R.id.text_hloubka));
        LineChart levelChart = activity.findViewById(R.id.chart_vodniStav);
        assertEquals(5, levelChart.getData().getDataSets().get(1).getEntryCount());
    }

    @Test
    public void watchLimitsAreAddedEditedActivatedDeletedAndUnwatched() {
        StavVodyFragmentActivity activity = open(detailIntent());

        // the first add creates the watched station; the level field holds the newest reading
        menu(activity, R.id.action_add);
        // The first add from the options menu prefills the newest level, 120. OK creates the
        // watched station and the limit, which is active as the first of its type.
        AlertDialog add = latestDialog();
        assertEquals("120", ((EditText) add.findViewById(R.id.hloubka_value)).getText().toString());
        ok(add);
        assertEquals(1, count(DataContract.SLEDOVANI_URI));
        assertEquals("L120*", limits());

        // a flow watch is active too; a second level one is not
        showTab(activity, 4);
        activity.findViewById(R.id.addFab).performClick();
        idle();
        add = latestDialog();
        // The flow radio switches the dialog to the flow field; 9.87654 comes back as 9.877, three
        // decimals.
        add.findViewById(R.id.prutok_radio).performClick();
        EditText flow = add.findViewById(R.id.prutok_value);
        flow.setText("9.87654");
        ok(add);
        activity.findViewById(R.id.addFab).performClick();
        idle();
        add = latestDialog();
        ((EditText) add.findViewById(R.id.hloubka_value)).setText("150");
        // The second level limit, 150, stays inactive because 120 is already active for levels,
        // and there is still only one watched station.
        ok(add);
        assertEquals("L120* L150 F9.877*", limits());
        assertEquals(1, count(DataContract.SLEDOVANI_URI));

        // the active limits are edited from the menu, one from a row's context menu
        menu(activity, R.id.action_edit_aktivni);
        // The menu edit opens the active level limit; 120 becomes 125 and stays active.
        AlertDialog edit = latestDialog();
        ((EditText) edit.findViewById(R.id.hloubka_value)).setText("125");
        ok(edit);
        assertEquals("L125* L150 F9.877*", limits());
        // Position 1 edits the inactive 150 to 170 without changing which limit is active.
        contextItem(activity, R.id.sledovani_dnes_recyclerview, limitId("150"), 1);
        edit = latestDialog();
        ((EditText) edit.findViewById(R.id.hloubka_value)).setText("170");
        ok(edit);
        assertEquals("L125* L170 F9.877*", limits());

        // Position 0 makes 170 the active level limit and clears 125; the flow limit keeps its own
        // active flag.
        contextItem(activity, R.id.sledovani_dnes_recyclerview, limitId("170"), 0);
        assertEquals("L125 L170* F9.877*", limits());

        // deleting the active limit makes the lowest one of its type active
        contextItem(activity, R.id.sledovani_dnes_recyclerview, limitId("170"), 2);
        // Delete asks for confirmation first. Once confirmed, 125 is the only level limit left and
        // becomes active.
        ok(latestDialog());
        assertEquals("L125* F9.877*", limits());

        // Unwatching removes the watched station together with all of its limits.
        menu(activity, R.id.menu_smazat_sledovani);
        ok(latestDialog());
        assertEquals(0, count(DataContract.SLEDOVANI_URI));
        assertEquals("", limits());
    }

    @Test
    public void deletingTheLastLimitRemovesTheWatchedStation() {
        StavVodyFragmentActivity activity = open(detailIntent());
        menu(activity, R.id.action_add);
        ok(latestDialog());
        showTab(activity, 4);
        // The only limit of the only watch is deleted, so the watched station row goes with it.
        contextItem(activity, R.id.sledovani_dnes_recyclerview, limitId("120"), 2);
        ok(latestDialog());
        assertEquals(0, count(DataContract.SLEDOVANI_URI));
        assertEquals("", limits());
    }

    @Test
    public void theStationIsExportedAsXmlToTheChosenDocument() {
        StavVodyFragmentActivity activity = open(detailIntent());
        menu(activity, R.id.menu_exportuj);

        // Export first asks the system to create a document; the suggested title is stanice-,
        // eight digits, a dash, six digits and .xml.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.getAction());
        assertEquals("text/xml", pick.getType());
        assertTrue(pick.getStringExtra(Intent.EXTRA_TITLE).matches("stanice-\\d{8}-\\d{6}\\.xml"));

        Uri document = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Astanice.xml");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The shadow resolver hands the activity this stream for the chosen uri, so the written
        // XML can be read back.
        shadowOf(resolver).registerOutputStream(document, written);
        // Returning RESULT_OK with the uri as data is what makes the activity write the file.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(document));
        idle();

        String xml = written.toString(StandardCharsets.UTF_8);
        assertTrue(xml, xml.contains("<nazev>Louny</nazev>"));
        int newest = xml.indexOf("<stav>120</stav>");
        int oldest = xml.indexOf("<stav>100</stav>");
        // Readings are written newest first, so 120 comes before 100; the flow is written as
        // stored, comma included.
        assertTrue(xml, newest > 0 && oldest > newest);
        assertTrue(xml.contains("<prutok>12,25</prutok>"));
    }

    @Test
    public void navigabilityAndFloodLevelEditsNeedAdminRightsAndReachTheBackend() throws Exception {
        // Besides the station, the backend knows one banned nick, zlobil.
        serve("basin|id=5",
                "station|id=" + STATION + "|basin=5|name=Louny|st1=150|pov_editace=1",
                "ban|nick=zlobil");
        StavVodyFragmentActivity activity = open(detailIntent());
        // Without admin rights the flood-level edit is hidden.
        assertFalse(optionsItem(activity, R.id.menu_editace_informace).isVisible());

        // navigability: OK stores it, a banned nick gets the edit-blocked dialog
        menu(activity, R.id.session_change);
        AlertDialog report = latestDialog();
        ((EditText) report.findViewById(R.id.sjizdnost_value)).setText("45");
        ((EditText) report.findViewById(R.id.nick_value)).setText("pepa");
        ok(report);
        // The accepted report stores 45 on the station row and keeps the nick in preferences.
        assertEquals(45, stationValue("sjizdnost"), 0);
        assertEquals("pepa", AppPreferences.getNick(context));

        menu(activity, R.id.session_change);
        report = latestDialog();
        ((EditText) report.findViewById(R.id.sjizdnost_value)).setText("50");
        EditText nick = report.findViewById(R.id.nick_value);
        nick.setText("zlobil");
        ok(report);
        // With the banned nick the next dialog is the blocked one, and the station keeps 45.
        AlertDialog blocked = latestDialog();
        assertTrue(blocked.isShowing());
        assertTrue(((TextView) blocked.findViewById(android.R.id.message)).getText().toString().contains("zakázáno"));
        assertEquals(45, stationValue("sjizdnost"), 0);
        // The nick is set back to an allowed one so the later flood edit is sent under it.
        AppPreferences.setNick(context, "pepa");

        // the backend's grant of admin rights shows the flood-level edit
        setAdminRights(1);
        // Rebuilding the menu applies the rights just written.
        activity.invalidateOptionsMenu();
        idle();
        assertTrue(optionsItem(activity, R.id.menu_editace_informace).isVisible());
        menu(activity, R.id.menu_editace_informace);
        ok(latestDialog());
        // Confirming starts the editor with an intent that carries the station, captured here
        // rather than launched.
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(StaniceInformaceEditaceActivity.class.getName(), edit.getComponent().getClassName());

        // The editor is built from the captured intent, so it gets the same extras and loads 150
        // as the first stage.
        StaniceInformaceEditaceActivity editor = Robolectric.buildActivity(StaniceInformaceEditaceActivity.class, edit).setup().get();
        assertEquals("150", ((EditText) editor.findViewById(R.id.edit_first)).getText().toString());
        ((EditText) editor.findViewById(R.id.edit_first)).setText("170");
        // Saving asks for the nick first. After OK, the overlay card shows while the upload runs
        // and the editor finishes when it is done, leaving 170 stored.
        editor.ButtonUlozitOnClick(null);
        AlertDialog nickDialog = latestDialog();
        ok(nickDialog);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.cardview_edit_boxover).getVisibility());
        await(editor::isFinishing);
        assertEquals(170, stationValue("prvni_stupen"), 0);
    }

    @Test
    public void aFloodFlowTypedWithADecimalCommaIsSent() throws Exception {
        serve("basin|id=5", "station|id=" + STATION + "|basin=5|name=Louny|st1=150|pov_editace=1");
        // setClass reuses the detail extras to open the editor directly.
        StaniceInformaceEditaceActivity editor = Robolectric.buildActivity(StaniceInformaceEditaceActivity.class,
                detailIntent().setClass(context, StaniceInformaceEditaceActivity.class)).setup().get();
        ((EditText) editor.findViewById(R.id.edit_first_flow)).setText("42,5");
        editor.ButtonUlozitOnClick(null);
        ok(latestDialog());
        await(editor::isFinishing);
        // "42,5" is read with the comma as the decimal separator, so 42.5 is stored.
        assertEquals(42.5, stationValue("prvni_stupen_prutok"), 0);
    }

    @Test
    public void theFloodLevelEditShowsOnlyForAdminRightsOneOrTwoOnAnEditableStation() {
        // Each case is {admin_prava, pov_editace, expected visibility}. Only rights 1 or 2 on a
        // station with pov_editace 1 show the item; rights 0 or 3, or a station that is not
        // editable, hide it.
        int[][] cases = {{0, 1, 0}, {1, 1, 1}, {2, 1, 1}, {3, 1, 0}, {1, 0, 0}};
        StavVodyFragmentActivity activity = open(detailIntent());
        for (int[] c : cases) {
            setAdminRights(c[0]);
            ContentValues editable = new ContentValues();
            editable.put("pov_editace", c[1]);
            // The station row is updated in place and the menu rebuilt for each case, so one
            // activity covers all five.
            resolver.update(StationContract.STATIONS_URI, editable, "id_stanice = ?", new String[]{STATION});
            activity.invalidateOptionsMenu();
            idle();
            // The message names the failing rights/editable pair.
            assertEquals(c[0] + "/" + c[1], c[2] == 1, optionsItem(activity, R.id.menu_editace_informace).isVisible());
        }
    }

    @Test
    public void offlineTheNavigabilityReportIsNotSent() {
        StavVodyFragmentActivity activity = open(detailIntent());
        // With no active network the report is not sent: the toast shows the vortex_internet_info
        // string and sjizdnost stays 0.
        shadowOf((android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        menu(activity, R.id.session_change);
        AlertDialog report = latestDialog();
        ((EditText) report.findViewById(R.id.sjizdnost_value)).setText("45");
        ok(report);
        assertEquals(context.getString(R.string.vortex_internet_info), ShadowToast.getTextOfLatestToast());
        assertEquals(0, stationValue("sjizdnost"), 0);
    }

    @Test
    public void theMenuOpensTheMapOfTheStationAndAbout() {
        StavVodyFragmentActivity activity = open(detailIntent());
        menu(activity, R.id.menu_map);
        // The map is opened for this station's id.
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapaActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(STATION, map.getStringExtra("extraIdStanice"));
        menu(activity, R.id.action_about);
        assertEquals(OProgramuActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private double stationValue(String column) {
        // Integer columns are read as doubles too, so callers compare them with a delta of 0.
        try (Cursor c = query(StationContract.STATIONS_URI, "id_stanice = ?", STATION)) {
            c.moveToFirst();
            return c.getDouble(c.getColumnIndex(column));
        }
    }

    @Test
    public void theNotificationThatOpenedTheScreenIsCancelled() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification.Builder(context, "kanal").setSmallIcon(R.drawable.ic_notifikace).build();
        // Both notifications use id 7 but different tags. The extras ask to cancel id 7, and only
        // the one tagged with the station id goes.
        manager.notify(STATION, 7, notification);
        manager.notify("jina", 7, notification);

        open(detailIntent().putExtra("extraSmazatNotifikaci", 1).putExtra("extraSmazatIdZaznamu", 7));
        assertNull(shadowOf(manager).getNotification(STATION, 7));
        assertNotNull(shadowOf(manager).getNotification("jina", 7));
    }

    @Test
    public void theAdBannerShowsOnlyWhileAdsAreNotDisabled() {
        StavVodyFragmentActivity activity = open(detailIntent());
        android.view.ViewGroup card = activity.findViewById(R.id.card_reklama);
        // The banner is the card's first child, and its own first child is the ad view it holds.
        AdView banner = (AdView) card.getChildAt(0);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(View.VISIBLE, banner.getChildAt(0).getVisibility());

        // Turning ads off and sending the broadcast to this package hides the live banner.
        AppPreferences.setAds(context, 1);
        context.sendBroadcast(new Intent("cz.calvotra.stavyaprutoky.action.VYPNOUT_REKLAMU_ZMENA").setPackage(context.getPackageName()));
        idle();
        assertEquals(View.GONE, banner.getVisibility());

        // A fresh activity opened with ads off adds no banner at all. The controller is cleared so
        // tearDown does not destroy the old one again.
        controller.pause().stop().destroy();
        controller = null;
        activity = open(detailIntent());
        assertEquals(0, ((android.view.ViewGroup) activity.findViewById(R.id.card_reklama)).getChildCount());
    }
}
