/*
 * Builds the preference summary as the configured summary text with the currently selected entry
 * on a second line, and forces a refresh on every setValue so that second line follows the
 * selection.
 */
package cz.calvotra.stavyaprutoky.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

public class MyListPreference extends ListPreference {
    @Override
    public CharSequence getSummary() {
        CharSequence currentEntry = getEntry();
        CharSequence summary = super.getSummary();

        // With no configured summary nothing is shown, even when an entry is selected; with no
        // selected entry the summary text is shown alone.
        if (summary == null) return null;
        if (currentEntry == null) return summary.toString();

        return summary.toString() + "\n" + currentEntry;
    }

    @Override
    public void setValue(String value) {
        super.setValue(value);
        // Notifying after the base setter makes the list redraw and call getSummary again with the
        // new entry.
        notifyChanged();
    }

    public MyListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
