/*
 * Handles any broadcast it receives by running DataUploader.sync on a new background thread,
 * keeping network and database work off the thread that calls onReceive; upload and JSON errors
 * are only printed.
 */
package cz.calvotra.stavyaprutoky.odesilanidat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;

public class OdeslaniDatReceiver extends BroadcastReceiver {

    private void startUpload(final Context context) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                DataUploader uploader = new DataUploader(context);

                try {
                    uploader.sync();
                } catch (UploadException | JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // onReceive returns without waiting for this thread.
        thread.start();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        startUpload(context);
    }
}
