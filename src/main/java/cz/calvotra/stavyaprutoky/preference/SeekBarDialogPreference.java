/*
 * Stores a bounded integer preference that is edited in a dialog layout containing a seek bar. The
 * constructor reads min, max and units from XML attributes, and each value change goes through
 * setCurrentValue, which clamps into [minValue, maxValue] and persists and notifies only when the
 * value really changes. getUnitsFor supplies the suffix shown after a number, either a day word
 * chosen by the number or the fixed units attribute. Min, max and value are carried across state
 * saving by SavedState.
 */
package cz.calvotra.stavyaprutoky.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;
import androidx.preference.Preference;

import cz.calvotra.stavyaprutoky.R;

public class SeekBarDialogPreference extends DialogPreference {
    private int minValue, maxValue;
    private int value;
    private CharSequence units;
    /**
     * Boxed flag that getUnitsFor unboxes, so it has to stay non-null.
     */
    private Boolean showUnits = false;

    private Boolean getShowUnits() {
        return showUnits;
    }

    int getMaxValue() {
        return maxValue;
    }

    int getMinValue() {
        return minValue;
    }

    int getValue() {
        return value;
    }

    CharSequence getCurrentUnits() {
        return getUnitsFor(0);
    }

    CharSequence getUnitsFor(int value) {
        //vrati jednotky pro zadanou hodnotu
        if (getShowUnits()) {
            // A zero argument is replaced by the stored value, which is how getCurrentUnits gets
            // the suffix for the current value; an actual 0 therefore gets the stored value's
            // word.
            if (value == 0) {
                value = getValue();
            }

            // 1, 2 to 4 and 5 to 30 each return their own word; any other number, or showUnits
            // false, falls through to the units attribute, which may be null.
            switch (value) {
                case 1:
                    return " den";
                case 2:
                case 3:
                case 4:
                    return " dny";
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                    return " dnů";
            }
        }
        return units;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default is returned as an Integer, 0 when the attribute holds no int.
        return a.getInt(index, 0);
    }

    public void setShowUnits(Boolean showUnits) {
        this.showUnits = showUnits;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        // Re-clamping keeps value inside the new bound; setCurrentValue checks both bounds, so the
        // other bound's current value also takes part.
        setCurrentValue(Math.min(value, maxValue));
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
        setCurrentValue(Math.max(value, minValue));
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only an exact SavedState is unpacked; any other state, including a subclass, goes
        // straight to the base class.
        if (state != null && state.getClass().equals(SavedState.class)) {
            // Restore the instance state
            SavedState s = (SavedState) state;
            // Min and max are restored before the value so it is clamped against the saved range
            // rather than the XML one.
            setMinValue(s.minValue);
            setMaxValue(s.maxValue);
            setCurrentValue(s.value);
            super.onRestoreInstanceState(s.getSuperState());
        } else
            super.onRestoreInstanceState(state);
    }

    void setCurrentValue(int intValue) {
        // Clamp to the allowed range; persist and refresh only on change
        intValue = Math.max(Math.min(intValue, maxValue), minValue);
        if (intValue != value) {
            value = intValue;
            persistInt(intValue);
            notifyChanged();
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        SavedState s = new SavedState(superState);
        s.minValue = getMinValue();
        s.maxValue = getMaxValue();
        s.value = getValue();
        return s;
    }

    public void setUnits(CharSequence units) {
        this.units = units;
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // A null default falls back to the persisted int, itself 0 when nothing is stored;
        // otherwise the Integer from onGetDefaultValue is unboxed.
        setCurrentValue(defaultValue == null ? getPersistedInt(0) : ((Integer) defaultValue).intValue());
    }

    SeekBarDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SeekBarDialogPreference, 0, 0);

        try {
            // Min is set while maxValue is still 0, so with min 1 the value is clamped to 1, and
            // the later setMaxValue(100) keeps it at 1. Attribute defaults are 0 and 100.
            setMinValue(a.getInteger(R.styleable.SeekBarDialogPreference_min, 0));
            setMaxValue(a.getInteger(R.styleable.SeekBarDialogPreference_android_max, 100));
            setUnits(a.getString(R.styleable.SeekBarDialogPreference_units));
        } finally {
            // Recycling in finally releases the TypedArray even if reading an attribute throws.
            a.recycle();
        }

        // The dialog fragment looks up its seek bar and text views by id inside this layout.
        setDialogLayoutResource(R.layout.seekbar_dialog);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
        setDialogIcon(null);
    }

    private static class SavedState extends Preference.BaseSavedState {
        int minValue, maxValue;
        int value;

        /**
         * Fields are read after the superclass data and in the same order writeToParcel writes
         * them; changing one order without the other restores wrong numbers.
         */
        SavedState(Parcel source) {
            super(source);
            minValue = source.readInt();
            maxValue = source.readInt();
            value = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(minValue);
            dest.writeInt(maxValue);
            dest.writeInt(value);
        }

        SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Parcelable needs this creator to rebuild a SavedState from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }
}
