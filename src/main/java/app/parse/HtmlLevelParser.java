/*
 * Extracts station readings from an HTML page that holds up to three tables in a fixed order: the
 * level table, then optionally a flow table and a temperature table. Each is announced by a header
 * table containing a marker word. getValues cuts the page from just after its first "<table" up to
 * the first inline JavaScript block and hands that text to parseRows. parseRows splits out each
 * table body and builds one Sample per level row, keyed by its parsed time. It then attaches flow
 * and temperature readings that share that time and emits the samples as ContentValues rows
 * carrying the constructor's station id.
 */
package app.parse;

import android.content.ContentValues;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

public class HtmlLevelParser {
    /**
     * Raw page text; getValues only reads it, so every call parses the whole page afresh.
     */
    private String html;
    private String stationId;
    /**
     * Two-digit year with seconds; SimpleDateFormat reads this in the device's default time zone,
     * so the stored epoch milliseconds depend on that zone. It is shared by all three row loops
     * and is not thread-safe, so one parser instance should stay on one thread.
     */
    private SimpleDateFormat dateFormat;

    /**
     * One output row being assembled: depth comes from the level table, while flow and temperature
     * are filled in later only when those tables hold a row with the same timestamp. Values stay
     * as page text, not numbers, and an empty string means no reading.
     */
    private static class Sample {
        private String depth;
        private String flow;
        private String temperature;

        /**
         * Constructor.
         */
        Sample() {
            // Empty strings rather than null, so ContentValues always gets a string for "hloubka"
            // and "prutok", and the temperature check in parseRows can compare with "".
            depth = "";
            flow = "";
            temperature = "";
        }

        /**
         * Gets depth.
         *
         * @return depth
         */
        String getDepth() {
            return depth;
        }

        /**
         * Gets flow.
         *
         * @return flow
         */
        public String getFlow() {
            return flow;
        }

        /**
         * Gets temperature.
         *
         * @return temperature
         */
        public String getTemperature() {
            return temperature;
        }

        /**
         * Sets depth.
         *
         * @param depth depth
         */
        void setDepth(String depth) {
            this.depth = depth;
        }

        /**
         * Sets flow.
         *
         * @param flow flow
         */
        public void setFlow(String flow) {
            this.flow = flow;
        }

        /**
         * Sets temperature.
         *
         * @param temperature temperature
         */
        public void setTemperature(String temperature) {
            this.temperature = temperature;
        }
    }

    public HtmlLevelParser(final String html, final String stationId) {
        this.html = html;
        this.stationId = stationId;
        this.dateFormat = new SimpleDateFormat("dd.MM.yy HH:mm:ss", Locale.US);
    }

