package app.chart;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.IFillFormatter;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

public class ChartFillFormatter implements IFillFormatter {

    // uroven vyplne je ulozena v popisku datove sady; prazdny popisek, 0 nebo hodnota za hranici osy se nahradi hranici osy
    @Override
    public float getFillLinePosition(ILineDataSet dataSet, LineDataProvider dataSetProvider) {
    
        // An empty label parses as 0.
        float vrchol = 0f;
        String hodnota = dataSet.getLabel();
        if (!("".equals(hodnota))) {
          // A non-numeric label would throw NumberFormatException.
          vrchol = Float.parseFloat(hodnota);
        }
        float dolniOsa = dataSetProvider.getAxis(YAxis.AxisDependency.LEFT).getAxisMaximum();
        
        // A label of 0, or any value above the value read from the left axis, is replaced by that
        // value.
        if ((vrchol > dolniOsa) || (vrchol == 0)) vrchol = dolniOsa;
        return vrchol;        
    }
}
