/*
 * Reads level readings and threshold values from a page that draws its chart with inline script.
 * getValues(1) finds the "data.addRows([ ... ]);" block and turns each bracketed row into a
 * ContentValues row with time and level. getSummary(1) reads three numbers from the
 * "meter_summary" block. Other scriptType values yield an empty array or null. The date format is
 * assigned in parseChartData, so parseRows must be reached through it.
 */
package app.parse;

import android.content.ContentValues;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ScriptDataParser {
    private String html;
    private String stationId;
    /**
     * Set only by parseChartData, with a four-digit year and no seconds; it stays null until
     * getValues(1) runs.
     */
    private SimpleDateFormat dateFormat;

    public ScriptDataParser(final String html, final String stationId) {
        super();
        this.html = html;
        this.stationId = stationId;
    }

    /**
     * Reads one "[...]" row at a time, cutting each off the front of scriptData, and inserts each
     * result at the head of values, so output order is the reverse of script order. A row such as
     * "'dd.MM.yyyy HH:mm', {v:120, f:'...'}" yields that date text and level "120".
     */
    private void parseRows(String scriptData, List<ContentValues> values) throws ParseException {
        int openRowIndex;
        int closeRowIndex;
        int openValueIndex;
        int closeValueIndex;
        openRowIndex = scriptData.indexOf("[");
        while (openRowIndex != -1) {
            closeRowIndex = scriptData.indexOf("]", openRowIndex + 1);
            if (closeRowIndex == -1) {
                break;
            }
            String currentRow = scriptData.substring(openRowIndex + 1, closeRowIndex);
            scriptData = scriptData.substring(closeRowIndex + 1);
                String dateTime = "";
                // The date lies between the first quote and the next "',". The row is then cut
                // after it, so the level search does not see the date.
                openValueIndex = currentRow.indexOf("'");
                if (openValueIndex != -1) {
                    closeValueIndex = currentRow.indexOf("',", openValueIndex + 1);
                    if (closeValueIndex != -1) {
                        dateTime = currentRow.substring(openValueIndex + 1, closeValueIndex).replace("&nbsp;", " ").trim();
                        currentRow = currentRow.substring(closeValueIndex + 2);
                    }
                }
                String level = "";
                openValueIndex = currentRow.indexOf("{v:");
                if (openValueIndex != -1) {
                    // The first comma in the rest of the row ends the level, and it must come
                    // after "{v:", otherwise the level stays empty.
                    closeValueIndex = currentRow.indexOf(",");
                    if (closeValueIndex != -1 && closeValueIndex > openValueIndex) {
                        level = currentRow.substring(openValueIndex + 3, closeValueIndex).replace("&nbsp;", " ").trim();
                    }
                }
                // Rows without a level are dropped, and rows with a level but no date text get
                // timestamp 0. A date not matching the pattern throws ParseException out of
                // getValues.
                if (!"".equals(level)) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("id_stanice", stationId);
                    long timestamp = 0;
                    if (!"".equals(dateTime)) {
                        Date parsedDate = dateFormat.parse(dateTime);
                        if (parsedDate != null) {
                            timestamp = parsedDate.getTime();
                        }
                    }
                    contentValues.put("datum", timestamp);
                    contentValues.put("hloubka", level);
                    contentValues.put("prutok", "");
                    values.add(0, contentValues);
                }
                openRowIndex = scriptData.indexOf("[");
        }
    }

    /**
     * Reads the numbers labelled I.SPA, II.SPA and III.SPA from the "meter_summary" block, up to
     * class="original". Each later search starts after the previous match when one was found.
     * ">I.SPA <span>(120&nbsp;cm)</span>" gives "120". A missing label or "-" gives 0, and other
     * non-integer text throws NumberFormatException. Without the block it returns an empty
     * ContentValues rather than null.
     */
    private ContentValues parseSummary() {
        int splitIndex = html.indexOf("<div class=\"meter_summary\">");
        if (splitIndex == -1) {
            return new ContentValues();
        }
        splitIndex += "<div class=\"meter_summary\">".length();
        int endIndex = html.indexOf("class=\"original\"", splitIndex);
        if (endIndex == -1) {
            return new ContentValues();
        }
        String levels = html.substring(splitIndex, endIndex);
        int openIndex;
        int closeIndex;
        String firstLevel = "";
        openIndex = levels.indexOf(">I.SPA <span>(");
        if (openIndex != -1) {
            closeIndex = levels.indexOf("cm)</span>", openIndex + ">I.SPA <span>(".length());
            if (closeIndex != -1) {
                firstLevel = levels.substring(openIndex + ">I.SPA <span>(".length(), closeIndex).replace("&nbsp;", " ").trim();
                levels = levels.substring(closeIndex + "cm)</span>".length());
            }
        }
        String secondLevel = "";
        openIndex = levels.indexOf(">II.SPA <span>(");
        if (openIndex != -1) {
            closeIndex = levels.indexOf("cm)</span>", openIndex + ">II.SPA <span>(".length());
            if (closeIndex != -1) {
                secondLevel = levels.substring(openIndex + ">II.SPA <span>(".length(), closeIndex).replace("&nbsp;", " ").trim();
                levels = levels.substring(closeIndex + "cm)</span>".length());
            }
        }
        String thirdLevel = "";
        openIndex = levels.indexOf(">III.SPA <span>(");
        if (openIndex != -1) {
            closeIndex = levels.indexOf("cm)</span>", openIndex + ">III.SPA <span>(".length());
            if (closeIndex != -1) {
                thirdLevel = levels.substring(openIndex + ">III.SPA <span>(".length(), closeIndex).replace("&nbsp;", " ").trim();
            }
        }
        int firstLevel_int = 0;
        if (!"".equals(firstLevel) && !"-".equals(firstLevel)) {
            firstLevel_int = Integer.parseInt(firstLevel);
        }
        int secondLevel_int = 0;
        if (!"".equals(secondLevel) && !"-".equals(secondLevel)) {
            secondLevel_int = Integer.parseInt(secondLevel);
        }
        int thirdLevel_int = 0;
        if (!"".equals(thirdLevel) && !"-".equals(thirdLevel)) {
            thirdLevel_int = Integer.parseInt(thirdLevel);
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("prvni_stupen", firstLevel_int);
        contentValues.put("druhy_stupen", secondLevel_int);
        contentValues.put("treti_stupen", thirdLevel_int);
        // These two keys are always written with zero values, so a found summary always carries
        // all five keys.
        contentValues.put("treti_stupen_ex", 0);
        contentValues.put("sucho_prutok", 0.0);
        return contentValues;
    }

    private void parseChartData(List<ContentValues> values) throws ParseException {
        // Set here, before parseRows, because parseRows parses dates with it.
        this.dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US);
        int tableRowsStart = this.html.indexOf("data.addRows([");
        if (tableRowsStart == -1) {
            return;
        }
        tableRowsStart += "data.addRows([".length();
        // The row block ends at the first "]);", so the text between is the row list without its
        // outer brackets.
        int tableRowsEnd = this.html.indexOf("]);", tableRowsStart);
        if (tableRowsEnd == -1) {
            return;
        }
        String levelRows = this.html.substring(tableRowsStart, tableRowsEnd);
        parseRows(levelRows, values);
    }

    public ContentValues[] getValues(int scriptType) throws ParseException {
        List<ContentValues> values = new ArrayList<>();
        if (scriptType == 1) {
            parseChartData(values);
        }
        return values.toArray(new ContentValues[0]);
    }

    /**
     * Returns null for any scriptType other than 1, while type 1 on a page without the summary
     * block gives an empty ContentValues.
     */
    public ContentValues getSummary(int scriptType) {
        if (scriptType == 1) {
            return parseSummary();
        }
        return null;
    }
}
