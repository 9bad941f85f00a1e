/*
 * When a network is connected or connecting, starts an update of every watched station. It first
 * moves a past next-update time forward by whole repeat intervals and marks all watched records as
 * loading. It then sends one StavVodyUpdateReceiver broadcast per record in poradi order, sets the
 * updated flag and triggers OdeslaniDatReceiver. Without a network, only the optional log lines
 * are written.
 */
package cz.calvotra.stavyaprutoky;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cz.calvotra.stavyaprutoky.odesilanidat.OdeslaniDatReceiver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import debug.DebugLog;

public class SledovanaHloubkaReceiver extends BroadcastReceiver {

    /**
     * Sends an explicit broadcast carrying the station id, the basin id and the flag for a timed
     * event.
     */
    private void sendUpdateBroadcast(Context context, String idStanice, int idPovodi, boolean nacasovanaUdalost) {
        Intent intentUpdate = new Intent(context, StavVodyUpdateReceiver.class);
        intentUpdate.putExtra("idStanice", idStanice);
        intentUpdate.putExtra("idPovodi", idPovodi);
        intentUpdate.putExtra("nacasovanaUdalost", nacasovanaUdalost);
        context.sendBroadcast(intentUpdate);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network, and the null checks
        // below treat that as offline.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        boolean isConnectedOrConnecting = networkInfo != null && networkInfo.isConnectedOrConnecting();
        boolean isConnected = networkInfo != null && networkInfo.isConnected();

        // Defaults to false when the extra is missing; the value is passed on unchanged to every
        // station update.
        boolean nacasovanaUdalost = intent.getBooleanExtra("nacasovanaUdalost", false);
        // Je povolene logovani
        if (AppPreferences.getLogging(context)) {
            // Zapsat hlasku
            DebugLog.log(context, "SledovanaHloubkaReceiver - onReceive - 01 - isConnectedOrConnecting = " + isConnectedOrConnecting);
            DebugLog.log(context, "SledovanaHloubkaReceiver - onReceive - 02 - isConnected = " + isConnected);
            DebugLog.log(context, "SledovanaHloubkaReceiver - onReceive - 03 - nacasovanaUdalost = " + nacasovanaUdalost);
        }
        if (isConnectedOrConnecting) {
            long nextUpdate = AppPreferences.getNextUpdate(context);
            // A stored time of 0 or less is left as it is; only a positive time that has already
            // passed is advanced.
            if (nextUpdate > 0 && nextUpdate <= System.currentTimeMillis()) {
                // Pokud cas aktualizace uz uplynul, posunu ho do budoucnosti
                int repeatInterval = AppPreferences.getRepeatInterval(context);
                // Four hours is also used for any interval value outside 0 to 5. The largest case,
                // 24*60*60*1000 = 86,400,000, still fits in an int.
                long delta = 4*60*60*1000;
                switch(repeatInterval) {
                    case 0: delta = 10*60*1000; break;
                    case 1: delta = 30*60*1000; break;
                    case 2: delta = 60*60*1000; break;
                    case 3: delta = 4*60*60*1000; break;
                    case 4: delta = 12*60*60*1000; break;
                    case 5: delta = 24*60*60*1000; break;
                }
                // Adds whole intervals until the time is strictly in the future. For example, with
                // a stored time of 10:00, now at 10:25 and interval 0 (10 minutes), the steps give
                // 10:10, 10:20 and then 10:30.
                while (nextUpdate <= System.currentTimeMillis()) {
                    nextUpdate = nextUpdate + delta;
                }

                // Zapise novy cas aktualizace do zaznamu.
                AppPreferences.setNextUpdate(context, nextUpdate);
                if (AppPreferences.getLogging(context)) {
                    String stringNextUpdate = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US).format(new Date(nextUpdate));
                    DebugLog.log(context, "SledovanaHloubkaReceiver - onReceive - 04 - Novy cas aktualizace - " + stringNextUpdate);
                }
            }

            // Jsem pripojen k siti - zahajuji aktualizaci.
            // Nastavit cekajici aktualizaci
            ContentValues cvs = new ContentValues();
            cvs.put("nacitani", true);
            // With a null selection, every watched record is marked as loading before any update
            // broadcast is sent.
            context.getContentResolver().update(DataContract.SLEDOVANI_URI, cvs, null, null);

            Cursor cs = context.getContentResolver().query(DataContract.SLEDOVANI_URI, DataContract.SLEDOVANI_COLUMNS,null, null, "poradi ASC");
            if (cs != null) {
                int colIdStanice = cs.getColumnIndex("id_stanice");
                int colIdPovodi = cs.getColumnIndex("id_povodi");
                // One broadcast per record, so two records for the same station send two updates.
                while(cs.moveToNext()) {
                    sendUpdateBroadcast(context, cs.getString(colIdStanice), cs.getInt(colIdPovodi), nacasovanaUdalost);
                }
                cs.close();
            }
            // The flag is set once the broadcasts are sent, not when the station updates finish.
            AppPreferences.setUpdated(context, Boolean.TRUE);

            // Odeslat data
            Intent startIntentOdesilani = new Intent(context, OdeslaniDatReceiver.class);
            // The data sending is triggered on every online run, whatever the outcome of the
            // station updates.
            context.sendBroadcast(startIntentOdesilani);
        }
    }
}
