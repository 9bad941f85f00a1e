/*
 * Lets the user pick which watched station an app widget shows, while the widget is being
 * configured. The screen lists the sledovani rows in their poradi order. Tapping a row writes that
 * row's id_stanice into a preferences file named after the widget id, redraws the widget through
 * StavyWidget.updateStavyWidget and returns RESULT_OK with the widget id. The id is read in
 * onCreate and kept in a field because the click listener needs it later.
 */
package cz.calvotra.stavyaprutoky.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import androidx.appcompat.app.AppCompatActivity;

import cz.calvotra.stavyaprutoky.DataContract;
import cz.calvotra.stavyaprutoky.R;

/**
 * Opened when a widget is placed: the picked watched station is stored for this widget instance
 * (file "widget" + id, key extraIdStanice) and shown at once.
 */
public class StavyWidgetConfigureActivity extends AppCompatActivity {

	private int appWidgetId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Leaving without a pick removes the widget again.
		setResult(RESULT_CANCELED);
		setContentView(R.layout.stavy_widget_configure);
		// Without the extra, appWidgetId is INVALID_APPWIDGET_ID, and a pick would be saved in the
		// file named after that constant.
		appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

		// Sorting by poradi makes the list match the order the user gave the watched stations; an
		// empty table shows widget_zadna_stanice in place of the list.
		Cursor c = getContentResolver().query(DataContract.SLEDOVANI_URI, DataContract.SLEDOVANI_COLUMNS, null, null, "poradi ASC");
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, c,
				new String[]{"nazev_stanice"}, new int[]{android.R.id.text1}, 0);
		ListView list = findViewById(R.id.widget_seznam_stanic);
		list.setEmptyView(findViewById(R.id.widget_zadna_stanice));
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter's item is its cursor, already moved to the tapped row, so the
				// columns are read from that row.
				Cursor row = (Cursor) parent.getItemAtPosition(position);
				String idStanice = row.getString(row.getColumnIndex("id_stanice"));
				// apply updates the in-memory preferences at once and writes the file later, so a
				// read of the same file right after already sees the new id.
				getSharedPreferences("widget" + appWidgetId, Context.MODE_PRIVATE).edit().putString("extraIdStanice", idStanice).apply();
				StavyWidget.updateStavyWidget(StavyWidgetConfigureActivity.this, AppWidgetManager.getInstance(StavyWidgetConfigureActivity.this), appWidgetId);

				Intent result = new Intent();
				// With RESULT_OK the host reads the widget id back from the result, which tells it
				// which widget the pick belongs to.
				result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				setResult(RESULT_OK, result);
				finish();
			}
		});
	}
}
