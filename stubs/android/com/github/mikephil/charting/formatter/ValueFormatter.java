// Stand-in for MPAndroidChart (not served by any registry here): turns a value or axis value into text.
package com.github.mikephil.charting.formatter;

public abstract class ValueFormatter {
    public String getFormattedValue(float value) {
        return String.valueOf(value);
    }
}
