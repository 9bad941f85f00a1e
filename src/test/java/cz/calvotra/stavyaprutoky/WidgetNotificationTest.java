/*
 * Tests the home-screen widget and limit notifications for the watched station from
 * WatchedStationTest. The widget tests create a widget through the shadow AppWidgetManager. A
 * station is then set either through the configure activity or by writing the per-widget
 * preferences directly. The tests read the rendered views back, and also check that later inserts
 * or deletes of readings and watches show up on the widget without an explicit update. The
 * notification tests add a level limit, insert a reading above it, and inspect what
 * NotificationManager holds and which activity its content intent opens.
 */
package cz.calvotra.stavyaprutoky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import cz.calvotra.stavyaprutoky.widget.StavyWidget;
import cz.calvotra.stavyaprutoky.widget.StavyWidgetConfigureActivity;

@RunWith(RobolectricTestRunner.class)
public class WidgetNotificationTest extends WatchedStationTest {

    /**
     * Reads the text of a TextView inside a rendered widget view.
     */
    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    @Test
    public void placedWidgetShowsPickedStationAndChart_tapOpensDetail_refreshShowsNewReadings() throws Exception {
        // Three readings, newest first; the widget lists them as "level cm / flow" in that order.
        readings("2024-05-12 10:00|160|5.2", "2024-05-12 09:00|150|4.8", "2024-05-12 08:00|140|4.1");
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(ctx));
        int id = widgets.createWidget(StavyWidget.class, R.layout.stavy_widget);

        // The configure screen is launched the way the launcher would, with the widget id as an
        // extra.
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        ActivityController<StavyWidgetConfigureActivity> picker = Robolectric.buildActivity(StavyWidgetConfigureActivity.class, configure).setup();
        ListView list = picker.get().findViewById(R.id.widget_seznam_stanic);
        // populateItems makes the ListView create its rows, which performItemClick needs before it
        // can click the first station.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);
        // Picking a station must end the screen with RESULT_OK and echo the same widget id back.
        assertEquals(Activity.RESULT_OK, shadowOf(picker.get()).getResultCode());
        assertEquals(id, shadowOf(picker.get()).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        View widget = widgets.getViewFor(id);
        assertEquals("Louny", text(widget, R.id.widget_nazev_stanice));
        // The assertion shows basin 0 rendered as this basin name.
        assertEquals("Povodí Ohře", text(widget, R.id.widget_nazev_toku));
        assertEquals("160 cm / 5.2", text(widget, R.id.widget_trend_aktualni));
        assertEquals("150 cm / 4.8", text(widget, R.id.widget_trend_1));
        assertEquals("140 cm / 4.1", text(widget, R.id.widget_trend_2));
        // the chart is drawn 300 x 150 dp; a widget without a station gets a blank 300 x 100 dp one
        BitmapDrawable chart = (BitmapDrawable) ((ImageView) widget.findViewById(R.id.widget_bitmapa_1)).getDrawable();
        // Height in pixels is 150 dp times the screen density, rounded; at density 1.0 that is 150
        // px, whereas a blank chart would be 100.
        assertEquals(Math.round(150 * ctx.getResources().getDisplayMetrics().density), chart.getBitmap().getHeight());

        // Tapping the layout must start the detail activity with the station id and basin 0 as
        // extras.
        widget.findViewById(R.id.widget_layout_staze).performClick();
        Intent detail = shadowOf((Application) ctx).getNextStartedActivity();
        assertEquals(StavVodyFragmentActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(STANICE, detail.getStringExtra("extraIdStanice"));
        assertEquals(0, detail.getIntExtra("extraIdPovodi", -1));

        // A newer reading is inserted, and the widget is polled until it shows it; the former
        // current reading moves down into trend slot 1.
        readings("2024-05-12 11:00|175|6.0");
        await(() -> "175 cm / 6.0".equals(text(widgets.getViewFor(id), R.id.widget_trend_aktualni)));
        assertEquals("160 cm / 5.2", text(widgets.getViewFor(id), R.id.widget_trend_1));
    }

    @Test
    public void widgetOfAWatchedStationMissingFromTheStationListIsStillUpdated() {
        // Only the station-list row is deleted; the watch row still holds the name "Louny", which
        // the widget is expected to show.
        ctx.getContentResolver().delete(app.stations.StationContract.STATIONS_URI, "id_stanice = ?", new String[]{STANICE});
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(ctx));
        int id = widgets.createWidget(StavyWidget.class, R.layout.stavy_widget);
        // Instead of going through the configure screen, the station id is written straight into
        // the per-widget preferences file named "widget" plus the widget id.
        ctx.getSharedPreferences("widget" + id, 0).edit().putString("extraIdStanice", STANICE).commit();
        StavyWidget.updateStavyWidget(ctx, AppWidgetManager.getInstance(ctx), id);
        assertEquals("Louny", text(widgets.getViewFor(id), R.id.widget_nazev_stanice));
    }

