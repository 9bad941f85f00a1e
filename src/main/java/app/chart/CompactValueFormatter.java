package app.chart;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.text.DecimalFormat;
import java.util.Locale;

/**
 * Upravovač hodnot v grafu pro formátování velikých čísel na kompaktní zápis.
 * Ze stávajícího čísla odstraní nuly a přidá příslušnou příponu k základní jednotce: Tisíc, Milion, Miliarda, Bilion
 */

public class CompactValueFormatter extends ValueFormatter {
    private String[] suffixes;
    private DecimalFormat decimalFormat;

    CompactValueFormatter() {
        super();
        suffixes = new String[]{"", "k", "m", "b", "t"};
        decimalFormat = new DecimalFormat("###E00");
    }

    private String formatNumber(double number) {
        String ret;
        // Values with a fraction print with one decimal and no suffix. Only whole values,
        // including negative ones, are compacted.
        if (number*10 % 10 != 0) {
            ret = String.format(Locale.US, "%1$.1f", number);
        } else {
            ret = decimalFormat.format(number);
            // With "###E00" the exponent is a multiple of three with two digits, e.g. 12000 gives
            // "12E03". Its last two digits, divided by 3, pick the suffix, so "03" gives "k". The
            // suffixes cover exponents 0 to 14.
            int value = Character.getNumericValue(ret.charAt(ret.length() -1));
            int index = Integer.parseInt(Character.getNumericValue(ret.charAt(ret.length() -2)) + "" + value);
            ret = ret.replaceAll("E[0-9][0-9]", suffixes[index/3]);
            // Drops the character before the suffix until at most 5 characters remain, and also
            // drops a dot left just before it: "123.4k" becomes "123.k" and then "123k".
            while (ret.length() > 5 || ret.matches("[0-9]+\\.[a-z]")) {
                ret = ret.substring(0, ret.length() - 2) + ret.substring(ret.length() - 1);
            }
        }
        return ret;
    }

    @Override
    public String getFormattedValue(float number) {
        return ""+formatNumber(number);
    }
}
