/*
 * Receives error-report broadcasts that carry a message in the chyba extra. Each message is
 * uploaded through LogSender on a newly started thread, so onReceive returns without waiting for
 * the network; upload failures are only printed.
 */
package cz.calvotra.stavyaprutoky.logovanichyb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Trida pro prijmuti chyby a jeji zpracovani (odeslani) v novem vlakne
 */
public class LogovaniChybReceiver extends BroadcastReceiver {

    private void logError(final Context context, final String chyba) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                LogSender logsender = new LogSender(context);
                try {
                    // Runs on the new thread, so the blocking HTTPS call never occupies the thread
                    // that delivered the broadcast.
                    logsender.upload(chyba);
                } catch (LogSendException e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }
    @Override
    public void onReceive(Context context, Intent intent) {
        logError(context, intent.getStringExtra("chyba"));
    }


}
