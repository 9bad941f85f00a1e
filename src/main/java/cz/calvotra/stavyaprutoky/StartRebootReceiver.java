package cz.calvotra.stavyaprutoky;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * After a device start or an imported backup, arms the automatic download alarm again the same
 * way the settings screen does when automatic downloading is switched on.
 */
public class StartRebootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!AppPreferences.getAutoDownload(context)) {
            return;
        }
        Intent iAlarm = new Intent(context, SledovanaHloubkaReceiver.class);
        iAlarm.putExtra("nacasovanaUdalost", true);

        PendingIntent piAlarm;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            piAlarm = PendingIntent.getBroadcast(context, 0, iAlarm, PendingIntent.FLAG_CANCEL_CURRENT);
        } else {
            piAlarm = PendingIntent.getBroadcast(context, 0, iAlarm, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        // Interval codes as in the settings: 0 = 10 min, 1 = 30 min, 2 = 1 h, 4 = 12 h, 5 = 24 h,
        // 3 and any other code = 4 h.
        long intervalInMillis;
        switch (AppPreferences.getRepeatInterval(context)) {
            case 0:
                intervalInMillis = 10L * 60 * 1000L;
                break;
            case 1:
                intervalInMillis = 30L * 60 * 1000L;
                break;
            case 2:
                intervalInMillis = 1L * 60 * 60 * 1000L;
                break;
            case 4:
                intervalInMillis = 12L * 60 * 60 * 1000L;
                break;
            case 5:
                intervalInMillis = 24L * 60 * 60 * 1000L;
                break;
            case 3:
            default:
                intervalInMillis = 4L * 60 * 60 * 1000L;
                break;
        }
        long nextUpdateTime = System.currentTimeMillis() + intervalInMillis;
        AppPreferences.setNextUpdate(context, nextUpdateTime);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.setRepeating(AlarmManager.RTC, nextUpdateTime, intervalInMillis, piAlarm);
        }
    }
}
