/*
 * onReceive passes idPovodi (-1 when absent) and zmeny_data to updateStationsAsync. That method
 * sends STANICE_START at once, then runs WaterDataSyncer on a new thread: updateLevels when
 * zmeny_data is set, refreshRiver for the basin otherwise. STANICE_UPDATED is sent on either path;
 * a ParseFailureException or WaterDataException adds chybaPripojeni=1 and extraIdPovodi.
 */
package cz.calvotra.stavyaprutoky;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.stations.WaterDataException;

/**
 * Reloads the station list of one basin (extra idPovodi), or sends an edit of a station's flood
 * levels (extra zmeny_data), on a background thread.
 */
public class StaniceUpdateReceiver extends BroadcastReceiver {

    private void sendStartBroadcast(Context context) {
        Intent intentStart = new Intent("cz.calvotra.stavyaprutoky.action.STANICE_START");
        // setPackage keeps both broadcasts inside the app, which is what StaniceActivity's
        // not-exported receiver accepts.
        intentStart.setPackage("cz.calvotra.stavyaprutoky");
        context.sendBroadcast(intentStart);
    }

    private void updateStationsAsync(Context context, int povodi, String zmenyData) {
        sendStartBroadcast(context);
        // Aktualizace probiha ve vlakne na pozadi
        Thread t = new Thread(new Runnable() {
            public void run() {
                WaterDataSyncer syncer = new WaterDataSyncer(context);
                Intent intentUpdate = new Intent("cz.calvotra.stavyaprutoky.action.STANICE_UPDATED");
                try {
                    // zmeny_data takes precedence; when it is set, the basin id is not used for
                    // the sync.
                    if (zmenyData != null) {
                        syncer.updateLevels(zmenyData);
                    } else {
                        syncer.refreshRiver(povodi);
                    }
                } catch (ParseFailureException | WaterDataException ex) {
                    intentUpdate.putExtra("extraIdPovodi", povodi);
                    // Chyba pripojeni - priznak na 1
                    intentUpdate.putExtra("chybaPripojeni", 1);
                    ex.printStackTrace();
                }
                // Sent after success and after a caught failure alike, so listeners always see the
                // load end.
                intentUpdate.setPackage("cz.calvotra.stavyaprutoky");
                context.sendBroadcast(intentUpdate);
            }
        });
        t.start();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        updateStationsAsync(context, intent.getIntExtra("idPovodi", -1), intent.getStringExtra("zmeny_data"));
    }
}
