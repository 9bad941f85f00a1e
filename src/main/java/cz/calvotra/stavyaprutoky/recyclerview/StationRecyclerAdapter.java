/*
 * Shows one row per station from a cursor: the station name, basin name and alias level and flow
 * are bound right away, then a LoadChartTask fetches the station's recent readings in the
 * background. That task queries the readings within the configured number of days before the
 * station's newest stored reading. It builds a line chart of depth with coloured threshold bands
 * and keeps the three newest readings in its fields. Its onPostExecute writes them into the row
 * only if the row still shows the same station, and it adds passability and trend icons. A tap on
 * a row opens StavVodyFragmentActivity for the station, basin and name that were bound last.
 */
package cz.calvotra.stavyaprutoky.recyclerview;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;

import app.chart.ChartFillFormatter;
import app.servers.ItemRepository;
import app.stations.StavyVodyContract;
import cz.calvotra.stavyaprutoky.AppPreferences;
import cz.calvotra.stavyaprutoky.R;
import cz.calvotra.stavyaprutoky.StavVodyFragmentActivity;
import cz.calvotra.stavyaprutoky.logovanichyb.LogovaniChybReceiver;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import model.Station;

public class StationRecyclerAdapter extends CursorRecyclerAdapter {

    /**
     * Format without seconds for the per-reading date labels. It is used only by bindReading,
     * which runs from onPostExecute on the main thread.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US);

    /**
     * Holds the row's views plus the station id, basin id and name from the last bind. The click
     * listener reads these fields, and LoadChartTask compares them to tell whether the row was
     * recycled for another station.
     */
    static class StationViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
        private TextView nameView;
        private TextView basinView;
        private TextView levelFlowView;
        private ProgressBar progressBar;
        private TextView updatedView;
        private TextView dateView1;
        private TextView dateView2;
        private TextView dateView3;
        private TextView valueView1;
        private TextView valueView2;
        private TextView valueView3;
        private ImageView trendView1;
        private ImageView trendView2;
        private ImageView trendView3;
        private ImageView trendView4;
        private LineChart chart;
        private String stationId;
        private int basinId;
        private String stationName;

