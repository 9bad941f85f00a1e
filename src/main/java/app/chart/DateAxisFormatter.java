package app.chart;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Upravovač osy pro formátování času zadaného v minutách na datum a čas.
 */

public class DateAxisFormatter extends ValueFormatter {
    private SimpleDateFormat dateFormat;

    DateAxisFormatter() {
        super();
        dateFormat = new SimpleDateFormat("dd.MM. HH:mm", Locale.US);
    }

    @Override
    public String getFormattedValue(float value) {
        // Axis values are minutes since the epoch. The fraction is dropped, then scaled to
        // milliseconds.
        long millis = Float.valueOf(value).longValue() * 60000L;
        return dateFormat.format(millis);
    }
}
