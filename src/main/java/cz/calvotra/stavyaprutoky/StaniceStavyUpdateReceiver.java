/*
 * Refreshes the stations of one basin on a background thread. onReceive takes idPovodi from the
 * intent (-1 when absent) and sends an in-app STANICE_START broadcast on the calling thread. A new
 * thread then calls WaterLevelWebHandler.updateData. If that throws one of the three caught
 * exceptions, the thread sends STANICE_UPDATED with the basin id and chybaPripojeni set to 1.
 */
package cz.calvotra.stavyaprutoky;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.hydro.ParseFailedException;
import app.hydro.StaniceSyncException;
import app.hydro.WaterLevelWebHandler;

import java.text.ParseException;

public class StaniceStavyUpdateReceiver extends BroadcastReceiver {

    private void sendStartBroadcast(Context context) {
        // setPackage limits the broadcast to this app's receivers. It is sent before the thread
        // starts, so listeners see the start before any error broadcast.
        Intent intentStart = new Intent("cz.calvotra.stavyaprutoky.action.STANICE_START");
        intentStart.setPackage("cz.calvotra.stavyaprutoky");
        context.sendBroadcast(intentStart);
    }

    private void updateStationAsync(Context context, int povodi) {
        sendStartBroadcast(context);
        // Aktualizace probiha ve vlakne na pozadi
        Thread t = new Thread(new Runnable() {
            public void run() {
                WaterLevelWebHandler worker = new WaterLevelWebHandler(context);
                try {
                    worker.updateData(povodi, Boolean.TRUE);
                } catch (StaniceSyncException | ParseFailedException | ParseException exPrujezd) {
                    // A page that does not parse ends the update as a connection error does.
                    Intent intentUpdate = new Intent("cz.calvotra.stavyaprutoky.action.STANICE_UPDATED");
                    intentUpdate.putExtra("extraIdPovodi", povodi);
                    // Chyba pripojeni - priznak na 1
                    intentUpdate.putExtra("chybaPripojeni", 1);
                    intentUpdate.setPackage("cz.calvotra.stavyaprutoky");
                    context.sendBroadcast(intentUpdate);
                    // After the error broadcast is sent, the exception is only printed; the thread
                    // then ends.
                    exPrujezd.printStackTrace();
                }
            }
        });

        // Spustim vlakno
        t.start();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        updateStationAsync(context, intent.getIntExtra("idPovodi", -1));
    }
}
