/*
 * Lets the user move a station's map marker to new coordinates and send them off for upload.
 * Stations that have coordinates are read from the station content provider and drawn as blue
 * markers. Clicking one makes it the red, draggable selection. Dragging it, or picking a station
 * that has no coordinates, sets `moved`, which locks selection to that marker and enables the save
 * and reset menu items. Saving broadcasts a pipe-separated record to SouradniceUpdateReceiver, and
 * a later coordinates-changed broadcast resets the editing state and reloads the markers.
 * activeStationId, selectedMarker, moved and menu are shared by all these handlers and by the
 * saved instance state.
 */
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
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import cz.calvotra.stavyaprutoky.AppPreferences;
import cz.calvotra.stavyaprutoky.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.stations.StationInfoContract;
import app.text.DiacriticsRemover;

public class EditMapaActivity extends AppCompatActivity implements GoogleMap.OnMarkerClickListener, GoogleMap.OnMarkerDragListener,
        SearchView.OnQueryTextListener, SearchView.OnSuggestionListener, OnMapReadyCallback {

    private static final String TAG = EditMapaActivity.class.getName();
    /**
     * True on a fresh start, so setupMap() fits the camera to all stations. onSaveInstanceState()
     * always stores false, so a recreated activity skips that fit.
     */
    private boolean zoomToActive = true;
    /**
     * Links each marker built by loadStationMarkers() to its station id. It is replaced on every
     * load. A marker added by the station picker is not put in it.
     */
    HashMap<Marker, Integer> markerStationIds;
    /**
     * Box around every loaded station. It stays null when the query returns no rows, and then
     * setupMap() does no camera fit.
     */
    LatLngBounds bounds;
    private StationCursorAdapter stationAdapter = null;
    private SearchView searchView;
    private GoogleMap map;
    private Menu menu;
    Marker selectedMarker;
    /**
     * -1 means no active station. It is set by a marker click or a picker choice, and set back to
     * -1 by reset and by the coordinates-changed broadcast.
     */
    Integer activeStationId = -1;
    /**
     * These four are only filled from saved state in onCreate(). loadStationMarkers() uses them to
     * put the active marker back where it was, dragged or not.
     */
    Double activeLatitude;
    Double activeLongitude;
    String activeName;
    String activeWatercourse;
    /**
     * True after a drag or a picker choice. While true, onMarkerClick() refuses other markers and
     * the menu offers save and reset instead of move.
     */
    Boolean moved = false;
    private BroadcastReceiver coordinatesChangedReceiver;
    private BroadcastReceiver versionChangedReceiver;


    /**
     * Reads the station id from the clicked suggestion row and finds its marker by a linear scan
     * of markerStationIds. It then animates the camera there at zoom 12.5 without selecting the
     * marker, and collapses the search view. Returning true tells SearchView the click is handled,
     * so it does not put the suggestion text into the query.
     */
    @Override
    public boolean onSuggestionClick(int position) {
        if (searchView != null) {
            Cursor cursor = searchView.getSuggestionsAdapter().getCursor();
            int idColumn = cursor.getColumnIndex("id_info_stanice");
            cursor.moveToPosition(position);
            Integer selectedStationId = cursor.getInt(idColumn);
            // marker select:
            Iterator<Map.Entry<Marker, Integer>> it = markerStationIds.entrySet().iterator();
            Marker marker = null;
            while (it.hasNext()) {
                Map.Entry<Marker, Integer> pair = it.next();
                if (pair.getValue().equals(selectedStationId)) {
                    marker = pair.getKey();
                    break;
                }
            }
            // When no marker carries that id, the camera stays where it is.
            if (marker != null)
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 12.5f));
            if (!searchView.isIconified()) {
                // Clears the text without submitting it, before the view is iconified.
                searchView.setQuery("", false);
                searchView.setIconified(true);
            }
            return true;
        }
        return true;
    }

    /**
     * Suggestion adapter. Column "nazev" is both the displayed line and the text returned by convertToString().
     */
    public class SuggestionsAdapter extends SimpleCursorAdapter {
        @Override
        public CharSequence convertToString(Cursor cursor) {
            return cursor.getString(cursor.getColumnIndex("nazev"));
        }

        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            // Runs for each typed text. Because the threshold is 0 (see onCreateOptionsMenu),
            // empty text lists every station with coordinates.
            return queryStations(constraint.toString());
        }

        SuggestionsAdapter(Context context) {
            // Starts with no cursor; each filter run supplies one from queryStations().
            super(context, android.R.layout.simple_dropdown_item_1line, null, new String[]{"nazev"},
                    new int[]{android.R.id.text1}, 0);
        }
    }

    /**
     * Rebuilds all markers from stations that have coordinates. Called on map setup, on reset and
     * on the coordinates-changed broadcast, each time after map.clear(). Inactive markers get 210f and
     * the active one gets 0f; onMarkerClick() swaps these two values the same way.
     */
    private void loadStationMarkers() {
        Cursor stationsCursor = queryStations("");
        int nameIndex = stationsCursor.getColumnIndex("nazev");
        int watercourseIndex = stationsCursor.getColumnIndex("skupina");
        int idIndex = stationsCursor.getColumnIndex("id_info_stanice");
        int latIndex = stationsCursor.getColumnIndex("latitude");
        int lonIndex = stationsCursor.getColumnIndex("longitude");
        // A fresh map on each call, so ids of markers removed by map.clear() do not linger.
        markerStationIds = new HashMap<>();
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        map.clear();
        while(stationsCursor.moveToNext()) {
            double latitude = stationsCursor.getDouble(latIndex);
            double longitude= stationsCursor.getDouble(lonIndex);
            Integer id = stationsCursor.getInt(idIndex);
            // marker
            Marker marker = map.addMarker(
                    new MarkerOptions()
                            .position(new LatLng(latitude, longitude))
                            .title(stationsCursor.getString(nameIndex))
                            .snippet(stationsCursor.getString(watercourseIndex))
                            .icon(BitmapDescriptorFactory.defaultMarker(210f)));
            markerStationIds.put(marker, id);
            builder.include(new LatLng(latitude, longitude));
            // Only true after restoring saved state, because reset and the broadcast set
            // activeStationId to -1 first. The marker is then placed at the saved position, which
            // may differ from the stored coordinates.
            if (activeStationId != -1 && id.equals(activeStationId)) {
                selectedMarker = marker;
                marker.setIcon(BitmapDescriptorFactory.defaultMarker(0f));
                marker.setPosition(new LatLng(activeLatitude , activeLongitude));
                marker.setDraggable(true);
            }
        }
        // aktivní se nenašel --> vytvoří se pro něj samostatný marker
        if (activeStationId != -1 && selectedMarker == null) {
            selectedMarker = map.addMarker(
                    new MarkerOptions()
                            .position(new LatLng(activeLatitude , activeLongitude))
                            .title(activeName)
                            .snippet(activeWatercourse)
                            .draggable(true)
                            .icon(BitmapDescriptorFactory.defaultMarker(0f)));
        }
        // LatLngBounds.Builder.build() throws when no point was included, hence the row-count
        // guard. Example: zero rows leaves bounds as it was, null on first load.
        if (stationsCursor.getCount() > 0)
            bounds = builder.build();
        // clear resources:
        stationsCursor.close();
    }

    /**
     * Lists stations that have an id but no coordinates. Picking one adds a marker at the position
     * read from map.getCameraPosition().target and makes it the active, moved station.
     */
    private void showStationPicker() {
        // The previous dialog's cursor is closed before a fresh query replaces it.
        if (stationAdapter != null) stationAdapter.getCursor().close();
        Cursor result = getContentResolver().query(
                StationInfoContract.STATION_INFO_URI,
                StationInfoContract.STATION_INFO_COLUMNS,
                "id_stanice is not null AND latitude is null AND longitude is null",
                null, null);

        // The adapter is kept across dialogs and only its cursor is swapped. onDestroy() closes
        // the last cursor.
        if (stationAdapter == null) {
            stationAdapter = new StationCursorAdapter(EditMapaActivity.this, result, 0);
        } else {
            stationAdapter.changeCursor(result);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(EditMapaActivity.this);
        builder.setTitle(R.string.station_picker)
                .setAdapter(stationAdapter, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dlg, int position) {
                        Cursor cursor = stationAdapter.getCursor();
                        cursor.moveToPosition(position);
                        int nameIndex = cursor.getColumnIndex("nazev");
                        int watercourseIndex = cursor.getColumnIndex("skupina");
                        int idIndex = cursor.getColumnIndex("id_info_stanice");
                        // The new marker appears at the current camera centre, and the user drags
                        // it from there.
                        double latitude = map.getCameraPosition().target.latitude;
                        double longitude = map.getCameraPosition().target.longitude;
                        Marker marker = map.addMarker(
                                new MarkerOptions()
                                .position(new LatLng(latitude, longitude))
                                .title(cursor.getString(nameIndex))
                                .snippet(cursor.getString(watercourseIndex))
                                .draggable(true)
                                .icon(BitmapDescriptorFactory.defaultMarker(0f)));
                        // Same menu state as after a drag in onMarkerDragEnd(). It stays until reset or the
                        // coordinates-changed broadcast.
                        activeStationId = cursor.getInt(idIndex);
                        // Unlike onMarkerClick(), the chosen id is not added to markerStationIds.
                        selectedMarker = marker;
                        moved = true;
                        menu.findItem(R.id.action_move_station).setEnabled(false);
                        menu.findItem(R.id.action_save_coordinates).setEnabled(true);
                        menu.findItem(R.id.action_resetEditor).setEnabled(true);
                    }
                })
                .setNegativeButton(R.string.zrusit, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        builder.create().show();
    }

    /**
     * Returns the stations that have an id and both coordinates. A non-empty filter adds a LIKE on
     * nazev_diakritika, matching the filter after DiacriticsRemover.removeDiacritics(), wrapped in
     * % on both sides, so it matches anywhere in the name. The caller owns and must close the
     * cursor.
     */
    private Cursor queryStations(String filter) {
        String where = "id_stanice is not null AND latitude is not null AND longitude is not null";
        String[] selection = null;
        if (!"".equals(filter)) {
            where += " AND nazev_diakritika LIKE (?)";
            selection = new String[]{"%" + DiacriticsRemover.removeDiacritics(filter) + "%"};
        }
        return getContentResolver().query(StationInfoContract.STATION_INFO_URI,
                StationInfoContract.STATION_INFO_COLUMNS,
                where, selection, null);
    }

    /**
     * These three return false so SearchView keeps its default handling; only a suggestion click
     * is handled here.
     */
    @Override
    public boolean onQueryTextChange(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onSuggestionSelect(int position) {
        return false;
    }

    /**
     * With nothing moved, the previous selection turns blue and undraggable, and the clicked
     * marker turns red and draggable with its id stored. Returning false keeps the map's default
     * behaviour of centring and showing the info window. Once moved, only the selected marker may
     * be clicked.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        if (!moved) {
            if (selectedMarker != null) {
                selectedMarker.setDraggable(false);
                selectedMarker.setIcon(BitmapDescriptorFactory.defaultMarker(210f));
            }
            activeStationId = markerStationIds.get(marker);
            selectedMarker = marker;
            marker.setIcon(BitmapDescriptorFactory.defaultMarker(0f));
            marker.setDraggable(true);
            // pokud nebyly změněny souřadnice zobrazuje standardní infookno s názvem
            return false;
        } else {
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
    public void onMarkerDragStart(Marker marker) {
    }

    @Override
    public void onMarkerDrag(Marker marker) {
    }

    // volá se při přetažení markeru
    @Override
    public void onMarkerDragEnd(Marker marker) {
        // Puts the editor into the same moved state as a picker choice. The new position is not
        // stored here; showCoordinatesDialog() and onSaveInstanceState() read it from
        // selectedMarker.
        moved = true;
        menu.findItem(R.id.action_move_station).setEnabled(false);
        menu.findItem(R.id.action_save_coordinates).setEnabled(true);
        menu.findItem(R.id.action_resetEditor).setEnabled(true);
    }

    /**
     * Needs selectedMarker to be set, which holds once save is enabled. The message shows the
     * marker's title and current position, and the input is prefilled with the stored nick.
     */
    private void showCoordinatesDialog() {
        final EditText input = new EditText(EditMapaActivity.this);
        input.getEditableText().append(AppPreferences.getNick(getApplicationContext()));
        AlertDialog.Builder builder = new AlertDialog.Builder(EditMapaActivity.this);
        builder.setTitle(R.string.souradnice_dialog_title)
                .setMessage(getString(R.string.edit_souradnice_marker_info) + " " + selectedMarker.getTitle()
                        + "\nLat: " + selectedMarker.getPosition().latitude + "\nLng: " + selectedMarker.getPosition().longitude + "\n\n"
                + getString(R.string.nick_message) + " ")
                .setView(input)
                .setPositiveButton(R.string.souradnice_save_btn_title, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        AppPreferences.setNick(getApplicationContext(), input.getText().toString());
                        // ANDROID_ID serves as the device id field of the record.
                        String deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                        // <ID>|<latitude>|<longitude>|<nick>|<device_id>|<verze map>
                        String cloudSync_data = activeStationId + "|" + selectedMarker.getPosition().latitude + "|"
                                + selectedMarker.getPosition().longitude + "|" + input.getText().toString()
                                + "|" + deviceId + "|none|";
                        // An explicit intent to SouradniceUpdateReceiver. The "zmeny_data" extra
                        // routes it to the upload branch. Example: station 12 at 50.08/14.42 with
                        // nick "abc" sends "12|50.08|14.42|abc|<ANDROID_ID>|none|".
                        Intent sendBroadcastIntent = new Intent(getBaseContext(), SouradniceUpdateReceiver.class);
                        sendBroadcastIntent.putExtra("zmeny_data", cloudSync_data);
                        sendBroadcast(sendBroadcastIntent);
                        // The panel stays visible until the coordinates-changed receiver hides it.
                        setPanelVisible(true);
                    }
                })
                .setNegativeButton(R.string.zrusit, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) { }
                });
        final Dialog dialog = builder.create();

        // The keyboard is requested only once the dialog is showing, because showSoftInput() needs
        // the EditText attached to a window.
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
     * Loads markers and registers both listeners. On a fresh start it waits for the map view's
     * first layout before fitting the camera, because a newLatLngBounds update with padding needs
     * the map to have a size. The listener removes itself on its first call, so the fit happens
     * once, with a 50-pixel padding.
     */
    private void setupMap() {
        loadStationMarkers();
        map.setOnMarkerDragListener(this);
        map.setOnMarkerClickListener(this);
        if (zoomToActive) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.edit_station_map);
            if (fragment != null) {
                final View view = fragment.getView();
                if (view != null && view.getViewTreeObserver().isAlive()) {
                    view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        public void onGlobalLayout() {
                            view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            if (bounds != null)
                                map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
                        }
                    });
                }
            }
        }
    }

    /**
     * A style parse failure is only logged; the map is still used with its default look.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Customise the styling of the base map using a JSON object defined
        // in a string resource.
        if (!googleMap.setMapStyle(
                new MapStyleOptions(getResources().getString(R.string.json_style))))
            Log.e(TAG, "Style parsing failed.");
        map = googleMap;
        setupMap();
    }

    // pokud je potřeba, tak požádá async map
    private void requestMapAsync() {
        // onMapReady() will set map and call setupMap(). If the fragment is not found, no markers
        // are ever loaded.
        if (map == null) {
            SupportMapFragment mapFrag = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.edit_station_map);
            if (mapFrag != null)
                mapFrag.getMapAsync(this);
        }
    }

    /**
     * Shown by the coordinates-changed receiver when its intent carries "zakazZmena" set to true.
     */
    private void showEditBlockedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(EditMapaActivity.this);
        builder.setTitle("Zákaz editace stanic")
                .setMessage("Vašemu zařízení bylo zakázáno editovat stanice.\nPokud chcete požádat o znovupovolení zašlete dotaz pomocí Odeslat názor.")
                .setPositiveButton(R.string.uplne_dobre, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) { }
                });
        final Dialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle instance) {
        super.onCreate(instance);
        // The coordinates, name and watercourse are only saved when a station was active. When
        // they are absent they come back as 0.0 or null, but they are not used, since
        // activeStationId is then -1.
        if (instance != null) {
            zoomToActive = instance.getBoolean("priblizovat");
            activeStationId = instance.getInt("aktivniIdSouradnice", -1);
            activeLatitude = instance.getDouble("aktivniLatitude");
            activeLongitude = instance.getDouble("aktivniLongitude");
            activeName = instance.getString("aktivniNazev");
            activeWatercourse = instance.getString("aktivniPovodi");
            moved = instance.getBoolean("pohnuto");
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        // receiver pro notifikaci o synchronizaci stanic
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("cz.calvotra.stavyaprutoky.action.ACTION_SOURADNICE_ZMENENY");
        if (coordinatesChangedReceiver != null)
            unregisterReceiver(coordinatesChangedReceiver);
        // Ends an edit the same way the reset menu action does, then hides the panel and may show
        // the blocked dialog. It relies on menu and map already existing.
        coordinatesChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                map.clear();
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
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering to this receiver.
        registerReceiver(coordinatesChangedReceiver, intentFilter,
                Context.RECEIVER_NOT_EXPORTED);

        // Verze Map
        IntentFilter versionFilter = new IntentFilter();
        versionFilter.addAction("cz.calvotra.stavyaprutoky.action.ACTION_VERZE_MAP_ZMENA");
        if (versionChangedReceiver != null)
            unregisterReceiver(versionChangedReceiver);
        // A map version change closes the editor outright.
        versionChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        registerReceiver(versionChangedReceiver, versionFilter,
                Context.RECEIVER_NOT_EXPORTED);

        // The layout is set before the map request, because the map fragment is found inside it.
        setContentView(R.layout.activity_edit_mapa);
        findViewById(R.id.mapa_layout).setVisibility(View.VISIBLE);
        requestMapAsync();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so the drag, picker, reset and broadcast handlers can toggle items. When moved was
        // restored as true, the moved-state enablement is applied again.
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
        SearchView.SearchAutoComplete searchEt = searchView.findViewById(androidx.appcompat.R.id.search_src_text);
        searchEt.setHint(R.string.hledat_naref);
        // Threshold 0 makes suggestions appear even before any letter is typed.
        searchEt.setThreshold(0);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onSearchRequested() {
        // Expands the action bar search view instead of any system search UI; true marks the
        // request handled.
        searchView.setIconified(false);
        return true;
    }

    @Override
    public void onDestroy() {
        // Closes the picker cursor and unregisters both receivers registered in onCreate().
        if (stationAdapter != null) stationAdapter.getCursor().close();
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
            // Discards an unsaved move. The map is cleared, state goes back to no active station,
            // the menu returns to move-only and the markers are reloaded from the provider.
            case R.id.action_resetEditor:
                map.clear();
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
        // Always false, so a recreated activity does not refit the camera.
        savedInstanceState.putBoolean("priblizovat", false);
        // The live marker position is saved, not the stored one, so a dragged but unsaved position
        // survives recreation. The title and snippet let loadStationMarkers() rebuild a
        // picker-chosen station.
        if (activeStationId != -1) {
            savedInstanceState.putInt("aktivniIdSouradnice", activeStationId);
            savedInstanceState.putDouble("aktivniLatitude", selectedMarker.getPosition().latitude);
            savedInstanceState.putDouble("aktivniLongitude", selectedMarker.getPosition().longitude);
            savedInstanceState.putString("aktivniNazev", selectedMarker.getTitle());
            savedInstanceState.putString("aktivniPovodi", selectedMarker.getSnippet());
        }
        savedInstanceState.putBoolean("pohnuto", moved);
    }

    public void setPanelVisible(boolean visible) {
        LinearLayout panel = findViewById(R.id.panel);
        // Does nothing when the current layout has no panel.
        if (panel != null) {
            panel.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
