/*
 * Runs the launcher screen. onCreate loads the basins from ItemRepository, fills the basin
 * spinner, restores the last basin from the zvolenePovodi preference, registers a receiver for the
 * station broadcasts and shows the saved or configured screen. Choosing a basin reloads its
 * stations from StationContract.STATIONS_URI. When none are stored yet, it broadcasts to
 * StaniceUpdateReceiver and sets listRequested, so the STANICE_UPDATED that follows reloads the
 * cursor and then calls onRefresh for the levels. The single adapter holds the current cursor, and
 * each reload closes the previous one.
 */
package cz.calvotra.stavyaprutoky;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.servers.ItemRepository;
import app.stations.StationContract;
import app.stations.StationListFragment;
import cz.calvotra.stavyaprutoky.activity.ExportImportActivity;
import cz.calvotra.stavyaprutoky.activity.NastaveniActivity;
import cz.calvotra.stavyaprutoky.activity.OProgramuActivity;
import cz.calvotra.stavyaprutoky.recyclerview.StaniceRecyclerAdapter;
import model.Station;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher. It shows either the stations of the chosen basin (screen 0) or the watched stations
 * (screen 1, StationListFragment); the first one comes from the start_okno setting and the menu
 * switches between them.
 */
public class StaniceActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * 0 or 1 as in showScreen; onSaveInstanceState saves it so a recreated activity keeps the same
     * screen.
     */
    private int screen;
    private List<Station> basins = new ArrayList<>();
    /**
     * -1 until selectBasin runs; onRefresh sends whatever value it holds.
     */
    private int basinId = -1;
    /**
     * Created on the first reloadStations and reused afterwards; its cursor is closed on each
     * reload and in onDestroy.
     */
    private StaniceRecyclerAdapter adapter = null;
    private SwipeRefreshLayout swipeStanice;
    private BroadcastReceiver receiver;
    /** Set while a basin's station list is being loaded; its levels are fetched once it is there. */
    private boolean listRequested = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stanice);

        // Version sync of the station, group and map lists
        sendBroadcast(new Intent(this, AktualizaceVerziReceiver.class));

        basins = new ItemRepository(this).loadAll();
        List<String> names = new ArrayList<>();
        int selected = 0;
        // The stored basin id is mapped to its spinner position; an id no longer in the list
        // leaves position 0.
        int stored = PreferenceManager.getDefaultSharedPreferences(this).getInt("zvolenePovodi", -1);
        for (Station basin : basins) {
            if (basin.getId() == stored) {
                // names.size() before the add is the index this basin is about to get, e.g. the
                // third basin matches when the size is 2.
                selected = names.size();
            }
            names.add(basin.getName());
        }
        Spinner spinner = findViewById(R.id.spinnerPovodi);
        ArrayAdapter<String> basinAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names);
        basinAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(basinAdapter);
        // animate=false, and this is set before the listener is attached.
        spinner.setSelection(selected, false);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Skips the callback for the basin already loaded, so the spinner's first callback
                // after the initial selection does not reload or send a second request.
                if (basins.get(position).getId() != basinId) {
                    selectBasin(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        RecyclerView list = findViewById(R.id.listStanice);
        list.setLayoutManager(new LinearLayoutManager(this));
        swipeStanice = findViewById(R.id.swipeStanice);
        swipeStanice.setOnRefreshListener(this);

        // StaniceUpdateReceiver sends STANICE_START and STANICE_UPDATED;
        // ACTION_ZMENA_UVODNI_OBRAZOVKY closes this activity.
        IntentFilter filter = new IntentFilter();
        filter.addAction("cz.calvotra.stavyaprutoky.action.STANICE_START");
        filter.addAction("cz.calvotra.stavyaprutoky.action.STANICE_UPDATED");
        filter.addAction("cz.calvotra.stavyaprutoky.action.ACTION_ZMENA_UVODNI_OBRAZOVKY");
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("cz.calvotra.stavyaprutoky.action.ACTION_ZMENA_UVODNI_OBRAZOVKY".equals(intent.getAction())) {
                    finish();
                } else if ("cz.calvotra.stavyaprutoky.action.STANICE_START".equals(intent.getAction())) {
                    swipeStanice.setRefreshing(true);
                } else {
                    // Every STANICE_UPDATED stops the refresh indicator, whether it carries an
                    // error or not.
                    swipeStanice.setRefreshing(false);
                    if (intent.getIntExtra("chybaPripojeni", 0) == 1) {
                        Toast.makeText(context, R.string.toast_connection_error, Toast.LENGTH_SHORT).show();
                    }
                    // reloadStations runs on every update, even after an error, because it is the
                    // first operand. The level fetch follows only for a list this activity asked
                    // for, which now has rows, with no connection error. Clearing listRequested
                    // first stops later updates from fetching again.
                    if (reloadStations() > 0 && listRequested && intent.getIntExtra("chybaPripojeni", 0) == 0) {
                        listRequested = false;
                        onRefresh();
                    }
                }
            }
        };
        // RECEIVER_NOT_EXPORTED admits only this app's broadcasts, which is why the receivers call
        // setPackage on theirs.
        registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);

        // With no basins nothing is loaded and adapter stays null until a later reload.
        if (!basins.isEmpty()) {
            selectBasin(selected);
        }
        // A recreated activity keeps its screen; a fresh start takes
        // AppPreferences.getStartWindow.
        showScreen(savedInstanceState != null ? savedInstanceState.getInt("screen")
                : AppPreferences.getStartWindow(this));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("screen", screen);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        // The adapter is null when no basin was ever loaded, so only an existing cursor is closed.
        if (adapter != null) {
            adapter.getCursor().close();
        }
        super.onDestroy();
    }

    /** Stores the basin as zvolenePovodi and lists its stations; an empty basin asks for its list. */
    private void selectBasin(int position) {
        basinId = basins.get(position).getId();
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("zvolenePovodi", basinId).apply();
        // Zero rows means the basin's list is not stored yet: listRequested makes the next
        // STANICE_UPDATED go on to fetch the levels.
        if (reloadStations() == 0) {
            listRequested = true;
            Intent update = new Intent(this, StaniceUpdateReceiver.class);
            update.putExtra("idPovodi", basinId);
            sendBroadcast(update);
        }
    }

    /** Lists the stations of the chosen basin and returns how many there are. */
    private int reloadStations() {
        // The old cursor is closed before the new query runs, and swapCursor or the new adapter
        // then takes the new one.
        if (adapter != null) {
            adapter.getCursor().close();
        }
        Cursor cursor = getContentResolver().query(StationContract.STATIONS_URI, StationContract.STATION_COLUMNS,
                "id_povodi = ?", new String[]{String.valueOf(basinId)}, "nazev ASC");
        if (adapter == null) {
            adapter = new StaniceRecyclerAdapter(this, cursor);
            RecyclerView list = findViewById(R.id.listStanice);
            list.setAdapter(adapter);
        } else {
            adapter.swapCursor(cursor);
        }
        // The count drives the empty-list view and is the value selectBasin and the receiver test
        // against zero.
        int count = cursor.getCount();
        findViewById(R.id.stanice_prazdne).setVisibility(count == 0 ? View.VISIBLE : View.GONE);
        return count;
    }

    /** Refreshes the levels of the chosen basin's stations. */
    @Override
    public void onRefresh() {
        // Only a STANICE_UPDATED broadcast clears the refresh indicator that a swipe or the menu
        // turns on.
        Intent update = new Intent(this, StaniceStavyUpdateReceiver.class);
        update.putExtra("idPovodi", basinId);
        sendBroadcast(update);
    }

    /** Screen 0 = the chosen basin's stations, 1 = the watched stations. */
    private void showScreen(int newScreen) {
        screen = newScreen;
        // Any value other than 1 shows the basin list.
        findViewById(R.id.stanice_povodi).setVisibility(screen == 1 ? View.GONE : View.VISIBLE);
        findViewById(R.id.sledovane_container).setVisibility(screen == 1 ? View.VISIBLE : View.GONE);
        Fragment watched = getSupportFragmentManager().findFragmentById(R.id.sledovane_container);
        // Adds the fragment only when it is missing, so a fragment the manager restored after
        // recreation is not added twice; leaving screen 1 removes it.
        if (screen == 1 && watched == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.sledovane_container, new StationListFragment()).commit();
        } else if (screen != 1 && watched != null) {
            getSupportFragmentManager().beginTransaction().remove(watched).commit();
        }
        // Rebuilds the menu so that onPrepareOptionsMenu shows the items for the new screen.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_stanice, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The items StationListFragment handles are shown only with the watched screen.
        boolean watched = screen == 1;
        menu.findItem(R.id.zobrazitPovodi).setVisible(watched);
        menu.findItem(R.id.zobrazitSledovane).setVisible(!watched);
        menu.findItem(R.id.showMap).setVisible(watched);
        menu.findItem(R.id.editOrderStations).setVisible(watched);
        menu.findItem(R.id.exportData).setVisible(watched);
        menu.findItem(R.id.importData).setVisible(watched);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.zobrazitPovodi:
                showScreen(0);
                return true;
            case R.id.zobrazitSledovane:
                showScreen(1);
                return true;
            case R.id.refreshData:
                // On the watched screen StationListFragment refreshes its own list.
                if (screen == 1) {
                    // break reaches super.onOptionsItemSelected, so the item is not consumed here
                    // and passes on to StationListFragment.
                    break;
                }
                swipeStanice.setRefreshing(true);
                onRefresh();
                return true;
            case R.id.nastaveni:
                startActivity(new Intent(this, NastaveniActivity.class));
                return true;
            case R.id.zalohovani:
                startActivity(new Intent(this, ExportImportActivity.class));
                return true;
            case R.id.smazatData:
                startActivity(new Intent(this, SmazatActivity.class));
                return true;
            case R.id.action_about:
                startActivity(new Intent(this, OProgramuActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Layout dialog_stavy: shows the value and description of the checked kind, level or flow. */
    public void onRadioButtonClicked(View view) {
        // The button's grandparent must be the LinearLayout that holds the four fields.
        LinearLayout parent = (LinearLayout) view.getParent().getParent();
        EditText stavyHodnota = parent.findViewById(R.id.stavyHodnota);
        EditText stavyPopis = parent.findViewById(R.id.stavyPopis);
        EditText prutokyHodnota = parent.findViewById(R.id.prutokyHodnota);
        EditText prutokyPopis = parent.findViewById(R.id.prutokyPopis);

        // Each flag needs both the button id and its checked state. A click on neither button
        // hides all four fields and focuses prutokyHodnota.
        boolean level = view.getId() == R.id.stavyButton && ((RadioButton) view).isChecked();
        boolean flow = view.getId() == R.id.prutokyButton && ((RadioButton) view).isChecked();
        stavyHodnota.setVisibility(level ? View.VISIBLE : View.GONE);
        stavyPopis.setVisibility(level ? View.VISIBLE : View.GONE);
        prutokyHodnota.setVisibility(flow ? View.VISIBLE : View.GONE);
        prutokyPopis.setVisibility(flow ? View.VISIBLE : View.GONE);
        (level ? stavyHodnota : prutokyHodnota).requestFocus();
    }
}
