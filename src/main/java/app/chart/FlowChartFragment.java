/*
 * Builds a flow chart for one gauging station from content-provider rows and keeps it current.
 * reloadCursor selects the station's readings within a configurable number of days before its
 * latest reading, optionally limited to one basin. grafNaplnit walks that cursor to build the flow
 * curve and track the minimum and maximum. It then layers threshold bands, a drought band and
 * watched and average flow lines on a line chart, and colours two summary boxes by threshold.
 * onCreate loads the first cursor and registers a receiver that reloads and redraws on update
 * broadcasts, onCreateView draws from the cursor, and onDestroy unregisters the receiver and
 * closes the cursor.
 */
package app.chart;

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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import app.stations.StavyVodyContract;
import cz.calvotra.stavyaprutoky.AppPreferences;
import cz.calvotra.stavyaprutoky.DataContract;
import cz.calvotra.stavyaprutoky.R;
import cz.calvotra.stavyaprutoky.StavVodyFragmentActivity;
import cz.calvotra.stavyaprutoky.logovanichyb.LogovaniChybReceiver;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Reads its station and basin from the host activity's intent, and for pull-to-refresh hands the
 * gesture to that activity.
 */
public class FlowChartFragment extends Fragment {

private BroadcastReceiver updateReceiver;
private String stationId;
/**
 * -1 means no basin filter; reloadCursor picks its query by this value.
 */
private int basinId;
/**
 * Owned by this fragment: replaced and closed by reloadCursor, closed in onDestroy, and read by
 * grafNaplnit, which needs a reload to have run first.
 */
private Cursor cursor = null;
/**
 * Null until onCreateView runs, which is why grafNaplnit checks it before stopping the spinner.
 */
private SwipeRefreshLayout refreshLayout;

/**
 * The window ends at the station's newest stored reading, not at the current time, so a station
 * whose data stopped arriving still shows its last days.
 */
private void reloadCursor() {
  if (cursor != null) cursor.close();
  // Days become milliseconds in long arithmetic. For example, 7 days gives 7 × 86,400,000 =
  // 604,800,000 ms.
  long grafMsek = (long) AppPreferences.getGraphDays(getActivity()) * 24L * 60L * 60L * 1000L;
  String selection;
  String[] selectionArgs;
  if (basinId == -1) {
// bez filtru povodi
selection = "stavvody.id_stanice = ? AND stavvody.datum >= ( (SELECT MAX(stavvody.datum) FROM stavvody WHERE stavvody.id_stanice = ?) - ?)";
// Argument order matches the placeholders: the station for the outer filter, the station again for
// the subquery, then the window length.
selectionArgs = new String[] {stationId, stationId, String.valueOf(grafMsek)};
} else {
// konkretni pouze tykajici se povodi
selection = "stavvody.id_stanice = ? AND stanice.id_povodi = ? AND stavvody.datum >= ( (SELECT MAX(stavvody.datum) FROM stavvody WHERE stavvody.id_stanice = ?) - ?)";
selectionArgs = new String[] {stationId, String.valueOf(basinId), stationId, String.valueOf(grafMsek)};
}
cursor = getActivity().getContentResolver().query(StavyVodyContract.stationLevelsUri, StavyVodyContract.detailColumns, selection, selectionArgs, null);                            
}

