/*
 * Reads station readings from an HTML page whose first red "<font>" holds the page's day and whose
 * rows link each station through DoMereni. parse cuts the text from the first "<table " to the
 * second "</table>" after it and passes it to parseRows. That method takes the page's day, skips
 * the first three rows, then reads from each row in order a station id, a bold level with its time
 * and day, and a bold flow with its time and day. Each row yields one ContentValues, and when the
 * level and flow times differ only the newer value is kept.
 */
package app.hydro;

import android.content.ContentValues;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FontTableParser {
    private String html;
    private Boolean enabled;
    private SimpleDateFormat dateFormat;

    FontTableParser(String html, Boolean enabled) {
        this.html = html;
        this.enabled = enabled;
        this.dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US);
    }

    private void parseRows(String table, List<ContentValues> output) throws ParseException {
        int fontStart = table.indexOf("<font color=red>");
        if (fontStart == -1) {
            return;
        }
        // 16 is the length of "<font color=red>", so the page's day starts right after the tag.
        fontStart += 16;

        // The day ends at the first "</" after the tag, and only those two characters are skipped,
        // which is enough since the following searches look for "<tr>".
        int fontEnd = table.indexOf("</", fontStart);
        if (fontEnd == -1) {
            return;
        }

        String pageDay = table.substring(fontStart, fontEnd);

        table = table.substring(fontEnd + 2);

        // The first three "<tr>" rows after the page's day are passed over, and the loop starts at
        // the fourth.
        int dataRow1Start = table.indexOf("<tr>");
        if (dataRow1Start == -1) {
            return;
        }
        dataRow1Start += 4;

        int dataRow2Start = table.indexOf("<tr>", dataRow1Start);
        if (dataRow2Start == -1) {
            return;
        }
        dataRow2Start += 4;

        int dataRow3Start = table.indexOf("<tr>", dataRow2Start);
        if (dataRow3Start == -1) {
            return;
        }
        dataRow3Start += 4;

        // for each row
        for (int rowStart = table.indexOf("<tr>", dataRow3Start); rowStart != -1; rowStart = table.indexOf("<tr>")) {
            // 4 is the length of "<tr>". Each pass cuts the table past the row's "</tr>", so the
            // loop's update, which searches from index 0, finds the next row.
            rowStart += 4;

            int rowEnd = table.indexOf("</tr>", rowStart);
            if (rowEnd == -1) {
                break;
            }

            String row = table.substring(rowStart, rowEnd);
            rowEnd += 5;

            table = table.substring(rowEnd);

            // station id
            String stationId = "";
            // The id is the trimmed text between "javascript:DoMereni('" (21 characters) and
            // "')"".
            int idStart = row.indexOf("javascript:DoMereni('");
            if (idStart != -1) {
                idStart += 21;
                int idEnd = row.indexOf("')\"", idStart);
                if (idEnd != -1) {
                    stationId = row.substring(idStart, idEnd).trim();
                    row = row.substring(idEnd + 3);
                }
            }

            // level
            String level = "";
            // The level is the first "<b>…</b>" in the row; "-" stands for no value and becomes
            // empty, which also skips the level date below.
            int levelStart = row.indexOf("<b>");
            if (levelStart != -1) {
                levelStart += 3;
                int levelEnd = row.indexOf("</b>", levelStart);
                if (levelEnd != -1) {
                    level = row.substring(levelStart, levelEnd).replace("&nbsp;", " ").trim();
                    if ("-".equals(level)) {
                        level = "";
                    }
                    row = row.substring(levelEnd + 4);
                }
            }

            // level date
            String levelDate = "";
            // The date text sits before the first "<br>" with its parentheses stripped, and the
            // reading's day before the second. A blank day is replaced by the page's day.
            if (!"".equals(level)) {
                int levelDateBrEnd = row.indexOf("<br>", 0);
                if (levelDateBrEnd != -1) {
                    levelDate = row.substring(0, levelDateBrEnd).replace("&nbsp;", " ").trim().replace("(", "").replace(")", "");
                    row = row.substring(levelDateBrEnd + 4);
                    // Example: a time text "(HH:mm)" becomes "HH:mm", and with a day "dd.MM.yyyy"
                    // the result is "dd.MM.yyyy HH:mm", the form dateFormat reads. When the second
                    // "<br>" is missing, no day is added.
                    int levelDayEnd = row.indexOf("<br>", 0);
                    if (levelDayEnd != -1) {
                        String levelDay = row.substring(0, levelDayEnd).replace("&nbsp;", " ").trim();
                        if (!"".equals(levelDay)) {
                            levelDate = levelDay + " " + levelDate;
                        } else {
                            levelDate = pageDay + " " + levelDate;
                        }
                        row = row.substring(levelDayEnd + 4);
                    }
                }
            }

            // flow
            String flow = "";
            // The level's "<b>" has been cut away above, so this finds the next bold value in the
            // row.
            int flowStart = row.indexOf("<b>");
            if (flowStart != -1) {
                flowStart += 3;
                int flowEnd = row.indexOf("</b>", flowStart);
                if (flowEnd != -1) {
                    flow = row.substring(flowStart, flowEnd).replace("&nbsp;", " ").trim();
                    if ("-".equals(flow)) {
                        flow = "";
                    }
                    row = row.substring(flowEnd + 4);
                }
            }

            // flow date
            String flowDate = "";
            // Built like the level date, except the row is not cut after the day, since nothing is
            // read after it.
            if (!"".equals(flow)) {
                int flowDateBrEnd = row.indexOf("<br>", 0);
                if (flowDateBrEnd != -1) {
                    flowDate = row.substring(0, flowDateBrEnd).replace("&nbsp;", " ").trim().replace("(", "").replace(")", "");;
                    row = row.substring(flowDateBrEnd + 4);
                    int flowDayEnd = row.indexOf("<br>", 0);
                    if (flowDayEnd != -1) {
                        String flowDay = row.substring(0, flowDayEnd).replace("&nbsp;", " ").trim();
                        if (!"".equals(flowDay)) {
                            flowDate = flowDay + " " + flowDate;
                        } else {
                            flowDate = pageDay + " " + flowDate;
                        }
                    }
                }
            }

            ContentValues values = new ContentValues();

            Date levelParsed = null;
            long levelTicks = 0;
            // A missing date leaves its time at 0, so it loses the comparison below; a malformed
            // one throws ParseException out of parse.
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

            // Example: a level at time t and a flow with no date (0) clear the flow and set datum
            // to t. Equal times, including both 0, keep both values with datum set to that time.
            long datum = 0;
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
                values.put("id_stanice", stationId);
            } else {
                values.put("id_stanice", stationId);
            }
            values.put("datum", datum);
            values.put("hloubka", level);
            values.put("prutok", flow);
            output.add(values);
        }
    }

    public ContentValues[] parse() throws ParseException {
        List<ContentValues> output = new ArrayList<>();

        // 7 and 8 are the lengths of "<table " and "</table>". The text runs from after the first
        // "<table " to the second "</table>" after it, so parseRows sees that table and whatever
        // follows up to the next close; any missing marker returns an empty array.
        int tableTagStart = html.indexOf("<table ");
        if (tableTagStart == -1) {
            return output.toArray(new ContentValues[0]);
        }

        int tableTagEnd = html.indexOf("</table>", tableTagStart + 7);
        if (tableTagEnd == -1) {
            return output.toArray(new ContentValues[0]);
        }

        int dataTableEnd = html.indexOf("</table>", tableTagEnd + 8);
        if (dataTableEnd == -1) {
            return output.toArray(new ContentValues[0]);
        }

        String table = html.substring(tableTagStart + 7, dataTableEnd);

        parseRows(table, output);

        return output.toArray(new ContentValues[0]);
    }
}
