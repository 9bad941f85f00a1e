/*
 * Fills a popup for a highlighted flow chart point with its y value to three decimals followed by
 * " m3s-1" and its x value, read as minutes, as a full date and time. getOffset then places the
 * popup centred horizontally just above the point.
 */
package app.chart;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

import cz.calvotra.stavyaprutoky.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * MarkerView pro graf průtoku. Ukazuje hodnotu v bodě grafu i datum.
 */

public class FlowMarkerView extends MarkerView {
    private SimpleDateFormat dateFormat;
    private TextView flowText;
    private TextView dateText;

    public FlowMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);
        dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US);
        flowText = findViewById(R.id.textView_markerText);
        dateText = findViewById(R.id.textView_markerDate);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        flowText.setText(String.format(Locale.US, "%1$.3f m3s-1", e.getY()));
        // x holds minutes, so the fraction is dropped and the result scaled to epoch milliseconds,
        // e.g. 28000000 becomes 1680000000000.
        long millis = Float.valueOf(e.getX()).longValue() * 60000L;
        dateText.setText(dateFormat.format(millis));
        super.refreshContent(e, highlight);
    }

    @Override
    public MPPointF getOffset() {
        return new MPPointF(-(getWidth() / 2f), -getHeight());
    }
}