  // natahnout data do grafu
  private void grafNaplnit(final View fragmentView) {
    // Column indices are looked up once by name and reused for every row.
    int indexSloupcePrutokProp = cursor.getColumnIndex("prutok");
    int indexSloupceTimestamp = cursor.getColumnIndex("datum");
    int indexSloupceSrovnaniStupen1Prutok = cursor.getColumnIndex("prvni_stupen_prutok");
    int indexSloupceSrovnaniStupen2Prutok = cursor.getColumnIndex("druhy_stupen_prutok");
    int indexSloupceSrovnaniStupen3Prutok = cursor.getColumnIndex("treti_stupen_prutok");
    int indexSloupceSrovnaniStupen3ExPrutok = cursor.getColumnIndex("treti_stupen_ex_prutok");
    int indexSloupceSuchoPrutok = cursor.getColumnIndex("sucho_prutok");
    int indexSloupcePrumerPrutok = cursor.getColumnIndex("prumer_prutok");

  LineChart grafMP = fragmentView.findViewById(R.id.graf);
  grafMP.clear();
  List<Entry> radaMP = new ArrayList<Entry> ();

  String minimumString = "";
  String aktualniString = "";
  String prutokString = "";
  double minimumMP = 0, maximumMP = 0, aktualniMP = 0; 
  Double l1 = null, l2 = null, l3 = null, l3Ex = null, lS = null, lA = null;
  long minimumCas = 0, maximumCas = 0, aktualniCas = 0; 

  // With no rows, the chart only gets the no-data text and the summary views keep whatever they
  // showed before.
  if (cursor.getCount() > 0) {
cursor.moveToFirst();

// nastartovat minimum a maximum a aktualni hodnoty
aktualniCas = cursor.getLong(indexSloupceTimestamp);

// Any decimal comma becomes a dot so the text parses. An empty string or "-" marks a missing
// reading: it is not plotted, but it still seeds the min/max strings below.
prutokString = cursor.getString(indexSloupcePrutokProp).replace(",", ".");
if (!("".equals(prutokString)) && !("-".equals(prutokString))) {
 aktualniMP = Double.parseDouble(prutokString);
  // X is the timestamp in minutes, so 120,000 ms becomes 2.0. Entries go to the front of the list,
  // which ends up in reverse cursor order; a cursor delivering newest first therefore yields
  // ascending x.
  radaMP.add(0, new Entry(aktualniCas / 60000.0F, (float)aktualniMP));
}

// Threshold levels come from the first row only. Later code treats a value of zero as not set.
l1 = cursor.getDouble(indexSloupceSrovnaniStupen1Prutok);
l2 = cursor.getDouble(indexSloupceSrovnaniStupen2Prutok);
l3 = cursor.getDouble(indexSloupceSrovnaniStupen3Prutok);
l3Ex = cursor.getDouble(indexSloupceSrovnaniStupen3ExPrutok);
lS = cursor.getDouble(indexSloupceSuchoPrutok);
lA = cursor.getDouble(indexSloupcePrumerPrutok);

// The maximum and minimum start from the first row and are then updated strictly, so on a tie the
// earlier row keeps its time. A first row without a reading gives way to the first row with one.
minimumMP = aktualniMP;
minimumCas = aktualniCas;
minimumString = prutokString;
maximumMP = aktualniMP;
maximumCas = aktualniCas;

    // Each remaining row adds its reading to the curve and may replace the minimum or maximum.
    // Rows without a reading change neither.
    while (cursor.moveToNext()) {
      aktualniCas = cursor.getLong(indexSloupceTimestamp);
      aktualniString = cursor.getString(indexSloupcePrutokProp).replace(",", ".");
      if (!("".equals(aktualniString)) && !("-".equals(aktualniString))) {
      radaMP.add(0, new Entry(aktualniCas / 60000.0F, Float.parseFloat(aktualniString)));
      }
      
      // mensi nez aktualni minimum
      if (!("".equals(aktualniString)) && !("-".equals(aktualniString))) {
        // The string tests let the first parseable reading replace a placeholder minimum left by a
        // first row that had none.
        if (minimumMP > Double.parseDouble(aktualniString) || "".equals(minimumString) || "-".equals(minimumString)) {
            minimumMP = Double.parseDouble(aktualniString);
            minimumCas = aktualniCas;
            minimumString = aktualniString;
        }
      }

      if (!("".equals(aktualniString)) && !("-".equals(aktualniString))) {
          // vetsi nez aktualni maximum
          if (maximumMP < Double.parseDouble(aktualniString) || "".equals(prutokString) || "-".equals(prutokString)) {
              // prutokString ends up holding the text of the largest reading, and that text is
              // what the aktualni view shows.
              maximumMP = Double.parseDouble(aktualniString);
              maximumCas = aktualniCas;
              prutokString = aktualniString;
          }
      }

      }

    // nacist sledovany prutok pro tuto stanici
    double prutokSledovany = 0;
    // Watched flow comes from the station's first row ordered by poradi. A null cursor or an empty
    // result leaves it at zero.
    Cursor kurzorInfoOStanici = getActivity().getContentResolver().query(DataContract.uriStanice, DataContract.seznamSloupcuInfoOStanici, "id_stanice = ?", new String[] {stationId}, "poradi ASC");
    if (kurzorInfoOStanici != null) {
    if (kurzorInfoOStanici.getCount() > 0) {
      kurzorInfoOStanici.moveToFirst();
      prutokSledovany = kurzorInfoOStanici.getDouble(kurzorInfoOStanici.getColumnIndex("alias_prutok"));
    }
    kurzorInfoOStanici.close();
  } else {
    prutokSledovany = 0;
  }

  // NaN marks an unset value. Every ordered comparison with NaN is false, so the watched and
  // average lines are skipped even though their != 0 tests pass.
  if (prutokSledovany == 0) prutokSledovany = Double.NaN;
  // Without a third-level value, the alternate third level is used instead, both for the band and
  // for the box colours.
  if (l3 == 0) l3 = l3Ex;
  if (lA == 0) lA = Double.NaN;

  if (!radaMP.isEmpty()) {
  // Only the band data sets use ChartFillFormatter, so this label is never parsed as a level.
  LineDataSet dataSetMP = new LineDataSet(radaMP, "Stav");
  dataSetMP.setValueTextColor(ContextCompat.getColor(getActivity(), R.color.notificationTitle50));
  dataSetMP.setColor(ContextCompat.getColor(getActivity(), R.color.graphPrutokCara));
  
   // barva vyplne pod krivkou
  dataSetMP.setFillColor(ContextCompat.getColor(getActivity(), R.color.graphPrutokVyplnPod));
  dataSetMP.setFillAlpha(200);
  dataSetMP.setDrawFilled(true);

  dataSetMP.setDrawCircleHole(false);
  dataSetMP.setCircleRadius(1f);
  
  dataSetMP.setCircleColor(ContextCompat.getColor(getActivity(), R.color.graphPrutokVrchol));

  // The spread is at least 10 and the margin is a tenth of it. Readings 12 to 30 give spread 18,
  // margin 1.8 and an axis of 10.2 to 31.8. Readings 5 to 8 give spread 10, margin 1 and an axis
  // of 4 to 9. The lower bound is clamped at zero.
  float max = dataSetMP.getYMax();
  float min = dataSetMP.getYMin();

  // horni a dolni hranice mirku grafu - pri tom jakoby zoom
  if (AppPreferences.getGraphFromZero(getContext())) min = 0;
  float rozptyl = max-min;
  if (rozptyl < 10) rozptyl = 10;
  float krok = rozptyl/10;
  float horniFloat = max+krok;
  float dolniFloat = min-krok;
  if (dolniFloat < 0) dolniFloat = 0;

  // data grafu
  LineData data = new LineData();
  
  // srovnani 1. stupen; popisek cary nese uroven, ke ktere se vyplni (viz ChartFillFormatter)
  double dalsiStupen = (l2 == 0) ? l3 : l2;
  // The band is drawn only if it reaches the visible range: it must start below the top and, when
  // a next level exists, that level must lie above the bottom. With l1 20, l2 35 and an axis of
  // 10.2 to 31.8 it is drawn, and because its label 35.0 exceeds the axis maximum,
  // ChartFillFormatter fills it to 31.8.
  if (l1 != 0 && horniFloat > l1 && (dalsiStupen == 0 || dolniFloat < dalsiStupen)) {
  List<Entry> radaL1MP = new ArrayList<Entry> ();
  // A level below the axis is raised to the axis bottom so the band starts at the visible edge.
  // The raised value stays in l1, and the box colours below compare against it.
  if (l1 < dolniFloat) l1 = (double) dolniFloat;
  radaL1MP.add(new Entry(dataSetMP.getXMin(), l1.floatValue()));
  radaL1MP.add(new Entry(dataSetMP.getXMax(), l1.floatValue()));
  LineDataSet dataSetL1MP = new LineDataSet(radaL1MP, String.valueOf(dalsiStupen));
  dataSetL1MP.setColor(ContextCompat.getColor(getActivity(), R.color.graphPrutokL1)); 
  dataSetL1MP.setFillColor(ContextCompat.getColor(getActivity(), R.color.graphPrutokL1));
  dataSetL1MP.setFillAlpha(200);
  // The fill runs from the line up to the level carried in the label, and it is computed when the
  // chart draws, after the axis maximum has been set.
  dataSetL1MP.setFillFormatter(new ChartFillFormatter());
  dataSetL1MP.setDrawFilled(true);
  dataSetL1MP.setHighlightEnabled(false);
  dataSetL1MP.setDrawCircles(false);
  dataSetL1MP.setDrawValues(false);
  data.addDataSet(dataSetL1MP);
  }
  
  // srovnani 2. stupen
  if (l2 != 0 && horniFloat > l2 && (l3 == 0 || dolniFloat < l3)) {
  List<Entry> radaL2MP = new ArrayList<Entry> ();
  if (l2 < dolniFloat) l2 = (double) dolniFloat;
  radaL2MP.add(new Entry(dataSetMP.getXMin(), l2.floatValue()));
  radaL2MP.add(new Entry(dataSetMP.getXMax(), l2.floatValue()));
  // With the l3 label, this band reaches the third level. A zero l3 gives "0.0", which
  // ChartFillFormatter turns into the axis maximum.
  LineDataSet dataSetL2MP = new LineDataSet(radaL2MP, String.valueOf(l3));
  dataSetL2MP.setColor(ContextCompat.getColor(getActivity(), R.color.graphPrutokL2)); 
  dataSetL2MP.setFillColor(ContextCompat.getColor(getActivity(), R.color.graphPrutokL2));
  dataSetL2MP.setFillAlpha(200);
  dataSetL2MP.setFillFormatter(new ChartFillFormatter());
  dataSetL2MP.setDrawFilled(true);
  dataSetL2MP.setHighlightEnabled(false);
  dataSetL2MP.setDrawCircles(false);
  dataSetL2MP.setDrawValues(false);
  data.addDataSet(dataSetL2MP);
  } 
  
  // srovnani 3. stupen
  if (l3 != 0 && horniFloat > l3) {
  // No next-level test here, because the top band always fills to the top of the axis.
  List<Entry> radaL3MP = new ArrayList<Entry> ();

  if (l3 < dolniFloat) l3 = (double) dolniFloat;
  radaL3MP.add(new Entry(dataSetMP.getXMin(), l3.floatValue()));
  radaL3MP.add(new Entry(dataSetMP.getXMax(), l3.floatValue()));
  // Label "0" makes ChartFillFormatter fill up to the axis maximum.
  LineDataSet dataSetL3MP = new LineDataSet(radaL3MP, "0");
  dataSetL3MP.setColor(ContextCompat.getColor(getActivity(), R.color.graphPrutokL3)); 
  dataSetL3MP.setFillColor(ContextCompat.getColor(getActivity(), R.color.graphPrutokL3));
  dataSetL3MP.setFillAlpha(200);
  dataSetL3MP.setFillFormatter(new ChartFillFormatter());
  dataSetL3MP.setDrawFilled(true);
  dataSetL3MP.setHighlightEnabled(false);
  dataSetL3MP.setDrawCircles(false);
  dataSetL3MP.setDrawValues(false);
  data.addDataSet(dataSetL3MP);
  }

  // sucho
  if (lS != 0 && dolniFloat < lS) {
    // The drought line is capped at the axis top. It uses the library's default fill because no
    // fill formatter is set.
    if (lS > horniFloat) lS = (double) horniFloat;
    List<Entry> radaSuchoMP = new ArrayList<Entry> ();
    radaSuchoMP.add(new Entry(dataSetMP.getXMin(), lS.floatValue()));
    radaSuchoMP.add(new Entry(dataSetMP.getXMax(), lS.floatValue()));
    LineDataSet dataSetSuchoMP = new LineDataSet(radaSuchoMP, "sucho");
    dataSetSuchoMP.setColor(ContextCompat.getColor(getActivity(), R.color.graphPrutokS)); 
    dataSetSuchoMP.setFillColor(ContextCompat.getColor(getActivity(), R.color.graphPrutokS));
    dataSetSuchoMP.setFillAlpha(200);
    dataSetSuchoMP.setDrawFilled(true);
    dataSetSuchoMP.setHighlightEnabled(false);
    dataSetSuchoMP.setDrawCircles(false);
    dataSetSuchoMP.setDrawValues(false);
    data.addDataSet(dataSetSuchoMP);
  }
        
// Data sets are drawn in the order they are added, so the bands lie under the flow curve and the
// reference lines lie over it.
data.addDataSet(dataSetMP);

  // sledovany prutok
  if ((prutokSledovany != 0) && (prutokSledovany > dolniFloat) && (prutokSledovany < horniFloat)) {
    // Drawn only when strictly inside the axis range; a NaN value fails these tests.
    List<Entry> radaMPSledovany = new ArrayList<Entry> ();
    radaMPSledovany.add(new Entry(dataSetMP.getXMin(), (float)prutokSledovany));
    radaMPSledovany.add(new Entry(dataSetMP.getXMax(), (float)prutokSledovany));
    LineDataSet dataSetMPSledovany = new LineDataSet(radaMPSledovany, "sledování");
    dataSetMPSledovany.setColor(ContextCompat.getColor(getActivity(), R.color.graphPrutokSledovany)); 
    dataSetMPSledovany.setHighlightEnabled(false);
    dataSetMPSledovany.setDrawCircles(false);
    dataSetMPSledovany.setDrawValues(false);
    dataSetMPSledovany.setLineWidth(1.5f);
    data.addDataSet(dataSetMPSledovany);
  }
        
  // aritmeticky prumer
  if ((lA != 0) && (lA > dolniFloat) && (lA < horniFloat)) {
    List<Entry> radaPrumerMP = new ArrayList<Entry> ();
    radaPrumerMP.add(new Entry(dataSetMP.getXMin(), lA.floatValue()));
    radaPrumerMP.add(new Entry(dataSetMP.getXMax(), lA.floatValue()));
    LineDataSet dataSetAMP = new LineDataSet(radaPrumerMP, "průměrný průtok");
    dataSetAMP.setColor(ContextCompat.getColor(getActivity(), R.color.graphPrutokA)); 
    dataSetAMP.setHighlightEnabled(false);
    dataSetAMP.setDrawCircles(false);
    dataSetAMP.setDrawValues(false);
    dataSetAMP.setLineWidth(1.5f);
    data.addDataSet(dataSetAMP);
  }
        
  grafMP.setData(data);  

  // tooltipy
  FlowMarkerView mv = new FlowMarkerView(getContext(), R.layout.marker_view);
grafMP.setMarker(mv);

  Legend legenda = grafMP.getLegend();
  legenda.setEnabled(false);
  Description popis = grafMP.getDescription();
  popis.setEnabled(false);

  XAxis osX = grafMP.getXAxis();
  osX.setValueFormatter(new DateAxisFormatter());
  osX.setTextColor(ContextCompat.getColor(getActivity(), R.color.notificationTitle50));
  osX.setPosition(XAxis.XAxisPosition.BOTTOM);
  osX.setLabelRotationAngle(30f);

  YAxis osY = grafMP.getAxisLeft();
  osY.setTextColor(ContextCompat.getColor(getActivity(), R.color.notificationTitle50));
  // Both axes get the same range. ChartFillFormatter reads the left axis maximum.
  osY.setAxisMinimum(dolniFloat);
  osY.setAxisMaximum(horniFloat);

  YAxis osYR = grafMP.getAxisRight();
  osYR.setTextColor(ContextCompat.getColor(getActivity(), R.color.notificationTitle50));
  osYR.setAxisMinimum(dolniFloat);
  osYR.setAxisMaximum(horniFloat);

  grafMP.invalidate();
  } else {
    grafMP.setNoDataText("Chybí data pro zobrazení grafu");
  }

  // The aktualni pair shows the time and text of the largest reading, and the minimum pair those
  // of the smallest. With no reading at all, both pairs show the first row's time and its empty or
  // "-" text.
  DateFormat datumCas = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US);
  ((TextView)fragmentView.findViewById(R.id.aktualniText)).setText(datumCas.format(new Date(maximumCas)));
  ((TextView)fragmentView.findViewById(R.id.aktualni)).setText(prutokString);
  ((TextView)fragmentView.findViewById(R.id.minimumText)).setText(datumCas.format(new Date(minimumCas)));
  ((TextView)fragmentView.findViewById(R.id.minimum)).setText(minimumString);
  // The change indicators are always hidden in this view.
  fragmentView.findViewById(R.id.aktualniPozmenNew).setVisibility(View.GONE);
  fragmentView.findViewById(R.id.minimumPozmenNew).setVisibility(View.GONE);

  int barvaBezpecne = ContextCompat.getColor(getActivity(), R.color.graphVysekLevel50);
  int barvaSucho = ContextCompat.getColor(getActivity(), R.color.graphPrutokS);
  int barva1Stupen = ContextCompat.getColor(getActivity(), R.color.graphPrutokL1);
  int barva2Stupen = ContextCompat.getColor(getActivity(), R.color.graphPrutokL2);
  int barva3Stupen = ContextCompat.getColor(getActivity(), R.color.graphPrutokL3);

  RelativeLayout ramecekAktualni = fragmentView.findViewById(R.id.aktualniObal);
  RelativeLayout ramecekMinimum = fragmentView.findViewById(R.id.minimumObal);

  // Colours follow a fixed precedence: third level, then second, then first, then drought, else
  // the safe colour, and a zero level is skipped. With levels 20, 35 and 50, a maximum of 40 gets
  // the level-2 colour and one of 55 the level-3 colour. Drought applies only to a positive value
  // at or below lS.
  if ((l3.doubleValue() > 0) && (maximumMP >= l3)) {
    ramecekAktualni.setBackgroundColor(barva3Stupen);
  } else if ((l2.doubleValue() > 0) && (maximumMP >= l2)) {
    ramecekAktualni.setBackgroundColor(barva2Stupen);
  } else if ((l1.doubleValue() > 0) && (maximumMP >= l1)) {
    ramecekAktualni.setBackgroundColor(barva1Stupen);
  } else if ((lS.doubleValue() > 0) && (maximumMP > 0) && (maximumMP <= lS)) {
    ramecekAktualni.setBackgroundColor(barvaSucho);
  } else {
    ramecekAktualni.setBackgroundColor(barvaBezpecne);
  }
  
  // The same precedence, applied to the minimum.
  if ((l3.doubleValue() > 0) && (minimumMP >= l3)) {
    ramecekMinimum.setBackgroundColor(barva3Stupen);
  } else if ((l2.doubleValue() > 0) && (minimumMP >= l2)) {
    ramecekMinimum.setBackgroundColor(barva2Stupen);
  } else if ((l1.doubleValue() > 0) && (minimumMP >= l1)) {
    ramecekMinimum.setBackgroundColor(barva1Stupen);
  } else if ((lS.doubleValue() > 0) && (minimumMP > 0) && (minimumMP <= lS)) {
    ramecekMinimum.setBackgroundColor(barvaSucho);
  } else {
    ramecekMinimum.setBackgroundColor(barvaBezpecne);
  }
  } else {
    grafMP.setNoDataText("Chybí data pro zobrazení grafu");
  }
  
