/*
 * Pulls water-level readings out of a JSON chart payload embedded in a page, using plain string
 * searches. getValues keeps the text after the first "ch_units" key and passes it to parseSeries.
 * parseSeries reads the units and adds one row for the latest value ("ch_value", timed by
 * "ch_last_data"). It then adds one row per entry of the first object inside "ch_history". Values
 * in "m" or "mm" are converted to centimetres, and other units pass through as written; payload
 * times are seconds and are stored as epoch milliseconds.
 */
package app.parse;

import android.content.ContentValues;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class JsonChartParser {
    private String html;
    private String stationId;

    public JsonChartParser(final String html, final String stationId) {
        super();
        this.html = html;
        this.stationId = stationId;
    }

    /**
     * Depends on key order rather than real JSON parsing: the first quoted value after "ch_units"
     * must be the units, "ch_last_data" must follow "ch_value", and history keys and values must
     * not contain commas, colons or braces. A non-numeric time or value throws
     * NumberFormatException out of getValues.
     */
    private void parseSeries(String jsonValues, List<ContentValues> values) {
        int openIndex;
        int closeIndex;
        int units_index;
        String units = "cm";
        // Right after "ch_units" the text looks like `":"m",...`, so the match sits at 0 and the
        // units are the characters up to the next quote, here "m". Without a match, centimetres
        // are assumed.
        units_index = jsonValues.indexOf("\":\"");
        if (units_index != -1) {
            closeIndex = jsonValues.indexOf("\"", units_index + 3);
            if (closeIndex != -1) {
                units = jsonValues.substring(units_index + 3, closeIndex);
            }
        }
        // The latest value is the first quoted string inside the "ch_value" object, whatever its
        // key.
        openIndex = jsonValues.indexOf("ch_value\":{");
        if (openIndex != -1) {
            units_index = jsonValues.indexOf("\":\"", openIndex + "ch_value\":{".length());
            if (units_index != -1) {
                closeIndex = jsonValues.indexOf("\"", units_index + 3);
                if (closeIndex != -1) {
                    String value = jsonValues.substring(units_index + 3, closeIndex);
                    // Its time is the first quoted string inside "ch_last_data"; without it, no
                    // latest row is added at all.
                    int lastdataIndex = jsonValues.indexOf("ch_last_data\":{", closeIndex + 1);
                    if (lastdataIndex != -1) {
                        units_index = jsonValues.indexOf("\":\"", lastdataIndex + "ch_last_data\":{".length());
                        if (units_index != -1) {
                            closeIndex = jsonValues.indexOf("\"", units_index + 3);
                            if (closeIndex != -1) {
                                String timestamp = jsonValues.substring(units_index + 3, closeIndex);
                                long timestampLong = Long.parseLong(timestamp);
                                // Metres to centimetres: "1.25" times 100 gives "125.00", whose
                                // fraction "00" reads as 0, so "125" is stored. "1.255" gives
                                // "125.500" and is stored with its decimals.
                                if ("m".equals(units)) {
                                    String tmp_value = String.valueOf(new BigDecimal(value).multiply(new BigDecimal(100)));
                                    int commaIndex = tmp_value.indexOf(".");
                                    if (commaIndex != -1) {
                                        String valueCm = tmp_value.substring(commaIndex + 1);
                                        if (Objects.equals(Integer.valueOf(valueCm), Integer.valueOf(0))) {
                                            value = tmp_value.substring(0, commaIndex);
                                        } else {
                                            value = tmp_value;
                                        }
                                    } else {
                                        value = tmp_value;
                                    }
                                } else if ("mm".equals(units)) {
                                    // Millimetres to centimetres keeps the input's scale and
                                    // rounds up, so "1234" gives 123.4, stored as "124".
                                    value = String.valueOf(new BigDecimal(value).divide(new BigDecimal(10), RoundingMode.CEILING));
                                }
                                ContentValues contentValues = new ContentValues();
                                contentValues.put("id_stanice", stationId);
                                // Seconds to milliseconds. "prutok" is "" because this source has
                                // no flow, and the latest row always precedes any history rows.
                                contentValues.put("datum", timestampLong * 1000);
                                contentValues.put("hloubka", value);
                                contentValues.put("prutok", "");
                                values.add(contentValues);
                            }
                        }
                    }
                }
            }
        }
        openIndex = jsonValues.indexOf("ch_history\":{");
        if (openIndex != -1) {
            units_index = jsonValues.indexOf("\":{", openIndex + "ch_history\":{".length());
            if (units_index != -1) {
                // The history object ends at its first closing brace; a missing brace gives -1,
                // which the test below also rejects.
                closeIndex = jsonValues.indexOf("}", units_index + 3);
                // An empty object, a station with no history yet, adds no rows.
                if (closeIndex > units_index + 3) {
                    String[] jsonValuePairs = jsonValues.substring(units_index + 3, closeIndex).split(",");
                    for (String jsonValuePairsSplit : jsonValuePairs) {
                        // Each entry looks like "1000":"1.5". Stripping the quotes gives 1000
                        // seconds and "1.5", which in metres becomes 1000000 ms and "150".
                        String[] split = jsonValuePairsSplit.split(":");
                        long timestamp = Long.parseLong(split[0].replace("\"", ""));
                        String value = split[1].replace("\"", "");
                        if ("m".equals(units)) {
                            BigDecimal bigDecimal = new BigDecimal(value);
                            bigDecimal = bigDecimal.multiply(new BigDecimal(100));
                            value = String.valueOf(bigDecimal);
                            int commaIndex = value.indexOf(".");
                            if (commaIndex != -1) {
                                String valueCm = value.substring(commaIndex + 1);
                                if (Objects.equals(Integer.valueOf(valueCm), Integer.valueOf(0))) {
                                    value = value.substring(0, commaIndex);
                                }
                            }
                        } else if ("mm".equals(units)) {
                            BigDecimal bigDecimal = new BigDecimal(value);
                            bigDecimal = bigDecimal.divide(new BigDecimal(10), RoundingMode.CEILING);
                            value = String.valueOf(bigDecimal);
                        }
                        // Rows keep the payload's history order; nothing is sorted.
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("id_stanice", stationId);
                        contentValues.put("datum", timestamp * 1000);
                        contentValues.put("hloubka", value);
                        contentValues.put("prutok", "");
                        values.add(contentValues);
                    }
                }
            }
        }
    }

    /**
     * Returns an empty array when "ch_units" is absent.
     */
    public ContentValues[] getValues() {
        List<ContentValues> values = new ArrayList<>();
        int startIndex = html.indexOf("ch_units");
        if (startIndex == -1) {
            return values.toArray(new ContentValues[0]);
        }
        startIndex += "ch_units".length();
        String jsonValues = html.substring(startIndex);
        parseSeries(jsonValues, values);
        return values.toArray(new ContentValues[0]);
    }
}