    /**
     * Consumes levelRows front to back, cutting off each section once read, so the order level,
     * flow, temperature matters: a flow table placed before the level table would not be found. If
     * a marker table is found but the tbody after it is missing, it returns early and adds
     * nothing. Rows reach values only at the very end, so a date that fails to parse throws
     * ParseException before any row is added.
     */
    private void parseRows(String levelRows, List<ContentValues> values) throws ParseException {
        boolean levelExists = false;
        String levelTable = "";
        boolean flowExists = false;
        String flowTable = null;
        boolean temperatureExists = false;
        String temperatureTable = null;
        int openIndex;
        int closeIndex;
        // The input already starts inside the first table, because getValues stripped its
        // "<table". The text up to the first "</table>" is therefore that table's content, and
        // without any closing tag nothing can be parsed.
        int endIndex = levelRows.indexOf("</table>");
        if (endIndex == -1) {
            return;
        } else {
            String content = levelRows.substring(0, endIndex);
            // The first table is consumed only when it carries the level marker; otherwise
            // levelRows is left as is, and the flow search below starts from the beginning.
            if (content.contains("hladina") || content.contains("Hladina")) {
                levelExists = true;
                levelRows = levelRows.substring(endIndex + "</table>".length());
            }
        }
        if (levelExists) {
            // The level data are the body of the next tbody after the marker table, so
            // "...</table><table><tbody><tr ...>...</tr></tbody>" yields the inner tr rows.
            openIndex = levelRows.indexOf("<tbody>");
            if (openIndex == -1) {
                return;
            }
            closeIndex = levelRows.indexOf("</tbody>", openIndex + "<tbody>".length());
            if (closeIndex == -1) {
                return;
            }
            levelTable = levelRows.substring(openIndex + "<tbody>".length(), closeIndex);
            levelRows = levelRows.substring(closeIndex + "</tbody>".length());
        }
        // The flow table must be the next "<table" after the level body. If that table lacks the
        // flow marker, flow counts as absent, levelRows is not advanced, and the same table is
        // then tested for the temperature marker.
        openIndex = levelRows.indexOf("<table");
        if (openIndex != -1) {
            endIndex = levelRows.indexOf("</table>", openIndex + "<table".length());
            if (endIndex != -1) {
                String content = levelRows.substring(openIndex + "<table".length(), endIndex);
                if (content.contains("průtok") || content.contains("Průtok")) {
                    flowExists = true;
                    flowTable = "";
                    levelRows = levelRows.substring(endIndex + "</table>".length());
                }
            }
        }
        if (flowExists) {
            openIndex = levelRows.indexOf("<tbody>");
            if (openIndex == -1) {
                return;
            }
            closeIndex = levelRows.indexOf("</tbody>", openIndex + "<tbody>".length());
            if (closeIndex == -1) {
                return;
            }
            flowTable = levelRows.substring(openIndex + "<tbody>".length(), closeIndex);
            levelRows = levelRows.substring(closeIndex + "</tbody>".length());
        }
        // Same test for the temperature marker, applied to whatever follows the flow section, or
        // to the same table if flow was absent.
        openIndex = levelRows.indexOf("<table");
        if (openIndex != -1) {
            endIndex = levelRows.indexOf("</table>", openIndex + "<table".length());
            if (endIndex != -1) {
                String content = levelRows.substring(openIndex + "<table".length(), endIndex);
                if (content.contains("teplota") || content.contains("Teplota")) {
                    temperatureExists = true;
                    temperatureTable = "";
                    levelRows = levelRows.substring(endIndex + "</table>".length());
                }
            }
        }
        if (temperatureExists) {
            openIndex = levelRows.indexOf("<tbody>");
            if (openIndex == -1) {
                return;
            }
            closeIndex = levelRows.indexOf("</tbody>", openIndex + "<tbody>".length());
            if (closeIndex == -1) {
                return;
            }
            temperatureTable = levelRows.substring(openIndex + "<tbody>".length(), closeIndex);
        }
        // Keyed by epoch milliseconds and read back newest first, as the provider takes the first row
        // as the current reading; a repeated level timestamp keeps the last row.
        TreeMap<Long, Sample> values_map = new TreeMap<>();
        if (levelExists) {
            String dateText, valueText;
            Date parsedDate;
            long timestamp;
            Sample sample;
            // Each pass searches levelTable from its start because the processed row is cut off
            // its front. Only "<tr " with a trailing space matches, so a bare "<tr>" row is not
            // seen, and a row with no "</tr>" ends the loop.
            for (openIndex = levelTable.indexOf("<tr "); openIndex != -1; openIndex = levelTable.indexOf("<tr ")) {
                int openingIndex = openIndex + "<tr ".length();
                closeIndex = levelTable.indexOf("</tr>", openingIndex);
                if (closeIndex == -1) {
                    break;
                }
                String row = levelTable.substring(openingIndex, closeIndex);
                levelTable = levelTable.substring(closeIndex + "</tr>".length());
                dateText = "";
                // The first cell is the date text in the "dd.MM.yy HH:mm:ss" pattern. "&nbsp;"
                // becomes a space and the text is trimmed so that it matches the pattern.
                openingIndex = row.indexOf("<td>");
                if (openingIndex != -1) {
                    closeIndex = row.indexOf("</td>", openingIndex + "<td>".length());
                    if (closeIndex != -1) {
                        dateText = row.substring(openingIndex + "<td>".length(), closeIndex).replace("&nbsp;", " ").trim();
                        row = row.substring(closeIndex + "</td>".length());
                    }
                }
                valueText = "";
                // The second cell holds the level; it is searched in what remains of the row after
                // the date cell was cut away.
                openingIndex = row.indexOf("<td>");
                if (openingIndex != -1) {
                    closeIndex = row.indexOf("</td>", openingIndex + "<td>".length());
                    if (closeIndex != -1) {
                        valueText = row.substring(openingIndex + "<td>".length(), closeIndex).replace("&nbsp;", " ").trim();
                        // This literal cell text is stored as "0", so the row is kept with a level
                        // of zero instead of being dropped by the empty check below.
                        if ("Není číslo".equals(valueText)) {
                            valueText = "0";
                        }
                    }
                }
                // Rows missing either cell are skipped without error.
                if ("".equals(dateText) || "".equals(valueText)) {
                    continue;
                }
                parsedDate = dateFormat.parse(dateText);
                if (parsedDate != null) {
                    timestamp = parsedDate.getTime();
                } else {
                    timestamp = 0;
                }
                sample = new Sample();
                sample.setDepth(valueText);
                values_map.put(timestamp, sample);
            }
        }
        if (flowExists) {
            String dateText, valueText;
            Date parsedDate;
            long timestamp;
            Sample sample;
            // Same row walk as for the level table.
            for (openIndex = flowTable.indexOf("<tr "); openIndex != -1; openIndex = flowTable.indexOf("<tr ")) {
                int openingIndex = openIndex + "<tr ".length();
                closeIndex = flowTable.indexOf("</tr>", openingIndex);
                if (closeIndex == -1) {
                    break;
                }
                String row = flowTable.substring(openingIndex, closeIndex);
                flowTable = flowTable.substring(closeIndex + "</tr>".length());
                dateText = "";
                openingIndex = row.indexOf("<td>");
                if (openingIndex != -1) {
                    closeIndex = row.indexOf("</td>", openingIndex + "<td>".length());
                    if (closeIndex != -1) {
                        dateText = row.substring(openingIndex + "<td>".length(), closeIndex).replace("&nbsp;", " ").trim();
                        row = row.substring(closeIndex + "</td>".length());
                    }
                }
                valueText = "";
                openingIndex = row.indexOf("<td>");
                if (openingIndex != -1) {
                    closeIndex = row.indexOf("</td>", openingIndex + "<td>".length());
                    if (closeIndex != -1) {
                        valueText = row.substring(openingIndex + "<td>".length(), closeIndex).replace("&nbsp;", " ").trim();
                    }
                }
                if ("".equals(dateText) || "".equals(valueText)) {
                    continue;
                }
                parsedDate = dateFormat.parse(dateText);
                if (parsedDate != null) {
                    timestamp = parsedDate.getTime();
                } else {
                    timestamp = 0;
                }
                // Flow is joined to a level sample by exact timestamp. A flow row with no matching
                // level row is dropped, and a level row with no flow keeps "".
                sample = values_map.get(timestamp);
                if (sample != null) {
                    sample.setFlow(valueText);
                }
            }
        }
        if (temperatureExists) {
            String dateText, valueText;
            Date parsedDate;
            long timestamp;
            Sample sample;
            for (openIndex = temperatureTable.indexOf("<tr "); openIndex != -1; openIndex = temperatureTable.indexOf("<tr ")) {
                int openingIndex = openIndex + "<tr ".length();
                closeIndex = temperatureTable.indexOf("</tr>", openingIndex);
                if (closeIndex == -1) {
                    break;
                }
                String row = temperatureTable.substring(openingIndex, closeIndex);
                temperatureTable = temperatureTable.substring(closeIndex + "</tr>".length());
                dateText = "";
                openingIndex = row.indexOf("<td>");
                if (openingIndex != -1) {
                    closeIndex = row.indexOf("</td>", openingIndex + "<td>".length());
                    if (closeIndex != -1) {
                        dateText = row.substring(openingIndex + "<td>".length(), closeIndex).replace("&nbsp;", " ").trim();
                        row = row.substring(closeIndex + "</td>".length());
                    }
                }
                valueText = "";
                openingIndex = row.indexOf("<td>");
                if (openingIndex != -1) {
                    closeIndex = row.indexOf("</td>", openingIndex + "<td>".length());
                    if (closeIndex != -1) {
                        valueText = row.substring(openingIndex + "<td>".length(), closeIndex).replace("&nbsp;", " ").trim();
                    }
                }
                if ("".equals(dateText) || "".equals(valueText)) {
                    continue;
                }
                parsedDate = dateFormat.parse(dateText);
                if (parsedDate != null) {
                    timestamp = parsedDate.getTime();
                } else {
                    timestamp = 0;
                }
                // Temperature follows the same rule: unmatched rows are dropped and matched
                // samples get the text as read.
                sample = values_map.get(timestamp);
                if (sample != null) {
                    sample.setTemperature(valueText);
                }
            }
        }
        // "datum" holds epoch milliseconds. "prutok" is always present, possibly "", while
        // "teplota" is left out when no temperature was matched, so readers see a missing key
        // rather than "".
        for (Long date : values_map.descendingKeySet()) {
            Sample sample = values_map.get(date);
            if (sample == null) {
                continue;
            }
            ContentValues contentValues = new ContentValues();
            contentValues.put("id_stanice", stationId);
            contentValues.put("datum", date);
            contentValues.put("hloubka", sample.getDepth());
            contentValues.put("prutok", sample.getFlow());
            if (!"".equals(sample.getTemperature())) {
                contentValues.put("teplota", sample.getTemperature());
            }
            values.add(contentValues);
        }
    }

    /**
     * Returns an empty array when the page has no "<table", or no "<script
     * type=\"text/javascript\">" after it; the tables are taken to end before that script. Each
     * call fills a new list.
     */
    public ContentValues[] getValues() throws ParseException {
        List<ContentValues> values = new ArrayList<>();
        int startIndex = html.indexOf("<table");
        if (startIndex == -1) {
            return values.toArray(new ContentValues[0]);
        }
        String levelRows;
        startIndex += "<table".length();
        int endIndex = html.indexOf("<script type=\"text/javascript\">", startIndex);
        if (endIndex == -1) {
            return values.toArray(new ContentValues[0]);
        } else {
            levelRows = html.substring(startIndex, endIndex);
        }
        parseRows(levelRows, values);
        return values.toArray(new ContentValues[0]);
    }
}