  // Stops the refresh spinner on every path, including when no data was found.
  if (refreshLayout != null) refreshLayout.setRefreshing(false);
}

@Override
public void onCreate(Bundle savedInstanceState) {
super.onCreate(savedInstanceState);
IntentFilter filtrNasloucha;

// A missing basin id is reported to the error-logging receiver, but the fragment carries on with
// the unfiltered query.
Intent intentFragmentu = getActivity().getIntent();
stationId = intentFragmentu.getStringExtra("extraIdStanice");
int povodi = getActivity().getIntent().getIntExtra("extraIdPovodi", -1);
if (povodi == -1) {
Intent zalogovat = new Intent(getActivity(), LogovaniChybReceiver.class);
zalogovat.putExtra("chyba", "StavVodyGrafPrutokMpChartFragmentTab.onCreate - extraIdPovodi = " + povodi);

getActivity().sendBroadcast(zalogovat);
}
basinId = povodi;

// Loads the cursor before any view exists; onCreateView draws from it.
reloadCursor();

    filtrNasloucha = new IntentFilter();
    filtrNasloucha.addAction("cz.calvotra.stavyaprutoky.action.STAVVODY_UPDATED");
    filtrNasloucha.addAction("cz.calvotra.stavyaprutoky.action.SLEDOVANI_UPDATED");

    // Each update broadcast reloads the data. If the view is gone, the redraw is skipped, and the
    // next onCreateView draws from the reloaded cursor.
    updateReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // reload cursor and refresh UI
         reloadCursor();
         View view = getView();
         if (view != null) grafNaplnit(view);
      }
    };
