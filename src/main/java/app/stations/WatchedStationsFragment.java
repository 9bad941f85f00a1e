/*
 * Shows the watch entries of one station in two lists, split by the data_sledovani column into 0
 * and 1. onCreate reads the station and basin ids from the activity's intent, and reloadData
 * resolves the station's _id before querying the watch rows twice. Each query either creates a
 * ValueCursorAdapter on the first pass or is swapped into the existing one on later passes. A
 * receiver repeats reloadData on either update broadcast, and onDestroy closes the adapters'
 * cursors and unregisters it.
 */
package app.stations;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cz.calvotra.stavyaprutoky.DataContract;
import cz.calvotra.stavyaprutoky.R;
import cz.calvotra.stavyaprutoky.StavVodyFragmentActivity;
import cz.calvotra.stavyaprutoky.logovanichyb.LogovaniChybReceiver;
import cz.calvotra.stavyaprutoky.recyclerview.ContextMenuRecyclerView;
import cz.calvotra.stavyaprutoky.recyclerview.ValueCursorAdapter;

public class WatchedStationsFragment extends Fragment {
	private String stationId = null;
	private int basinId = -1;

	/**
	 * levelAdapter holds the rows with data_sledovani 0 for the "dnes" list. flowAdapter holds the
	 * rows with 1 for the "zitra" list.
	 */
	private ValueCursorAdapter levelAdapter;
	private ValueCursorAdapter flowAdapter;
	private SwipeRefreshLayout refreshLayout;
	private BroadcastReceiver updateReceiver;


	private void reloadData() {
		String[] selectionArgs;
		String selection;

		// The cursors the adapters currently hold are closed before new ones are queried.
		if (levelAdapter != null)
			levelAdapter.getCursor().close();
		if (flowAdapter != null)
			flowAdapter.getCursor().close();

		// pokud existuje aktivita a je známo ID stanice, načti údaje z databáze
		if (getActivity() != null && stationId != null) {
			if (basinId == -1) {
				selectionArgs = new String[] {stationId};
				selection = "ID_STANICE = ?";
			} else {
				selectionArgs = new String[] {stationId, String.valueOf(basinId)};
				selection = "ID_STANICE = ? AND ID_POVODI = ?";
			}

			Cursor s = getActivity().getContentResolver().query(DataContract.STATIONS_URI, DataContract.STATION_ID_PROJECTION,
					selection, selectionArgs, null);
			// Stays 0 unless exactly one station matches, so the watch queries then filter on "0".
			int stanice_id = 0;
			if (s != null) {
				if (s.getCount() == 1) {
					s.moveToFirst();

					// The watch table is keyed by this numeric _id, not by the text station id.
					stanice_id = s.getInt(s.getColumnIndex("_id"));
				}
				s.close();
			}

			Cursor c = getActivity().getContentResolver().query(DataContract.WATCH_DATA_URI, DataContract.WATCH_DATA_PROJECTION,
					"id_sledovani = ? and data_sledovani = 0 ",
					new String[]{String.valueOf(stanice_id)}, null);
			// The first pass creates the adapters. Later passes hand the new cursor to the same
			// adapter, so the RecyclerView keeps its adapter.
			if (levelAdapter == null) {
				levelAdapter = new ValueCursorAdapter(getActivity(), c);
			} else {
				levelAdapter.swapCursor(c);
			}

			c = getActivity().getContentResolver().query(DataContract.WATCH_DATA_URI, DataContract.WATCH_DATA_PROJECTION,
					"id_sledovani = ? and data_sledovani = 1 ",
					new String[]{String.valueOf(stanice_id)}, null);
			if (flowAdapter == null) {
				flowAdapter = new ValueCursorAdapter(getActivity(), c);
			} else {
				flowAdapter.swapCursor(c);
			}
		}

		// Stops the spinner after a reload triggered by a refresh broadcast.
		if (refreshLayout != null)
			refreshLayout.setRefreshing(false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getActivity() != null) {
			// Získám si z intentu ID stanice a ID povodí
			stationId = getActivity().getIntent().getStringExtra("extraIdStanice");
			int basin_id = getActivity().getIntent().getIntExtra("extraIdPovodi", -1);

			// A missing basin extra is reported, and the station lookup then filters by station id
			// only.
			if (basin_id == -1) {
				// Diagnostika
				Intent intent = new Intent(getActivity(), LogovaniChybReceiver.class);
				intent.putExtra("chyba", "StaniceInformaceFragmentTab.onCreate - extraIdPovodi = " + basin_id);
				getActivity().sendBroadcast(intent);
			}

			basinId = basin_id;
		}

		// Načtu si z databáze data sledování stanice.
		reloadData();

		// Nastavení filtru na hodnoty
		IntentFilter filter = new IntentFilter();
		filter.addAction("cz.calvotra.stavyaprutoky.action.STAVVODY_UPDATED");	// Nastavení filtru
		// Watch changes trigger a reload too. No rebind is needed because the adapters are reused.
		filter.addAction("cz.calvotra.stavyaprutoky.action.SLEDOVANI_UPDATED");	// Nastavení filtru
		updateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				reloadData();
			}
		};

		getActivity().registerReceiver(updateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_stanice_sledovane, container, false);
		ContextMenuRecyclerView dnesRecyclerView = (ContextMenuRecyclerView) rootView.findViewById(R.id.sledovani_dnes_recyclerview);
		ContextMenuRecyclerView zitraRecyclerView = (ContextMenuRecyclerView) rootView.findViewById(R.id.sledovani_zitra_recyclerview);

		dnesRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		zitraRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

		// A list gets an adapter only if reloadData built one before this view was created.
		if (levelAdapter != null)
			dnesRecyclerView.setAdapter(levelAdapter);
		if (flowAdapter != null)
			zitraRecyclerView.setAdapter(flowAdapter);

		// Inicializace kontextového menu pro oba RecyclerView zvlášť
		registerForContextMenu(dnesRecyclerView);
		// Each list has its own context menu registration.
		registerForContextMenu(zitraRecyclerView);

		// Setup refresh listener
		refreshLayout = rootView.findViewById(R.id.swipe_container);
		// The host activity must be a StavVodyFragmentActivity to receive refresh requests.
		refreshLayout.setOnRefreshListener((StavVodyFragmentActivity)getActivity());

		// Configure the refreshing colors
		refreshLayout.setColorSchemeColors(Color.argb(0xff,0,127,0),
				Color.RED, Color.argb(0xff,12,164,245), Color.argb(0xff,239,215,11));

		return rootView;
	}

	@Override
	public void onDestroy() {
		// Closes the last cursors, which reloadData would otherwise close on its next pass.
		if (levelAdapter != null)
			levelAdapter.getCursor().close();
		if (flowAdapter != null)
			flowAdapter.getCursor().close();

		if (updateReceiver != null && getActivity() != null) {
			getActivity().unregisterReceiver(updateReceiver);
		}

		super.onDestroy();
	}
}
