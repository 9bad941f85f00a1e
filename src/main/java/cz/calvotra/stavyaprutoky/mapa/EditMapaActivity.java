package cz.calvotra.stavyaprutoky.mapa;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import cz.calvotra.stavyaprutoky.AppPreferences;
import cz.calvotra.stavyaprutoky.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.stations.StationInfoContract;
import app.text.DiacriticsRemover;

/**
 * Editor map where a placed station's marker can be moved, or a station without coordinates can be
 * dropped onto the map. The new position is then sent to SouradniceUpdateReceiver. The active
 * station's state is kept across recreation.
 */
public class EditMapaActivity extends AppCompatActivity implements h2.c_2.f_2, h2.c_2.e_2,
        SearchView.OnQueryTextListener, SearchView.OnSuggestionListener, h2.e_2 {

    private static final String TAG = EditMapaActivity.class.getName();
    /**
     * True only on first launch. onSaveInstanceState always stores false, so a recreated activity
     * keeps its camera instead of fitting all stations again.
     */
    private boolean zoomToActive = true;
    /**
     * Keys are marker objects and values are Integer station ids. Each loadStationMarkers call
     * replaces the whole map.
     */
    HashMap markerStationIds;
    /**
     * Keeps its previous value (null on first load) when the station query returns no rows. The
     * fit step in setupMap checks for null.
     */
    LatLngBounds bounds;
    private StationCursorAdapter stationAdapter = null;
    private SearchView searchView;
    private h2.c_2 map;
    private Menu menu;
    j2.e_2 selectedMarker;
    /**
     * -1 means no active station. Both reset paths write -1 back.
     */
    Integer activeStationId = -1;
    Double activeLatitude;
    Double activeLongitude;
    String activeName;
    String activeWatercourse;
    /**
     * True after a drag or after a station is picked from the list. While true, taps on other
     * markers are refused and only save and reset are enabled.
     */
    Boolean moved = false;
    private BroadcastReceiver coordinatesChangedReceiver;
    private BroadcastReceiver versionChangedReceiver;


    @Override
    public boolean G(int i1) {
        if (searchView != null) {
            Cursor cursor = searchView.getSuggestionsAdapter().b();
            int idColumn = cursor.getColumnIndex("id_info_stanice");
            cursor.moveToPosition(i1);
            Integer selectedStationId = cursor.getInt(idColumn);
            // marker select:
            Iterator it = markerStationIds.entrySet().iterator();
            j2.e_2 marker = null;
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry)it.next();
                if (pair.getValue().equals(selectedStationId)) {
                    marker = (j2.e_2) pair.getKey();
                    break;
                }
            }
            if (marker != null)
                map.b(h2.b_2.b(marker.a(), 12.5f));
            if (!searchView.L()) {
                searchView.d0("", false);
                searchView.setIconified(true);
            }
            return true;
        }
        return true;
    }

    /**
     * Suggestion adapter. Column "nazev" is both the displayed line and the text returned by c().
     */
    public class SuggestionsAdapter extends H.d_2 {
        @Override
        public CharSequence c(Cursor cursor) {
            return cursor.getString(cursor.getColumnIndex("nazev"));
        }

        @Override
        public Cursor d(CharSequence str) {
            // Runs a new provider query for each text. Empty text returns every station that has
            // coordinates.
            return queryStations((String) str.toString());
        }

        SuggestionsAdapter(Context context) {
            // Maps "nazev" into text1 of the one-line dropdown layout. There is no cursor until
            // the first query.
            super(context, android.R.layout.simple_dropdown_item_1line, null, new String[]{"nazev"},
                    new int[]{android.R.id.text1}, 0);
        }
    }

    /**
     * Rebuilds all markers from stations that have coordinates. Called on map setup, on reset and
     * on the coordinates-changed broadcast, each time after map.d(). Inactive markers get 210f and
     * the active one gets 0f; t() swaps these two values the same way.
     */
    private void loadStationMarkers() {
        Cursor stationsCursor = queryStations("");
        int nameIndex = stationsCursor.getColumnIndex("nazev");
        int watercourseIndex = stationsCursor.getColumnIndex("skupina");
        int idIndex = stationsCursor.getColumnIndex("id_info_stanice");
        int latIndex = stationsCursor.getColumnIndex("latitude");
        int lonIndex = stationsCursor.getColumnIndex("longitude");
        markerStationIds = new HashMap();
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        map.d();
        while(stationsCursor.moveToNext()) {
            double latitude = stationsCursor.getDouble(latIndex);
            double longitude= stationsCursor.getDouble(lonIndex);
            Integer id = stationsCursor.getInt(idIndex);
            // marker
            j2.e_2 marker = map.a(
                    new j2.f_2()
                            .F(new LatLng(latitude, longitude))
                            .I(stationsCursor.getString(nameIndex))
                            .H(stationsCursor.getString(watercourseIndex))
                            .B(j2.c_2.a(210f)));
            markerStationIds.put(marker, id);
            builder.b(new LatLng(latitude, longitude));
            // The active station uses the saved position rather than the stored one, so a drag
            // that was not yet saved survives recreation.
            if (activeStationId != -1 && id.equals(activeStationId)) {
                selectedMarker = marker;
                marker.f(j2.c_2.a(0f));
                marker.g(new LatLng(activeLatitude , activeLongitude));
                marker.e(true);
            }
        }
        // aktivní se nenašel --> vytvoří se pro něj samostatný marker
        if (activeStationId != -1 && selectedMarker == null) {
            selectedMarker = map.a(
                    new j2.f_2()
                            .F(new LatLng(activeLatitude , activeLongitude))
                            .I(activeName)
                            .H(activeWatercourse)
                            .h(true)
                            .B(j2.c_2.a(0f)));
        }
        // Bounds are only built when at least one point was added.
        if (stationsCursor.getCount() > 0)
            bounds = builder.a();
        // clear resources:
        stationsCursor.close();
    }

    /**
     * Lists stations that have an id but no coordinates. Picking one adds a marker at the position
     * read from map.e().o and makes it the active, moved station.
     */
    private void showStationPicker() {
        // The adapter is reused across dialogs. Its previous cursor is closed before the new query
        // replaces it.
        if (stationAdapter != null) stationAdapter.b().close();
        Cursor result = getContentResolver().query(
                StationInfoContract.STATION_INFO_URI,
                StationInfoContract.STATION_INFO_COLUMNS,
                "id_stanice is not null AND latitude is null AND longitude is null",
                null, null);

        if (stationAdapter == null) {
            stationAdapter = new StationCursorAdapter(EditMapaActivity.this, result, 0);
        } else {
            stationAdapter.t(result);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(EditMapaActivity.this);
        builder.q(R.string.station_picker)
                .c(stationAdapter, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dlg, int position) {
                        Cursor cursor = stationAdapter.b();
                        cursor.moveToPosition(position);
                        int nameIndex = cursor.getColumnIndex("nazev");
                        int watercourseIndex = cursor.getColumnIndex("skupina");
                        int idIndex = cursor.getColumnIndex("id_info_stanice");
                        double latitude = map.e().o.o;
                        double longitude = map.e().o.p;
                        j2.e_2 marker = map.a(
                                new j2.f_2()
                                .F(new LatLng(latitude, longitude))
                                .I(cursor.getString(nameIndex))
                                .H(cursor.getString(watercourseIndex))
                                .h(true)
                                .B(j2.c_2.a(0f)));
                        // Same menu state as after a drag in i(). It stays until reset or the
                        // coordinates-changed broadcast.
                        activeStationId = cursor.getInt(idIndex);
                        selectedMarker = marker;
                        moved = true;
                        menu.findItem(R.id.action_move_station).setEnabled(false);
                        menu.findItem(R.id.action_save_coordinates).setEnabled(true);
                        menu.findItem(R.id.action_resetEditor).setEnabled(true);
                    }
                })
                .j(R.string.zrusit, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        builder.a().show();
    }

    /**
     * Only stations with an id and both coordinates. Non-empty text adds a LIKE on the
     * diacritic-free column. The text is stripped of diacritics, wrapped in % and bound as an
     * argument, so quotes in it do not break the SQL.
     */
    private Cursor queryStations(String str) {
        String where = "id_stanice is not null AND latitude is not null AND longitude is not null";
        String[] selection = null;
        if (!"".equals(str)) {
            where += " AND nazev_diakritika LIKE (?)";
            selection = new String[]{"%" + DiacriticsRemover.removeDiacritics(str) + "%"};
        }
        return getContentResolver().query(StationInfoContract.STATION_INFO_URI,
                StationInfoContract.STATION_INFO_COLUMNS,
                where, selection, null);
    }

    @Override
    public boolean D(String query) {
        return false;
    }

    @Override
    public boolean w(String str) {
        return false;
    }

    @Override
    public boolean v(int i1) {
        return false;
    }

    @Override
    public boolean t(j2.e_2 marker) {
        if (!moved) {
            if (selectedMarker != null) {
                selectedMarker.e(false);
                selectedMarker.f(j2.c_2.a(210f));
            }
            activeStationId = (Integer) markerStationIds.get(marker);
            selectedMarker = marker;
            marker.f(j2.c_2.a(0f));
            marker.e(true);
            // pokud nebyly změněny souřadnice zobrazuje standardní infookno s názvem
            return false;
        } else {
            // Once moved, only the active marker responds, so the edited position cannot be
            // swapped for another station.
            if (!marker.equals(selectedMarker)) {
                Toast.makeText(EditMapaActivity.this, R.string.nelze_kliknout_na_jiny_marker, Toast.LENGTH_LONG).show();
                // nezobrazovat standardní popisek v infookně po kliknutí na jiný než aktivní marker při změněných souřadnicích
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public void B(j2.e_2 arg0) {
    }

    @Override
    public void j(j2.e_2 arg0) {
    }

    // volá se při přetažení markeru
    @Override
    public void i(j2.e_2 arg0) {
        moved = true;
        menu.findItem(R.id.action_move_station).setEnabled(false);
        menu.findItem(R.id.action_save_coordinates).setEnabled(true);
        menu.findItem(R.id.action_resetEditor).setEnabled(true);
    }

    /**
     * Shows the active marker's title and position with a nick field prefilled from AppPrefs.
     * Saving stores the nick, then broadcasts the change.
     */
    private void showCoordinatesDialog() {
        final EditText input = new EditText(EditMapaActivity.this);
        input.getEditableText().append(AppPreferences.getNick(getApplicationContext()));
        AlertDialog.Builder builder = new AlertDialog.Builder(EditMapaActivity.this);
        builder.q(R.string.souradnice_dialog_title)
                .h(getString(R.string.edit_souradnice_marker_info) + " " + selectedMarker.c()
                        + "\nLat: " + selectedMarker.a().o + "\nLng: " + selectedMarker.a().p + "\n\n"
                + getString(R.string.nick_message) + " ")
                .s(input)
                .m(R.string.souradnice_save_btn_title, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        AppPreferences.setNick(getApplicationContext(), input.getText().toString());
                        String deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                        // <ID>|<latitude>|<longitude>|<nick>|<device_id>|<verze map>
                        String cloudSync_data = activeStationId + "|" + selectedMarker.a().o + "|"
                                + selectedMarker.a().p + "|" + input.getText().toString()
                                + "|" + deviceId + "|none|";
                        // Explicit intent to this app's receiver. With "zmeny_data" set and no
                        // "verzeMap", the receiver takes the upload branch.
                        Intent sendBroadcastIntent = new Intent(getBaseContext(), SouradniceUpdateReceiver.class);
                        sendBroadcastIntent.putExtra("zmeny_data", cloudSync_data);
                        sendBroadcast(sendBroadcastIntent);
                        // The panel stays visible until the coordinates-changed broadcast hides
                        // it.
                        setPanelVisible(true);
                    }
                })
                .j(R.string.zrusit, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) { }
                });
        final Dialog dialog = builder.a();

        // The keyboard is requested only once the dialog shows, because the EditText has to be on
        // screen before showSoftInput can focus it.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialoginterface) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
        dialog.show();
    }

    /**
     * Markers and bounds load before the listeners are set. The fit is deferred to the first
     * global layout of the fragment's view so the view has its size. The listener removes itself,
     * so the fit runs once.
     */
    private void setupMap() {
        loadStationMarkers();
        map.o(this);
        map.n(this);
        if (zoomToActive) {
            Fragment fragment = getSupportFragmentManager().g0(R.id.edit_station_map);
            if (fragment != null) {
                final View view = fragment.b0();
                if (view != null && view.getViewTreeObserver().isAlive()) {
                    view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        public void onGlobalLayout() {
                            view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            if (bounds != null)
                                map.h(h2.b_2.a(bounds, 50));
                        }
                    });
                }
            }
        }
    }

    @Override
    public void s(h2.c_2 googleMap) {
        // Customise the styling of the base map using a JSON object defined
        // in a string resource.
        if (!googleMap.j(
                new j2.d_2(getResources().getString(R.string.json_style))))
            Log.e(TAG, "Style parsing failed.");
        map = googleMap;
        setupMap();
    }

    // pokud je potřeba, tak požádá async map
    private void requestMapAsync() {
        // Asks only when no map is held yet.
        if (map == null) {
            SupportMapFragment mapFrag = (SupportMapFragment) getSupportFragmentManager().g0(R.id.edit_station_map);
            if (mapFrag != null)
                mapFrag.R1(this);
        }
    }

    private void showEditBlockedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(EditMapaActivity.this);
        builder.r("Zákaz editace stanic")
                .h("Vašemu zařízení bylo zakázáno editovat stanice.\nPokud chcete požádat o znovupovolení zašlete dotaz pomocí Odeslat názor.")
                .m(R.string.uplne_dobre, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) { }
                });
        final Dialog dialog = builder.a();
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle instance) {
        super.onCreate(instance);
        if (instance != null) {
            zoomToActive = instance.getBoolean("priblizovat");
            activeStationId = instance.getInt("aktivniIdSouradnice", -1);
            activeLatitude = instance.getDouble("aktivniLatitude");
            activeLongitude = instance.getDouble("aktivniLongitude");
            activeName = instance.getString("aktivniNazev");
            activeWatercourse = instance.getString("aktivniPovodi");
            moved = instance.getBoolean("pohnuto");
        }
        ActionBar actionBar = r0();
        if (actionBar != null)
            actionBar.r(true);

        // receiver pro notifikaci o synchronizaci stanic
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("cz.calvotra.stavyaprutoky.action.ACTION_SOURADNICE_ZMENENY");
        if (coordinatesChangedReceiver != null)
            unregisterReceiver(coordinatesChangedReceiver);
        // Same reset as the reset menu item, plus the panel is hidden. A true "zakazZmena" extra
        // also shows the blocked dialog.
        coordinatesChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                map.d();
                moved = false;
                selectedMarker = null;
                activeStationId = -1;
                menu.findItem(R.id.action_move_station).setEnabled(true);
                menu.findItem(R.id.action_save_coordinates).setEnabled(false);
                menu.findItem(R.id.action_resetEditor).setEnabled(false);
                loadStationMarkers();
                setPanelVisible(false);
                if (intent.getBooleanExtra("zakazZmena", false)) showEditBlockedDialog();
            }
        };
        // RECEIVER_NOT_EXPORTED: only broadcasts from this app reach this receiver.
        ContextCompat.k(this, coordinatesChangedReceiver, intentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);

        // Verze Map
        IntentFilter intentFilter1 = new IntentFilter();
        intentFilter1.addAction("cz.calvotra.stavyaprutoky.action.ACTION_VERZE_MAP_ZMENA");
        if (versionChangedReceiver != null)
            unregisterReceiver(versionChangedReceiver);
        versionChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A map version change closes the editor.
                finish();
            }
        };
        ContextCompat.k(this, versionChangedReceiver, intentFilter1,
                ContextCompat.RECEIVER_NOT_EXPORTED);

        // The layout must be set before requestMapAsync looks up the map fragment.
        setContentView(R.layout.activity_edit_mapa);
        ((LinearLayout) findViewById(R.id.mapa_layout)).setVisibility(View.VISIBLE);
        requestMapAsync();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_edit_mapa, menu);
        if (moved) {
            this.menu.findItem(R.id.action_move_station).setEnabled(false);
            this.menu.findItem(R.id.action_save_coordinates).setEnabled(true);
            this.menu.findItem(R.id.action_resetEditor).setEnabled(true);
        }
        final MenuItem item = menu.findItem(R.id.menu_hledat);
        searchView = (SearchView) item.getActionView();
        searchView.setOnQueryTextListener(this);
        searchView.setSuggestionsAdapter(new SuggestionsAdapter(this));
        searchView.setOnSuggestionListener(this);
        SearchView.SearchAutoComplete searchEt = (SearchView.SearchAutoComplete) searchView.findViewById(androidx.appcompat.R.id.search_src_text);
        searchEt.setHint(R.string.hledat_naref);
        // AutoCompleteTextView treats a threshold of 0 or less as 1, so suggestions start at the
        // first character.
        searchEt.setThreshold(0);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onSearchRequested() {
        searchView.setIconified(false);
        return true;
    }

    @Override
    public void onDestroy() {
        // Closes the picker cursor and unregisters both receivers before super.
        if (stationAdapter != null) stationAdapter.b().close();
        if (coordinatesChangedReceiver != null)
            unregisterReceiver(coordinatesChangedReceiver);
        if (versionChangedReceiver != null)
            unregisterReceiver(versionChangedReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_move_station:
                showStationPicker();
                return true;
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_save_coordinates:
                showCoordinatesDialog();
                return true;
            case R.id.action_resetEditor:
                // Clears the edit without saving. Markers reload from the stored coordinates.
                map.d();
                moved = false;
                selectedMarker = null;
                activeStationId = -1;
                menu.findItem(R.id.action_move_station).setEnabled(true);
                menu.findItem(R.id.action_save_coordinates).setEnabled(false);
                menu.findItem(R.id.action_resetEditor).setEnabled(false);
                loadStationMarkers();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Keeps a recreated activity from refitting the camera.
        savedInstanceState.putBoolean("priblizovat", false);
        if (activeStationId != -1) {
            savedInstanceState.putInt("aktivniIdSouradnice", activeStationId);
            // The position is taken from the marker rather than activeLatitude, so a drag made
            // since the last restore is kept.
            savedInstanceState.putDouble("aktivniLatitude", selectedMarker.a().o);
            savedInstanceState.putDouble("aktivniLongitude", selectedMarker.a().p);
            savedInstanceState.putString("aktivniNazev", selectedMarker.c());
            savedInstanceState.putString("aktivniPovodi", selectedMarker.b());
        }
        savedInstanceState.putBoolean("pohnuto", moved);
    }

    public void setPanelVisible(boolean visible) {
        LinearLayout panel = (LinearLayout) findViewById(R.id.panel);
        if (panel != null) {
            panel.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
