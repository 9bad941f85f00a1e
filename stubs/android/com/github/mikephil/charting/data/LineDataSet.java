// Stand-in for MPAndroidChart (not served by any registry here): a labelled series of entries with how
// it is drawn. It keeps what it is given; LineChart draws it.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.IFillFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/**
 * Keeps the given list and works out its x and y bounds once, in the constructor. A null list
 * throws here, where MPAndroidChart puts an empty list in its place. getValueFormatter gives null
 * until a formatter is set, unlike the library, which falls back to its default formatter.
 */
public class LineDataSet implements ILineDataSet {
    private final List<Entry> entries;
    private final String label;
    private float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE, yMin = Float.MAX_VALUE, yMax = -Float.MAX_VALUE;
    private int color = Color.rgb(140, 234, 255);
    private float lineWidth = 1f;
    private boolean drawFilled;
    private int fillColor = Color.rgb(140, 234, 255);
    private int fillAlpha = 85;
    private IFillFormatter fillFormatter;
    private boolean drawCircles = true;
    private boolean drawCircleHole = true;
    private float circleRadius = 4f;
    private int circleColor = Color.rgb(140, 234, 255);
    private boolean drawValues = true;
    private int valueTextColor = Color.BLACK;
    private ValueFormatter valueFormatter;
    private boolean highlightEnabled = true;

    public LineDataSet(List<Entry> entries, String label) {
        this.entries = entries;
        this.label = label;
        for (Entry e : entries) {
            xMin = Math.min(xMin, e.getX());
            xMax = Math.max(xMax, e.getX());
            yMin = Math.min(yMin, e.getY());
            yMax = Math.max(yMax, e.getY());
        }
    }

    @Override public String getLabel() { return label; }
    @Override public int getEntryCount() { return entries.size(); }
    @Override public Entry getEntryForIndex(int index) { return entries.get(index); }
    @Override public float getXMin() { return xMin; }
    @Override public float getXMax() { return xMax; }
    @Override public float getYMin() { return yMin; }
    @Override public float getYMax() { return yMax; }

    public void setColor(int color) { this.color = color; }
    /** alpha is 0-255. */
    public void setColor(int color, int alpha) {
        this.color = Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }
    @Override public int getColor() { return color; }

    public void setLineWidth(float width) { this.lineWidth = width; }
    @Override public float getLineWidth() { return lineWidth; }

    public void setDrawFilled(boolean enabled) { this.drawFilled = enabled; }
    @Override public boolean isDrawFilledEnabled() { return drawFilled; }
    public void setFillColor(int color) { this.fillColor = color; }
    @Override public int getFillColor() { return fillColor; }
    public void setFillAlpha(int alpha) { this.fillAlpha = alpha; }
    @Override public int getFillAlpha() { return fillAlpha; }
    public void setFillFormatter(IFillFormatter formatter) { this.fillFormatter = formatter; }
    @Override public IFillFormatter getFillFormatter() { return fillFormatter; }

    public void setDrawCircles(boolean enabled) { this.drawCircles = enabled; }
    @Override public boolean isDrawCirclesEnabled() { return drawCircles; }
    public void setDrawCircleHole(boolean enabled) { this.drawCircleHole = enabled; }
    @Override public boolean isDrawCircleHoleEnabled() { return drawCircleHole; }
    public void setCircleRadius(float radius) { this.circleRadius = radius; }
    @Override public float getCircleRadius() { return circleRadius; }
    public void setCircleColor(int color) { this.circleColor = color; }
    @Override public int getCircleColor() { return circleColor; }

    public void setDrawValues(boolean enabled) { this.drawValues = enabled; }
    @Override public boolean isDrawValuesEnabled() { return drawValues; }
    public void setValueTextColor(int color) { this.valueTextColor = color; }
    @Override public int getValueTextColor() { return valueTextColor; }
    public void setValueFormatter(ValueFormatter formatter) { this.valueFormatter = formatter; }
    @Override public ValueFormatter getValueFormatter() { return valueFormatter; }

    public void setHighlightEnabled(boolean enabled) { this.highlightEnabled = enabled; }
    @Override public boolean isHighlightEnabled() { return highlightEnabled; }
}
