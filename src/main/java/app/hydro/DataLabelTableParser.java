/*
 * Turns the rows of an HTML table body into one ContentValues per row, holding a station id, a
 * reading time in epoch milliseconds, a level and a flow. parse cuts out the text between the
 * first "<tbody>" and its "</tbody>" and hands it to parseRows, which walks the "<tr >" rows in
 * order. Inside a row each field is found by a fixed marker and the row string is then cut past
 * it, so each field is looked for only after the ones before it. A ParseException from any row's
 * date ends the whole parse.
 */
package app.hydro;

import android.content.ContentValues;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DataLabelTableParser {
    private String html;
    private Boolean enabled;
    /**
     * SimpleDateFormat is not thread-safe, and this one instance is reused for every row, so a
     * parser should be used from one thread at a time.
     */
    private SimpleDateFormat dateFormat;

    DataLabelTableParser(String html, Boolean enabled) {
        this.html = html;
        this.enabled = enabled;
        this.dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US);
    }

    private void parseRows(String table, List<ContentValues> output) throws ParseException {

        int dataRowStart = table.indexOf("<tr >");

        while (dataRowStart != -1) {
            // 5 is the length of "<tr >", so the row's content starts right after the tag; rows
            // written as a plain "<tr>" are not matched.
            dataRowStart += 5;

            int dataRowEnd = table.indexOf("</tr>", dataRowStart);
            if (dataRowEnd == -1) {
                break;
            }

            String row = table.substring(dataRowStart, dataRowEnd);
            dataRowEnd += 5;

            // Dropping everything up to and including "</tr>" lets the search at the bottom of the
            // loop find the next row; a row without "</tr>" ends the loop.
            table = table.substring(dataRowEnd);

            // station id
            String stationId = "";
            // The id is the trimmed text between "sMODC('POV'," (12 characters) and ");">";
            // without both markers the id stays empty and the row is not cut.
            int idStart = row.indexOf("sMODC('POV',");
            if (idStart != -1) {
                idStart += 12;
                int idEnd = row.indexOf(");\">", idStart);
                if (idEnd != -1) {
                    stationId = row.substring(idStart, idEnd).trim();
                    idEnd += 4;
                    row = row.substring(idEnd);
                }
            }

            // level date, shown without the year
            int levelDateStart = row.indexOf("data-label=\"posledn\u00ed m\u011b\u0159en\u00ed\" >");
            String levelDate = "";
            if (levelDateStart != -1) {
                // 30 is the length of the date marker, and the row is cut to start right after it,
                // so the first "</td>" that follows closes the date cell.
                levelDateStart += 30;
                row = row.substring(levelDateStart);
                int levelDateEnd = row.indexOf("</td>");
                if (levelDateEnd != -1) {
                    levelDate = row.substring(0, levelDateEnd).replace("&nbsp;", " ").trim();
                    if (!"".equals(levelDate)) {
                        int year = Calendar.getInstance().get(Calendar.YEAR);
                        // Expects text shaped like "dd. MM. HH:mm": dropping the character at
                        // index 3 gives "dd.MM. HH:mm", and putting the current year after the
                        // remaining ". " gives "dd.MM.yyyy HH:mm", the form dateFormat reads.
                        // Non-empty text shorter than four characters makes substring throw.
                        levelDate = levelDate.substring(0, 3) + levelDate.substring(4);
                        levelDate = levelDate.replace(". ", "."+year+" ");
                    }
                    levelDateEnd += 5;
                    row = row.substring(levelDateEnd);
                }
            }

            // level
            String level = "";
            int levelStart = row.indexOf("data-label=\"H [cm]\" >");
            if (levelStart != -1) {
                // The end is the first "</td>" left in the row, which the date step has cut past
                // when it found its cell; 21 is the length of the level marker.
                int levelEnd = row.indexOf("</td>");
                if (levelEnd != -1) {
                    levelStart += 21;
                    level = row.substring(levelStart, levelEnd).replace("&nbsp;", " ").trim();
                    levelEnd += 5;
                    row = row.substring(levelEnd);
                }
            }

            // flow
            String flow = "";
            int flowStart = row.indexOf("data-label=\"Q [m3.s-1]\" >");
            if (flowStart != -1) {
                int flowEnd = row.indexOf("</td>");
                if (flowEnd != -1) {
                    flowStart += 25;
                    flow = row.substring(flowStart, flowEnd).replace("&nbsp;", " ").trim();
                }
            }

            // A row whose date text is missing or empty still adds an empty ContentValues, so the
            // output keeps one entry per matched row.
            if (!"".equals(levelDate)) {
                ContentValues values = new ContentValues();

                // Text that does not fit the pattern throws ParseException, which leaves both
                // parseRows and parse; SimpleDateFormat is lenient by default, so out-of-range
                // fields roll over instead.
                Date parsed = dateFormat.parse(levelDate);
                long datum = 0;
                if (parsed != null) {
                    datum = parsed.getTime();
                    // A month after the current one is from the year before, e.g. December's
                    // readings still shown in early January.
                    Calendar read = Calendar.getInstance();
                    read.setTime(parsed);
                    if (read.get(Calendar.MONTH) > Calendar.getInstance().get(Calendar.MONTH)) {
                        read.add(Calendar.YEAR, -1);
                        datum = read.getTimeInMillis();
                    }
                }

                if (enabled) {
                    values.put("id_stanice", stationId);
                } else {
                    values.put("id_stanice", stationId);
                }
                values.put("datum", datum);
                values.put("hloubka", level);
                values.put("prutok", flow);

                output.add(values);
            } else {
                ContentValues value = new ContentValues();
                output.add(value);
            }

            dataRowStart = table.indexOf("<tr >");
        }
    }

    /**
     * Returns an empty list when "<tbody>" or a later "</tbody>" is missing; 7 is the length of
     * "<tbody>", so the table text starts after the opening tag.
     */
    public List parse() throws ParseException {
        List<ContentValues> output = new ArrayList<>();

        int tbodyStart = html.indexOf("<tbody>");
        if (tbodyStart == -1) {
            return output;
        }

        int tbodyEnd = html.indexOf("</tbody>", tbodyStart + 7);
        if (tbodyEnd == -1) {
            return output;
        }

        String table = html.substring(tbodyStart + 7, tbodyEnd);

        parseRows(table, output);

        return output;
    }
}
