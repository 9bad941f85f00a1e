/*
 * Dialog fragment that edits a SeekBarDialogPreference. It maps the preference's [min, max] range
 * onto a seek bar that starts at 0, shows the selected number with its unit text as the bar moves,
 * and on OK passes the chosen number through the preference's change listener and then
 * setCurrentValue.
 */
package cz.calvotra.stavyaprutoky.preference;

import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.PreferenceDialogFragmentCompat;

import cz.calvotra.stavyaprutoky.R;

public class SeekBarPreferenceDialog extends PreferenceDialogFragmentCompat {
    private SeekBar seekBar;

    public SeekBarDialogPreference getPreference() {
        return (SeekBarDialogPreference) super.getPreference();
    }

    public static SeekBarPreferenceDialog newInstance(String key) {
        final SeekBarPreferenceDialog fragment = new SeekBarPreferenceDialog();
        final Bundle b = new Bundle(1);
        // The base fragment finds its preference through this "key" argument, so a fragment built
        // without newInstance has nothing to look up.
        b.putString("key", key);
        fragment.setArguments(b);

        return fragment;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        final SeekBarDialogPreference dialogPreference = getPreference();

        final TextView troughLabelView = view.findViewById(R.id.trough_unit);
        troughLabelView.setText(dialogPreference.getDialogMessage());

        // Hook up slider to change text view
        final TextView valueView = view.findViewById(R.id.value);
        seekBar = view.findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Progress is an offset from min: min 1 and progress 6 show 7 followed by
                        // the unit text for 7.
                        String txt = String.valueOf(dialogPreference.getMinValue() + progress);
                        if (dialogPreference.getUnitsFor(dialogPreference.getMinValue() + progress) != null)
                            txt += dialogPreference.getUnitsFor(dialogPreference.getMinValue() + progress).toString();
                        valueView.setText(txt);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                }
        );
        // For min 1, max 30 and value 7 the bar runs from 0 to 29 and sits at 6; these calls come
        // after the listener is attached so their progress changes can reach the label.
        seekBar.setMax(dialogPreference.getMaxValue() - dialogPreference.getMinValue());
        seekBar.setProgress(dialogPreference.getValue() - dialogPreference.getMinValue());
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            final SeekBarDialogPreference preference = getPreference();
            // Converts back from offset, so progress 6 with min 1 yields 7; a listener returning
            // false leaves the preference unchanged, and a cancelled dialog writes nothing.
            final int finalValue = seekBar.getProgress() + preference.getMinValue();
            if (preference.callChangeListener(finalValue)) {
                preference.setCurrentValue(finalValue);
            }
        }
    }
}
