package debug;

import android.content.Context;
import android.util.Log;

/**
 * Writes a debug line to the system log.
 */
public class DebugLog {

    public static void log(Context context, String message) {
        Log.d(context.getPackageName(), message);
    }
}
