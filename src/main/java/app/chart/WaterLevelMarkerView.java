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
 * MarkerView pro graf vodního stavu. Ukazuje hodnotu v bodě grafu i datum.
 */

@SuppressWarnings("unused")
public class WaterLevelMarkerView extends MarkerView {
    private SimpleDateFormat dateFormat;
    private TextView levelText;
    private TextView dateText;

    public WaterLevelMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);
        dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US);
        levelText = findViewById(R.id.textView_markerText);
        dateText = findViewById(R.id.textView_markerDate);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // Any fractional part leaves a remainder, so 123.4 prints "123.4 cm" and 123.0 prints
        // "123 cm". Java's % keeps the sign, so -0.5 leaves -5 and prints "-0.5 cm".
        if (e.getY()*10 % 10 != 0) {
            levelText.setText(String.format(Locale.US, "%1$.1f cm", e.getY()));
        } else {
            levelText.setText(String.format(Locale.US, "%1$.0f cm", e.getY()));
        }
        // The x value counts minutes. Its fraction is dropped before scaling by 60000 to epoch
        // milliseconds.
        long millis = Float.valueOf(e.getX()).longValue() * 60000L;
        dateText.setText(dateFormat.format(millis));
        super.refreshContent(e, highlight);
    }

    @Override
    public MPPointF getOffset() {
        return new MPPointF(-(getWidth() / 2f), -getHeight());
    }
}
