/*
 * Parses a station table that may use either of two markup forms at each step, trying the first
 * and falling back to the second: a red span or red font for the page's day, a background-color
 * style or a bgcolor attribute for rows, and a bold-style span or "<span><b>" for values. parse
 * takes the text after a fixed "<table" tag prefix up to the first "</table>" and passes it to
 * parseRows. Each row is read in order as id, level with its time and day, flow with its time and
 * day, and then only the newer of the two readings is kept.
 */
package app.hydro;

import android.content.ContentValues;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SpanTableParser {
    private String html;
    private Boolean enabled;
    private SimpleDateFormat dateFormat;
    private int stationType;

    SpanTableParser(String html, Boolean enabled, int stationType) {
        this.html = html;
        this.enabled = enabled;
        this.stationType = stationType;
        this.dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US);
    }

    private void parseRows(String table, List<ContentValues> output) throws ParseException {
        String style0 = "<span style=\"color:Red;\">";
        // 25 and 18 are the lengths of the span and font markers; the font form is tried only when
        // no red span appears anywhere in the table.
        int styleLen = 25;

        int fontStart = table.indexOf(style0);
        if (fontStart == -1) {
            style0 = "<font color=\"Red\">";
            styleLen = 18;
            fontStart = table.indexOf(style0);
        }
        if (fontStart == -1) {
            return;
        }
        fontStart += styleLen;

        int fontEnd = table.indexOf("</", fontStart);
        if (fontEnd == -1) {
            return;
        }

        String pageDay = table.substring(fontStart, fontEnd);

        // Only "</" is skipped after the day; the rest of the closing tag is passed over by the
        // row search.
        table = table.substring(fontEnd + 2);

        String style = "<tr style=\"background-color:";
        int rowTagLen = 28;
        // 28 and 12 are the lengths of the two row markers. The background-color form wins
        // whenever one remains in the rest of the table, so the bgcolor form is used only once
        // none is left.
        int dataRowStart = table.indexOf(style);
        if (dataRowStart == -1) {
            style = "<tr bgcolor=";
            rowTagLen = 12;
            dataRowStart = table.indexOf(style);
        }

        while (dataRowStart != -1) {
            // The content starts right after the marker, so it still holds the colour value and
            // the tag's closing ">"; the field searches below skip past them.
            int rowContentStart = dataRowStart + rowTagLen;

            int dataRowEnd = table.indexOf("</tr>", rowContentStart);
            if (dataRowEnd == -1) {
                break;
            }

            String row = table.substring(rowContentStart, dataRowEnd);
            dataRowEnd += 5;

            table = table.substring(dataRowEnd);

            // station id, built from the two query parameters of the link
            String stationId = "";
            // The id joins the two query parameters of the link in reverse order.
            // "Mereni.aspx?a&amp;b\">" gives "b&a". When "\">" is absent, only "a" is kept and the
            // row is not advanced.
            int idStart = row.indexOf("Mereni.aspx?");
            if (idStart != -1) {
                idStart += 12;
                int idEnd = row.indexOf("&amp;", idStart);
                if (idEnd != -1) {
                    stationId = row.substring(idStart, idEnd).trim();
                    int paramStart = idEnd + 5;
                    int paramEnd = row.indexOf("\">", paramStart);
                    if (paramEnd != -1) {
                        stationId = row.substring(paramStart, paramEnd).trim() + "&" + stationId;
                        row = row.substring(paramEnd + 2);
                    }
                }
            }

            // level
            String level = "";
            // The level is the second bold value in the row: the first marker found, in either
            // form, is cut away and the search repeats. 32 and 9 are the marker lengths. With no
            // second marker the level stays empty, but the row remains cut past the first.
            int levelStart = row.indexOf("<span style=\"font-weight:bold;\">");
            int boldLength = 32;
            if (levelStart == -1) {
                levelStart = row.indexOf("<span><b>");
                boldLength = 9;
            }
            if (levelStart != -1) {
                row = row.substring(levelStart + boldLength);
                levelStart = row.indexOf("<span style=\"font-weight:bold;\">");
                boldLength = 32;
                if (levelStart == -1) {
                    levelStart = row.indexOf("<span><b>");
                    boldLength = 9;
                }
            }
            if (levelStart != -1) {
                levelStart += boldLength;
                // The value ends at the first "</" after the marker, the close of its span or
                // "<b>".
                int levelEnd = row.indexOf("</", levelStart);
                if (levelEnd != -1) {
                    // "&mdash;" turns into a space and is trimmed away, so a dash-only cell gives
                    // an empty level.
                    level = row.substring(levelStart, levelEnd).replace("&mdash;", " ").trim();
                    row = row.substring(levelEnd + 2);
                }
            }

            // level date
            String levelDate = "";
            if (!"".equals(level)) {
                // 32 is the length of the date marker including its "(", so the time text runs to
                // the next ")". No date is read when the level is empty.
                int levelDateStart = row.indexOf("<span style=\"margin-left:1px;\">(");
                if (levelDateStart != -1) {
                    levelDateStart += 32;
                    int levelDateEnd = row.indexOf(")", levelDateStart);
                    if (levelDateEnd != -1) {
                        levelDate = row.substring(levelDateStart, levelDateEnd).replace("&nbsp;", " ").trim();
                        row = row.substring(levelDateEnd + 1);
                        // The reading's day is read only when "<br/>" (5 characters) comes right
                        // after the ")". Otherwise the page's day takes its place.
                        if (row.indexOf("<br/>") == 0) {
                            int levelDayEnd = row.indexOf("</span>", 5);
                            if (levelDayEnd != -1) {
                                // Example: a time "HH:mm" and a day "dd.MM.yyyy" give "dd.MM.yyyy
                                // HH:mm". When "<br/>" comes first but no "</span>" follows, the
                                // date keeps only the time.
                                String levelDay = row.substring(5, levelDayEnd).replace("&nbsp;", " ").trim();
                                if (!"".equals(levelDay)) {
                                    levelDate = levelDay + " " + levelDate;
                                } else {
                                    levelDate = pageDay + " " + levelDate;
                                }
                            }
                        } else {
                            levelDate = pageDay + " " + levelDate;
                        }
                    }
                }
            }

            // flow
            String flow = "";
            // Flow is the next bold value after the level's, found afresh in either form since
            // boldLength is reset here.
            int flowStart = row.indexOf("<span style=\"font-weight:bold;\">");
            boldLength = 32;
            if (flowStart == -1) {
                flowStart = row.indexOf("<span><b>");
                boldLength = 9;
            }
            if (flowStart != -1) {
                flowStart += boldLength;
                int flowEnd = row.indexOf("</", flowStart);
                if (flowEnd != -1) {
                    flow = row.substring(flowStart, flowEnd).replace("&mdash;", " ").trim();
                    row = row.substring(flowEnd + 2);
                }
            }

            // flow date
            String flowDate = "";
            // Same steps as the level date; the row is cut after the ")" but not after the day,
            // since nothing is read after it.
            if (!"".equals(flow)) {
                int flowDateStart = row.indexOf("<span style=\"margin-left:1px;\">(");
                if (flowDateStart != -1) {
                    flowDateStart += 32;
                    int flowDateEnd = row.indexOf(")", flowDateStart);
                    if (flowDateEnd != -1) {
                        flowDate = row.substring(flowDateStart, flowDateEnd).replace("&nbsp;", " ").trim();
                        row = row.substring(flowDateEnd + 1);
                        if (row.indexOf("<br/>") == 0) {
                            int flowDayEnd = row.indexOf("</span>", 5);
                            if (flowDayEnd != -1) {
                                String flowDay = row.substring(5, flowDayEnd).replace("&nbsp;", " ").trim();
                                if (!"".equals(flowDay)) {
                                    flowDate = flowDay + " " + flowDate;
                                } else {
                                    flowDate = pageDay + " " + flowDate;
                                }
                            }
                        } else {
                            flowDate = pageDay + " " + flowDate;
                        }
                    }
                }
            }

            ContentValues values = new ContentValues();
            
            Date levelParsed = null;
            long levelTicks = 0;
            // A missing or empty date leaves its time at 0; a malformed one throws ParseException
            // out of parse.
            if (!"".equals(levelDate)) {
                levelParsed = dateFormat.parse(levelDate);
                if (levelParsed != null) {
                    levelTicks = levelParsed.getTime();
                }
            }

            Date flowParsed = null;
            long flowTicks = 0;
            if (!"".equals(flowDate)) {
                flowParsed = dateFormat.parse(flowDate);
                if (flowParsed != null) {
                    flowTicks = flowParsed.getTime();
                }
            }

            long datum = 0;
            // Example: a level at time t and a flow at t plus one minute clear the level and store
            // the flow's time. Equal times, including both 0, keep both values.
            if (flowTicks < levelTicks) {
                flow = "";
                datum = levelTicks;
            } else if (levelTicks < flowTicks) {
                level = "";
                datum = flowTicks;
            } else {
                datum = levelTicks;
            }

            if (enabled) {
                // For stationType 2 the id gets the "PMO" prefix, so "b&a" is stored as "PMOb&a".
                if (stationType == 2) {
                    values.put("id_stanice", "PMO" + stationId);
                } else {
                    values.put("id_stanice", stationId);
                }
                values.put("datum", datum);
                values.put("hloubka", level);
                values.put("prutok", flow);
            } else {
                if (stationType == 2) {
                    values.put("id_stanice", "PMO" + stationId);
                } else {
                    values.put("id_stanice", stationId);
                }
                values.put("datum", datum);
                values.put("hloubka", level);
                values.put("prutok", flow);
            }

            output.add(values);

            // The row marker form is chosen again on what remains of the table, the same way as
            // before the loop.
            style = "<tr style=\"background-color:";
            rowTagLen = 28;
            dataRowStart = table.indexOf(style);
            if (dataRowStart == -1) {
                style = "<tr bgcolor=";
                rowTagLen = 12;
                dataRowStart = table.indexOf(style);
            }

        }
    }

    public ContentValues[] parse() throws ParseException {
        List<ContentValues> output = new ArrayList<>();

        // 50 is the length of this tag prefix, so the text starts inside the tag, at whatever
        // attributes follow, and runs to the first "</table>"; a missing tag or end returns an
        // empty array.
        int tableTagStart = html.indexOf("<table cellspacing=\"0\" cellpadding=\"3\" rules=\"all\"");
        if (tableTagStart == -1) {
            return output.toArray(new ContentValues[0]);
        }

        int dataTableEnd = html.indexOf("</table>", tableTagStart + 50);
        if (dataTableEnd == -1) {
            return output.toArray(new ContentValues[0]);
        }

        String table = html.substring(tableTagStart + 50, dataTableEnd);

        parseRows(table, output);

        return output.toArray(new ContentValues[0]);
    }
}
