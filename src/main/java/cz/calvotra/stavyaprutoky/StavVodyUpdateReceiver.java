/*
 * onReceive reads idStanice and idPovodi, logs the call when logging is on, sends STAVVODY_START,
 * and then runs StationUpdater.updateStation on a new thread. Only the failure path is handled
 * here. A FetchException, ParseException or NumberFormatException clears nacitani for the station
 * and sends STAVVODY_UPDATED with both ids and chybaPripojeni=1.
 */
package cz.calvotra.stavyaprutoky;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import java.text.ParseException;

import debug.DebugLog;

/**
 * Downloads one station's readings and limits on a background thread. A failed download or a page
 * that does not parse is reported as STAVVODY_UPDATED with "chybaPripojeni", and the station stops
 * loading.
 */
public class StavVodyUpdateReceiver extends BroadcastReceiver {

    private void sendStartBroadcast(Context context) {
        Intent intentStart = new Intent("cz.calvotra.stavyaprutoky.action.STAVVODY_START");
        intentStart.setPackage("cz.calvotra.stavyaprutoky");
        context.sendBroadcast(intentStart);
    }

    private void sendErrorBroadcast(Context context, String idStanice, int idPovodi) {
        // Nacitani skonci i pri chybe
        ContentValues loadingContent = new ContentValues();
        loadingContent.put("nacitani", false);
        // Matches by id_stanice, so every sledovani row with that station id is cleared. It runs
        // before the broadcast, so listeners already read nacitani as false.
        context.getContentResolver().update(DataContract.SLEDOVANI_URI, loadingContent, "id_stanice = ?", new String[] {idStanice});

        Intent intentUpdate = new Intent("cz.calvotra.stavyaprutoky.action.STAVVODY_UPDATED");
        intentUpdate.putExtra("extraIdStanice", idStanice);
        intentUpdate.putExtra("extraIdPovodi", idPovodi);
        // Chyba pripojeni - priznak na 1
        intentUpdate.putExtra("chybaPripojeni", 1);
        intentUpdate.setPackage("cz.calvotra.stavyaprutoky");
        context.sendBroadcast(intentUpdate);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String idStanice = intent.getStringExtra("idStanice");
        // -1 when the extra is missing; it is passed on unchecked.
        final int idPovodi = intent.getIntExtra("idPovodi", -1);
        if (AppPreferences.getLogging(context)) {
            DebugLog.log(context, "StavVodyUpdateReceiver - onReceive - " + idStanice + " nacasovanaUdalost = "
                    + intent.getBooleanExtra("nacasovanaUdalost", false));
        }
        sendStartBroadcast(context);
        // Aktualizace probiha ve vlakne na pozadi
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    new StationUpdater(context).updateStation(idStanice, idPovodi);
                } catch (FetchException | ParseException | NumberFormatException e) {
                    e.printStackTrace();
                    sendErrorBroadcast(context, idStanice, idPovodi);
                }
            }
        });
        t.start();
    }
}
