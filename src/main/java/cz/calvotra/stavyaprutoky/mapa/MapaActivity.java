/*
 * Shows stations on a Google map as clustered markers, coloured by which stored depth or flow
 * threshold their latest reading has reached, and lets the user search them, open a station's
 * detail and start data downloads. queryStations picks the rows for the launch mode (one basin,
 * one station, watched stations or all), loadMarkers turns them into cluster items, and refreshMap
 * moves the camera once the map view has been laid out. Downloads run in broadcast receivers, and
 * their start and finish broadcasts come back to receivers registered in onCreate, which show the
 * loading overlay and reload the markers. onMapReady has to run before any marker load, because it
 * creates the map and the cluster manager that loadMarkers uses.
 */
package cz.calvotra.stavyaprutoky.mapa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.maps.CameraUpdate;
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
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import app.stations.StationContract;
import app.stations.StationInfoContract;
import cz.calvotra.stavyaprutoky.AdsHelper;
import cz.calvotra.stavyaprutoky.AppPreferences;
import cz.calvotra.stavyaprutoky.DataContract;
import cz.calvotra.stavyaprutoky.R;
import cz.calvotra.stavyaprutoky.SledovanaHloubkaReceiver;
import cz.calvotra.stavyaprutoky.StaniceUpdateReceiver;
import cz.calvotra.stavyaprutoky.StavVodyFragmentActivity;
import cz.calvotra.stavyaprutoky.StavVodyUpdateReceiver;
import cz.calvotra.stavyaprutoky.logovanichyb.LogovaniChybReceiver;
import app.text.DiacriticsRemover;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class MapaActivity extends AppCompatActivity implements ClusterManager.OnClusterItemInfoWindowClickListener<StationClusterItem>, SearchView.OnQueryTextListener, SearchView.OnSuggestionListener, OnMapReadyCallback {

    /**
     * Log tag built from the fully qualified class name.
     */
    private static final String TAG = MapaActivity.class.getName();
    /**
     * When true, refreshMap moves the camera after the next layout pass. onSaveInstanceState
     * stores it as false, and the update receiver sets it from the updatePriblizovat extra.
     */
    private boolean zoomOnLoad;
    /**
     * Overrides the mode filters in queryStations, so every station with coordinates is shown. It
     * also makes refreshMap fit all bounds instead of zooming to the single station.
     */
    private boolean showAll;
    /**
     * Whether checkData should ask for a map version check. It is cleared once the user answers
     * the update dialog and carried through saved state, so recreating the activity does not ask
     * again.
     */
    private boolean checkUpdate;
    /**
     * Satellite (hybrid) layer flag, read from AppPreferences in onCreate and written back when
     * the menu item is toggled.
     */
    private boolean layerEnabled;
    /**
     * Set in onCreateOptionsMenu. It stays null until then, so every method that enables or
     * disables items checks it first.
     */
    private Menu menu;
    private SearchView searchView;
    /**
     * Shows the loading overlay when a coordinate or water-state download starts.
     */
    private BroadcastReceiver startReceiver;
    /**
     * Reloads the markers and hides the overlay when a download finishes.
     */
    private BroadcastReceiver updateReceiver;
    /**
     * Shows the update dialog when a new map version is announced.
     */
    private BroadcastReceiver versionReceiver;
    /**
     * Cluster manager created in onMapReady. loadMarkers, refreshMap and onSuggestionClick all
     * dereference it, so they must not run before the map is ready.
     */
    private ClusterManager<StationClusterItem> markerManager;
    private BroadcastReceiver adsReceiver;
    private AdView adView;
    /**
     * Station id from the extraIdStanice launch extra. When it is set, the view is limited to that
     * station unless showAll is on, and the station's marker is highlighted.
     */
    private String stationId;
    /**
     * Basin id from the extraIdPovodi launch extra, or -1 when the activity was not opened for a
     * basin. In queryStations and requestUpdate it takes precedence over stationId and
     * watchedOnly.
     */
    private int basinId;
    /**
     * Basin of the station given by stationId. loadMarkers fills it when it meets that station,
     * and it stays -1 until then, which makes requestUpdate skip the single-station branch.
     */
    private int stationBasinId = -1;
    /**
     * Watched-stations mode from the extraSledovani launch extra. It limits the query to stations
     * listed in sledovani and highlights them.
     */
    private boolean watchedOnly;
    /**
     * True while the loading overlay is shown. It is kept across recreation so onCreate can
     * re-show the overlay instead of starting another download.
     */
    private boolean loadingData;
    /**
     * Which loading text was shown (coordinates or watched values), so the same text is restored
     * after recreation.
     */
    private boolean loadingCoords;

    /**
     * Box around every marker from the last non-empty load. refreshMap fits the camera to it with
     * 50 px padding.
     */
    LatLngBounds bounds;
    /**
     * Location of the station given by stationId. refreshMap zooms to it at level 12.5 unless
     * showAll is on.
     */
    LatLng position;
    /**
     * Station id to cluster item for the current load. onSuggestionClick uses it to find the item
     * for a search result.
     */
    HashMap<String, StationClusterItem> markers;
    private GoogleMap map;

    /**
     * Default state before onCreate overwrites it: zoom on first load, check for map updates, and
     * assume coordinates are the data being loaded.
     */
    public MapaActivity() {
        this.zoomOnLoad = true;
        this.showAll = false;
        this.checkUpdate = true;
        this.layerEnabled = false;
        this.watchedOnly = false;
        this.loadingData = false;
        this.loadingCoords = true;
    }

    /**
     * Nacte stanice
     */
    private void loadMarkers() {
        String idStanice;
        int idPovodi;
        String hloubka, prutok;
        double st1, st2, st3, st3ex, sucho, st1_pr, st2_pr, st3_pr, st3ex_pr, sucho_pr;

        // An empty filter means no name restriction, so the rows depend only on the current mode
        // (basin, station, watched or all).
        Cursor cursorStanice = queryStations("");

        // Ziskeji si indexy jednotlivych sloupcu
        int nazevIndex = cursorStanice.getColumnIndex("nazev");
        int idPovodiIndex = cursorStanice.getColumnIndex("skupina_int");
        int kodSkupinyIndex = cursorStanice.getColumnIndex("skupina");
        int idStaniceIndex = cursorStanice.getColumnIndex("id_stanice");
        int zemSirkaIndex = cursorStanice.getColumnIndex("latitude");
        int zemDelkaIndex = cursorStanice.getColumnIndex("longitude");
        int datumIndex = cursorStanice.getColumnIndex("datum");
        int hloubkaIndex = cursorStanice.getColumnIndex("hloubka");
        int prutokIndex = cursorStanice.getColumnIndex("prutok");
        int st1Index = cursorStanice.getColumnIndex("st1");
        int st2Index = cursorStanice.getColumnIndex("st2");
        int st3Index = cursorStanice.getColumnIndex("st3");
        int st3exIndex = cursorStanice.getColumnIndex("st3ex");
        int suchoIndex = cursorStanice.getColumnIndex("sucho");
        int st1_prIndex = cursorStanice.getColumnIndex("st1_pr");
        int st2_prIndex = cursorStanice.getColumnIndex("st2_pr");
        int st3_prIndex = cursorStanice.getColumnIndex("st3_pr");
        int st3ex_prIndex = cursorStanice.getColumnIndex("st3ex_pr");
        int suchoPrIndex = cursorStanice.getColumnIndex("sucho_pr");

        // A fresh map on every load, so search only finds stations that are currently on the map.
        markers = new HashMap<>();
        LatLngBounds.Builder boundsB = new LatLngBounds.Builder();

        // Both the plain map overlays and the cluster items are cleared, so reloading does not
        // leave duplicate markers.
        map.clear();
        markerManager.clearItems();

        // Nacte pripadne sledovane stanice/povodi
        List<String> stanicePovodi = new ArrayList<String>();
        // In basin mode, collects the ids of the basin's stations held in the station table. Only
        // these are drawn in colour; other rows in the basin keep the neutral hue.
        if (basinId > -1 ) {
            Cursor cursor = getContentResolver().query(StationContract.STATIONS_URI, StationContract.STATION_COLUMNS, "ID_POVODI = ?", new String[]{String.valueOf(basinId)}, "_id DESC");

            if (cursor != null) {
                int station_idIndex = cursor.getColumnIndex("id_stanice");

                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        stanicePovodi.add(cursor.getString(station_idIndex));
                    }
                }

                cursor.close();
            }
        }

        List<String> idSledovaneStanice = new ArrayList<String>();
        // In watched mode, collects the watched station ids in their stored order so those markers
        // can be coloured.
        if (watchedOnly) {
            Cursor cursor = getContentResolver().query(DataContract.WATCHED_URI, DataContract.WATCHED_COLUMNS, null, null, "poradi ASC");

            if (cursor != null) {
                int station_idIndex = cursor.getColumnIndex("id_stanice");

                while (cursor.moveToNext()) {
                    idSledovaneStanice.add(cursor.getString(station_idIndex));
                }

                cursor.close();
            }
        }

        while (cursorStanice.moveToNext()) {
            double latitude = cursorStanice.getDouble(zemSirkaIndex);
            double longitude = cursorStanice.getDouble(zemDelkaIndex);
            idStanice = cursorStanice.getString(idStaniceIndex);
            idPovodi= cursorStanice.getInt(idPovodiIndex);
            hloubka = cursorStanice.getString(hloubkaIndex);
            prutok = cursorStanice.getString(prutokIndex);
            st1 = cursorStanice.getDouble(st1Index);
            st2 = cursorStanice.getDouble(st2Index);
            st3 = cursorStanice.getDouble(st3Index);
            st3ex = cursorStanice.getDouble(st3exIndex);
            sucho = cursorStanice.getDouble(suchoIndex);
            st1_pr = cursorStanice.getDouble(st1_prIndex);
            st2_pr = cursorStanice.getDouble(st2_prIndex);
            st3_pr = cursorStanice.getDouble(st3_prIndex);
            st3ex_pr = cursorStanice.getDouble(st3ex_prIndex);
            sucho_pr = cursorStanice.getDouble(suchoPrIndex);

            // Hue 180 is the neutral marker for stations that are not highlighted. Highlighted
            // stations get their hue from computeAngle, which returns 210 when no threshold is
            // reached.
            float uhel = 180;
            // The requested station also records its position and basin. refreshMap uses the
            // position for the camera, and requestUpdate needs the basin to fetch that station's
            // values.
            if (idStanice.equals(stationId)) {
                uhel = computeAngle(hloubka, prutok, st1, st2, st3, st3ex, sucho, st1_pr, st2_pr, st3_pr, st3ex_pr, sucho_pr);
                position = new LatLng(latitude, longitude);
                stationBasinId = idPovodi;
            }

            if (basinId > -1 && stanicePovodi.contains(idStanice)) {
                uhel = computeAngle(hloubka, prutok, st1, st2, st3, st3ex, sucho, st1_pr, st2_pr, st3_pr, st3ex_pr, sucho_pr);
            }

            // Oznaci sledovane stanice
            if (watchedOnly && idSledovaneStanice.contains(idStanice)) {
                uhel = computeAngle(hloubka, prutok, st1, st2, st3, st3ex, sucho, st1_pr, st2_pr, st3_pr, st3ex_pr, sucho_pr);
            }

            // The snippet packs 15 pipe-separated fields: group code, date as epoch millis, depth,
            // flow, five depth thresholds, five flow thresholds and a trailing marker. A null
            // depth string is written as "null" and doubles as "150.0", which is the form
            // fillInfoWindow parses.
            StationClusterItem marker = new StationClusterItem(latitude, longitude,
                    cursorStanice.getString(nazevIndex),
                    cursorStanice.getString(kodSkupinyIndex) + "|" + cursorStanice.getLong(datumIndex) + "|" + hloubka + "|" + prutok + "|" + st1 + "|" + st2 + "|" + st3 + "|" + st3ex + "|" + sucho + "|" + st1_pr + "|" + st2_pr + "|" + st3_pr + "|" + st3ex_pr + "|" + sucho_pr + "|k",
                    BitmapDescriptorFactory.defaultMarker(uhel),
                    idStanice);
            markerManager.addItem(marker);

            markers.put(idStanice, marker);
            // Every station widens the bounds used by refreshMap to fit all markers.
            boundsB.include(new LatLng(latitude, longitude));
        }

        // Clustering runs once, after all items are added, rather than once per item.
        markerManager.cluster();
        // LatLngBounds.Builder.build throws when no point was included, so the bounds are only
        // rebuilt when the cursor had rows.
        if (cursorStanice.getCount() > 0) {
            bounds = boundsB.build();
        }

        cursorStanice.close();
    }

    /**
     * Vrati barevny odstin markeru podle prekrocenych stupnu hloubky, pripadne prutoku
     */
    private float computeAngle(String hloubkaText, String prutokText, double st1, double st2, double st3, double st3ex, double sucho, double st1_pr, double st2_pr, double st3_pr, double st3ex_pr, double sucho_pr) {
        // -1 means no usable depth. It fails every threshold test, because thresholds only count
        // when above 0, and the drought test also needs the depth above 0.
        double hloubka = -1;
        if (hloubkaText != null && !"".equals(hloubkaText)) {
            try {
                // Accepts a decimal comma: "125,5" is parsed as 125.5. Unparsable text leaves -1.
                hloubka = Double.parseDouble(hloubkaText.replace(",", "."));
            } catch (NumberFormatException nfe) {
            }
        }

        double prutok = -1;
        // A "-" flow is treated like a missing value, as are null and empty text.
        if (prutokText != null && !"".equals(prutokText) && !"-".equals(prutokText)) {
            try {
                prutok = Double.parseDouble(prutokText.replace(",", "."));
            } catch (NumberFormatException nfe) {
            }
        }

        // Stupne podle hloubky
        if (st3ex > 0 && hloubka >= st3ex) return 0;
        // Depth is checked first and from the highest level down, so the first level reached
        // decides the hue, and flow is only looked at when depth matched nothing. Example: depth
        // 125.5 with st1=120 and st2=150 fails the st3ex, st3 and st2 tests and returns 90 at st1.
        if (st3 > 0 && hloubka >= st3) return 0;
        if (st2 > 0 && hloubka >= st2) return 60;
        if (st1 > 0 && hloubka >= st1) return 90;
        // Drought needs a positive reading at or below the drought threshold. Example: sucho=20
        // and depth 15 gives hue 30.
        if (sucho > 0 && hloubka > 0 && hloubka <= sucho) return 30;

        // Stupne podle prutoku
        if (st3ex_pr > 0 && prutok >= st3ex_pr) return 0;
        // The same order of levels applied to flow, used only when no depth rule matched.
        if (st3_pr > 0 && prutok >= st3_pr) return 0;
        if (st2_pr > 0 && prutok >= st2_pr) return 60;
        if (st1_pr > 0 && prutok >= st1_pr) return 90;
        if (sucho_pr > 0 && prutok > 0 && prutok <= sucho_pr) return 30;

        // Hue 210 marks a highlighted station whose readings reach no threshold.
        return 210;
    }

    /**
     * Zobrazi dialog pro stazeni verze map
     */
    private void showUpdateDialog() {
        // The positive button clears the map and broadcasts to SouradniceUpdateReceiver with no
        // extras, the same request the update menu item sends. Both buttons clear checkUpdate so
        // the question is not asked again.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.mapa_nova_verze).setMessage(R.string.mapa_aktualizace_map)
                .setPositiveButton(R.string.app_rozumim, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        map.clear();
                        Intent updateService = new Intent(getBaseContext(), SouradniceUpdateReceiver.class);
                        sendBroadcast(updateService);
                        checkUpdate = false;
                    }
                })
                .setNegativeButton(R.string.app_ne, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checkUpdate = false;
                    }
                });
        dialogBuilder.create().show();
    }

    /**
     * Builds the selection for the station info table. Every branch requires an id and
     * coordinates. Without showAll, basinId wins over stationId, which wins over watchedOnly. A
     * non-empty filter is passed through DiacriticsRemover.remove and matched as a substring of
     * nazev_diakritika, with % added on both sides.
     */
    private Cursor queryStations(String filter) {
        String clause;
        String[] args;
        if ("".equals(filter)) {
            if (!showAll && basinId > -1) {
                clause = "id_stanice is not null AND latitude is not null AND longitude is not null AND skupina_int = ?";
                args = new String[] {String.valueOf(basinId)};
            } else if (!showAll && stationId != null) {
                clause = "id_stanice is not null AND latitude is not null AND longitude is not null AND id_stanice = ?";
                args = new String[] {stationId};
            } else if (!showAll && watchedOnly) {
                clause = "id_stanice is not null AND latitude is not null AND longitude is not null AND id_stanice IN (SELECT id_stanice FROM sledovani)";
                args = null;
            } else {
                clause = "id_stanice is not null AND latitude is not null AND longitude is not null";
                args = null;
            }
        } else {
            final String removedDiacritics = DiacriticsRemover.remove(filter);

            if (!showAll && basinId > -1) {
                clause = "id_stanice is not null AND latitude is not null AND longitude is not null AND skupina_int = ? AND nazev_diakritika LIKE (?)";
                args = new String[] {String.valueOf(basinId), "%" + removedDiacritics + "%"};
            } else if (!showAll && stationId != null) {
                clause = "id_stanice is not null AND latitude is not null AND longitude is not null AND id_stanice = ? AND nazev_diakritika LIKE (?)";
                args = new String[] {stationId, "%" + removedDiacritics + "%"};
            } else if (!showAll && watchedOnly) {
                clause = "id_stanice is not null AND latitude is not null AND longitude is not null AND nazev_diakritika LIKE (?) AND id_stanice IN (SELECT id_stanice FROM sledovani)";
                args = new String[] {"%" + removedDiacritics + "%"};
            } else {
                clause = "id_stanice is not null AND latitude is not null AND longitude is not null AND nazev_diakritika LIKE (?)";
                args = new String[] {"%" + removedDiacritics + "%"};
            }
        }

        // Both loadMarkers and the search suggestions use this query, so the suggestions are
        // limited to the same stations as the map.
        return getContentResolver().query(StationInfoContract.STATION_INFO_URI, StationInfoContract.STATION_INFO_COLUMNS, clause, args, null);
    }

    /**
     * Vyzada nacteni aktualnich dat pro zobrazene stanice
     */
    private void requestUpdate() {
        Intent dataReceiver;

        if (basinId > -1) {
            if (menu != null) {
                MenuItem refreshMenuItem = menu.findItem(R.id.mapa_nahrat);
                if (refreshMenuItem != null) {
                    refreshMenuItem.setEnabled(false);
                }

                MenuItem updateMenuItem = menu.findItem(R.id.mapa_aktualizovat);
                if (updateMenuItem != null) {
                    updateMenuItem.setEnabled(false);
                }
            }

            dataReceiver = new Intent(this, SouradniceUpdateReceiver.class);
            // nacteni_hodnot_povodi tells SouradniceUpdateReceiver to load values for this basin
            // rather than coordinates.
            dataReceiver.putExtra("nacteni_hodnot_povodi", basinId);
        } else if (stationId != null && stationBasinId != -1) {
            if (menu != null) {
                MenuItem refreshMenuItem = menu.findItem(R.id.mapa_nahrat);
                if (refreshMenuItem != null) {
                    refreshMenuItem.setEnabled(false);
                }

                MenuItem updateMenuItem = menu.findItem(R.id.mapa_aktualizovat);
                if (updateMenuItem != null) {
                    updateMenuItem.setEnabled(false);
                }
            }

            dataReceiver = new Intent(this, StavVodyUpdateReceiver.class);
            dataReceiver.putExtra("idStanice", stationId);
            dataReceiver.putExtra("idPovodi", stationBasinId);

            if (stationBasinId == -1) {
                Intent errorLog = new Intent(this, LogovaniChybReceiver.class);
                errorLog.putExtra("chyba", "MapaActivity.nactiData - idPovodiStanice = " + stationBasinId + " idStanice = " + stationId);
                sendBroadcast(errorLog);
            }
        } else if (watchedOnly) {
            if (menu != null) {
                MenuItem refreshMenuItem = menu.findItem(R.id.mapa_nahrat);
                if (refreshMenuItem != null) {
                    refreshMenuItem.setEnabled(false);
                }

                MenuItem updateMenuItem = menu.findItem(R.id.mapa_aktualizovat);
                if (updateMenuItem != null) {
                    updateMenuItem.setEnabled(false);
                }
            }

            // The watched-station request carries no extras.
            dataReceiver = new Intent(this, SledovanaHloubkaReceiver.class);
        } else return;

        sendBroadcast(dataReceiver);
    }

    /**
     * Pripravi zobrazeni reklam
     */
    private void setupAds() {
        // Ads are set up at once only when the preference reads 0. The receiver below is
        // registered in every case, so a later preference change can still show or hide the ad.
        if (AppPreferences.getAdsDisabled(this) == 0) {
            try {
                // The ad view is created once and added to the mapa_reklama layout, then reused
                // for later loads.
                if (adView == null) {
                    adView = AdsHelper.createAdView(this, "ca-app-pub-0000000000000000/0000000000", getWindowManager());
                    LinearLayout layout = findViewById(R.id.mapa_reklama);
                    layout.addView(adView);
                }
                adView.setVisibility(View.VISIBLE);

                AdRequest adRequest = new AdRequest.Builder().build();
                // Nastavi AdMob testovaci zarizeni
                RequestConfiguration configuration = new RequestConfiguration.Builder().setTestDeviceIds(AdsHelper.getTestDeviceIds()).build();
                MobileAds.setRequestConfiguration(configuration);

                adView.loadAd(adRequest);
            } catch (Exception ex) {
                Intent errorLog = new Intent(this, LogovaniChybReceiver.class);
                errorLog.putExtra("chyba", "MapaActivity.praceSReklamou - prvniVyskyt AdView, AdRequest");
                sendBroadcast(errorLog);
            }
        }

        IntentFilter adsFilter = new IntentFilter();
        adsFilter.addAction("cz.calvotra.stavyaprutoky.action.VYPNOUT_REKLAMU_ZMENA");

        // Drops any earlier registration so that only one ads receiver is ever registered.
        if (adsReceiver != null) {
            unregisterReceiver(adsReceiver);
        }
        // Reacts to a change of the ads preference. It creates the ad view if it is still missing,
        // then loads an ad when the preference is 0 and hides the view otherwise.
        adsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    if (adView == null) {
                        adView = AdsHelper.createAdView(context, "ca-app-pub-0000000000000000/0000000000", getWindowManager());
                        LinearLayout layout = findViewById(R.id.mapa_reklama);
                        layout.addView(adView);
                    }

                    if (AppPreferences.getAdsDisabled(context) == 0) {
                        adView.setVisibility(View.VISIBLE);

                        AdRequest adRequest = new AdRequest.Builder().build();
                        // Nastavi AdMob testovaci zarizeni
                        RequestConfiguration configuration = new RequestConfiguration.Builder().setTestDeviceIds(AdsHelper.getTestDeviceIds()).build();
                        MobileAds.setRequestConfiguration(configuration);

                        adView.loadAd(adRequest);
                    } else {
                        adView.setVisibility(View.GONE);
                    }
                } catch (Exception ex) {
                    Intent errorLog = new Intent(context, LogovaniChybReceiver.class);
                    errorLog.putExtra("chyba", "MapaActivity.praceSReklamou - druhyVysky-Receiver AdView, AdRequest");
                    sendBroadcast(errorLog);
                }
            }
        };
        // 4 = RECEIVER_NOT_EXPORTED
        registerReceiver(adsReceiver, adsFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Needs map and markerManager, which exist only after onMapReady() has run.
     */
    private void refreshMap() {
        // Markers are reloaded first, so bounds and position are current before the camera
        // listener reads them.
        loadMarkers();
        // A new adapter is installed on the marker collection on every refresh; the map forwards
        // to it through the cluster manager's MarkerManager set in onMapReady.
        markerManager.getMarkerCollection().setInfoWindowAdapter(new InfoWindowAdapter());

        if (zoomOnLoad) {
            Fragment mapFragment = getSupportFragmentManager().findFragmentById(R.id.map);
            if (mapFragment != null) {
                final View fragmentView = mapFragment.getView();

                // pocka na nakresleni okna
                if (fragmentView != null && fragmentView.getViewTreeObserver().isAlive()) {
                    // The camera needs the view's size before newLatLngBounds can be used, so the
                    // move waits for a layout pass. The listener removes itself so it runs only
                    // once per refresh.
                    fragmentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            fragmentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            if (bounds != null) {
                                CameraUpdate update;

                                // Outside showAll, a known station position wins and is shown at
                                // zoom 12.5; otherwise the camera fits every marker with 50 px
                                // padding.
                                if (!showAll && position != null) {
                                    update = CameraUpdateFactory.newLatLngZoom(position, 12.5f);
                                    map.moveCamera(update);
                                } else {
                                    update = CameraUpdateFactory.newLatLngBounds(bounds, 50);
                                    map.moveCamera(update);
                                }
                            } else {
                                // zobrazi okno nad Ceskou republikou, pokud nemame nekde zadane zadne souradnice
                                LatLngBounds boundsTemp = (new LatLngBounds.Builder())
                                        .include(new LatLng(51.045, 11.920))
                                        .include(new LatLng(48.633, 18.980))
                                        .build();
                                // The same 50 px padding is used for the fixed fallback box.
                                CameraUpdate update = CameraUpdateFactory.newLatLngBounds(boundsTemp, 50);
                                map.moveCamera(update);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * getMapAsync calls onMapReady later on the main thread, and that is where the map and markers
     * are set up.
     */
    private void initMap() {
        // inicializuje mapu
        if (map == null) {
            SupportMapFragment mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
            if (mapFragment != null) {
                mapFragment.getMapAsync(this);
            }
        }
    }

    /**
     * With no coordinate rows, a full download is requested; otherwise, if checkUpdate is set,
     * only a map version check is requested (verzeMap), and versionReceiver shows the dialog when
     * it answers.
     */
    private void checkData() {
        // zkontroluje, jestli jsou nahrane data pro mapu
        Cursor dataMapy = getContentResolver().query(StationInfoContract.STATION_INFO_URI, StationInfoContract.STATION_INFO_COLUMNS,
                null, null, null);

        if (dataMapy != null) {
            if (dataMapy.getCount() == 0) {
                // The broadcast is posted 1 ms later on the decor view instead of being sent right
                // away.
                getWindow().getDecorView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent startUpdate = new Intent(getBaseContext(), SouradniceUpdateReceiver.class);
                        sendBroadcast(startUpdate);
                    }
                }, 1);
            } else if (checkUpdate) {
                Intent updateService = new Intent(getBaseContext(), SouradniceUpdateReceiver.class);
                updateService.putExtra("verzeMap", true);
                sendBroadcast(updateService);
            }
            dataMapy.close();
        }
    }

    /**
     * Pripravi mapu po nacteni dat
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Nastavi styl mapy
        if (!googleMap.setMapStyle(new MapStyleOptions(getResources().getString(R.string.app_map_style_mapa)))) {
            Log.e(TAG, "Style parsing failed.");
        }

        // The field must be set before setMapType and the cluster manager use it.
        this.map = googleMap;
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        if (map != null) {

            setMapType(layerEnabled);

            // Wires the map to the cluster manager: camera idle re-clusters, marker and info
            // window clicks go through it, and info window content comes from its MarkerManager,
            // which forwards to the adapter refreshMap puts on the marker collection.
            markerManager = new ClusterManager<>(this, map);
            markerManager.setRenderer(new ClusterRenderer(this, map, markerManager));
            // Info window clicks on a single station reach onClusterItemInfoWindowClick.
            markerManager.setOnClusterItemInfoWindowClickListener(this);
            map.setOnCameraIdleListener(markerManager);
            map.setOnMarkerClickListener(markerManager);
            map.setInfoWindowAdapter(markerManager.getMarkerManager());
            map.setOnInfoWindowClickListener(markerManager);

            // The first marker load happens here, because refreshMap needs both the map and the
            // cluster manager.
            refreshMap();
        }
    }

    /**
     * Nabizi nazvy hledanych stanic
     */
    public class SuggestionsAdapter extends SimpleCursorAdapter {

        SuggestionsAdapter(Context context) {
            super(context, android.R.layout.simple_dropdown_item_1line, null, new String[] { "nazev" }, new int[] { android.R.id.text1 }, 0);
        }

        @Override
        public CharSequence convertToString(Cursor cursor) {
            // The station name is what the search field shows for a chosen suggestion.
            return cursor.getString(cursor.getColumnIndex("nazev"));
        }

        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            // Runs the same station query as the map, so suggestions follow the current mode.
            return queryStations(constraint.toString());
        }
    }

    /**
     * Uses the default info window frame and fills its content from the marker snippet. One view
     * is inflated per adapter and reused for every marker, so fillInfoWindow must set the
     * visibility of every row each time.
     */
    class InfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        private final View infoView;

        InfoWindowAdapter() {
            infoView = getLayoutInflater().inflate(R.layout.mapa_info_okno, (ViewGroup) findViewById(R.id.mapa));
        }

        @Override
        public View getInfoWindow(Marker marker) {
            // Returning null keeps the default window frame and makes the map ask getInfoContents
            // for the inner view.
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            fillInfoWindow(marker, infoView);
            return infoView;
        }

        private void fillInfoWindow(Marker marker, View view) {
            String nazev = marker.getTitle();
            ((TextView) view.findViewById(R.id.mapa_nazev_stanice)).setText(nazev);

            String snippet = marker.getSnippet();
            // Splits the snippet built in loadMarkers: index 0 is the group code, 1 the date, 2
            // and 3 depth and flow, 4 to 8 the depth thresholds, 9 to 13 the flow thresholds.
            final String[] hodnoty = snippet.split("\\|");

            ((TextView) view.findViewById(R.id.mapa_povodi)).setText(hodnoty[0]);

            TextView typStavuTxt = view.findViewById(R.id.mapa_typ_stavu);
            TextView stavyTxt = view.findViewById(R.id.mapa_mereni_stavu);
            View mapaRadek7 = view.findViewById(R.id.mapa_radek7);
            View mapaRadek3 = view.findViewById(R.id.mapa_radek3);
            View mapaRadek4 = view.findViewById(R.id.mapa_radek4);
            View mapaRadek6 = view.findViewById(R.id.mapa_radek6);
            TextView st1Txt = view.findViewById(R.id.mapa_st1_v);
            TextView st2Txt = view.findViewById(R.id.mapa_st2_v);
            TextView st3Txt = view.findViewById(R.id.mapa_st3_v);
            TextView st3exTxt = view.findViewById(R.id.mapa_st3ex_v);
            TextView suchoTxt = view.findViewById(R.id.mapa_sucho_v);

            // Denni stavy
            if (!"0".equals(hodnoty[1])) {
                SimpleDateFormat formatDatumu = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US);
                typStavuTxt.setVisibility(View.VISIBLE);
                // The date field is epoch millis and is shown as day.month.year hour:minute.
                typStavuTxt.setText(formatDatumu.format(new Date(Long.parseLong(hodnoty[1]))));

                String stavy = hodnoty[2];
                // A null depth was written as the text "null", which is shown as "-", the same as
                // an empty value.
                if ("null".equals(stavy) || "".equals(stavy)) {
                    stavy = "-";
                }

                String prutok = hodnoty[3];
                if ("null".equals(prutok) || "".equals(prutok)) {
                    prutok = "-";
                }

                stavyTxt.setVisibility(View.VISIBLE);
                stavyTxt.setText(String.format("%s cm / %s", stavy, prutok));
                mapaRadek7.setVisibility(View.VISIBLE);
                mapaRadek3.setVisibility(View.VISIBLE);
                mapaRadek4.setVisibility(View.VISIBLE);
                mapaRadek6.setVisibility(View.VISIBLE);

                // All threshold rows start hidden, and only thresholds with a nonzero value are
                // shown again.
                st1Txt.setVisibility(View.GONE);
                st2Txt.setVisibility(View.GONE);
                st3Txt.setVisibility(View.GONE);
                st3exTxt.setVisibility(View.GONE);
                suchoTxt.setVisibility(View.GONE);

                // Depth thresholds arrive as doubles, for example "150.0", which is shown as "150
                // cm". A zero threshold becomes "0" and stays hidden.
                String st1 = hodnoty[4].replace(".0", "");
                if (!"0".equals(st1)) {
                    st1Txt.setVisibility(View.VISIBLE);
                    st1Txt.setText(String.format("1. st.: %s cm", st1));
                }

                String st2 = hodnoty[5].replace(".0", "");
                if (!"0".equals(st2)) {
                    st2Txt.setVisibility(View.VISIBLE);
                    st2Txt.setText(String.format("2. st.: %s cm", st2));
                }

                String st3 = hodnoty[6].replace(".0", "");
                if (!"0".equals(st3)) {
                    st3Txt.setVisibility(View.VISIBLE);
                    st3Txt.setText(String.format("3. st.: %s cm", st3));
                }

                String st3ex = hodnoty[7].replace(".0", "");
                if (!"0".equals(st3ex)) {
                    st3exTxt.setVisibility(View.VISIBLE);
                    st3exTxt.setText(String.format("3. st. (extr.): %s cm", st3ex));
                }

                String sucho = hodnoty[8].replace(".0", "");
                if (!"0".equals(sucho)) {
                    suchoTxt.setVisibility(View.VISIBLE);
                    suchoTxt.setText(String.format("Sucho: %s cm", sucho));
                }

                // Prutokove stupne
                String st1Prutok = hodnoty[9];
                // Flow thresholds keep their double text, so a zero is "0.0". Example: st1 "150.0"
                // and st1_pr "35.5" give the row "1. st.: 150 cm / 35.5 m3s-1"; with no depth
                // threshold the row reads "1. st.: 35.5 m3s-1".
                if (!"0.0".equals(st1Prutok)) {
                    String formatMereni;
                    if (st1Txt.getVisibility() == View.VISIBLE) {
                        formatMereni = String.format("%s / %s m3s-1", st1Txt.getText(), st1Prutok);
                        st1Txt.setText(formatMereni);
                    } else {
                        formatMereni = String.format("1. st.: %s m3s-1", st1Prutok);
                        st1Txt.setVisibility(View.VISIBLE);
                        st1Txt.setText(formatMereni);
                    }
                }

                String st2Prutok = hodnoty[10];
                if (!"0.0".equals(st2Prutok)) {
                    String formatMereni;
                    if (st2Txt.getVisibility() == View.VISIBLE) {
                        formatMereni = String.format("%s / %s m3s-1", st2Txt.getText(), st2Prutok);
                        st2Txt.setText(formatMereni);
                    } else {
                        formatMereni = String.format("2. st.: %s m3s-1", st2Prutok);
                        st2Txt.setVisibility(View.VISIBLE);
                        st2Txt.setText(formatMereni);
                    }
                }

                String st3Prutok = hodnoty[11];
                if (!"0.0".equals(st3Prutok)) {
                    String formatMereni;
                    if (st3Txt.getVisibility() == View.VISIBLE) {
                        formatMereni = String.format("%s / %s m3s-1", st3Txt.getText(), st3Prutok);
                        st3Txt.setText(formatMereni);
                    } else {
                        formatMereni = String.format("3. st.: %s m3s-1", st3Prutok);
                        st3Txt.setVisibility(View.VISIBLE);
                        st3Txt.setText(formatMereni);
                    }
                }

                String st3exPrutok = hodnoty[12];
                if (!"0.0".equals(st3exPrutok)) {
                    String formatMereni;
                    if (st3exTxt.getVisibility() == View.VISIBLE) {
                        formatMereni = String.format("%s / %s m3s-1", st3exTxt.getText(), st3exPrutok);
                        st3exTxt.setText(formatMereni);
                    } else {
                        formatMereni = String.format("3. st. (extr.): %s m3s-1", st3exPrutok);
                        st3exTxt.setVisibility(View.VISIBLE);
                        st3exTxt.setText(formatMereni);
                    }
                }

                String suchoPrutok = hodnoty[13];
                if (!"0.0".equals(suchoPrutok)) {
                    String formatMereni;
                    if (suchoTxt.getVisibility() == View.VISIBLE) {
                        formatMereni = String.format("%s / %s m3s-1", suchoTxt.getText(), suchoPrutok);
                        suchoTxt.setText(formatMereni);
                    } else {
                        formatMereni = String.format("Sucho: %s m3s-1", suchoPrutok);
                        suchoTxt.setVisibility(View.VISIBLE);
                        suchoTxt.setText(formatMereni);
                    }
                }
            } else {
                // Without a daily reading, only the name and group code stay visible.
                typStavuTxt.setVisibility(View.GONE);
                stavyTxt.setVisibility(View.GONE);
                mapaRadek7.setVisibility(View.GONE);
                mapaRadek3.setVisibility(View.GONE);
                mapaRadek4.setVisibility(View.GONE);
                mapaRadek6.setVisibility(View.GONE);
                st1Txt.setVisibility(View.GONE);
                st2Txt.setVisibility(View.GONE);
                st3Txt.setVisibility(View.GONE);
                st3exTxt.setVisibility(View.GONE);
                suchoTxt.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClusterItemInfoWindowClick(StationClusterItem item) {
        // Clicking a single station's info window opens it. Clusters have their own click handling
        // in the cluster manager.
        openStation(item);
    }

    /**
     * Otevre detail stanice, pripadne vyzada nacteni stanic jejiho povodi
     */
    public void openStation(StationClusterItem item) {
        // If the station table already holds the station, its detail activity opens; otherwise its
        // basin is looked up in the station info table and that basin's stations are requested, so
        // a later click can open it.
        String id_stanice = item.getStationId();
        Cursor stavStanice = getContentResolver().query(StationContract.STATIONS_URI, StationContract.STATION_COLUMNS,
                "id_stanice = ?", new String[] {id_stanice}, null);
        if (stavStanice != null) {
            if (stavStanice.getCount() > 0) {
                stavStanice.moveToFirst();
                int nazevIndex = stavStanice.getColumnIndex("nazev");
                int idPovodiIndex = stavStanice.getColumnIndex("id_povodi");

                // Po kliku na info okno spusti StavVodyFragmentActivity, kde zobrazi graf aktualni stanice
                Intent stavVodyPosli = new Intent(getBaseContext(), StavVodyFragmentActivity.class);
                // The detail activity receives the station id, its name and its basin id from the
                // station table row.
                stavVodyPosli.putExtra("extraIdStanice", id_stanice);
                stavVodyPosli.putExtra("extraNazevStanice", stavStanice.getString(nazevIndex));
                stavVodyPosli.putExtra("extraIdPovodi", stavStanice.getInt(idPovodiIndex));
                if (idPovodiIndex == -1) {
                    Intent errorLog = new Intent(getBaseContext(), LogovaniChybReceiver.class);
                    errorLog.putExtra("chyba", "MapaActivity.onInfoWindowClick - idPovodiIndex = " + idPovodiIndex + " idStanice = " + id_stanice);
                    getBaseContext().sendBroadcast(errorLog);
                }
                startActivity(stavVodyPosli);
            } else {
                // The first cursor is closed here because the variable is reused for the second
                // query. The close after the branches handles whichever cursor is left.
                stavStanice.close();

                stavStanice = getContentResolver().query(StationInfoContract.STATION_INFO_URI, StationInfoContract.STATION_INFO_COLUMNS,
                        "id_stanice = ?", new String[] {id_stanice}, null);
                if (stavStanice != null) {
                    int idPovodiIndex = stavStanice.getColumnIndex("skupina_int");

                    if (stavStanice.getCount() > 0) {
                        stavStanice.moveToFirst();

                        // Spusti aktualizaci stanic povodi vybrane stanice
                        Intent stanicePovodi = new Intent(getBaseContext(), StaniceUpdateReceiver.class);
                        // The basin for the download comes from skupina_int of the station info
                        // row.
                        stanicePovodi.putExtra("idPovodi", stavStanice.getInt(idPovodiIndex));
                        sendBroadcast(stanicePovodi);
                    }
                }
            }

            if (stavStanice != null) {
                stavStanice.close();
            }
        }
    }

    /**
     * Zobrazi nebo skryje informaci o nacitani dat
     */
    public void showLoading(boolean value, boolean souradnice) {
        // Does nothing when the overlay is not in the layout. Otherwise it shows or hides the
        // overlay, turns the two download menu items off or on, and records the state so it
        // survives recreation.
        LinearLayout loadingOverlay = findViewById(R.id.nacitani_lay);

        if (loadingOverlay != null) {
            if (value) {
                TextView loadingText = findViewById(R.id.nacitani_text);
                // The souradnice flag chooses the text for coordinates or for watched values, and
                // is stored so the same text can be restored.
                if (souradnice) {
                    loadingText.setText(R.string.app_nacitani_souradnice);
                    this.loadingCoords = true;
                } else {
                    loadingText.setText(R.string.app_nacitani_sledovane);
                    this.loadingCoords = false;
                }

                loadingOverlay.setVisibility(View.VISIBLE);
                if (menu != null) {
                    menu.findItem(R.id.mapa_aktualizovat).setEnabled(false);
                    menu.findItem(R.id.mapa_nahrat).setEnabled(false);
                }
                this.loadingData = true;
            } else {
                loadingOverlay.setVisibility(View.GONE);

                if (menu != null) {
                    menu.findItem(R.id.mapa_aktualizovat).setEnabled(true);
                    menu.findItem(R.id.mapa_nahrat).setEnabled(true);
                }
                this.loadingData = false;
            }
        }
    }

    /**
     * Nastavi typ mapy (normalni nebo satelitni)
     */
    private void setMapType(boolean satellite) {
        // The satellite option uses the hybrid type, which draws satellite imagery with roads and
        // labels on top.
        if (satellite) {
            // hybridni mapa
            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        } else {
            // normalni mapa
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }
    }

    /*************************************************************************************************
     Overrides metody
     *************************************************************************************************/

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the loading and update flags; zoomOnLoad comes back as false because
        // onSaveInstanceState always stores false for it.
        if (savedInstanceState != null) {
            zoomOnLoad = savedInstanceState.getBoolean("priblizovat");
            showAll = savedInstanceState.getBoolean("zobrazitVse");
            checkUpdate = savedInstanceState.getBoolean("testAktualizace");
            loadingData = savedInstanceState.getBoolean("nacitaniDat");
            loadingCoords = savedInstanceState.getBoolean("nacitaniSouradnice");
        }

        layerEnabled = AppPreferences.getSatelliteView(this);

        // The launch extras choose the mode: a station id, a basin id (-1 when absent) or watched
        // stations.
        stationId = getIntent().getStringExtra("extraIdStanice");
        basinId = getIntent().getIntExtra("extraIdPovodi", -1);
        watchedOnly = getIntent().getBooleanExtra("extraSledovani", false);

        final androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.mapa_azimuty);
        }

        // Spusti akci z Receiveru
        IntentFilter updateIntent = new IntentFilter();
        updateIntent.addAction("cz.calvotra.stavyaprutoky.action.SOURADNICE_START");
        updateIntent.addAction("cz.calvotra.stavyaprutoky.action.STAVVODY_START");

        if (startReceiver != null) {
            unregisterReceiver(startReceiver);
        }
        // The start broadcast shows the overlay. The extra nacitani_hodnot_souradnic=1 selects the
        // coordinates text, and any other value selects the watched-values text.
        startReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Zobrazi loading screen
                int nactiHodnotySouradnic = intent.getIntExtra("nacitani_hodnot_souradnic", 0);
                if (nactiHodnotySouradnic == 1) {
                    showLoading(true, true);
                } else {
                    showLoading(true, false);
                }
            }
        };
        registerReceiver(startReceiver, updateIntent, Context.RECEIVER_NOT_EXPORTED);

        // Spusti akci z Receiveru
        IntentFilter filter = new IntentFilter();
        filter.addAction("cz.calvotra.stavyaprutoky.action.SOURADNICE_UPDATED");
        filter.addAction("cz.calvotra.stavyaprutoky.action.STAVVODY_UPDATED");

        if (updateReceiver != null) {
            unregisterReceiver(updateReceiver);
        }
        // The finish broadcast shows a toast for connection or data errors, reloads the markers
        // and hides the overlay, and then, when updatePriblizovat was 1, asks for the displayed
        // stations' current values.
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getIntExtra("chybaPripojeni", 0) == 1) {
                    Toast.makeText(context, R.string.chyba_pripojeni, Toast.LENGTH_SHORT).show();
                }

                if (intent.getIntExtra("chybaNacitaniDat", 0) == 1) {
                    Toast.makeText(context, R.string.chyba_nacitani, Toast.LENGTH_SHORT).show();
                }

                int priblizit = intent.getIntExtra("updatePriblizovat", 0);
                zoomOnLoad = priblizit == 1;

                // A broadcast carrying a station id reloads the map only once no watched row still
                // has nacitani = 1, so the map is drawn once, after the last watched station has
                // finished.
                if (intent.getStringExtra("extraIdStanice") != null) {
                    // Mapu obnovi az po nacteni vsech sledovanych stanic
                    Cursor sledovane = context.getContentResolver().query(DataContract.WATCHED_URI, DataContract.WATCHED_COLUMNS,
                            "nacitani = ?", new String[]{"1"}, null);
                    if (sledovane != null) {
                        if (sledovane.getCount() == 0) {
                            refreshMap();
                            Fragment mapFragment = getSupportFragmentManager().findFragmentById(R.id.map);
                            if (mapFragment != null) {
                                View view = mapFragment.getView();
                                if (view != null) {
                                    // Fires the layout listener that refreshMap has just added, so
                                    // the camera moves now and does not wait for the next layout
                                    // pass.
                                    view.getViewTreeObserver().dispatchOnGlobalLayout();
                                }
                            }
                            showLoading(false, true);
                        }
                        sledovane.close();
                    }
                } else {
                    refreshMap();
                    Fragment mapFragment = getSupportFragmentManager().findFragmentById(R.id.map);
                    if (mapFragment != null) {
                        View view = mapFragment.getView();
                        if (view != null) {
                            view.getViewTreeObserver().dispatchOnGlobalLayout();
                        }
                    }
                    showLoading(false, true);
                }

                if (zoomOnLoad) {
                    requestUpdate();
                }
            }
        };
        // Receivers are registered as not exported, so only broadcasts from within this app reach
        // them.
        registerReceiver(updateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);

        IntentFilter versionFilter = new IntentFilter();
        versionFilter.addAction("cz.calvotra.stavyaprutoky.action.ACTION_VERZE_MAP_ZMENA");

        if (versionReceiver != null) {
            unregisterReceiver(versionReceiver);
        }
        // A map version change announced after checkData's check opens the download dialog.
        versionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                showUpdateDialog();
            }
        };
        registerReceiver(versionReceiver, versionFilter, Context.RECEIVER_NOT_EXPORTED);

        // The content view must exist before showLoading or initMap look up views and the map
        // fragment.
        setContentView(R.layout.activity_mapa);

        // After recreation during a download, the overlay is shown again instead of running
        // checkData, which would send another download request.
        if (loadingData) {
            showLoading(true, loadingCoords);
        } else {
            checkData();
        }

        initMap();
        // Ads are set up last, after the layout holding mapa_reklama exists.
        setupAds();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Kept so that requestUpdate, showLoading and the receivers can enable or disable items
        // later.
        this.menu = menu;
        getMenuInflater().inflate(R.menu.activity_mapa, menu);

        // Check marks follow the current state, including a showAll value restored from saved
        // state.
        menu.findItem(R.id.mapa_zobrazit_vse).setChecked(showAll);
        menu.findItem(R.id.mapa_satelitni_zobrazeni).setChecked(layerEnabled);

        // Pokud uz se neco cte, deaktivuje stahovani dat
        if (loadingData) {
            menu.findItem(R.id.mapa_aktualizovat).setEnabled(false);
            menu.findItem(R.id.mapa_nahrat).setEnabled(false);
        }

        MenuItem searchItem = menu.findItem(R.id.mapa_vyhledat);
        searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(this);
        // The adapter is created once and filters through queryStations as the user types.
        searchView.setSuggestionsAdapter(new SuggestionsAdapter(this));
        searchView.setOnSuggestionListener(this);
        SearchView.SearchAutoComplete autoComplete = searchView.findViewById(androidx.appcompat.R.id.search_src_text);
        autoComplete.setHint(R.string.app_vyhledat);
        // Threshold 0 lets suggestions appear before any character is typed.
        autoComplete.setThreshold(0);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // Every receiver registered in onCreate or setupAds is unregistered here, and the ad view
        // is destroyed.
        if (startReceiver != null) {
            unregisterReceiver(startReceiver);
        }

        if (updateReceiver != null) {
            unregisterReceiver(updateReceiver);
        }

        if (versionReceiver != null) {
            unregisterReceiver(versionReceiver);
        }

        if (adsReceiver != null) {
            unregisterReceiver(adsReceiver);
        }

        if (adView != null) {
            adView.destroy();
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.mapa_nahrat:
                // Requests current values for the displayed stations and does nothing in the
                // all-stations mode.
                requestUpdate();
                return true;
            case R.id.mapa_aktualizovat:
                // Re-downloads the coordinates. The items are enabled again by showLoading(false,
                // ...) when the finish broadcast arrives.
                menu.findItem(R.id.mapa_aktualizovat).setEnabled(false);
                menu.findItem(R.id.mapa_nahrat).setEnabled(false);
                Intent updateService = new Intent(this, SouradniceUpdateReceiver.class);
                sendBroadcast(updateService);
                return true;
            case R.id.mapa_editovat:
                Intent editAktivita = new Intent(this, EditMapaActivity.class);
                startActivity(editAktivita);
                return true;
            case R.id.mapa_zobrazit_vse:
                // Toggles showAll and reloads the markers. zoomOnLoad is cleared first, so the
                // camera stays where the user left it.
                if (!item.isChecked()) {
                    item.setChecked(true);
                    showAll = true;
                } else {
                    item.setChecked(false);
                    showAll = false;
                }
                zoomOnLoad = false;

                refreshMap();
                return true;
            case R.id.mapa_satelitni_zobrazeni:
                // The layer choice is applied at once and saved to preferences, so the next
                // onCreate reads it back.
                if (!item.isChecked()) {
                    item.setChecked(true);
                    setMapType(true);
                    layerEnabled = true;
                } else {
                    item.setChecked(false);
                    setMapType(false);
                    layerEnabled = false;
                }
                AppPreferences.setSatelliteView(this, layerEnabled);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Pozastavi reklamu...
        if (adView != null) {
            adView.pause();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Obnovi reklamu
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Always stores false, so a recreated activity does not move the camera on its first
        // marker load.
        outState.putBoolean("priblizovat", false);
        outState.putBoolean("zobrazitVse", showAll);
        outState.putBoolean("testAktualizace", checkUpdate);
        outState.putBoolean("nacitaniDat", loadingData);
        outState.putBoolean("nacitaniSouradnice", loadingCoords);
    }

    @Override
    public boolean onSearchRequested() {
        // The search key expands the search view instead of starting the system search.
        searchView.setIconified(false);
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /*************************************************************************************************
     * Zjisti vybrany prvek ve vyhledavaci
     *************************************************************************************************/

    // Ziska pozici vybrane stanice ve vyhledavaci
    @Override
    public boolean onSuggestionClick(int index) {
        if (searchView != null) {
            // The suggestion cursor comes from the adapter's last filter run and is moved to the
            // chosen row to read its id.
            Cursor cursor = searchView.getSuggestionsAdapter().getCursor();
            int stationIdIndex = cursor.getColumnIndex("id_stanice");
            cursor.moveToPosition(index);
            final String idStanice = cursor.getString(stationIdIndex);

            // Only stations in the last load are found, because the lookup uses the markers map.
            final StationClusterItem item = markers.get(idStanice);
            if (item != null) {
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(item.getPosition(), 12.5f);
                map.animateCamera(cameraUpdate, new GoogleMap.CancelableCallback() {
                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onFinish() {
                        // The renderer may not have drawn the single marker the moment the camera
                        // stops, so the info window is opened 100 ms later. If the station is
                        // still inside a cluster, getMarker returns null and nothing is shown.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ClusterRenderer clusterRenderer = (ClusterRenderer) markerManager.getRenderer();
                                Marker  clusterMarker = clusterRenderer.getMarker(item);
                                if (clusterMarker != null) {
                                    clusterMarker.showInfoWindow();
                                }
                            }
                        }, 100);
                    }
                });
            }

            // Clears the query and collapses the search view after a choice.
            if (!searchView.isIconified()) {
                searchView.setQuery("", false);
                searchView.setIconified(true);
            }
        }

        return true;
    }

    @Override
    public boolean onSuggestionSelect(int index) {
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        return false;
    }

    @Override
    public void onBackPressed() {
        // Pokud je vyhledavaci pole rozsirene, zavre jej
        if (!searchView.isIconified()) {
            searchView.setIconified(true);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Draws each single station with the icon chosen in loadMarkers, so the hue from computeAngle
     * shows on the map.
     */
    private static class ClusterRenderer extends DefaultClusterRenderer<StationClusterItem> {

        ClusterRenderer(Context context, GoogleMap map, ClusterManager<StationClusterItem> clusterManager) {
            super(context, map, clusterManager);
        }

        @Override
        protected void onBeforeClusterItemRendered(StationClusterItem item, MarkerOptions markerOptions) {
            markerOptions.icon(item.getIcon());
        }
    }
}
