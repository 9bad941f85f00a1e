// Stand-in for MPAndroidChart (not served by any registry here): what a fill formatter may ask the chart.
package com.github.mikephil.charting.interfaces.dataprovider;

import com.github.mikephil.charting.components.YAxis;

public interface LineDataProvider {
    YAxis getAxis(YAxis.AxisDependency dependency);
}
