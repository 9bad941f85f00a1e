/*
 * Runs the background job chosen by an intent's extras: a map version check, upload of a
 * coordinate change, a water-level refresh for one basin, or a refresh of all coordinates. Each
 * job runs on a new plain Thread, so onReceive() returns at once. The coordinate and basin jobs
 * announce their start and report some failures as broadcasts limited to the app package.
 */
package cz.calvotra.stavyaprutoky.mapa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.text.ParseException;

import app.hydro.ParseFailedException;
import app.hydro.StaniceSyncException;
import app.hydro.WaterLevelWebHandler;

public class SouradniceUpdateReceiver extends BroadcastReceiver {

    /**
     * zmena is the pipe-separated record built in EditMapaActivity. A NetworkException is only
     * printed; no failure broadcast is sent for an upload.
     */
    private void uploadCoordinateChange(final Context context, String zmena) {


        new Thread(new Runnable() {
            public void run() {
                MapaSynchronizer mapaSynchronizer = new MapaSynchronizer(context);
                try {
                    mapaSynchronizer.applyChanges(zmena);
                } catch (NetworkException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Version check with the same handling: network errors are only printed.
     */
    private void updateMapVersion(final Context context) {
        new Thread(new Runnable() {
            public void run() {
                MapaSynchronizer mapaSynchronizer = new MapaSynchronizer(context);
                try {
                    mapaSynchronizer.checkMapVersion();
                } catch (NetworkException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * The setPackage() call limits delivery to this app. The coordinate refresh passes true and
     * adds "nacitani_hodnot_souradnic"=1; the basin refresh passes false, so that extra is absent.
     */
    private void sendSyncStart(final Context context, boolean start) {
        Intent sourIntent = new Intent("cz.calvotra.stavyaprutoky.action.SOURADNICE_START");
        sourIntent.setPackage("cz.calvotra.stavyaprutoky");
        if (start)
            sourIntent.putExtra("nacitani_hodnot_souradnic", 1);
        context.sendBroadcast(sourIntent);
    }

    private void loadCoordinates(final Context context) {
        // The start broadcast goes out before the thread runs. NetworkException and
        // a format error (StaniceFormatException or NumberFormatException) are reported as
        // SOURADNICE_UPDATED with "chybaPripojeni" or "chybaNacitaniDat".
        sendSyncStart(context, true);
        new Thread(new Runnable() {
            public void run() {
                MapaSynchronizer mapaSynchronizer = new MapaSynchronizer(context);
                try {
                    mapaSynchronizer.refreshCoordinates();
                } catch (NetworkException e) {
                    Intent sourIntent = new Intent("cz.calvotra.stavyaprutoky.action.SOURADNICE_UPDATED");
                    sourIntent.putExtra("chybaPripojeni", 1);
                    sourIntent.setPackage("cz.calvotra.stavyaprutoky");
                    context.sendBroadcast(sourIntent);
                    e.printStackTrace();
                } catch (StaniceFormatException | NumberFormatException e) {
                    Intent sourIntent = new Intent("cz.calvotra.stavyaprutoky.action.SOURADNICE_UPDATED");
                    sourIntent.putExtra("chybaNacitaniDat", 1);
                    sourIntent.setPackage("cz.calvotra.stavyaprutoky");
                    context.sendBroadcast(sourIntent);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void loadBasinValues(final Context context, final Integer idPovodi) {
        // Basin refresh. Only StaniceSyncException is reported, as "chybaPripojeni".
        // Parse errors are only printed.
        sendSyncStart(context, false);
        new Thread(new Runnable() {
            public void run() {
                WaterLevelWebHandler webHandler = new WaterLevelWebHandler(context);
                try {
                    webHandler.updateData(idPovodi, false);
                } catch (StaniceSyncException e) {
                    Intent sourIntent = new Intent("cz.calvotra.stavyaprutoky.action.SOURADNICE_UPDATED");
                    sourIntent.putExtra("chybaPripojeni", 1);
                    sourIntent.setPackage("cz.calvotra.stavyaprutoky");
                    context.sendBroadcast(sourIntent);
                    e.printStackTrace();
                } catch (ParseFailedException | ParseException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Only one job runs per intent, in this priority: version flag, then change data, then basin
     * id, and otherwise a full coordinate refresh. Example: an intent with verzeMap true and
     * zmeny_data set only checks the version.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        boolean verzeMap = intent.getBooleanExtra("verzeMap", false);
        String zmeny = intent.getStringExtra("zmeny_data");
        // -1 when the extra is absent. Basin id 0 still takes the basin branch, since 0 > -1.
        Integer idPovodi = intent.getIntExtra("nacteni_hodnot_povodi", -1);
        if (verzeMap) {
            updateMapVersion(context);
        } else if (zmeny != null) {
            uploadCoordinateChange(context, zmeny);
        } else if (idPovodi > -1) {
            loadBasinValues(context, idPovodi);
        } else {
            loadCoordinates(context);
        }
    }
}