    /**
     * Inserts an active limit of kind 0 on the first watch; the notification text checked later
     * shows kind 0 is compared against the level in cm.
     */
    private void levelLimit(double hodnota) {
        ContentValues limit = new ContentValues();
        limit.put("id_sledovani", idSledovani);
        limit.put("data_sledovani", 0);
        limit.put("hodnota", hodnota);
        limit.put("aktivni", 1);
        ctx.getContentResolver().insert(DataContract.SLEDOVANI_DATA_URI, limit);
    }

    @Test
    public void exceededLimitPostsNotification_tapOpensStationAndCancelsIt() throws Exception {
        // Warnings on, limit 150 and a reading of 160: inserting the reading alone is expected to
        // lead to one notification.
        AppPreferences.setWarning(ctx, true);
        levelLimit(150);
        readings("2024-05-12 10:00|160|5.2");
        await(() -> true);

        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Louny", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        String text = n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString();
        // Big text must name the exceeded limit ("Překročen stav: 150 cm") and the reading with
        // its flow unit.
        assertTrue(text, text.contains("Překročen stav: 150 cm"));
        assertTrue(text, text.contains("160 cm / 5.2 m3s-1"));

        // Sending the content intent starts the station screen; creating that activity from the
        // intent must cancel the notification.
        n.contentIntent.send();
        Intent open = shadowOf((Application) ctx).getNextStartedActivity();
        assertEquals(STANICE, open.getStringExtra("extraIdStanice"));
        Robolectric.buildActivity(StavVodyFragmentActivity.class, open).create();
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void twoNotifiedRecordsOfOneStationEachOpenTheirOwnRecord() throws Exception {
        AppPreferences.setWarning(ctx, true);
        ContentValues sledovani = new ContentValues();
        sledovani.put("id_povodi", 0);
        sledovani.put("id_stanice", STANICE);
        sledovani.put("nazev_stanice", "Louny");
        sledovani.put("posledni_kontrola", 0);
        long second = ContentUris.parseId(ctx.getContentResolver().insert(DataContract.SLEDOVANI_URI, sledovani));
        levelLimit(150);
        readings("2024-05-12 10:00|160|5.2");
        await(() -> true);

        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        assertEquals(2, shadowOf(nm).getAllNotifications().size());
        // Each notification is looked up by tag STANICE and the watch row id as its int id, and
        // its intent carries that same row id in "extraSmazatIdZaznamu".
        shadowOf(nm).getNotification(STANICE, (int) second).contentIntent.send();
        assertEquals(second, shadowOf((Application) ctx).getNextStartedActivity().getIntExtra("extraSmazatIdZaznamu", -1));
    }

    @Test
    public void warningsOffPostNothing() throws Exception {
        // With warnings off the same exceeding reading must post nothing.
        AppPreferences.setWarning(ctx, false);
        levelLimit(150);
        readings("2024-05-12 10:00|160|5.2");
        await(() -> true);

        assertEquals(0, shadowOf(ctx.getSystemService(NotificationManager.class)).getAllNotifications().size());
        // the pending flag is dropped all the same
        try (Cursor c = ctx.getContentResolver().query(DataContract.SLEDOVANI_URI, null, "notifikace = 1", null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void widgetOfAStationNoLongerWatchedAsksForOne() throws Exception {
        readings("2024-05-12 10:00|160|5.2");
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(ctx));
        int id = widgets.createWidget(StavyWidget.class, R.layout.stavy_widget);
        ctx.getSharedPreferences("widget" + id, 0).edit().putString("extraIdStanice", STANICE).commit();
        StavyWidget.updateStavyWidget(ctx, AppWidgetManager.getInstance(ctx), id);
        assertEquals("Louny", text(widgets.getViewFor(id), R.id.widget_nazev_stanice));

        // Removing the watch makes the widget fall back to the "set a station" prompt with an
        // empty current reading, which is polled for.
        ctx.getContentResolver().delete(DataContract.SLEDOVANI_URI, "id_stanice = ?", new String[]{STANICE});
        await(() -> ctx.getString(R.string.nastavit_stanici).equals(text(widgets.getViewFor(id), R.id.widget_nazev_stanice)));
        assertEquals("", text(widgets.getViewFor(id), R.id.widget_trend_aktualni));
    }
}
