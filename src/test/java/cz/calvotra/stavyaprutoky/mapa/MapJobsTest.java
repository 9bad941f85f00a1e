/*
 * Runs the map screen (MapaActivity) and the coordinate editor (EditMapaActivity) under
 * Robolectric against data handed to serve(), seeding watched stations, readings and stored
 * stations through the app's content providers. Each test then polls with await() until background
 * downloads reach the station-info table and the activity's marker map. The map version and nick
 * are read back from AppPreferences, and broadcasts are read back from the shadow application.
 * serve() must run before an activity opens, because opening starts the coordinate download at
 * once. The private helpers repeat the user's taps and the map's callbacks in the order the app
 * receives them.
 */
package cz.calvotra.stavyaprutoky.mapa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import app.stations.StationContract;
import app.stations.StationInfoContract;
import app.stations.StavyVodyContract;
import cz.calvotra.stavyaprutoky.AppPreferences;
import cz.calvotra.stavyaprutoky.DataContract;
import cz.calvotra.stavyaprutoky.R;
import standin.Data;
import standin.StandInTest;

/** The map and the coordinate editor against the stand-in backend, opened as the app opens them. */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest extends StandInTest {

    /**
     * Five stations, of which NEW has no lat/lon. The download stores all five rows (count(null)
     * == 5), but only the four with coordinates get markers. The version line sets the map version
     * the app records, and the ban line makes saves under that nick refused.
     */
    private static final String[] DATA = {
            "basin|id=3|name=Ohře",
            "station|id=LOU|basin=3|name=Louny|lat=50.35|lon=13.8|st1=150|st2=200|st3=250",
            "station|id=ZAT|basin=3|name=Žatec|lat=50.33|lon=13.55|q1=10|q2=20|q3=30",
            "station|id=KAR|basin=3|name=Karlovy Vary|lat=50.23|lon=12.87|st1=100|sucho=40",
            "station|id=CHE|basin=3|name=Cheb|lat=50.08|lon=12.37",
            "station|id=NEW|basin=3|name=Nová",
            "version|map=7",
            "ban|nick=troll"};

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void firstOpenDownloadsAllCoordinatesAndColoursWatchedStationsByLevel() throws Exception {
        serve(DATA);
        watch("LOU", "160", "");     // past st1 (150), below st2
        watch("ZAT", "80", "25");    // flow past q2 (20)
        watch("KAR", "30", "");      // drought (at most 40)
        watch("CHE", "50", "");      // no limits
        MapaActivity map = openWatched(4);

        assertEquals(7, AppPreferences.getMapVersion(app));
        // Worked cases. LOU at 160 is past st1 = 150 but below st2 = 200, giving hue 90. ZAT's
        // flow of 25 is past q2 = 20, giving 60. KAR at 30 is within sucho = 40, giving 30. CHE
        // has no limits, giving 210.
        assertEquals(BitmapDescriptorFactory.defaultMarker(90), item(map, "LOU").getIcon());
        assertEquals(BitmapDescriptorFactory.defaultMarker(60), item(map, "ZAT").getIcon());
        assertEquals(BitmapDescriptorFactory.defaultMarker(30), item(map, "KAR").getIcon());
        assertEquals(BitmapDescriptorFactory.defaultMarker(210), item(map, "CHE").getIcon());
    }

    @Test
    public void openingFromAStationOrTheWatchedListCentresOnThem() throws Exception {
        serve(DATA);
        watch("LOU", "160", "");
        watch("ZAT", "80", "");
        GoogleMap watched = googleMap(openWatched(2));
        // The camera target is the middle of the two watched stations: (50.35 + 50.33) / 2 = 50.34
        // and (13.8 + 13.55) / 2 = 13.675.
        assertEquals(50.34, watched.getCameraPosition().target.latitude, 1e-9);
        assertEquals(13.675, watched.getCameraPosition().target.longitude, 1e-9);

        // as the station detail opens it
        MapaActivity station = open(new Intent(app, MapaActivity.class).putExtra("extraIdStanice", "KAR"));
        // Opened for a single station id, the map holds just that station's marker instead of the
        // watched set.
        await(() -> station.markers.size() == 1);
        GoogleMap map = googleMap(station);
        assertEquals(new LatLng(50.23, 12.87), map.getCameraPosition().target);
        assertEquals(12.5f, map.getCameraPosition().zoom, 0f);
    }

    @Test
    public void aNewerMapVersionIsOfferedAndDownloadedAgain() throws Exception {
        Data data = serve(DATA);
        watch("LOU", "160", "");
        // Built through a controller, so that this first activity can be destroyed before the
        // second opening checks the version.
        ActivityController<MapaActivity> first = Robolectric.buildActivity(MapaActivity.class,
                new Intent(app, MapaActivity.class).putExtra("extraSledovani", true)).setup();
        await(() -> count(null) == 5);
        first.pause().stop().destroy();
        // The server's map version is raised from 7 to 8 and LOU is moved, so a newer map exists
        // only on the server side.
        data.first("version", "map", "7").set("map", "8");
        data.first("station", "id", "LOU").set("lat", "50.5");

        open(new Intent(app, MapaActivity.class).putExtra("extraSledovani", true));
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Five rows after the new download shows that the coordinates were replaced, not appended.
        // LOU's latitude then carries the moved value.
        await(() -> AppPreferences.getMapVersion(app) == 8 && count(null) == 5);
        assertEquals(50.5, latitude("LOU"), 0);
    }

    @Test
    public void searchMovesToThePickedStationWhoseInfoWindowOpensItOrLoadsItsBasin() throws Exception {
        serve(DATA);
        watch("LOU", "160", "5.2");
        watch("ZAT", "80", "25");
        // Only LOU is in the stored stations table, which decides whether a tap on the info window
        // opens the detail or asks for the basin.
        stored("LOU", "Louny");
        MapaActivity map = openWatched(2);

        pick(map, "Lou");
        GoogleMap googleMap = googleMap(map);
        assertEquals(new LatLng(50.35, 13.8), googleMap.getCameraPosition().target);
        assertEquals("Louny", ((TextView) map.findViewById(R.id.mapa_nazev_stanice)).getText().toString());
        // The flow reading "5.2" is shown after the level, while ZAT's row below keeps its own
        // values.
        assertEquals("160 cm / 5.2", ((TextView) map.findViewById(R.id.mapa_mereni_stavu)).getText().toString());
        assertEquals("1. st.: 150 cm", ((TextView) map.findViewById(R.id.mapa_st1_v)).getText().toString());
        map.findViewById(R.id.mapa).performClick();
        Intent detail = shadowOf(map).getNextStartedActivity();
        assertEquals("cz.calvotra.stavyaprutoky.StavVodyFragmentActivity", detail.getComponent().getClassName());
        assertEquals("LOU", detail.getStringExtra("extraIdStanice"));
        assertEquals(3, detail.getIntExtra("extraIdPovodi", -1));

        // Žatec is not among the stored stations: its basin is asked for instead
        pick(map, "Zat");
        map.findViewById(R.id.mapa).performClick();
        // For a station that is not stored, no activity starts. Instead an explicit broadcast to
        // StaniceUpdateReceiver carries the basin id 3.
        assertEquals(null, shadowOf(map).getNextStartedActivity());
        Intent basin = sentTo("StaniceUpdateReceiver").get(0);
        assertEquals(3, basin.getIntExtra("idPovodi", -1));
    }

    @Test
    public void menuRefreshesReadingsSwitchesSatelliteShowsAllAndOpensTheEditor() throws Exception {
        serve(DATA);
        watch("LOU", "160", "");
        MapaActivity map = openWatched(1);
        // Counted before the tap, because the opening itself may already have sent readings
        // requests. The refresh item must add exactly one.
        int before = sentTo("SledovanaHloubkaReceiver").size();

        shadowOf(map).clickMenuItem(R.id.mapa_nahrat);
        assertEquals(before + 1, sentTo("SledovanaHloubkaReceiver").size());

        shadowOf(map).clickMenuItem(R.id.mapa_satelitni_zobrazeni);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, googleMap(map).getMapType());
        assertTrue(AppPreferences.getSatelliteView(app));

        shadowOf(map).clickMenuItem(R.id.mapa_zobrazit_vse);
        // Show-all gives four markers, not five, because NEW has no coordinates.
        assertEquals(4, map.markers.size());

        shadowOf(map).clickMenuItem(R.id.mapa_editovat);
        assertEquals(EditMapaActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aDraggedMarkerIsSentWithTheNickAndABannedNickGetsTheBanDialog() throws Exception {
        Data data = serve(DATA);
        EditMapaActivity editor = openEditor();

        drag(editor, "Louny", 50.4, 13.9);
        save(editor, "vodak");
        // A successful save moves the server's version from 7 to 8 and the app stores that new
        // version. The latitude is awaited separately, since the rows are written by a later
        // download.
        await(() -> AppPreferences.getMapVersion(app) == 8);
        await(() -> latitude("LOU") == 50.4);
        assertEquals("50.4", data.first("station", "id", "LOU").get("lat"));
        assertEquals("vodak", AppPreferences.getNick(app));
        // The edit panel is hidden once the save has gone through.
        await(() -> editor.findViewById(R.id.panel).getVisibility() == View.GONE);

        drag(editor, "Cheb", 50.1, 12.4);
        save(editor, "troll");
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && title(ShadowDialog.getLatestDialog()).startsWith("Zákaz"));
        // The refused save leaves CHE at its served latitude and the version at 8.
        assertEquals(50.08, latitude("CHE"), 0);
        assertEquals(8, AppPreferences.getMapVersion(app));
    }

    @Test
    public void anEditAfterSomeoneElsesChangeAsksForTheNewMapAndClosesTheEditor() throws Exception {
        Data data = serve(DATA);
        EditMapaActivity editor = openEditor();
        // The server moves on to version 9 while the editor still holds 7, which stands for
        // another user's change.
        data.first("version", "map", "7").set("map", "9");

        drag(editor, "Louny", 50.4, 13.9);
        save(editor, "vodak");
        await(editor::isFinishing);
        // The conflict closes the editor without downloading: the stored version stays 7 and LOU
        // keeps its old latitude.
        assertEquals(7, AppPreferences.getMapVersion(app));
        assertEquals(50.35, latitude("LOU"), 0);
    }

    @Test
    public void anUnreadableCoordinateListKeepsTheRowsAndReportsTheError() throws Exception {
        // The lat value cannot be read as a number, so parsing the coordinate list fails.
        serve("station|id=LOU|basin=3|name=Louny|lat=north|lon=13.8", "version|map=7");
        MapaActivity map = open(new Intent(app, MapaActivity.class).putExtra("extraSledovani", true));
        // a thread left over from an earlier test may toast a connection error first
        await(() -> ShadowToast.showedToast(app.getString(R.string.chyba_nacitani)));

        // The update broadcast reports the failure as chybaNacitaniDat = 1.
        assertEquals(1, sent("cz.calvotra.stavyaprutoky.action.SOURADNICE_UPDATED").get(0).getIntExtra("chybaNacitaniDat", 0));
        assertEquals(View.GONE, map.findViewById(R.id.nacitani_lay).getVisibility());
        // No rows existed before, and the failed list adds none.
        assertEquals(0, count(null));
    }

    // --- as the app does it

    private MapaActivity openWatched(int watched) throws Exception {
        // as the watched-stations list opens it
        MapaActivity map = open(new Intent(app, MapaActivity.class).putExtra("extraSledovani", true));
        // Waits both for the five downloaded rows and for the watched markers, because markers are
        // built after the rows land.
        await(() -> count(null) == 5 && map.markers.size() == watched);
        return map;
    }

    private MapaActivity open(Intent intent) throws Exception {
        MapaActivity map = Robolectric.buildActivity(MapaActivity.class, intent).setup().get();
        // A non-null marker map means the activity has finished building its markers.
        await(() -> map.markers != null);
        return map;
    }

    private EditMapaActivity openEditor() throws Exception {
        // the first map opening downloads the coordinates this way
        app.sendBroadcast(new Intent(app, SouradniceUpdateReceiver.class));
        await(() -> count(null) == 5);
        EditMapaActivity editor = Robolectric.buildActivity(EditMapaActivity.class).setup().get();
        // Four markers, one for each station with coordinates.
        await(() -> editor.markerStationIds != null && editor.markerStationIds.size() == 4);
        return editor;
    }

    /** The user searches, then picks the one suggestion; its info window shows after the camera move. */
    private static void pick(MapaActivity map, String text) throws Exception {
        SearchView search = find(map.getWindow().getDecorView(), SearchView.class);
        SearchView.SearchAutoComplete field = search.findViewById(androidx.appcompat.R.id.search_src_text);
        field.setText(text);
        // Exactly one suggestion must match the typed text, so that position 0 is the wanted
        // station.
        await(() -> search.getSuggestionsAdapter().getCursor() != null
                && search.getSuggestionsAdapter().getCursor().getCount() == 1);
        field.getOnItemClickListener().onItemClick(null, null, 0, 0);
        // Advancing the main looper clock by 150 ms runs the posts delayed behind the camera move,
        // which fill the info window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
    }

    /** What the map does when the user taps a marker and drags it. */
    private static void drag(EditMapaActivity editor, String title, double lat, double lon) {
        // get() throws if no marker has this title.
        Marker marker = editor.markerStationIds.keySet().stream()
                .filter(m -> title.equals(m.getTitle())).findFirst().get();
        // Click, drag start, new position, drag end: the order in which the map reports a drag,
        // which the editor's callbacks rely on.
        editor.onMarkerClick(marker);
        editor.onMarkerDragStart(marker);
        marker.setPosition(new LatLng(lat, lon));
        editor.onMarkerDragEnd(marker);
    }

    private static void save(EditMapaActivity editor, String nick) {
        // The save item shows a dialog whose only EditText takes the nick, and the positive button
        // submits it.
        shadowOf(editor).clickMenuItem(R.id.action_save_coordinates);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText field = find(dialog.getWindow().getDecorView(), EditText.class);
        field.setText(nick);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private void watch(String station, String level, String flow) {
        // Inserts one watched station in basin 3, using its id as its name.
        ContentValues watched = new ContentValues();
        watched.put("id_povodi", 3);
        watched.put("id_stanice", station);
        watched.put("nazev_stanice", station);
        watched.put("posledni_kontrola", 0);
        app.getContentResolver().insert(DataContract.WATCHED_URI, watched);
        // Inserts one reading at a fixed epoch-millisecond time. An empty flow string stands for a
        // station without a flow reading.
        ContentValues reading = new ContentValues();
        reading.put("id_stanice", station);
        reading.put("datum", 1715500000000L);
        reading.put("hloubka", level);
        reading.put("prutok", flow);
        app.getContentResolver().insert(StavyVodyContract.waterLevelsUri, reading);
    }

    private void stored(String station, String name) {
        ContentValues values = new ContentValues();
        values.put("id_povodi", 3);
        values.put("id_stanice", station);
        values.put("nazev", name);
        app.getContentResolver().insert(StationContract.STATIONS_URI, values);
    }

    /**
     * A null station counts every row of the station-info table. Otherwise only that station's
     * rows are counted.
     */
    private int count(String station) {
        try (Cursor c = app.getContentResolver().query(StationInfoContract.STATION_INFO_URI,
                StationInfoContract.STATION_INFO_COLUMNS, station == null ? null : "id_stanice = ?",
                station == null ? null : new String[]{station}, null)) {
            return c.getCount();
        }
    }

    private double latitude(String station) {
        try (Cursor c = app.getContentResolver().query(StationInfoContract.STATION_INFO_URI,
                StationInfoContract.STATION_INFO_COLUMNS, "id_stanice = ?", new String[]{station}, null)) {
            c.moveToFirst();
            return c.getDouble(c.getColumnIndex("latitude"));
        }
    }

    /**
     * Keeps only explicit broadcasts whose component class name ends with the given simple name.
     */
    private List<Intent> sentTo(String receiver) {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> i.getComponent() != null && i.getComponent().getClassName().endsWith("." + receiver))
                .collect(Collectors.toList());
    }

    private static StationClusterItem item(MapaActivity map, String station) {
        return map.markers.get(station);
    }

    /**
     * getMapAsync delivers the map through the main looper. Idling it runs the callback, and
     * assertNotNull fails if the map is not ready by then.
     */
    private static GoogleMap googleMap(MapaActivity map) {
        GoogleMap[] ready = new GoogleMap[1];
        ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> ready[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ready[0]);
        return ready[0];
    }

    private static String title(android.app.Dialog dialog) {
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        // An empty title instead of null lets callers call startsWith without a null check.
        return title == null ? "" : title.getText().toString();
    }

    /**
     * Depth-first search in child order, returning the first view of the type or null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