        private StationViewHolder(View v, final Context context) {
            super(v);
            // Registers a context-menu listener whose onCreateContextMenu adds no items.
            v.setOnCreateContextMenuListener(this);
            nameView = v.findViewById(R.id.nazev_stanice);
            basinView = v.findViewById(R.id.nazev_povodi);
            levelFlowView = v.findViewById(R.id.textViewStandFlow);
            progressBar = v.findViewById(R.id.progressBar);
            updatedView = v.findViewById(R.id.updatedView);
            chart = v.findViewById(R.id.chart1);
            dateView1 = v.findViewById(R.id.dateView1);
            dateView2 = v.findViewById(R.id.dateView2);
            dateView3 = v.findViewById(R.id.dateView3);
            valueView1 = v.findViewById(R.id.valueView1);
            valueView2 = v.findViewById(R.id.valueView2);
            valueView3 = v.findViewById(R.id.valueView3);
            trendView1 = v.findViewById(R.id.trendView1);
            trendView2 = v.findViewById(R.id.trendView2);
            trendView3 = v.findViewById(R.id.trendView3);
            trendView4 = v.findViewById(R.id.trendView4);
            // An empty no-data text keeps the chart blank while the progress bar shows, instead of
            // the library's default message.
            chart.setNoDataText("");

            // The listener reads the holder fields at click time rather than capturing them, so a
            // recycled row opens the station it currently shows.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, StavVodyFragmentActivity.class);
                    intent.putExtra("extraIdStanice", stationId);
                    intent.putExtra("extraNazevStanice", stationName);
                    intent.putExtra("extraIdPovodi", basinId);
                    // Needed because the adapter's context may not be an Activity, and starting an
                    // activity from a non-Activity context requires a new task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // A basin id of -1 is reported through a broadcast to LogovaniChybReceiver,
                    // but the activity is still started with that id.
                    if (basinId == -1) {
                        //logování chyby pro povodí -1
                        Intent i_chyba = new Intent(context, LogovaniChybReceiver.class);
                        i_chyba.putExtra("chyba", "SledovaniRecyclerAdapter.ViewHolder - mPovodiIndex = " + basinId + " mIdStanice = " + stationId);
                        context.sendBroadcast(i_chyba);
                    }
                    context.startActivity(intent);
                }
            });
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        }
    }

    /**
     * One instance is created per bind. doInBackground fills the plain fields below and returns
     * the chart, and onPostExecute reads those fields on the main thread. Readings the cursor does
     * not reach keep time 0 and null texts.
     */
    private class LoadChartTask extends AsyncTask<Object, Integer, ChartResult> {
        private String stationId;
        private Context context;
        private StationViewHolder holder;
        /**
         * Taken from the sjizdnost column of the first row and compared with each reading's level
         * in bindReading.
         */
        private double passability;
        /**
         * First non-zero value among the first, second and third thresholds. Above it, bindReading
         * hides the passability icon.
         */
        private double referenceLevel;
        private String updatedText;
        private String latestLevelText;
        private String latestFlowText;
        private long latestTime;
        private String secondLevelText;
        private String secondFlowText;
        private long secondTime;
        private String thirdLevelText;
        private String thirdFlowText;
        private long thirdTime;
        /**
         * Shadows the outer dateFormat and adds seconds. It is used only for the last-update text.
         */
        private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ChartResult doInBackground(Object... params) {
            // The argument order must match the execute call in bindItem: basin id, station id,
            // context, holder.
            Integer idPovodi = (Integer) params[0];
            stationId = (String) params[1];
            context = (Context) params[2];
            holder = (StationViewHolder) params[3];

            double prvStupen = 0.0;
            double druhyStupen = 0.0;
            double treti_stupen = 0.0;
            double sucho = 0.0;
            double treti_stupen_ex = 0.0;

            // The cast makes the multiplication long. With 30 days, 86,400,000 × 30 =
            // 2,592,000,000, which is past the int maximum of 2,147,483,647. With 7 days the
            // window is 604,800,000 ms.
            long windowMillis = 1000 * 60 * 60 * 24 * (long) AppPreferences.getGraphDays(context);

            String sqlWhere;
            String[] whereArg;

            // With basin -1 the basin filter is dropped. In both branches the window ends at the
            // station's newest stored datum, not at the current time. For example, with newest
            // datum T and 3 days, rows with datum ≥ T − 259,200,000 are kept.
            if (idPovodi == -1) {
                sqlWhere = "stavvody.id_stanice = ?"
                        + " AND stavvody.datum >= ( (SELECT MAX(stavvody.datum) FROM stavvody WHERE stavvody.id_stanice = ?) - ?)";
                whereArg = new String[]{stationId, stationId, String.valueOf(windowMillis)};
            } else {
                sqlWhere = "stavvody.id_stanice = ?"
                        + " AND stanice.id_povodi = ?"
                        + " AND stavvody.datum >= ( (SELECT MAX(stavvody.datum) FROM stavvody WHERE stavvody.id_stanice = ?) - ?)";
                whereArg = new String[]{stationId, String.valueOf(idPovodi), stationId,
                        String.valueOf(windowMillis)};
            }
            // No sort order is passed. The code below treats the first row as the newest reading
            // and the next two as the second and third newest.
            Cursor cursor = context.getContentResolver().query(StavyVodyContract.stationLevelsUri,
                    StavyVodyContract.detailColumns, sqlWhere, whereArg, null);
            List<Entry> values = new ArrayList<>();
            if (cursor != null) {
                // With no rows, values stays empty and all thresholds stay 0, so the result
                // carries null chart data.
                if (cursor.getCount() > 0) {
                    int datumIndex = cursor.getColumnIndex("datum");
                    int hloubkaIndex = cursor.getColumnIndex("hloubka");
                    int prutokIndex = cursor.getColumnIndex("prutok");
                    int prvniStupenIndex = cursor.getColumnIndex("prvni_stupen");
                    int druhyStupenIndex = cursor.getColumnIndex("druhy_stupen");
                    int tretiStupenIndex = cursor.getColumnIndex("treti_stupen");
                    int tretiStupenExIndex = cursor.getColumnIndex("treti_stupen_ex");
                    int suchoIndex = cursor.getColumnIndex("sucho");
                    int aktualizaceIndex = cursor.getColumnIndex("aktualizace");
                    int sjizdnostIndex = cursor.getColumnIndex("sjizdnost");

                    cursor.moveToFirst();
                    //aktuální stav
                    latestTime = cursor.getLong(datumIndex);
                    latestLevelText = cursor.getString(hloubkaIndex);
                    latestFlowText = cursor.getString(prutokIndex);

                    long datumStavu = cursor.getLong(datumIndex);
                    // Depths may use a decimal comma, so it becomes a dot before parsing. An empty
                    // depth is plotted as 0. X is the datum in minutes, so 120,000 ms gives 2.0.
                    String hloubkaS = cursor.getString(hloubkaIndex).replace(",", ".");
                    if ("".equals(hloubkaS)) {
                        // Each point is inserted at index 0, so the list ends in the reverse of
                        // cursor order, and the first row's point ends up last.
                        values.add(0, new Entry((float) datumStavu / (float) 60000, 0));
                    } else {
                        values.add(0, new Entry((float) datumStavu / (float) 60000, Float.parseFloat(hloubkaS)));
                    }

                    // All thresholds, the dry level and passability are read from the first row
                    // only. The three warning levels are read as int.
                    prvStupen = cursor.getInt(prvniStupenIndex);
                    druhyStupen = cursor.getInt(druhyStupenIndex);
                    treti_stupen = cursor.getInt(tretiStupenIndex);
                    treti_stupen_ex = cursor.getInt(tretiStupenExIndex);
                    sucho = cursor.getDouble(suchoIndex);
                    passability = cursor.getDouble(sjizdnostIndex);
                    long updated = cursor.getLong(aktualizaceIndex);
                    updatedText = dateFormat.format(new Date(updated));

                    //předposlední stav
                    boolean moveToNext = cursor.moveToNext();
                    if (moveToNext) {
                        secondTime = cursor.getLong(datumIndex);
                        secondLevelText = cursor.getString(hloubkaIndex);
                        secondFlowText = cursor.getString(prutokIndex);

                        //desetinnou čárku nahradit tečkou
                        String hloubka = cursor.getString(hloubkaIndex).replace(",", ".");
                        if ("".equals(hloubka)) {
                            values.add(0, new Entry((float) cursor.getLong(datumIndex) / (float) 60000, 0));
                        } else {
                            values.add(0, new Entry((float) cursor.getLong(datumIndex) / (float) 60000, Float.parseFloat(hloubka)));
                        }
                    }

                    //protepředposlední stav
                    moveToNext = cursor.moveToNext();
                    if (moveToNext) {
                        thirdTime = cursor.getLong(datumIndex);
                        thirdLevelText = cursor.getString(hloubkaIndex);
                        thirdFlowText = cursor.getString(prutokIndex);

                        //desetinnou čárku nahradit tečkou
                        String hloubka = cursor.getString(hloubkaIndex).replace(",", ".");
                        if ("".equals(hloubka)) {
                            values.add(0, new Entry((float) cursor.getLong(datumIndex) / (float) 60000, 0));
                        } else {
                            values.add(0, new Entry((float) cursor.getLong(datumIndex) / (float) 60000, Float.parseFloat(hloubka)));
                        }
                    }

                    // Rows after the third only add chart points.
                    while (cursor.moveToNext()) {
                        long datum = cursor.getLong(datumIndex);
                        //desetinnou čárku nahradit tečkou
                        String hloubka = cursor.getString(hloubkaIndex).replace(",", ".");
                        if ("".equals(hloubka)) {
                            values.add(0, new Entry((float) datum / (float) 60000, 0));
                        } else {
                            values.add(0, new Entry((float) datum / (float) 60000, Float.parseFloat(hloubka)));
                        }
                    }
                }
                cursor.close();
            }

            //pokud existuje třetí stupeň, bereme ten, jinak třetí stupeň ex
            if (treti_stupen == 0.0) {
                treti_stupen = treti_stupen_ex;
            }
            // Example: first level 0, second 150, third 200 gives a reference of 150.
            referenceLevel = prvStupen;
            if (referenceLevel == 0.0) {
                referenceLevel = druhyStupen;
            }
            if (referenceLevel == 0.0) {
                referenceLevel = treti_stupen;
            }

            // These stay 0 when there are no points and are returned that way.
            float maxLevel = 0;
            float minLevel = 0;
            LineData sets = null;
            if (!values.isEmpty()) {
                LineDataSet set1 = new LineDataSet(values, "Stav");
                // Opacity is 100 minus the transparency preference. The same value is applied to
                // every band and to the axis colours in onPostExecute.
                set1.setColor(Color.rgb(27, 169, 222), 100 - AppPreferences.getTransparency(context));
                set1.setFillColor(Color.rgb(49, 182, 231));
                set1.setFillAlpha(100 - AppPreferences.getTransparency(context));
                set1.setHighlightEnabled(false);
                set1.setDrawFilled(true);
                set1.setDrawCircles(false);
                set1.setDrawValues(false);
                maxLevel = set1.getYMax();
                minLevel = set1.getYMin();
                // The from-zero preference overrides the data minimum before the padding is added.
                if (AppPreferences.getGraphFromZero(context)) {
                    minLevel = 0.0f;
                }

                // The span is at least 10, and a tenth of it pads each end. For max 120 and min
                // 115: span 5 becomes 10, padding 1, axis 114 to 121. From zero with max 120:
                // padding 12 gives −12, clamped to 0, and a top of 132.
                float rozsah = maxLevel - minLevel;
                if (rozsah < 10) {
                    rozsah = 10;
                }
                //přídavek do rozsahu kvůli přidání mezery, aby graf nebyl až ke kraji
                float pridavek = rozsah / 10;
                maxLevel = maxLevel + pridavek;
                minLevel = minLevel - pridavek;
                //minimum grafu nesmí být záporné
                if (minLevel < 0) {
                    minLevel = 0;
                }

                List<LineDataSet> dataSets = new ArrayList<>();

                //horní mez pásma prvního stupně: druhý stupeň, jinak třetí
                double nextLevel = druhyStupen;
                if (nextLevel == 0.0) {
                    nextLevel = treti_stupen;
                }
                if (prvStupen != 0.0 && (maxLevel > prvStupen && (nextLevel == 0.0 || (minLevel < nextLevel)))) {
                    // A level below the visible minimum is raised to it, so the band line stays on
                    // the chart. The same clamping is repeated for the second and third levels.
                    if (prvStupen < minLevel) {
                        prvStupen = minLevel;
                    }
                    List<Entry> varovani1 = new ArrayList<>();
                    // Each band is a flat two-point line spanning the X range of the depth series.
                    // Its fill edge is set by ChartFillFormatter.
                    varovani1.add(new Entry(set1.getXMin(), (float) prvStupen));
                    varovani1.add(new Entry(set1.getXMax(), (float) prvStupen));
                    // The label holds the upper neighbour's value. The legend is turned off in
                    // onPostExecute.
                    LineDataSet setViceVody = new LineDataSet(varovani1, String.valueOf(nextLevel));

                    setViceVody.setColor(Color.rgb(0, 221, 0), 100 - AppPreferences.getTransparency(context));
                    setViceVody.setFillColor(Color.rgb(0, 221, 0));
                    setViceVody.setFillAlpha(100 - AppPreferences.getTransparency(context));
                    setViceVody.setFillFormatter(new ChartFillFormatter());
                    setViceVody.setDrawFilled(true);
                    setViceVody.setHighlightEnabled(false);
                    setViceVody.setDrawCircles(false);
                    setViceVody.setDrawValues(false);
                    dataSets.add(setViceVody);
                }
                // Same test for the second band, with the third level as its upper neighbour.
                if (druhyStupen != 0.0 && maxLevel > druhyStupen && ((treti_stupen == 0) || (minLevel < treti_stupen))) {
                    if (druhyStupen < minLevel) {
                        druhyStupen = minLevel;
                    }
                    List<Entry> maloVody = new ArrayList<>();
                    maloVody.add(new Entry(set1.getXMin(), (float) druhyStupen));
                    maloVody.add(new Entry(set1.getXMax(), (float) druhyStupen));
                    LineDataSet setVystraha = new LineDataSet(maloVody, String.valueOf(treti_stupen));

                    setVystraha.setColor(Color.rgb(255, 255, 45), 100 - AppPreferences.getTransparency(context));
                    setVystraha.setFillColor(Color.rgb(255, 255, 45));
                    setVystraha.setFillAlpha(100 - AppPreferences.getTransparency(context));
                    setVystraha.setFillFormatter(new ChartFillFormatter());
                    setVystraha.setDrawFilled(true);
                    setVystraha.setHighlightEnabled(false);
                    setVystraha.setDrawCircles(false);
                    setVystraha.setDrawValues(false);
                    dataSets.add(setVystraha);
                }
                // The third band has no upper neighbour, so it only needs to lie below the axis
                // top.
                if (treti_stupen != 0.0 && maxLevel > treti_stupen) {
                    if (treti_stupen < minLevel) {
                        treti_stupen = minLevel;
                    }
                    List<Entry> stupen0 = new ArrayList<>();
                    stupen0.add(new Entry(set1.getXMin(), (float) treti_stupen));
                    stupen0.add(new Entry(set1.getXMax(), (float) treti_stupen));
                    LineDataSet set0 = new LineDataSet(stupen0, "0");

                    set0.setColor(Color.rgb(237, 0, 0), 100 - AppPreferences.getTransparency(context));
                    set0.setFillColor(Color.rgb(237, 0, 0));
                    set0.setFillAlpha(100 - AppPreferences.getTransparency(context));
                    set0.setFillFormatter(new ChartFillFormatter());
                    set0.setDrawFilled(true);
                    set0.setHighlightEnabled(false);
                    set0.setDrawCircles(false);
                    set0.setDrawValues(false);
                    dataSets.add(set0);
                }
                // The dry band is drawn when the dry level is above the axis bottom, and it is
                // capped at the axis top. No ChartFillFormatter is set on it, so the library's
                // default fill applies.
                if (sucho != 0.0 && minLevel < sucho) {
                    if (sucho > maxLevel) {
                        sucho = maxLevel;
                    }

                    List<Entry> suchoL = new ArrayList<>();
                    suchoL.add(new Entry(set1.getXMin(), (float) sucho));
                    suchoL.add(new Entry(set1.getXMax(), (float) sucho));
                    LineDataSet setSucho = new LineDataSet(suchoL, "sucho");

                    setSucho.setColor(Color.rgb(195, 159, 94), 100 - AppPreferences.getTransparency(context));
                    setSucho.setFillColor(Color.rgb(195, 159, 94));
                    setSucho.setFillAlpha(100 - AppPreferences.getTransparency(context));
                    setSucho.setDrawFilled(true);
                    setSucho.setHighlightEnabled(false);
                    setSucho.setDrawCircles(false);
                    setSucho.setDrawValues(false);
                    dataSets.add(setSucho);
                }
                // The depth series is added after all bands, so it is the last data set in the
                // LineData.
                dataSets.add(set1);
                sets = new LineData();
                Iterator<LineDataSet> iterator = dataSets.iterator();

                while(iterator.hasNext()) {
                    LineDataSet dataSet = iterator.next();
                    sets.addDataSet(dataSet);
                }
            }
            // Returns null chart data with 0 limits when no rows were read.
            return new ChartResult(sets, maxLevel, minLevel);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(ChartResult chartResult) {
            super.onPostExecute(chartResult);
            // All readings, trend icons and the chart are bound here on the main thread from the
            // fields the background step filled in, unless the row now shows another station.
            if (this.holder != null && stationId.equals(holder.stationId)) {
                holder.updatedView.setText(updatedText);
                bindReading(holder.dateView1, latestTime, holder.valueView1,
                        latestLevelText, latestFlowText, passability, holder.trendView1, referenceLevel);
                bindReading(holder.dateView2, secondTime, holder.valueView2,
                        secondLevelText, secondFlowText, passability, holder.trendView2, referenceLevel);
                bindReading(holder.dateView3, thirdTime, holder.valueView3,
                        thirdLevelText, thirdFlowText, passability, holder.trendView3, referenceLevel);
                // Runs a content query on the main thread and sets the fourth icon from the six
                // hours before the latest reading.
                updateTrendIcon(stationId, latestTime, latestLevelText, holder.trendView4);
                // Clears the previous station's chart before new data or the no-data text is set.
                holder.chart.clear();
                if (chartResult.getChartData() != null) {
                    holder.chart.setData(chartResult.getChartData());

                    XAxis xAxis = holder.chart.getXAxis();
                    xAxis.setDrawGridLines(false);
                    xAxis.setPosition(XAxis.XAxisPosition.BOTH_SIDED);
                    int xGridColor = xAxis.getGridColor();
                    // Keeps each axis colour's RGB and replaces only its alpha with the opacity
                    // derived from the transparency preference.
                    xAxis.setGridColor(Color.argb(100 - AppPreferences.getTransparency(context),
                            Color.red(xGridColor), Color.green(xGridColor), Color.blue(xGridColor)));
                    int xAxisLineColor = xAxis.getAxisLineColor();
                    xAxis.setAxisLineColor(Color.argb(100 - AppPreferences.getTransparency(context),
                            Color.red(xAxisLineColor), Color.green(xAxisLineColor), Color.blue(xAxisLineColor)));

                    AxisBase leftAxis = holder.chart.getAxisLeft();
                    leftAxis.setDrawGridLines(false);
                    int leftGridColor = leftAxis.getGridColor();
                    leftAxis.setGridColor(Color.argb(100 - AppPreferences.getTransparency(context),
                            Color.red(leftGridColor), Color.green(leftGridColor), Color.blue(leftGridColor)));
                    int leftAxisLineColor = leftAxis.getAxisLineColor();
                    leftAxis.setAxisLineColor(Color.argb(100 - AppPreferences.getTransparency(context),
                            Color.red(leftAxisLineColor), Color.green(leftAxisLineColor), Color.blue(leftAxisLineColor)));
                    // Both Y axes get the padded limits computed in the background, so the bands
                    // and the series share one scale.
                    leftAxis.setAxisMinimum(chartResult.getMinLevel());
                    leftAxis.setAxisMaximum(chartResult.getMaxLevel());

                    AxisBase rightAxis = holder.chart.getAxisRight();
                    rightAxis.setDrawGridLines(false);
                    int rightGridColor = rightAxis.getGridColor();
                    rightAxis.setGridColor(Color.argb(100 - AppPreferences.getTransparency(context),
                            Color.red(rightGridColor), Color.green(rightGridColor), Color.blue(rightGridColor)));
                    int rightAxisLineColor = rightAxis.getAxisLineColor();
                    rightAxis.setAxisLineColor(Color.argb(100 - AppPreferences.getTransparency(context),
                            Color.red(rightAxisLineColor), Color.green(rightAxisLineColor), Color.blue(rightAxisLineColor)));
                    rightAxis.setAxisMinimum(chartResult.getMinLevel());
                    rightAxis.setAxisMaximum(chartResult.getMaxLevel());

                    holder.chart.getDescription().setEnabled(false);

                    holder.chart.getLegend().setEnabled(false);

                    holder.chart.setTouchEnabled(false);
                    // The two-second animation replays every time a row is bound and its task
                    // finishes.
                    holder.chart.animateX(2000);
                    holder.chart.invalidate();
                } else {
                    // Replaces the empty no-data text set in the holder constructor once it is
                    // known that no readings exist.
                    holder.chart.setNoDataText("Chybí data pro zobrazení grafu");
                }
                holder.progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Carries the chart data and padded Y limits from doInBackground to onPostExecute. A null
     * chartData means no rows were found.
     */
    private static class ChartResult {
        private LineData chartData;
        private float maxLevel;
        private float minLevel;

        private ChartResult( LineData chartData, float maxLevel, float minLevel) {
            this.chartData = chartData;
            this.maxLevel = maxLevel;
            this.minLevel = minLevel;

        }

        private LineData getChartData() {
            return chartData;
        }

        private float getMaxLevel() {
            return maxLevel;
        }

        private float getMinLevel() {
            return minLevel;
        }
    }

    /**
     * Used for inflating-related resources, queries and preferences, and passed to every view
     * holder for its click listener.
     */
    private Context context;

    public StationRecyclerAdapter( Context context, Cursor cursor ) {
        super(cursor);
        this.context = context;
    }

    @Override
    public StationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.one_station, parent, false);
        return new StationViewHolder(v, context);
    }

    @Override
    public void bindCursorToViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        StationViewHolder viewHolder = (StationViewHolder) holder;
        bindItem(viewHolder, cursor);
    }

    /**
     * Stores the ids and name in the holder before starting the task, so onPostExecute can check
     * the row still belongs to this station.
     */
    public void bindItem(StationViewHolder holder, Cursor cursor) {
        int nazevStaniceIndex = cursor.getColumnIndex("nazev_stanice");
        int aliasStavIndex = cursor.getColumnIndex("alias_stav");
        int aliasPrutokIndex = cursor.getColumnIndex("alias_prutok");
        int idPovodiIndex = cursor.getColumnIndex("id_povodi");
        int idStaniceIndex = cursor.getColumnIndex("id_stanice");

        String nazevStanice = cursor.getString(nazevStaniceIndex);
        String idStanice = cursor.getString(idStaniceIndex);
        int idPovodi = cursor.getInt(idPovodiIndex);

        holder.stationId = idStanice;
        holder.stationName = nazevStanice;
        holder.basinId = idPovodi;

        holder.nameView.setText(nazevStanice);

        // A new repository is created on every bind. A basin it cannot find leaves the basin text
        // empty.
        ItemRepository itemRepository = new ItemRepository(context);
        Station basin = itemRepository.loadById(idPovodi);
        if (basin != null) {
            holder.basinView.setText(basin.getName());
        } else {
            holder.basinView.setText("");
        }

        // An alias of 0 means none is set and is shown as a dash.
        int aliasStav = cursor.getInt(aliasStavIndex);
        String hladina;
        if (aliasStav == 0) {
            hladina = "-";
        } else {
            hladina = String.valueOf(aliasStav);
        }

        // Formats with up to three decimals in the default locale, so 2.34567 gives "2.346". A
        // flow of 0.0 is shown as a dash.
        DecimalFormat decimalFormat = new DecimalFormat("#.###");
        double aliasPrutok = cursor.getDouble(aliasPrutokIndex);
        String flow = decimalFormat.format(aliasPrutok);
        if (aliasPrutok == 0.0) {
            flow = "-";
        }
        holder.levelFlowView.setText(context.getResources().getString(R.string.hladina_a_prutok, hladina, flow));
        // Stays visible until this station's task finishes in onPostExecute.
        holder.progressBar.setVisibility(View.VISIBLE);

        // Arguments follow the order doInBackground reads them. Every bind starts a new task, even
        // when the row already shows this station.
        new LoadChartTask().execute(idPovodi, idStanice, context, holder);
    }

    /**
     * A missing level becomes −1 for the comparison below.
     */
    private void bindReading(TextView dateView, Long time, TextView valueView, String levelText,
                            String flowText, double passability, ImageView trendIconView, double referenceLevel) {
        // A reading the station does not have yet keeps time 0 and null texts, shown as dashes.
        dateView.setText(time == 0 ? "-" : dateFormat.format(new Date(time)));
        double level;
        if (levelText == null || "".equals(levelText)) {
            levelText = "-";
            level = -1.0;
        } else {
            level = Double.parseDouble(levelText.replace(",","."));
        }

        if (flowText == null || "".equals(flowText)) {
            flowText = "-";
        }

        valueView.setText( context.getResources().getString(R.string.hladina_a_prutok, levelText, flowText));

        // The passability icon shows only when the preference is on, passability is positive, and
        // there is no reference level or the level is below it. Levels from passability to
        // passability + 2 inclusive count as equal. With passability 50: 51 gives equal, 53
        // higher, 49 or a missing −1 lower.
        if ((referenceLevel <= 0 || level < referenceLevel) && AppPreferences.getPassableIcons(context) && passability > 0) {
            double passHigh = passability + 2;
            double passLow = passability;
            if (passHigh >= level && passLow <= level) {
                trendIconView.setImageResource(R.drawable.trend_level_equal);
            } else if (passLow < level) {
                trendIconView.setImageResource(R.drawable.trend_level_mostly_higher);
            } else {
                trendIconView.setImageResource(R.drawable.trend_level_mostly_lower);
            }
            trendIconView.setVisibility(View.VISIBLE);
        } else {
            trendIconView.setVisibility(View.GONE);
        }
    }

    /**
     * Compares the latest depth with a weighted average of the six hours before it. The icon stays
     * hidden when the data cannot support a comparison.
     */
    private void updateTrendIcon(String stationId, Long latestUpdate, String latestDepthText, ImageView trendIconView) {
        // Hidden first, so a recycled row never keeps the previous station's icon.
        trendIconView.setVisibility(View.GONE);
        String sqlWhere = "stavvody.id_stanice = ?"
                + " AND stavvody.datum >= ?"
                + " AND stavvody.datum < ?";
        //okno šest hodin
        long windowStart = latestUpdate - (1000 * 60 * 60 * 6);
        // Not used in the query. It splits the window into the newer three hours and the older
        // three.
        long windowEnd = latestUpdate - (1000 * 60 * 60 * 3);
        String[] whereArg = new String[]{stationId, String.valueOf(windowStart), String.valueOf(latestUpdate)};
        Cursor cursor = context.getContentResolver().query(StavyVodyContract.stationLevelsUri,
                StavyVodyContract.detailColumns, sqlWhere, whereArg, "datum DESC");

        Double latestDepth = null;
        Double secondDepth = null;
        double depthSum = 0;
        int n = 0;

        if (cursor != null) {

            int depthIdx = cursor.getColumnIndex("hloubka");
            int dateIdx = cursor.getColumnIndex("datum");

            if (cursor.moveToFirst()) {
                // loop the data
                do {
                    // Rows with an empty depth, or one that parses to −1, are skipped and not
                    // counted.
                    String hloubkaText = cursor.getString(depthIdx);
                    double hloubka = -1;
                    if (!"".equals(hloubkaText)) {
                        hloubka = Double.parseDouble(hloubkaText.replace(",", "."));
                    }
                    if (hloubka != -1) {
                        // Because rows come newest first, the first valid row is the newest one
                        // within the window.
                        if (latestDepth == null) {
                            latestDepth = hloubka;
                        }
                        // At the first valid row older than three hours, this takes the average of
                        // the valid rows before it, which are those in the newer three hours. If
                        // there are none, 0/0 gives NaN.
                        if (secondDepth == null) {
                            long updateTime = cursor.getLong(dateIdx);
                            if (windowEnd > updateTime) {
                                secondDepth = depthSum / n;                            }
                        }
                        // The sum and count cover every valid row in the six hours and give the
                        // overall average used below.
                        depthSum += hloubka;
                        n++;
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        // No icon unless the window holds at least one valid row older than three hours before the
        // latest reading.
        // Nor when no valid row lies within those three hours (0/0 = NaN) or the latest depth is missing.
        if (n > 0 && secondDepth != null && !secondDepth.isNaN() && latestDepthText != null && !"".equals(latestDepthText)) {
            double newDepth = -1.0;
            if (latestDepthText != null && !"".equals(latestDepthText)) {
                newDepth = Double.parseDouble(latestDepthText.replace(",", "."));
            }
            double averageDepth = depthSum / n;
            // Weights are 100, 70 and 10 over 180. For depths 100, 98 and 96: (10000 + 6860 + 960)
            // / 180 = 99.
            double weightedDepth = ((latestDepth * 100) + (secondDepth * 70) + (averageDepth * 10)) / 180;
            double delta = newDepth - weightedDepth;
            // The threshold is 5% of the weighted depth. For 99 it is 4.95, so a new depth of 105
            // (delta 6) shows higher, and 102 (delta 3) shows equal.
            double deltaThreshold = 0.05 * weightedDepth;
            // Written as a negated comparison, so a NaN delta also gives the equal icon.
            if (!(Math.abs(delta) >= deltaThreshold)) {
                trendIconView.setImageResource(R.drawable.trend_flow_equal);
                trendIconView.setVisibility(View.VISIBLE);
            } else {
                // A delta at or beyond the threshold is split by sign into the higher and lower
                // icons.
                if (delta > 0) {
                    trendIconView.setImageResource(R.drawable.trend_flow_mostly_higher);
                    trendIconView.setVisibility(View.VISIBLE);
                } else {
                    trendIconView.setImageResource(R.drawable.trend_flow_mostly_lower);
                    trendIconView.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
