/*
 * On each broadcast, starts a new background thread that builds a VersionUpdater from the received
 * context and calls its update, so onReceive returns without waiting for the update to finish.
 */
package cz.calvotra.stavyaprutoky;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AktualizaceVerziReceiver extends BroadcastReceiver {
    private void updateVersionInBackground(Context context) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                VersionUpdater vu = new VersionUpdater(context);
                vu.update();
            }
        });
        t.start();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        updateVersionInBackground(context);
    }
}
