/*
 * Plots one station's water levels over a window of days that ends at its newest reading, with
 * horizontal threshold bands and reference lines, and shows the highest and lowest reading with
 * their dates on coloured backgrounds. onCreate reads the station and basin ids from the
 * activity's intent, runs reloadCursor and registers a receiver that reloads and redraws on update
 * broadcasts. onCreateView inflates the layout and calls renderChart, and onDestroy unregisters
 * the receiver and closes the cursor. The cursor field is shared state: reloadCursor must have run
 * before renderChart reads it, and each reload closes the previous result.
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Graf vodního stavu stanice s nejvyšším a nejnižším stavem za zobrazené období.
 */

public class WaterChartFragment extends Fragment {
    /**
     * Station id taken from the "extraIdStanice" intent extra; used in both the level query and
     * the station query.
     */
    private String stationId;
    /**
     * Basin id from the intent, -1 when the extra is absent, in which case the query does not
     * filter by basin.
     */
    private int basinId;
    /**
     * Result of the latest level query; replaced by reloadCursor, read from the first row on by
     * renderChart and closed in onDestroy.
     */
    private Cursor cursor;
    /**
     * Kept so onDestroy can unregister the same receiver that onCreate registered.
     */
    private BroadcastReceiver updateReceiver;
    /**
     * Null until onCreateView, so renderChart checks it before stopping the refresh indicator.
     */
    private SwipeRefreshLayout refreshLayout;

    public WaterChartFragment() {
        this.cursor = null;
    }

    /**
     * Replaces the cursor with a fresh query for the station's rows dated within the configured
     * number of days of that station's newest date, closing the old one first so it is not left
     * open.
     */
    private void reloadCursor() {
        if (this.cursor != null) {
            this.cursor.close();
        }
        // Days are turned into milliseconds to match the date column, e.g. 7 days give 7 ×
        // 86400000 = 604800000.
        long days = AppPreferences.getGraphDays(this.getActivity()) * 86400000L;
        String selectionArgs[];
        String selection;
        // Placeholders are bound in order, so each argument array lists station, optional basin,
        // station again for the subquery, then the window length.
        if (this.basinId == -1) {
            selectionArgs = new String[]{this.stationId, this.stationId, String.valueOf(days)};
            selection = "stavvody.id_stanice = ? AND stavvody.datum >= ( (SELECT MAX(stavvody.datum) FROM stavvody WHERE stavvody.id_stanice = ?) - ?)";
        } else {
            selectionArgs = new String[]{this.stationId, String.valueOf(basinId), this.stationId, String.valueOf(days)};
            selection = "stavvody.id_stanice = ? AND stanice.id_povodi = ? AND stavvody.datum >= ( (SELECT MAX(stavvody.datum) FROM stavvody WHERE stavvody.id_stanice = ?) - ?)";
        }
        // No sort order is given, so rows come in the provider's order; renderChart reverses that
        // order for the plotted entries.
        this.cursor = this.getActivity().getContentResolver().query(StavyVodyContract.stationLevelsUri,
                StavyVodyContract.detailColumns, selection, selectionArgs, null);
    }

