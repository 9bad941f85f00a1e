/*
 * Extends the seek-bar preference so its summary shows the configured text and then, on a new
 * line, the current number followed by its unit text.
 */
package cz.calvotra.stavyaprutoky.preference;

import android.content.Context;
import android.util.AttributeSet;

public class MySeekBarDialogPreference extends SeekBarDialogPreference {

    @Override
    public CharSequence getSummary() {
        int currentValue = getValue();
        CharSequence summary = super.getSummary();

        if (summary == null) return null;

        // For value 3 with showUnits true the second line reads "3 dny"; a null unit appends
        // nothing after the number.
        CharSequence units = getCurrentUnits();
        return summary.toString() + "\n" + currentValue + (units != null ? units : "");
    }

    public MySeekBarDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
