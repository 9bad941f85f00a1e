/*
 * Shows one station's readings in a swipe-to-refresh list and keeps them current. onCreate reads
 * the station and basin ids from the host activity's intent, runs the first query and registers a
 * receiver that re-queries on each STAVVODY_UPDATED broadcast. onCreateView attaches the adapter
 * and hands swipes to the host activity. reloadData swaps each new cursor into the one adapter and
 * closes the previous cursor; onDestroy closes the last cursor and unregisters the receiver.
 */
package stations;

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

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.stations.StavyVodyContract;
import cz.calvotra.stavyaprutoky.R;
import cz.calvotra.stavyaprutoky.StavVodyFragmentActivity;
import cz.calvotra.stavyaprutoky.logovanichyb.LogovaniChybReceiver;
import cz.calvotra.stavyaprutoky.recyclerview.StavVodyRecyclerAdapter;

/**
 * Tab "Hodnoty" of the station detail: the station's readings, newest first. Reloaded on every
 * STAVVODY_UPDATED broadcast.
 */
public class StationValuesFragment extends Fragment {
	/**
	 * Both keep these defaults until onCreate has read the intent; reloadData runs no query while
	 * stationId is null.
	 */
	private String stationId = null;
	private int basinId = -1;

	private StavVodyRecyclerAdapter adapter;
	private SwipeRefreshLayout refreshLayout;
	private BroadcastReceiver updateReceiver;

	/**
	 * Queries the current station's readings and hands the cursor to the adapter; the swipe
	 * spinner is stopped even when no query ran.
	 */
	private void reloadData() {
		if (getActivity() != null && stationId != null) {
			String[] selectionArgs;
			String selection;
			// A basinId of -1 means the intent carried no basin, so the readings are matched on the
			// station ID alone.
			if (basinId == -1) {
				selectionArgs = new String[] {stationId};
				selection = "stavvody.id_stanice = ?";
			} else {
				// With a basin, the selection also filters on stanice.id_povodi, so a station id
				// used in two basins yields only this basin's rows, e.g. args {stationId, "3"} for
				// basin 3.
				selectionArgs = new String[] {stationId, String.valueOf(basinId)};
				selection = "stavvody.id_stanice = ? AND stanice.id_povodi = ?";
			}
			Cursor c = getActivity().getContentResolver().query(StavyVodyContract.stationLevelsUri, StavyVodyContract.detailColumns,
					selection, selectionArgs, "datum DESC");
			// The first call creates the adapter before any view exists; onCreateView attaches it
			// later.
			if (adapter == null) {
				adapter = new StavVodyRecyclerAdapter(getActivity(), c);
			} else {
				// The old cursor is taken before the swap and closed only after it, so the adapter
				// never holds a closed cursor.
				Cursor old = adapter.getCursor();
				adapter.swapCursor(c);
				if (old != null) old.close();
			}
		}

		if (refreshLayout != null)
			refreshLayout.setRefreshing(false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getActivity() != null) {
			stationId = getActivity().getIntent().getStringExtra("extraIdStanice");
			int basin_id = getActivity().getIntent().getIntExtra("extraIdPovodi", -1);

			// A missing basin is reported to LogovaniChybReceiver but -1 is still kept, so
			// reloadData then matches on the station id alone.
			if (basin_id == -1) {
				Intent intent = new Intent(getActivity(), LogovaniChybReceiver.class);
				intent.putExtra("chyba", "StationValuesFragment.onCreate - extraIdPovodi = " + basin_id);
				getActivity().sendBroadcast(intent);
			}

			basinId = basin_id;
		}

		// The first load runs here, before onCreateView, so the adapter already exists when the
		// RecyclerView is built.
		reloadData();

		IntentFilter filter = new IntentFilter();
		filter.addAction("cz.calvotra.stavyaprutoky.action.STAVVODY_UPDATED");
		updateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				reloadData();
			}
		};

		// RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out; this app's own
		// STAVVODY_UPDATED still arrives.
		getActivity().registerReceiver(updateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_stanice_hodnoty, container, false);
		RecyclerView recyclerView = rootView.findViewById(R.id.hodnoty_recyclerview);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		// The adapter stays null when no station id was given, which leaves the list empty.
		if (adapter != null)
			recyclerView.setAdapter(adapter);

		refreshLayout = rootView.findViewById(R.id.swipe_container);
		// The host activity downloads the station's new readings.
		refreshLayout.setOnRefreshListener((StavVodyFragmentActivity) getActivity());
		refreshLayout.setColorSchemeColors(Color.argb(0xff,0,127,0),
				Color.RED, Color.argb(0xff,12,164,245), Color.argb(0xff,239,215,11));

		return rootView;
	}

	@Override
	public void onDestroy() {
		// Only the cursor the adapter still holds is closed here; earlier ones were closed as they
		// were swapped out.
		if (adapter != null && adapter.getCursor() != null)
			adapter.getCursor().close();

		// Unregistering on the activity pairs with the registration made on it in onCreate.
		if (updateReceiver != null && getActivity() != null) {
			getActivity().unregisterReceiver(updateReceiver);
		}

		super.onDestroy();
	}
}
