/*
 * Shows the threshold water levels and flows of one gauging station, its dry-weather values,
 * averages, navigability and the time of its last update. onCreate takes the station id and basin
 * id from the host activity's intent and calls loadStationData, which queries one station row
 * through the content resolver and turns each numeric column into a display string, or null when
 * it is 0. bindViews then copies those string fields into the layout, writing "---" or hiding a
 * card where a value is null. A receiver registered in onCreate repeats the load and bind on each
 * update broadcast until onDestroy unregisters it.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cz.calvotra.stavyaprutoky.R;
import cz.calvotra.stavyaprutoky.StavVodyFragmentActivity;
import cz.calvotra.stavyaprutoky.logovanichyb.LogovaniChybReceiver;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StationInfoFragment extends Fragment {
	/**
	 * A null stationId means nothing is loaded. A basinId of -1 means the query filters by station
	 * only.
	 */
	private String stationId = null;
	private int basinId = -1;

	/**
	 * Stays null until onCreateView runs, so bindViews and the receiver can run before the view
	 * exists.
	 */
	private SwipeRefreshLayout refreshLayout;
	private BroadcastReceiver updateReceiver;

	/** Detail stanice */
	private String firstLevel; // prvniStupen;
	private String secondLevel; // druhyStupen;
	private String thirdLevel; // tretiStupen;
	private String thirdLevelEx; // tretiStupenEx;
	private String dryLevel; // sucheStavVody;
	private String navigability; // sjizdnost;

	/**
	 * Flow thresholds use up to three decimals. Like the level fields above, each is null when its
	 * column holds 0, and bindViews treats null as "not available".
	 */
	private String dryFlow; // sucheProtokVody;
	private String firstFlow; // prutokPrvniStupen;
	private String secondFlow; // prutokDruhyStupen;
	private String thirdFlow; // prutokTretiStupen;
	private String thirdFlowEx; // prutokTretiStupenEx;

	/**
	 * Null when 0, like the thresholds. updatedAt instead stays null only while no row has been
	 * loaded.
	 */
	private String averageLevel;
	private String averageFlow;
	private String updatedAt;


	/** Provede načtení údajů o stanici */
	private void loadStationData() {
		// Builds the filter, then copies the single matching row into the fields, which bindViews
		// later reads.
		String[] selectionArgs;
		String selection;

		// pokud existuje aktivita a je známo ID stanice, načti údaje z databáze
		if (getActivity() != null && stationId != null) {
			// -1 is the default when the intent lacks a basin extra. For example, station "A1"
			// with basin 3 gives two arguments and the AND clause.
			if (basinId == -1) {
				selectionArgs = new String[] {stationId};
				selection = "ID_STANICE = ?";
			} else {
				selectionArgs = new String[] {stationId, String.valueOf(basinId)};
				selection = "ID_STANICE = ? AND ID_POVODI = ?";
			}

			// The _id DESC order has no effect on the result, because a row is used only when
			// exactly one matches.
			Cursor c = getActivity().getContentResolver().query(StationContract.STATIONS_URI, StationContract.STATION_COLUMNS,
					selection, selectionArgs, "_id DESC");
			if (c != null) {
				// With zero or several matches, the fields keep the values from the previous load
				// and are not cleared.
				if (c.getCount() == 1) {
					c.moveToFirst();

					// STATION_COLUMNS must contain each of these names, because the indexes go
					// straight to the getters.
					int prvniStupenI = c.getColumnIndex("prvni_stupen");
					int druhyStupenI = c.getColumnIndex("druhy_stupen");
					int treti_stupenI = c.getColumnIndex("treti_stupen");
					int treti_ex_stupenI = c.getColumnIndex("treti_stupen_ex");
					int protok_suchaI = c.getColumnIndex("sucho_prutok");
					int suchaI = c.getColumnIndex("sucho");
					int protok_prvniI = c.getColumnIndex("prvni_stupen_prutok");
					int protok_druhyI = c.getColumnIndex("druhy_stupen_prutok");
					int protok_tretiI = c.getColumnIndex("treti_stupen_prutok");
					int protok_tretiEx = c.getColumnIndex("treti_stupen_ex_prutok");
					int datumI = c.getColumnIndex("aktualizace");
					int prumer_stavI = c.getColumnIndex("prumer_stav");
					int prumer_protok = c.getColumnIndex("prumer_prutok");
					int sjizdnost = c.getColumnIndex("sjizdnost");

					int prvniStupen = c.getInt(prvniStupenI);
					int druhyStupen = c.getInt(druhyStupenI);
					int tretiStupen = c.getInt(treti_stupenI);
					int tretiStupenEx = c.getInt(treti_ex_stupenI);
					double sucheProtokVody = c.getDouble(protok_suchaI);
					double sucheStavVody = c.getDouble(suchaI);
					double prutokPrvniStupen = c.getDouble(protok_prvniI);
					double prutokDruhyStupen = c.getDouble(protok_druhyI);
					double prutokTretiStupen = c.getDouble(protok_tretiI);
					double prutokTretiStupenEx = c.getDouble(protok_tretiEx);
					// Read as milliseconds since the epoch, since that is what the Date
					// constructor below expects.
					long datumUnixTimestamp = c.getLong(datumI);
					double prumerStavVody = c.getDouble(prumer_stavI);
					double prumerProtok = c.getDouble(prumer_protok);
					double sjizdnostCislo = c.getDouble(sjizdnost);

					// At most three decimals and no trailing zeros: 12.50 gives "12.5", and
					// 0.12345 gives "0.123". The separator follows the default locale.
					NumberFormat nf = new DecimalFormat("#.###");

					// Level thresholds are whole numbers shown without decimals. A 0 stands for
					// "not set" and becomes null.
					firstLevel = prvniStupen != 0 ? String.valueOf(prvniStupen) : null;
					secondLevel = druhyStupen != 0 ? String.valueOf(druhyStupen) : null;
					thirdLevel = tretiStupen != 0 ? String.valueOf(tretiStupen) : null;
					thirdLevelEx = tretiStupenEx != 0 ? String.valueOf(tretiStupenEx) : null;
					dryFlow = sucheProtokVody != 0 ? nf.format(sucheProtokVody) : null;
					dryLevel = sucheStavVody != 0 ? nf.format(sucheStavVody) : null;
					firstFlow = prutokPrvniStupen != 0 ? nf.format(prutokPrvniStupen) : null;
					secondFlow = prutokDruhyStupen != 0 ? nf.format(prutokDruhyStupen) : null;
					thirdFlow = prutokTretiStupen != 0 ? nf.format(prutokTretiStupen) : null;
					thirdFlowEx = prutokTretiStupenEx != 0 ? nf.format(prutokTretiStupenEx) : null;
					averageLevel = prumerStavVody != 0 ? nf.format(prumerStavVody) : null;
					averageFlow = prumerProtok != 0 ? nf.format(prumerProtok) : null;
					navigability = sjizdnostCislo != 0 ? nf.format(sjizdnostCislo) : null;

					Date datum = new Date(datumUnixTimestamp);
					// Locale.US fixes the digits. The pattern is applied in the device's default
					// time zone.
					SimpleDateFormat loctimedate = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US);
					updatedAt = loctimedate.format(datum);
				}
				// Closed whether or not a row was used.
				c.close();
			}
		}
	}

	/** Provede "nabindování" informací do tabulky */
	private void bindViews(View rootView) {
		// Stupně
		TextView tv = rootView.findViewById(R.id.tv_h1_hodnota);
		// The four level rows always stay visible and show "---" when empty. The flow, dry,
		// average and navigability rows are hidden instead.
		if (firstLevel == null)
		{
			tv.setText("---");
		}
		else
		{
			tv.setText(String.format("%s cm", firstLevel));
		}

		tv = rootView.findViewById(R.id.tv_h2_hodnota);
		if (secondLevel == null)
			tv.setText("---");
		else
		{
			tv.setText(String.format("%s cm", secondLevel));
		}

		tv = rootView.findViewById(R.id.tv_h3_hodnota);
		if (thirdLevel == null)
			tv.setText("---");
		else
		{
			tv.setText(String.format("%s cm", thirdLevel));
		}

		tv = rootView.findViewById(R.id.tv_h3_ex_hodnota);
		if (thirdLevelEx == null)
			tv.setText("---");
		else
		{
			tv.setText(String.format("%s cm", thirdLevelEx));

			// When both extended values exist, the bottom margin of the extended level card is set
			// to 0 and its other margins are kept.
			if (thirdFlowEx != null) {
				CardView cv = rootView.findViewById(R.id.cv_h3_ex);
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) cv.getLayoutParams();
				layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin,
						layoutParams.rightMargin, 0);	// Layout Margin
				cv.setLayoutParams(layoutParams);
			}
		}

		// Suchá stavMeritka vody a suchý průtok
		CardView cv = rootView.findViewById(R.id.cv_h2);
		// cv starts as cv_h2. It supplies margins to the dry and first-flow cards, and its own
		// visibility follows secondFlow further down.
		CardView cv2 = rootView.findViewById(R.id.cv_h_sucho_stav);
		if (dryLevel == null)
			cv2.setVisibility(View.GONE);
		else
		{
			// When a dry flow follows, the dry level card takes cv_h2's bottom margin.
			if (dryFlow != null) {
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) cv2.getLayoutParams();	// Margin
				layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin,
						layoutParams.rightMargin, ((LinearLayout.LayoutParams) cv.getLayoutParams()).bottomMargin);
				cv2.setLayoutParams(layoutParams);
			}
			cv2.setVisibility(View.VISIBLE);
			tv = rootView.findViewById(R.id.tv_h_sucho_stav_hodnota);
			tv.setText(String.format("%s cm", dryLevel));
		}

		cv2 = rootView.findViewById(R.id.cv_h_sucho_prutok);
		if (dryFlow == null)
			cv2.setVisibility(View.GONE);
		else
		{
			cv2.setVisibility(View.VISIBLE);
			tv = rootView.findViewById(R.id.tv_h_sucho_prutok_hodnota);
			tv.setText(dryFlow);
		}

		// A flow without its level hides the cv_h1 level card. Otherwise the flow card takes
		// cv_h2's top margin.
		CardView cv3 = rootView.findViewById(R.id.cv_h1_prutok);
		if (firstFlow == null)
			cv3.setVisibility(View.GONE);
		else
		{
			if (firstLevel == null)
			{
				CardView cv4 = rootView.findViewById(R.id.cv_h1);
				cv4.setVisibility(View.GONE);
			}
			else
			{
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) cv3.getLayoutParams();	// Margin
				layoutParams.setMargins(layoutParams.leftMargin, ((LinearLayout.LayoutParams) cv.getLayoutParams()).topMargin,
						layoutParams.rightMargin, layoutParams.bottomMargin);
				cv3.setLayoutParams(layoutParams);
			}
			cv3.setVisibility(View.VISIBLE);
			tv = rootView.findViewById(R.id.tv_h_prutok1_hodnota);
			tv.setText(firstFlow);
		}
		// secondFlow controls cv_h2 itself, while a missing secondLevel hides the separate
		// cv_h2_stav card.
		if (secondFlow == null)
			cv.setVisibility(View.GONE);
		else
		{
			if (secondLevel == null)
			{
				CardView cv4 = rootView.findViewById(R.id.cv_h2_stav);
				cv4.setVisibility(View.GONE);
			}

			cv.setVisibility(View.VISIBLE);
			tv = rootView.findViewById(R.id.tv_h_prutok2_hodnota);
			tv.setText(secondFlow);
		}

		// cv is reused here. From this point it no longer refers to cv_h2.
		cv = rootView.findViewById(R.id.cv_h3_prutok);
		if (thirdFlow == null)
			cv.setVisibility(View.GONE);
		else
		{
			if (thirdLevel == null)
			{
				CardView cv4 = rootView.findViewById(R.id.cv_h3);
				cv4.setVisibility(View.GONE);
			}

			cv.setVisibility(View.VISIBLE);
			tv = rootView.findViewById(R.id.tv_h_prutok3_hodnota);
			tv.setText(thirdFlow);
		}

		cv = rootView.findViewById(R.id.cv_h3_ex_prutok);
		if (thirdFlowEx == null)
			cv.setVisibility(View.GONE);
		else
		{
			if (thirdLevelEx == null)
			{
				CardView cv4 = rootView.findViewById(R.id.cv_h3_ex);
				cv4.setVisibility(View.GONE);
			}

			cv.setVisibility(View.VISIBLE);
			tv = rootView.findViewById(R.id.tv_h_prutok3_ex_hodnota);
			tv.setText(thirdFlowEx);
		}

		// Datum aktualizace
		tv = rootView.findViewById(R.id.tv_datum);
		tv.setText(updatedAt);

		cv = rootView.findViewById(R.id.cv_prumerny_stav);
		if (averageLevel == null)
			cv.setVisibility(View.GONE);
		else {
			// When an average flow card follows, the bottom margin of the average level card is
			// set to 0.
			if (averageFlow != null) {
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) cv.getLayoutParams();
				layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin,
						layoutParams.rightMargin, 0);
				cv.setLayoutParams(layoutParams);
			}

			cv.setVisibility(View.VISIBLE);
			tv = rootView.findViewById(R.id.tv_h_prutok1_hodnota);
			tv.setText(firstFlow);

			cv.setVisibility(View.VISIBLE);
			tv = rootView.findViewById(R.id.tv_prumerny_stav_hodnota);
			tv.setText(String.format("%s cm", averageLevel));
		}

		cv = rootView.findViewById(R.id.cv_prumerny_prutok);
		if (averageFlow == null)
			cv.setVisibility(View.GONE);
		else {
			cv.setVisibility(View.VISIBLE);
			tv = rootView.findViewById(R.id.tv_prumerny_prutok_hodnota);
			tv.setText(averageFlow);
		}

		cv = rootView.findViewById(R.id.cv_sjizdnost);
		if (navigability == null)
			cv.setVisibility(View.GONE);
		else {
			cv.setVisibility(View.VISIBLE);
			tv = rootView.findViewById(R.id.tv_sjizdnost_hodnota);
			tv.setText(String.format("%s cm", navigability));
		}

		// Stops the swipe indicator after each bind, including a bind triggered by the update
		// broadcast after a pull-to-refresh.
		if (refreshLayout != null)
			refreshLayout.setRefreshing(false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A missing basin extra yields -1. This is reported to LogovaniChybReceiver, and loading
		// then goes ahead with the station-only filter.
		if (getActivity() != null) {
			stationId = getActivity().getIntent().getStringExtra("extraIdStanice");
			int basin_id = getActivity().getIntent().getIntExtra("extraIdPovodi", -1);

			if (basin_id == -1) {
				// Diagnostika
				Intent intent = new Intent(getActivity(), LogovaniChybReceiver.class);
				intent.putExtra("chyba", "StaniceInformaceFragmentTab.onCreate - extraIdPovodi = " + basin_id);
				getActivity().sendBroadcast(intent);
			}

			basinId = basin_id;
		}

		// Načtu si z databáze data detailu stanice.
		loadStationData();

		// Nastavení filtru na hodnoty
		IntentFilter filter = new IntentFilter();
		filter.addAction("cz.calvotra.stavyaprutoky.action.STAVVODY_UPDATED");	// Nastavení filtru
		// Reloads the fields and rebinds them only while a view exists. Otherwise onCreateView
		// binds the fresh values later.
		updateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				loadStationData();
				// Prebind views
				View rootView = getView();
				if (rootView != null)
					bindViews(rootView);
			}
		};

		// RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching this receiver. The
		// receiver lives on the activity, so it outlasts any recreation of the view.
		getActivity().registerReceiver(updateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view.
		View rootView = inflater.inflate(R.layout.fragment_stanice_informace, container, false);

		// Setup refresh listener
		refreshLayout = rootView.findViewById(R.id.swipe_container);
		// The host activity must be a StavVodyFragmentActivity, because the cast would fail
		// otherwise. The activity handles the refresh, and this fragment stops the spinner in
		// bindViews.
		refreshLayout.setOnRefreshListener((StavVodyFragmentActivity)getActivity());

		// Configure the refreshing colors
		refreshLayout.setColorSchemeColors(Color.argb(0xff,0,127,0),
				Color.RED, Color.argb(0xff,12,164,245), Color.argb(0xff,239,215,11));

		// Nabindování zobrazení
		bindViews(rootView);

		// The view is already bound from the fields that onCreate loaded.
		return rootView;
	}

	@Override
	public void onDestroy() {
		// Pairs with the registration in onCreate, not with the view's lifetime.
		if (updateReceiver != null && getActivity() != null) {
			getActivity().unregisterReceiver(updateReceiver);
		}

		super.onDestroy();
	}
}