// RECEIVER_NOT_EXPORTED keeps broadcasts from other apps away from this receiver.
getActivity().registerReceiver(updateReceiver, filtrNasloucha, Context.RECEIVER_NOT_EXPORTED
);

  }

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    
    View rootView = inflater.inflate(R.layout.fragment_stavvody_graf_prutok_mp_chart, container, false);
    refreshLayout = rootView.findViewById(R.id.swiperefresh);
    // The cast requires the host activity to be a StavVodyFragmentActivity. The pull gesture is
    // handled there, and grafNaplnit stops the spinner when it finishes.
    refreshLayout.setOnRefreshListener((StavVodyFragmentActivity) getActivity());
    refreshLayout.setColorSchemeColors(
Color.argb(255, 0, 127, 0), Color.RED, Color.rgb(12, 164, 245), Color.rgb(239, 215, 11)
                );

    // Draws from the cursor loaded in onCreate or by the latest update broadcast.
    grafNaplnit(rootView);
    return rootView;
  }

@Override
public void onDestroy() {
  // The receiver is registered in onCreate; the null check covers a fragment no longer attached to
  // an activity.
  if (updateReceiver != null && getActivity() != null) {
    getActivity().unregisterReceiver(updateReceiver);
  }
  // Closes the last cursor that reloadCursor created.
  if (cursor != null) cursor.close();
  super.onDestroy();
}

}
