/*
 * Renders a home-screen widget for one water-gauge station, chosen by the station id saved in that
 * widget's own SharedPreferences. It looks up the station row and then the readings within a
 * configurable number of days before the station's newest reading. It fills the current and two
 * previous level/flow rows, sets a trend icon, and draws a level chart with threshold bands into a
 * bitmap. onReceive and onUpdate both refresh every instance through updateAllWidgets, which calls
 * updateStavyWidget for each id. That method uses updateLevelRow for each shown row and
 * updateTrendIcon for the newest one.
 */
package cz.calvotra.stavyaprutoky.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;

import cz.calvotra.stavyaprutoky.AppPreferences;
import cz.calvotra.stavyaprutoky.DataContract;
import cz.calvotra.stavyaprutoky.R;
import cz.calvotra.stavyaprutoky.StavVodyFragmentActivity;
import cz.calvotra.stavyaprutoky.logovanichyb.LogovaniChybReceiver;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.stations.StationContract;
import app.stations.StavyVodyContract;

import app.chart.ChartFillFormatter;

import app.servers.ItemRepository;

import model.Station;

/**
 * Keeps no instance state: rendering is done in static methods, and the two date formats below are
 * static fields shared by every call.
 */
public class StavyWidget extends AppWidgetProvider {

	/**
	 * Builds a fresh RemoteViews and pushes it with updateAppWidget only when the station query
	 * returns a non-null cursor; otherwise the widget keeps whatever it showed before.
	 */
	public static void updateStavyWidget(Context ctx, AppWidgetManager appWidgetManager, int appWidgetId){
		RemoteViews stavyViews = new RemoteViews(ctx.getPackageName(), R.layout.stavy_widget);

		// Each widget instance has its own preferences file, e.g. id 7 reads "widget7", so several
		// widgets can show different stations.
		SharedPreferences preferences = ctx.getSharedPreferences("widget" + appWidgetId, Context.MODE_PRIVATE);
		String idStanice = preferences.getString("extraIdStanice", "");
		// No station has been picked for this widget yet, so it returns before touching the views.
		if ("".equals(idStanice)) return;
		int idPovodi;

		// Several rows may match; only the first one in "poradi" order is read below.
		Cursor c = ctx.getContentResolver().query(DataContract.CONTENT_URI, DataContract.PROJECTION, "id_stanice = ?", new String[]{ idStanice }, "poradi ASC");
		if (c != null){
			// The saved station no longer matches any row, so the widget shows a prompt to pick a
			// station and blanks every text field.
			if (c.getCount() == 0){
				stavyViews.setTextViewText(R.id.widget_nazev_stanice, ctx.getResources().getString(R.string.nastavit_stanici));
				stavyViews.setTextViewText(R.id.widget_nazev_toku, "");
				stavyViews.setTextViewText(R.id.widget_aktualni_stav, "");
				stavyViews.setTextViewText(R.id.widget_ststupen, "");
				stavyViews.setTextViewText(R.id.widget_ndstupen, "");
				stavyViews.setTextViewText(R.id.widget_3stupen, "");
				stavyViews.setTextViewText(R.id.widget_suchy_stupen, "");
				stavyViews.setTextViewText(R.id.widget_fotografie, "");
				stavyViews.setTextViewText(R.id.widget_aktualizace_aktualni, "");
				stavyViews.setTextViewText(R.id.widget_datum_aktualni, "");
				stavyViews.setTextViewText(R.id.widget_trend_aktualni, "");
				stavyViews.setTextViewText(R.id.widget_ststupen_aktualni, "");
				stavyViews.setTextViewText(R.id.widget_ndstupen_aktualni, "");
				stavyViews.setTextViewText(R.id.widget_3stupen_aktualni, "");
				stavyViews.setTextViewText(R.id.widget_suchy_stupen_aktualni, "");
				stavyViews.setTextViewText(R.id.widget_datum_1, "");
				stavyViews.setTextViewText(R.id.widget_trend_1, "");
				stavyViews.setTextViewText(R.id.widget_ststupen_1, "");
				stavyViews.setTextViewText(R.id.widget_ndstupen_1, "");
				stavyViews.setTextViewText(R.id.widget_3stupen_1, "");
				stavyViews.setTextViewText(R.id.widget_suchy_stupen_1, "");
				stavyViews.setTextViewText(R.id.widget_datum_2, "");
				stavyViews.setTextViewText(R.id.widget_trend_2, "");
				stavyViews.setTextViewText(R.id.widget_ststupen_2, "");
				stavyViews.setTextViewText(R.id.widget_ndstupen_2, "");
				stavyViews.setTextViewText(R.id.widget_3stupen_2, "");
				stavyViews.setTextViewText(R.id.widget_suchy_stupen_2, "");

				Resources r = ctx.getResources();
				// A blank transparent bitmap replaces any previously drawn chart; at display
				// density 2.0 it is 600 x 200 px.
				float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, r.getDisplayMetrics());
				float py = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, r.getDisplayMetrics());
				Bitmap bm = Bitmap.createBitmap((int)px, (int)py, Bitmap.Config.ARGB_8888);
				stavyViews.setImageViewBitmap(R.id.widget_bitmapa_1, bm);

				Intent intent = new Intent(ctx, StavVodyFragmentActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				PendingIntent pi;
				// From Android 12 (API 31) a PendingIntent must state its mutability, hence
				// FLAG_IMMUTABLE there.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S){
					pi = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_IMMUTABLE);
				} else {
					pi = PendingIntent.getActivity(ctx, 0, intent, 0);
				}
				// The intent is cancelled before it is attached, so a tap on the unconfigured
				// widget does not start the activity.
				pi.cancel();
				stavyViews.setOnClickPendingIntent(R.id.widget_layout_staze, pi);