    /**
     * Builds the chart and the extreme-value panel from the current cursor, moving it from the
     * first row to the last. Thresholds and reference values come from the first row and the
     * station query, the plotted series from every row with a non-empty depth, and the y axis
     * range from that series; bands and lines are added only where they fall inside that range.
     */
    private void renderChart(View rootView) {
        // Sloupce v kurzoru
        int depthColumn =     this.cursor.getColumnIndex("hloubka");
        int dateColumn =      this.cursor.getColumnIndex("datum");
        int firstLevelColumn =this.cursor.getColumnIndex("prvni_stupen");
        int secondLevelColumn=this.cursor.getColumnIndex("druhy_stupen");
        int thirdLevelColumn =this.cursor.getColumnIndex("treti_stupen");
        int thirdXLevelColumn=this.cursor.getColumnIndex("treti_stupen_ex");
        int droughtColumn =   this.cursor.getColumnIndex("sucho");
        int averageColumn =   this.cursor.getColumnIndex("prumer_stav");
        int passableColumn =  this.cursor.getColumnIndex("sjizdnost");

        long timestamp;
        float depth = 0;
        LineChart chart = rootView.findViewById(R.id.chart_vodniStav);
        chart.clear();
        List<Entry> values = new ArrayList<>();
        // With no rows only the no-data text is set; extremes, colours and hidden views keep their
        // previous state.
        if (this.cursor.getCount() > 0) {
            this.cursor.moveToFirst();
            timestamp = this.cursor.getLong(dateColumn);
            // A decimal comma is turned into a dot before parsing. An empty depth counts as 0 for
            // the extremes until a row with a depth replaces it, and adds no plotted point.
            String startValue = this.cursor.getString(depthColumn).replace(",", ".");
            double startDepth;
            if ("".equals(startValue)) {
                startDepth = 0;
            } else {
                startDepth = Double.parseDouble(startValue);
                // Entries are inserted at index 0, so the list ends up in reverse cursor order; x
                // is the date in minutes, e.g. 1680000000000 ms / 60000 = 28000000.
                values.add(0, new Entry(timestamp/60000f, (float) startDepth));
            }
            // Extremes are kept in minutes, like the entry x values. The first row seeds them even
            // when its depth is empty, in which case minimum starts at 0 and minimumValue is
            // empty until the first row with a depth.
            long minimumTimestamp = timestamp/60000L;
            double minimum = startDepth;
            double maximum = startDepth;
            String minimumValue = startValue;
            String maximumValue = startValue;
            long maximumTimestamp = minimumTimestamp;
            // Thresholds and reference values are read from the first row only; getInt drops any
            // fraction of the four level columns. A zero in any of them is treated as absent
            // further down.
            double level = this.cursor.getInt(firstLevelColumn);
            double level2 = this.cursor.getInt(secondLevelColumn);
            double level3 = this.cursor.getInt(thirdLevelColumn);
            double level3x = this.cursor.getInt(thirdXLevelColumn);
            double drought = this.cursor.getDouble(droughtColumn);
            Double average = this.cursor.getDouble(averageColumn);
            Double passable = this.cursor.getDouble(passableColumn);
            while (this.cursor.moveToNext()) {
                timestamp = this.cursor.getLong(dateColumn);
                String value = this.cursor.getString(depthColumn).replace(",", ".");
                Entry valueEntry;
                // An empty depth still builds an entry, but it is neither plotted nor counted in the
                // extremes below.
                if ("".equals(value)) {
                    depth = 0;
                    valueEntry = new Entry(timestamp/60000f, depth);
                } else {
                    depth = Float.parseFloat(value);
                    valueEntry = new Entry(timestamp/60000f, depth);
                    values.add(0, valueEntry);
                }

                // The empty test on minimumValue lets the first row with a depth replace a seed
                // from an empty first row whatever its size, e.g. seed 0, then 120 gives minimum
                // 120. The comparison is strict, so on ties the earlier row in cursor order keeps
                // its date.
                if (!"".equals(value) && (minimum > valueEntry.getY() || "".equals(minimumValue))) {
                    minimumTimestamp = timestamp/60000L;
                    minimum = valueEntry.getY();
                    minimumValue = value;
                }
                // Same rule for the maximum; getY is a float, so the stored extreme is the parsed
                // value after float rounding while maximumValue keeps the original text.
                if (!"".equals(value) && (maximum < valueEntry.getY() || "".equals(maximumValue))) {
                    maximumTimestamp = timestamp/60000L;
                    maximum = valueEntry.getY();
                    maximumValue = value;
                }
            }
            // Only alias_stav of the first matching row by poradi is used; a null cursor or no
            // rows leave alias null, and the cursor is closed straight away.
            Cursor stationCursor = this.getActivity().getContentResolver().query(DataContract.stationsUri,
                    DataContract.stationColumns, "id_stanice = ?",
                    new String[]{this.stationId}, "poradi ASC");
            Double alias = null;
            if (stationCursor != null) {
                if (stationCursor.getCount() > 0) {
                    stationCursor.moveToFirst();
                    alias = stationCursor.getDouble(stationCursor.getColumnIndex("alias_stav"));
                }
                stationCursor.close();
            }
            // An alias of 0 counts as none, so no line is drawn for it.
            if (alias != null && alias == 0) {
                alias = null;
            }
            // When the third level is 0 the value from treti_stupen_ex takes its place for both
            // the bands and the colours.
            if (level3 == 0) {
                level3 = level3x;
            }

            // Zero average or passable values become null so their lines are skipped.
            if (average == 0) {
                average = null;
            }
            if (passable == 0) {
                passable = null;
            }

            // The list is empty when every row had an empty depth; then only the no-data text is
            // set, while the extremes below are still shown.
            if (!values.isEmpty()) {
                LineDataSet valueSet = new LineDataSet(values, "Stav");
                valueSet.setValueTextColor(ContextCompat.getColor(getActivity(), R.color.colorChartSettings));
                valueSet.setColor(ContextCompat.getColor(getActivity(), R.color.colorChartLine));
                valueSet.setFillColor(ContextCompat.getColor(getActivity(), R.color.colorChartFill));
                valueSet.setFillAlpha(200);
                valueSet.setDrawFilled(true);
                valueSet.setValueFormatter(new CompactValueFormatter());
                valueSet.setDrawCircleHole(false);
                valueSet.setCircleRadius(1.0f);
                valueSet.setCircleColor(ContextCompat.getColor(getActivity(), R.color.colorChartHighlight));

                // Rozsah osy Y podle hodnot v datové sadě s okrajem alespoň 1 cm
                float dataMaximum = valueSet.getYMax();
                float dataMinimum = valueSet.getYMin();
                // With the from-zero preference the axis floor is based on 0 instead of the
                // smallest value.
                if (AppPreferences.getGraphFromZero(this.getContext())) {
                    dataMinimum = 0f;
                }
                // The range is at least 10 and the margin a tenth of it, so at least 1 on each
                // side: values 120 to 150 give range 30, margin 3, axis 117 to 153; values 120 to
                // 124 give range 10, margin 1, axis 119 to 125.
                float range = dataMaximum - dataMinimum;
                range = range < 10 ? 10 : range;
                float offset = range / 10f;
                float axisMaximum = dataMaximum + offset;
                float axisMinimum = dataMinimum - offset;
                // A negative floor is lifted to 0 only when the data minimum is positive, e.g.
                // values 0.5 to 3 give floor -0.5 and then 0; with the from-zero preference
                // dataMinimum is 0, so the floor stays at minus the margin, e.g. -15 for a maximum
                // of 150.
                if (axisMinimum < 0 && dataMinimum > 0) {
                    axisMinimum = 0;
                }

                LineData lines = new LineData();
                // The first band reaches up to the next level present: the second if set,
                // otherwise the third.
                double fillUpTo;
                if (level2 == 0) {
                    fillUpTo = level3;
                } else {
                    fillUpTo = level2;
                }

                // The first band is added when its level is set, lies below the axis top and the
                // next level, if any, lies above the axis bottom; a level under the axis bottom is
                // raised to it, e.g. level 100 with axis 117 to 153 and second level 140 is drawn
                // at 117.
                if (level != 0 && axisMaximum > level && (fillUpTo == 0 || axisMinimum < fillUpTo)) {
                    if (level < axisMinimum) {
                        level = axisMinimum;
                    }
                    List<Entry> lineEntries = new ArrayList<>();
                    lineEntries.add(new Entry(valueSet.getXMin(), (float) level));
                    lineEntries.add(new Entry(valueSet.getXMax(), (float) level));
                    // The label is the next level as text, e.g. "140.0" for a second level of 140.
                    LineDataSet limitSet = new LineDataSet(lineEntries, fillUpTo+"");
                    limitSet.setColor(ContextCompat.getColor(getActivity(), R.color.colorLine1));
                    limitSet.setFillColor(ContextCompat.getColor(getActivity(), R.color.colorLine1));
                    limitSet.setFillAlpha(200);
                    limitSet.setFillFormatter(new ChartFillFormatter());
                    limitSet.setDrawFilled(true);
                    limitSet.setHighlightEnabled(false);
                    limitSet.setDrawCircles(false);
                    limitSet.setDrawValues(false);
                    lines.addDataSet(limitSet);
                }
                // Same rule for the second band checked against the third level; its label is the
                // third level as text.
                if (level2 != 0 && axisMaximum > level2 && (level3 == 0 || axisMinimum < level3)){
                    if (level2 < axisMinimum) {
                        level2 = axisMinimum;
                    }
                    List<Entry> lineEntries = new ArrayList<>();
                    lineEntries.add(new Entry(valueSet.getXMin(), (float) level2));
                    lineEntries.add(new Entry(valueSet.getXMax(), (float) level2));
                    LineDataSet limitSet = new LineDataSet(lineEntries, level3+"");
                    limitSet.setColor(ContextCompat.getColor(getActivity(), R.color.colorLine2));
                    limitSet.setFillColor(ContextCompat.getColor(getActivity(), R.color.colorLine2));
                    limitSet.setFillAlpha(200);
                    limitSet.setFillFormatter(new ChartFillFormatter());
                    limitSet.setDrawFilled(true);
                    limitSet.setHighlightEnabled(false);
                    limitSet.setDrawCircles(false);
                    limitSet.setDrawValues(false);
                    lines.addDataSet(limitSet);
                }
                // The third band has no level above it, so it only needs to lie below the axis
                // top, and its label is "0".
                if (level3 != 0 && axisMaximum > level3) {
                    if (level3 < axisMinimum) {
                        level3 = axisMinimum;
                    }
                    List<Entry> lineEntries = new ArrayList<>();
                    lineEntries.add(new Entry(valueSet.getXMin(), (float) level3));
                    lineEntries.add(new Entry(valueSet.getXMax(), (float) level3));
                    LineDataSet limitSet = new LineDataSet(lineEntries, "0");
                    limitSet.setColor(ContextCompat.getColor(getActivity(), R.color.colorLine3));
                    limitSet.setFillColor(ContextCompat.getColor(getActivity(), R.color.colorLine3));
                    limitSet.setFillAlpha(200);
                    limitSet.setFillFormatter(new ChartFillFormatter());
                    limitSet.setDrawFilled(true);
                    limitSet.setHighlightEnabled(false);
                    limitSet.setDrawCircles(false);
                    limitSet.setDrawValues(false);
                    lines.addDataSet(limitSet);
                }
                // The drought band is added when it lies above the axis bottom and is lowered to
                // the axis top if higher; unlike the level bands it gets no ChartFillFormatter.
                if (drought != 0 && axisMinimum < drought) {
                    if (drought > axisMaximum) {
                        drought = axisMaximum;
                    }
                    List<Entry> lineEntries = new ArrayList<>();
                    lineEntries.add(new Entry(valueSet.getXMin(), (float) drought));
                    lineEntries.add(new Entry(valueSet.getXMax(), (float) drought));
                    LineDataSet limitSet = new LineDataSet(lineEntries, "sucho");
                    limitSet.setColor(ContextCompat.getColor(getActivity(), R.color.colorDrought));
                    limitSet.setFillColor(ContextCompat.getColor(getActivity(), R.color.colorDrought));
                    limitSet.setFillAlpha(200);
                    limitSet.setDrawFilled(true);
                    limitSet.setHighlightEnabled(false);
                    limitSet.setDrawCircles(false);
                    limitSet.setDrawValues(false);
                    lines.addDataSet(limitSet);
                }
                // The level series is added after the bands, so it is drawn over their fills.
                lines.addDataSet(valueSet);

                // The alias, average and passable lines are drawn only when strictly inside the
                // axis range and, unlike the bands, are never clamped to it.
                if (alias != null && alias > axisMinimum && alias < axisMaximum) {
                    List<Entry> lineEntries = new ArrayList<>();
                    lineEntries.add(new Entry(valueSet.getXMin(), alias.floatValue()));
                    lineEntries.add(new Entry(valueSet.getXMax(), alias.floatValue()));
                    LineDataSet stationSet = new LineDataSet(lineEntries, "sledování");
                    stationSet.setColor(ContextCompat.getColor(getActivity(), R.color.colorStation));
                    stationSet.setHighlightEnabled(false);
                    stationSet.setDrawCircles(false);
                    stationSet.setDrawValues(false);
                    stationSet.setLineWidth(1.5f);
                    lines.addDataSet(stationSet);
                }

                if (average != null && average > axisMinimum && average < axisMaximum) {
                    List<Entry> lineEntries = new ArrayList<>();
                    lineEntries.add(new Entry(valueSet.getXMin(), average.floatValue()));
                    lineEntries.add(new Entry(valueSet.getXMax(), average.floatValue()));
                    LineDataSet stationSet = new LineDataSet(lineEntries, "průměrný stav");
                    stationSet.setColor(ContextCompat.getColor(getActivity(), R.color.colorAverage));
                    stationSet.setHighlightEnabled(false);
                    stationSet.setDrawCircles(false);
                    stationSet.setDrawValues(false);
                    stationSet.setLineWidth(1.5f);
                    lines.addDataSet(stationSet);
                }

                if (passable != null && passable > axisMinimum && passable < axisMaximum) {
                    List<Entry> lineEntries = new ArrayList<>();
                    lineEntries.add(new Entry(valueSet.getXMin(), passable.floatValue()));
                    lineEntries.add(new Entry(valueSet.getXMax(), passable.floatValue()));
                    LineDataSet stationSet = new LineDataSet(lineEntries, "sjízdnost");
                    stationSet.setColor(ContextCompat.getColor(getActivity(), R.color.colorPassable));
                    stationSet.setHighlightEnabled(false);
                    stationSet.setDrawCircles(false);
                    stationSet.setDrawValues(false);
                    stationSet.setLineWidth(1.5f);
                    lines.addDataSet(stationSet);
                }

                chart.setData(lines);
                // The marker shows the touched point's level in cm with its date.
                chart.setMarker(new WaterLevelMarkerView(this.getContext(), R.layout.marker_vodnistav));
                chart.getLegend().setEnabled(false);
                chart.getDescription().setEnabled(false);

                XAxis xAxis = chart.getXAxis();
                // The formatter turns the minute x values back into dates.
                xAxis.setValueFormatter(new DateAxisFormatter());
                xAxis.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorChartSettings));
                xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                xAxis.setLabelRotationAngle(30f);
                YAxis leftYAxis = chart.getAxisLeft();
                leftYAxis.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorChartSettings));
                // Both y axes get the same fixed range, so the added band and line sets do not
                // change the scale computed above.
                leftYAxis.setAxisMinimum(axisMinimum);
                leftYAxis.setAxisMaximum(axisMaximum);
                YAxis rightYAxis = chart.getAxisRight();
                rightYAxis.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorChartSettings));
                rightYAxis.setAxisMinimum(axisMinimum);
                rightYAxis.setAxisMaximum(axisMaximum);
                chart.invalidate();
            } else {
                chart.setNoDataText("Chybí data pro zobrazení grafu");
            }

            // Extremes are shown as the minute timestamp times 60000 and the raw depth text plus "
            // cm"; when no row had a depth both show the first row's date and an empty value.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US);
            ((TextView) rootView.findViewById(R.id.textView_stationMaximum)).setText(dateFormat.format(maximumTimestamp * 60000L));
            ((TextView) rootView.findViewById(R.id.textView_stationMax)).setText(String.format("%s cm", maximumValue));
            ((TextView) rootView.findViewById(R.id.textView_stationMinimum)).setText(dateFormat.format(minimumTimestamp * 60000L));
            ((TextView) rootView.findViewById(R.id.textView_stationMin)).setText(String.format("%s cm", minimumValue));

            // These trend and level views are hidden each time data is rendered.
            rootView.findViewById(R.id.imageView_trendDown).setVisibility(View.GONE);
            rootView.findViewById(R.id.imageView_trendStable).setVisibility(View.GONE);
            rootView.findViewById(R.id.imageView_trendUp).setVisibility(View.GONE);
            rootView.findViewById(R.id.textView_level).setVisibility(View.GONE);
            rootView.findViewById(R.id.textView_depthUnit).setVisibility(View.GONE);
            rootView.findViewById(R.id.imageView_trendDownMin).setVisibility(View.GONE);
            rootView.findViewById(R.id.imageView_trendStableMin).setVisibility(View.GONE);
            rootView.findViewById(R.id.imageView_trendUpMin).setVisibility(View.GONE);
            rootView.findViewById(R.id.textView_levelMin).setVisibility(View.GONE);
            rootView.findViewById(R.id.textView_depthUnitMin).setVisibility(View.GONE);

            int defaultColor = ContextCompat.getColor(getActivity(), R.color.colorPrimary);
            int droughtColor = ContextCompat.getColor(getActivity(), R.color.colorDrought);
            int level1Color  = ContextCompat.getColor(getActivity(), R.color.colorLine1);
            int level2Color  = ContextCompat.getColor(getActivity(), R.color.colorLine2);
            int level3Color  = ContextCompat.getColor(getActivity(), R.color.colorLine3);
            RelativeLayout highlight = rootView.findViewById(R.id.relativeLayout_maximum);
            RelativeLayout highlight2 = rootView.findViewById(R.id.relativeLayout_minimum);
            // Colours are checked from the third level down, so the highest level reached wins,
            // e.g. levels 100, 150, 200 and maximum 160 give the second level's colour. The
            // drought colour needs a positive value at most the drought level. The level and
            // drought variables here hold any values clamped to the axis range above.
            if (level3 > 0 && maximum >= level3) {
                highlight.setBackgroundColor(level3Color);
            } else if (level2 > 0 && maximum >= level2) {
                highlight.setBackgroundColor(level2Color);
            } else if (level > 0 && maximum >= level) {
                highlight.setBackgroundColor(level1Color);
            } else if (drought > 0 && maximum > 0 && maximum <= drought) {
                highlight.setBackgroundColor(droughtColor);
            } else {
                highlight.setBackgroundColor(defaultColor);
            }
            if (level3 > 0 && minimum >= level3) {
                highlight2.setBackgroundColor(level3Color);
            } else if (level2 > 0 && minimum >= level2) {
                highlight2.setBackgroundColor(level2Color);
            } else if (level > 0 && minimum >= level) {
                highlight2.setBackgroundColor(level1Color);
            } else if (drought > 0 && minimum > 0 && minimum <= drought) {
                highlight2.setBackgroundColor(droughtColor);
            } else {
                highlight2.setBackgroundColor(defaultColor);
            }
        } else {
            chart.setNoDataText("Chybí data pro zobrazení grafu");
        }
        // The refresh indicator is stopped after every render, whether or not there was data.
        if (this.refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.stationId = this.getActivity().getIntent().getStringExtra("extraIdStanice");
        int idPovodi = this.getActivity().getIntent().getIntExtra("extraIdPovodi", -1);
        // A missing basin extra is reported by broadcast to the error-log receiver, and -1 is
        // still stored, which drops the basin filter from the query.
        if (idPovodi == -1) {
            Intent intent = new Intent(this.getActivity(), LogovaniChybReceiver.class);
            intent.putExtra("chyba", "StavVodyGrafMpChartFragmentTab.onCreate - extraIdPovodi = "+idPovodi);
            getActivity().sendBroadcast(intent);
        }
        this.basinId = idPovodi;

        // The cursor is loaded before any view exists, so onCreateView can render at once.
        this.reloadCursor();

        // Reaguj na příchod nových stavů
        IntentFilter updateFilter = new IntentFilter();
        updateFilter.addAction("cz.calvotra.stavyaprutoky.action.STAVVODY_UPDATED");
        updateFilter.addAction("cz.calvotra.stavyaprutoky.action.SLEDOVANI_UPDATED");
        // On update broadcasts the cursor is always reloaded, but rendering is skipped when getView()
        // returns null.
        this.updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reloadCursor();
                View rootView = getView();
                if (rootView != null) {
                    renderChart(rootView);
                }
            }
        };
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching this receiver.
        getActivity().registerReceiver(this.updateReceiver, updateFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.stavvody_charttab, container, false);
        this.refreshLayout = rootView.findViewById(R.id.swipeRefreshLayout_chart);
        // The cast requires the host activity to be a StavVodyFragmentActivity, which serves as
        // the pull-to-refresh listener; any other host throws ClassCastException.
        this.refreshLayout.setOnRefreshListener((StavVodyFragmentActivity) getActivity());
        this.refreshLayout.setColorSchemeColors(Color.rgb(0, 127, 0), Color.RED, Color.rgb(12, 164, 245), Color.rgb(239, 215, 11));
        // Renders from the cursor loaded in onCreate or by the latest update broadcast.
        renderChart(rootView);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered only while the fragment is still attached to an activity;
        // the cursor is closed either way.
        if (this.updateReceiver != null && this.getActivity() != null) {
            this.getActivity().unregisterReceiver(this.updateReceiver);
        }
        if (this.cursor != null) {
            this.cursor.close();
        }
        super.onDestroy();
    }
}
