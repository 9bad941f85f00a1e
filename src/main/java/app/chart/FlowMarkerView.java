package app.chart;

import android.content.Context;
import android.widget.TextView;

import cz.calvotra.stavyaprutoky.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * MarkerView pro graf průtoku. Ukazuje hodnotu v bodě grafu i datum.
 */

public class FlowMarkerView extends f1.g_2 {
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
    public void b(g1.g_2 e, i1.b_2 highlight) {
        // Flow always shows three decimals, so 1.5 prints as "1.500 m3s-1".
        flowText.setText(String.format(Locale.US, "%1$.3f m3s-1", e.c()));
        // The x value counts minutes. The fraction is dropped before scaling by 60000 to epoch
        // milliseconds, formatted in the default time zone.
        long millis = Float.valueOf(e.f()).longValue() * 60000L;
        dateText.setText(dateFormat.format(millis));
        super.b(e, highlight);
    }

    @Override
    public n1.c_2 getOffset() {
        return new n1.c_2(-(getWidth() / 2f), -getHeight());
    }
}