				c.close();

			} else {
				int nazevID = c.getColumnIndex("nazev_stanice");
				int stavID = c.getColumnIndex("alias_stav");
				int prutokID = c.getColumnIndex("alias_prutok");
				int povodiID = c.getColumnIndex("id_povodi");
				// Only the first matching row supplies the name, basin id and alias level/flow.
				c.moveToFirst();
				String nazevStanice = c.getString(nazevID);
				stavyViews.setTextViewText(R.id.widget_nazev_stanice, nazevStanice);

				// The basin id is reused later to filter readings, to build the tap intent and to
				// choose its request code.
				idPovodi = c.getInt(povodiID);
				Station station = new ItemRepository(ctx).loadById(idPovodi);
				// When no basin record is found, the river-name view keeps its previous text.
				if (station != null) {
					stavyViews.setTextViewText(R.id.widget_nazev_toku, station.getName());
				}

				// Zero is treated as "no value" and shown as "-"; e.g. level 0 and flow 1.25 give
				// "- cm / 1.25", since "#.###" prints at most three decimals and drops trailing
				// zeros.
				int staz = c.getInt(stavID);
				String stazS = String.valueOf(staz);
				if (staz == 0) stazS = "-";
				DecimalFormat formatter = new DecimalFormat("#.###");
				double prutok = c.getDouble(prutokID);
				String prutokS = formatter.format(prutok);
				if (prutok == 0d) prutokS = "-";
				stavyViews.setTextViewText(R.id.widget_aktualni_stav, stazS + " cm / " + prutokS);
				c.close();

				// Length of the chart window in milliseconds, e.g. 3 days give 259,200,000. The
				// window is counted back from the station's newest reading, not from the current
				// time, so old data still produces a chart.
				long nejdrivejsi = 86400000L * AppPreferences.getGraphDays(ctx);
				String[] args;
				String selection;
				// A basin id of -1 means no basin filter; otherwise the basin id is matched too.
				// The order of args must follow the order of the "?" placeholders.
				if (idPovodi == -1) {
					args = new String[3];
					args[0] = idStanice;
					args[1] = idStanice;
					args[2] = String.valueOf(nejdrivejsi);
					selection = "stavvody.id_stanice = ? AND stavvody.datum >= ( (SELECT MAX(stavvody.datum) FROM stavvody WHERE stavvody.id_stanice = ?) - ?)";
				} else {
					args = new String[4];
					args[0] = idStanice;
					args[1] = String.valueOf(idPovodi);
					args[2] = idStanice;
					args[3] = String.valueOf(nejdrivejsi);
					selection = "stavvody.id_stanice = ? AND stanice.id_povodi = ? AND stavvody.datum >= ( (SELECT MAX(stavvody.datum) FROM stavvody WHERE stavvody.id_stanice = ?) - ?)";
				}

				// No sort order is passed; the code below takes the first row as the newest
				// reading and builds the chart on that basis.
				Cursor cc = ctx.getContentResolver().query(StavyVodyContract.stationLevelsUri, StavyVodyContract.detailColumns, selection, args, null);
				// Thresholds stay 0 when there are no readings, and 0 means "not defined" in every
				// check below.
				double prvniSt = 0, druhySt = 0, tretiSt = 0, tretiStEx = 0, suchy = 0;
				List<Entry> graf = new ArrayList<>();
				if (cc != null){
					if (cc.getCount() > 0){
						int datumID = cc.getColumnIndex("datum");
						int hloubkaID = cc.getColumnIndex("hloubka");
						int prutokID_ = cc.getColumnIndex("prutok");
						int stupPrID = cc.getColumnIndex("prvni_stupen");
						int stupDrID = cc.getColumnIndex("druhy_stupen");
						int stupTrID = cc.getColumnIndex("treti_stupen");
						int stupTrExID = cc.getColumnIndex("treti_stupen_ex");
						int suchyID = cc.getColumnIndex("sucho");
						int pridanoID = cc.getColumnIndex("aktualizace");
						int navigabilID = cc.getColumnIndex("sjizdnost");
						// Thresholds, the update time and the navigability value come only from
						// the first row and are then applied to all shown rows.
						cc.moveToFirst();
						long datum = cc.getLong(datumID);
						stavyViews.setTextViewText(R.id.widget_datum_aktualni, dateTimeFormat.format(new Date(datum)));
						String hloubkaS = cc.getString(hloubkaID);
						String prutokS_ = cc.getString(prutokID_);
						prvniSt = cc.getInt(stupPrID);
						druhySt = cc.getInt(stupDrID);
						tretiSt = cc.getInt(stupTrID);
						tretiStEx = cc.getInt(stupTrExID);
						suchy = cc.getDouble(suchyID);
						long pridano = cc.getLong(pridanoID);
						double navigabil = cc.getDouble(navigabilID);
						// lowest non-zero flood level decides whether the navigability icon is shown
						double stupen = prvniSt;
						if (stupen == 0) stupen = druhySt;
						if (stupen == 0) stupen = tretiSt;
						if (stupen == 0) stupen = tretiStEx;
						// Fills the current-reading row; the same stupen and navigability value
						// are reused for the two older rows.
						updateLevelRow(stavyViews, hloubkaS, prutokS_, R.id.widget_trend_aktualni, ctx, stupen, navigabil, R.id.widget_ikonka_aktualni);
						// The trend is judged only for the newest reading.
						updateTrendIcon(stavyViews, ctx, idStanice, datum, hloubkaS);
						datum = cc.getLong(datumID);
						// Levels may use a decimal comma; an empty level is plotted as 0.
						String hloubkaS_ = hloubkaS.replace(",", ".");
						float hloubka;
						if ("".equals(hloubkaS_)){
							hloubka = 0f;
						} else {
							hloubka = Float.parseFloat(hloubkaS_);
						}
						// X is minutes since the epoch. Inserting at index 0 reverses the
						// newest-first rows, so the list ends up in ascending x order.
						graf.add(0, new Entry(datum / 60000f, hloubka));
						stavyViews.setTextViewText(R.id.widget_aktualizace_aktualni, dateTimeSecondsFormat.format(new Date(pridano)));

						// The second and third rows fill the two history rows; any further rows
						// are only plotted.
						if (cc.moveToNext()){
							datum = cc.getLong(datumID);
							stavyViews.setTextViewText(R.id.widget_datum_1, dateTimeFormat.format(new Date(datum)));
							hloubkaS = cc.getString(hloubkaID);
							prutokS_ = cc.getString(prutokID_);
							updateLevelRow(stavyViews, hloubkaS, prutokS_, R.id.widget_trend_1, ctx, stupen, navigabil, R.id.widget_ikonka_1);
							hloubkaS_ = hloubkaS.replace(",", ".");
							datum = cc.getLong(datumID);
							if ("".equals(hloubkaS_)){
								hloubka = 0f;
							} else {
								hloubka = Float.parseFloat(hloubkaS_);
							}
							graf.add(0, new Entry(datum / 60000f, hloubka));
						}
						if (cc.moveToNext()){
							datum = cc.getLong(datumID);
							stavyViews.setTextViewText(R.id.widget_datum_2, dateTimeFormat.format(new Date(datum)));
							hloubkaS = cc.getString(hloubkaID);
							prutokS_ = cc.getString(prutokID_);
							updateLevelRow(stavyViews, hloubkaS, prutokS_, R.id.widget_trend_2, ctx, stupen, navigabil, R.id.widget_ikonka_2);
							hloubkaS_ = hloubkaS.replace(",", ".");
							datum = cc.getLong(datumID);
							if ("".equals(hloubkaS_)){
								hloubka = 0f;
							} else {
								hloubka = Float.parseFloat(hloubkaS_);
							}
							graf.add(0, new Entry(datum / 60000f, hloubka));
						}
						// Rows beyond the third only add chart points.
						while (cc.moveToNext()){
							datum = cc.getLong(datumID);
							hloubkaS_ = cc.getString(hloubkaID).replace(",", ".");
							if ("".equals(hloubkaS_)){
								hloubka = 0f;
							} else {
								hloubka = Float.parseFloat(hloubkaS_);
							}
							graf.add(0, new Entry(datum / 60000f, hloubka));
						}
					}
					cc.close();
				}

				// When the third degree is missing, the exceptional third degree stands in for it
				// in the band logic below.
				if (tretiSt == 0) tretiSt = tretiStEx;

				// The chart view is never attached to a window; it is laid out and drawn into a
				// bitmap further down.
				LineChart mychart = new LineChart(ctx);

				if (graf.size() > 0){
					LineDataSet sourceSet = new LineDataSet(graf, "Stav");
					// Lines, fills and axes all use the alpha 100 minus the transparency
					// preference, e.g. 30 gives 70.
					sourceSet.setColor(androidx.core.content.ContextCompat.getColor(ctx, R.color.colorAccentLight), 100 - AppPreferences.getTransparency(ctx));
					sourceSet.setFillColor(androidx.core.content.ContextCompat.getColor(ctx, R.color.colorAccent));
					sourceSet.setFillAlpha(100 - AppPreferences.getTransparency(ctx));
					sourceSet.setHighlightEnabled(false);
					sourceSet.setDrawFilled(true);
					sourceSet.setDrawCircles(false);
					sourceSet.setDrawValues(false);

					// The y range is padded by a tenth of the span, with the span at least 10.
					// Levels 120..130 give 119..131. With "from zero" the span is 0..130, so k is
					// 13; the range becomes -13..143, then 0..143 after clamping.
					float min = sourceSet.getYMin();
					float max = sourceSet.getYMax();
					if (AppPreferences.getGraphFromZero(ctx)) min = 0f;

					float delta = max - min;
					if (delta < 10f) delta = 10f;
					float k = delta / 10f;

					max += k;
					min -= k;
					if (min < 0f) min = 0f;

					LineData pomocna_data_set;
					pomocna_data_set = new LineData();

					// Each threshold becomes a flat two-point line over the data's x span and is
					// drawn only when it falls in the visible range. A level below min is raised
					// to min to keep it on the chart. The first degree is drawn when max is above
					// it and the next higher degree (second, else third) is absent or above min.
					// The label carries that higher threshold as text; the legend is disabled.
					double vyssiSt = druhySt;
					if (druhySt == 0) vyssiSt = tretiSt;
					if (prvniSt != 0 && (max > prvniSt) && (vyssiSt == 0 || min < vyssiSt)){
						if (prvniSt < min){
							prvniSt = min;
						}
						List<Entry> prvniStVal = new ArrayList<>();
						prvniStVal.add(new Entry(sourceSet.getXMin(), (float) prvniSt));
						prvniStVal.add(new Entry(sourceSet.getXMax(), (float) prvniSt));

						LineDataSet set = new LineDataSet(prvniStVal, String.valueOf(vyssiSt));
						set.setColor(androidx.core.content.ContextCompat.getColor(ctx, R.color.colorOk), 100 - AppPreferences.getTransparency(ctx));
						set.setFillColor(androidx.core.content.ContextCompat.getColor(ctx, R.color.colorOk));
						set.setFillAlpha(100 - AppPreferences.getTransparency(ctx));
						set.setFillFormatter(new ChartFillFormatter());
						set.setDrawFilled(true);
						set.setHighlightEnabled(false);
						set.setDrawCircles(false);
						set.setDrawValues(false);

						pomocna_data_set.addDataSet(set);
					}
					// Same rule for the second degree, with the third degree as the upper limit.
					if (druhySt != 0 && max > druhySt && (tretiSt == 0 || min < tretiSt)){
						if (druhySt < min){
							druhySt = min;
						}
						List<Entry> druhyStVal = new ArrayList<>();
						druhyStVal.add(new Entry(sourceSet.getXMin(), (float) druhySt));
						druhyStVal.add(new Entry(sourceSet.getXMax(), (float) druhySt));

						LineDataSet set = new LineDataSet(druhyStVal, String.valueOf(tretiSt));
						set.setColor(androidx.core.content.ContextCompat.getColor(ctx, R.color.colorDobre), 100 - AppPreferences.getTransparency(ctx));
						set.setFillColor(androidx.core.content.ContextCompat.getColor(ctx, R.color.colorDobre));
						set.setFillAlpha(100 - AppPreferences.getTransparency(ctx));
						set.setFillFormatter(new ChartFillFormatter());
						set.setDrawFilled(true);
						set.setHighlightEnabled(false);
						set.setDrawCircles(false);
						set.setDrawValues(false);

						pomocna_data_set.addDataSet(set);
					}
					// The third degree has no higher limit, so it only needs max above it; its
					// label is "0".
					if (tretiSt != 0 && max > tretiSt){
						if (tretiSt < min){
							tretiSt = min;
						}
						List<Entry> tretiStVal = new ArrayList<>();
						tretiStVal.add(new Entry(sourceSet.getXMin(), (float) tretiSt));
						tretiStVal.add(new Entry(sourceSet.getXMax(), (float) tretiSt));

						LineDataSet set = new LineDataSet(tretiStVal, "0");
						set.setColor(androidx.core.content.ContextCompat.getColor(ctx, R.color.colorPovodne), 100 - AppPreferences.getTransparency(ctx));
						set.setFillColor(androidx.core.content.ContextCompat.getColor(ctx, R.color.colorPovodne));
						set.setFillAlpha(100 - AppPreferences.getTransparency(ctx));
						set.setFillFormatter(new ChartFillFormatter());
						set.setDrawFilled(true);
						set.setHighlightEnabled(false);
						set.setDrawCircles(false);
						set.setDrawValues(false);

						pomocna_data_set.addDataSet(set);
					}
					// The drought line is the mirror case: drawn when min is below it and lowered
					// to max if it lies above the range. It has no custom fill formatter.
					if (suchy != 0 && min < suchy){
						if (suchy > max){
							suchy = max;
						}
						List<Entry> suchyVal = new ArrayList<>();
						suchyVal.add(new Entry(sourceSet.getXMin(), (float) suchy));
						suchyVal.add(new Entry(sourceSet.getXMax(), (float) suchy));

						LineDataSet set = new LineDataSet(suchyVal, "sucho");
						set.setColor(androidx.core.content.ContextCompat.getColor(ctx, R.color.colorSucho), 100 - AppPreferences.getTransparency(ctx));
						set.setFillColor(androidx.core.content.ContextCompat.getColor(ctx, R.color.colorSucho));
						set.setFillAlpha(100 - AppPreferences.getTransparency(ctx));
						set.setDrawFilled(true);
						set.setHighlightEnabled(false);
						set.setDrawCircles(false);
						set.setDrawValues(false);

						pomocna_data_set.addDataSet(set);
					}

					// The level series is added after the bands, so it is drawn over them.
					pomocna_data_set.addDataSet(sourceSet);
					mychart.setData(pomocna_data_set);

					XAxis xAxis = mychart.getXAxis();
					xAxis.setDrawGridLines(false);
					xAxis.setPosition(XAxis.XAxisPosition.BOTH_SIDED);
					int xcolor = xAxis.getGridColor();
					// Keeps the library's default RGB and replaces only the alpha.
					xAxis.setGridColor(Color.argb(100 - AppPreferences.getTransparency(ctx), Color.red(xcolor), Color.green(xcolor), Color.blue(xcolor)));
					xcolor = xAxis.getAxisLineColor();
					xAxis.setAxisLineColor(Color.argb(100 - AppPreferences.getTransparency(ctx), Color.red(xcolor), Color.green(xcolor), Color.blue(xcolor)));

					AxisBase leftY = mychart.getAxisLeft();
					leftY.setDrawGridLines(false);
					int ycolor = leftY.getGridColor();
					leftY.setGridColor(Color.argb(100 - AppPreferences.getTransparency(ctx), Color.red(ycolor), Color.green(ycolor), Color.blue(ycolor)));
					ycolor = leftY.getAxisLineColor();
					leftY.setAxisLineColor(Color.argb(100 - AppPreferences.getTransparency(ctx), Color.red(ycolor), Color.green(ycolor), Color.blue(ycolor)));
					// Both y axes are pinned to the padded range so the bands and the level line
					// share one scale.
					leftY.setAxisMinimum(min);
					leftY.setAxisMaximum(max);

					AxisBase rightY = mychart.getAxisRight();
					rightY.setDrawGridLines(false);
					int yrcolor = rightY.getGridColor();
					rightY.setGridColor(Color.argb(100 - AppPreferences.getTransparency(ctx), Color.red(yrcolor), Color.green(yrcolor), Color.blue(yrcolor)));
					yrcolor = rightY.getAxisLineColor();
					rightY.setAxisLineColor(Color.argb(100 - AppPreferences.getTransparency(ctx), Color.red(yrcolor), Color.green(yrcolor), Color.blue(yrcolor)));
					rightY.setAxisMinimum(min);
					rightY.setAxisMaximum(max);

					mychart.getDescription().setEnabled(false);
					mychart.getLegend().setEnabled(false);
					// The chart is only ever rendered to an image, so touch and highlighting are
					// turned off.
					mychart.setTouchEnabled(false);

					mychart.invalidate();

				} else {
					// With no points, the chart draws this message into the bitmap instead.
					mychart.setNoDataText("Chybí data pro zobrazení grafu");
				}


				Resources r = ctx.getResources();
				// The chart bitmap is 300 x 150 dp. The explicit layout() call matters because the
				// view never gets a size from a parent; without it the chart has zero size and
				// draws nothing.
				float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, r.getDisplayMetrics());
				float py = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, r.getDisplayMetrics());
				Bitmap bm = Bitmap.createBitmap((int)px, (int)py, Bitmap.Config.ARGB_8888);
				Canvas bitmapcanvas = new Canvas(bm);
				mychart.layout(0, 0, (int)px, (int)py);
				mychart.draw(bitmapcanvas);
				stavyViews.setImageViewBitmap(R.id.widget_bitmapa_1, bm);

				// The extras let the activity open directly on this station and basin.
				Intent intent = new Intent(ctx, StavVodyFragmentActivity.class);
				intent.putExtra("extraIdStanice", idStanice);
				intent.putExtra("extraNazevStanice", nazevStanice);
				intent.putExtra("extraIdPovodi", idPovodi);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				// A basin id of -1 is reported to the error-logging receiver, but the widget is
				// still updated.
				if (idPovodi == -1){
					Intent errorLog = new Intent(ctx, LogovaniChybReceiver.class);
					errorLog.putExtra("chyba", "StavyWidget.updateStavyWidget - idPovodi = "+idPovodi+" idStanice = "+idStanice);
					ctx.sendBroadcast(errorLog);
				}
				// The station's row id in the stations table is needed for a distinct request
				// code.
				Cursor cd = ctx.getContentResolver().query(StationContract.STATIONS_URI, StationContract.STATION_COLUMNS, "id_stanice = ? AND id_povodi = ?", new String[]{idStanice, String.valueOf(idPovodi)}, null);
				if (cd != null && cd.moveToFirst()){
					int poradiID = cd.getColumnIndex("_id");
					cd.moveToFirst();
					int poradi = cd.getInt(poradiID);
					cd.close();
					// request code combines basin id and station row id so every station gets its own PendingIntent
					String requestCodeText = String.format(Locale.getDefault(), "00%d%04d", Integer.valueOf(idPovodi), Integer.valueOf(poradi));
					// E.g. basin 3 and row 42 give "0030042", which parses to 30042; different
					// stations therefore do not overwrite each other's PendingIntent.
					int requestCode = Integer.parseInt(requestCodeText);
					PendingIntent pi;
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S){
						pi = PendingIntent.getActivity(ctx, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
					} else {
						pi = PendingIntent.getActivity(ctx, requestCode, intent, 0);
					}
					stavyViews.setOnClickPendingIntent(R.id.widget_layout_staze, pi);
				} else if (cd != null) {
					cd.close();
				}
			}
			// Both branches end here, so the configured and the "pick a station" layouts are
			// pushed the same way.
			appWidgetManager.updateAppWidget(appWidgetId, stavyViews);
		}
	}

	/**
	 * Refreshes every instance of this provider, whatever triggered the call.
	 */
	public void updateAllWidgets(Context ctx){
		ComponentName stavyWidget = new ComponentName(ctx, StavyWidget.class);
		int[] appWidgetIds;
		appWidgetIds = AppWidgetManager.getInstance(ctx).getAppWidgetIds(stavyWidget);
		for (int id : appWidgetIds){
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
			updateStavyWidget(ctx, appWidgetManager, id);
		}
	}

	/**
	 * Every incoming broadcast refreshes all widgets first. A standard update broadcast is then
	 * passed by super to onUpdate, which refreshes them a second time.
	 */
	@Override
	public void onReceive(Context ctx, Intent intent) {
		updateAllWidgets(ctx);
		super.onReceive(ctx, intent);
	}

	@Override
	public void onUpdate(Context ctx, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		updateAllWidgets(ctx);
	}

	/**
	 * Writes "level cm / flow" with "-" for an empty value and shows an icon only when all three
	 * hold: the level is below stup1 (or stup1 is not set), the preference is on, and navigab is
	 * positive. A level from navigab to navigab + 2 shows the air icon, a higher level an up
	 * arrow, a lower one a down arrow. With navigab 50, levels 51, 53 and 40 give air, up and
	 * down. A missing level counts as -1, so it gets the down arrow.
	 */
	private static void updateLevelRow(RemoteViews views, String levelStr, String flowStr, int textViewId, Context ctx, double stup1, double navigab, int iconId) {
		double levelVal = -1;
		if (levelStr == null || "".equals(levelStr)) {
			levelStr = "-";
		} else {
			levelVal = Double.parseDouble(levelStr.replace(",", "."));
		}
		if ("".equals(flowStr)) {
			flowStr = "-";
		}
		views.setTextViewText(textViewId, levelStr + " cm / " + flowStr);
		int visibility = View.GONE;
		if ((stup1 <= 0 || levelVal < stup1) && AppPreferences.getPassableIcons(ctx) && navigab > 0) {
			int icon;
			if (navigab + 2 >= levelVal && navigab <= levelVal) {
				icon = R.drawable.ic_air_white_24dp;
			} else if (navigab < levelVal) {
				icon = R.drawable.ic_arrow_drop_up_white_24dp;
			} else {
				icon = R.drawable.ic_arrow_drop_down_white_24dp;
			}
			views.setImageViewResource(iconId, icon);
			visibility = View.VISIBLE;
		}
		views.setViewVisibility(iconId, visibility);
	}

	/**
	 * Hidden first, so a stale icon disappears when no trend can be computed. The query covers
	 * readings from six hours before latestDate up to, but not including, latestDate, newest
	 * first. totalLevel sums all of them. threeHoursAgoAverage holds the mean of readings newer
	 * than three hours, fixed when the first older row appears.
	 */
	private static void updateTrendIcon(RemoteViews views, Context ctx, String idStanice, Long latestDate, String currentLevelStr) {
		views.setViewVisibility(R.id.widget_ikonka_trendu, View.GONE);
		long sixHoursAgo = latestDate - 6 * 3600000L;
		long threeHoursAgo = latestDate - 3 * 3600000L;
		String[] args = new String[]{idStanice, String.valueOf(sixHoursAgo), String.valueOf(latestDate)};
		String selection = "stavvody.id_stanice = ? AND stavvody.datum >= ? AND stavvody.datum < ?";
		Cursor cursor = ctx.getContentResolver().query(StavyVodyContract.stationLevelsUri, StavyVodyContract.detailColumns, selection, args, "datum DESC");
		int count = 0;
		Double latestLevelValue = null;
		Double threeHoursAgoAverage = null;
		double totalLevel = 0;
		if (cursor != null) {
			int levelIndex = cursor.getColumnIndex("hloubka");
			int dateIndex = cursor.getColumnIndex("datum");
			if (cursor.moveToFirst()) {
				double tempLevel;
				long date;
				do {
					String levelText = cursor.getString(levelIndex);
					// An empty level counts as -1 and is skipped, so it affects neither the newest
					// value nor the averages.
					tempLevel = "".equals(levelText) ? -1 : Double.parseDouble(levelText.replace(",", "."));
					if (tempLevel == -1) {
						continue;
					}
					if (latestLevelValue == null) {
						latestLevelValue = tempLevel;
					}
					date = cursor.getLong(dateIndex);
					// The average is taken before the current row is added, so it covers only the
					// rows newer than three hours.
					if (threeHoursAgoAverage == null && threeHoursAgo > date) {
						threeHoursAgoAverage = totalLevel / count;
					}
					totalLevel += tempLevel;
					count++;
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		// No trend for a missing current level, nor when no reading lies within the last three hours
		// (the average is then 0/0 = NaN).
		if (count > 0 && threeHoursAgoAverage != null && !threeHoursAgoAverage.isNaN() && currentLevelStr != null && !"".equals(currentLevelStr)) {
			double currentLevel = currentLevelStr == null || "".equals(currentLevelStr) ? -1 : Double.parseDouble(currentLevelStr.replace(",", "."));
			double avg = totalLevel / count;
			// weighted blend of the newest reading, the last-three-hours average and the six-hours average
			double correlation = (latestLevelValue * 100.0 + threeHoursAgoAverage * 70.0 + avg * 10.0) / 180.0;
			double differentialChange = currentLevel - correlation;
			// The change must reach 5% of the blend to count as a trend; e.g. a blend of 200 needs
			// a change of at least 10.
			double accuracy = 0.05 * correlation;
			int icon;
			if (Math.abs(differentialChange) >= accuracy) {
				if (differentialChange > 0) {
					icon = R.drawable.ic_arrow_upward_black_24dp;
				} else {
					icon = R.drawable.ic_arrow_downward_black_24dp;
				}
			} else {
				icon = R.drawable.ic_remove_black_24dp;
			}
			views.setImageViewResource(R.id.widget_ikonka_trendu, icon);
			views.setViewVisibility(R.id.widget_ikonka_trendu, View.VISIBLE);
		}
	}

	/**
	 * Day-first patterns; Locale.US keeps the digits ASCII whatever the device locale.
	 */
	static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US);
	static SimpleDateFormat dateTimeSecondsFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US);
}
