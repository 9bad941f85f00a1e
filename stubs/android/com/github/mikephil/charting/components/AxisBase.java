// Stand-in for MPAndroidChart (not served by any registry here): an axis with its range, label formatter,
// grid and line colours.
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.ValueFormatter;

public abstract class AxisBase extends ComponentBase {
    private ValueFormatter valueFormatter;
    private float axisMinimum;
    private float axisMaximum;
    private boolean customMinimum;
    private boolean customMaximum;
    private boolean drawGridLines = true;
    private int gridColor = Color.GRAY;
    private int axisLineColor = Color.GRAY;

    public void setValueFormatter(ValueFormatter formatter) {
        this.valueFormatter = formatter;
    }

    public ValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    public void setAxisMinimum(float min) {
        customMinimum = true;
        axisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        customMaximum = true;
        axisMaximum = max;
    }

    public float getAxisMinimum() {
        return axisMinimum;
    }

    public float getAxisMaximum() {
        return axisMaximum;
    }

    /** Takes the data range for each end that was not set by hand. */
    public void calculate(float dataMin, float dataMax) {
        if (!customMinimum) axisMinimum = dataMin;
        if (!customMaximum) axisMaximum = dataMax;
        if (axisMaximum == axisMinimum) {
            axisMaximum += 1f;
            axisMinimum -= 1f;
        }
    }

    public void setDrawGridLines(boolean enabled) {
        this.drawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setGridColor(int color) {
        this.gridColor = color;
    }

    public int getGridColor() {
        return gridColor;
    }

    public void setAxisLineColor(int color) {
        this.axisLineColor = color;
    }

    public int getAxisLineColor() {
        return axisLineColor;
    }

    /** Label text for an axis value, through the formatter when one is set. */
    public String getFormattedLabel(float value) {
        if (valueFormatter != null) return valueFormatter.getFormattedValue(value);
        return String.format(java.util.Locale.US, "%.1f", value);
    }
}
