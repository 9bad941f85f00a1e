// Stand-in for MPAndroidChart (not served by any registry here): the read side of a line data set.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IFillFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;

/**
 * Getters only, unlike the library's interface, which also declares setters.
 */
public interface ILineDataSet {
    String getLabel();
    int getEntryCount();
    Entry getEntryForIndex(int index);
    float getXMin();
    float getXMax();
    float getYMin();
    float getYMax();
    int getColor();
    float getLineWidth();
    boolean isDrawFilledEnabled();
    int getFillColor();
    int getFillAlpha();
    IFillFormatter getFillFormatter();
    boolean isDrawCirclesEnabled();
    boolean isDrawCircleHoleEnabled();
    float getCircleRadius();
    int getCircleColor();
    boolean isDrawValuesEnabled();
    int getValueTextColor();
    ValueFormatter getValueFormatter();
    boolean isHighlightEnabled();
}
