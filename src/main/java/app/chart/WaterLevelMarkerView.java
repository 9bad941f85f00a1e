package app.chart;

import android.content.Context;
import android.widget.TextView;

import cz.calvotra.stavyaprutoky.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * MarkerView pro graf vodního stavu. Ukazuje hodnotu v bodě grafu i datum.
 */

@SuppressWarnings("unused")
public class WaterLevelMarkerView extends f1.g_2 {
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
    public void b(g1.g_2 e, i1.b_2 highlight) {
        // Any fractional part makes the remainder positive, so 123.4 prints "123.4 cm" and 123.0
        // prints "123 cm". Java's % keeps the sign, so negative values always take the
        // whole-number branch.
        if (e.c()*10 % 10 > 0) {
            levelText.setText(String.format(Locale.US, "%1$.1f cm", e.c()));
        } else {
            levelText.setText(String.format(Locale.US, "%1$.0f cm", e.c()));
        }
        // The x value counts minutes. Its fraction is dropped before scaling by 60000 to epoch
        // milliseconds.
        long millis = Float.valueOf(e.f()).longValue() * 60000L;
        dateText.setText(dateFormat.format(millis));
        super.b(e, highlight);
    }

    @Override
    public n1.c_2 getOffset() {
        return new n1.c_2(-(getWidth() / 2f), -getHeight());
    }
}
