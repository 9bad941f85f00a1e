/*
 * Pulls values out of a station's HTML page by plain string search: parseSummary reads five
 * numbers from one table into a ContentValues, and parseRecords turns each row of a second table
 * into a ContentValues. Each record holds the station id, a millisecond timestamp and two raw text
 * cells. Every lookup finds a literal start marker with indexOf, skips its length and takes text
 * up to a literal end marker. A change in the page's markup therefore makes those fields come out
 * empty or zero. The two methods share only the constructor's fields and can be called in any
 * order.
 */
package cz.calvotra.stavyaprutoky;

import android.content.ContentValues;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DischargeTableParser
{
    private String html;
    /**
     * Every parseRows call on this instance uses this object, and SimpleDateFormat keeps mutable
     * parse state, so one parser should not be used from several threads at once.
     */
    private SimpleDateFormat dateFormat;
    private String stationId;


    DischargeTableParser(String html, String stationId)
    {
        this.html = html;
        this.stationId = stationId;
        dateFormat = new SimpleDateFormat("dd.MM.yy HH:mm", Locale.US);
    }

    ContentValues parseSummary()
    {
        // 71 is this opening tag's length, so the substring below starts right after it. A missing
        // table or closing tag gives a ContentValues with no keys at all, not one holding zeros.
        int tableIndex = html.indexOf("<table border=1 cellpadding=3 cellspacing=0 bordercolor=gray width=525>");
        if (tableIndex == -1) return new ContentValues();
        int firstTableEndIndex = html.indexOf("</table>", tableIndex + 71);
        if (firstTableEndIndex == -1) return new ContentValues();
        // the summary runs up to the second closing table tag
        int tableEndIndex = html.indexOf("</table>", firstTableEndIndex + 8);
        if (tableEndIndex == -1) return new ContentValues();

        String summary = html.substring(tableIndex + 71, tableEndIndex);
        String u1str = "";
        String u2str = "";
        String u3str = "";
        String u3strEx = "";
        String u4str = "";

        // Cells are read in page order: after each match the summary is cut past the end marker
        // (16 characters), so the same start marker (42 characters) then finds the next cell. If a
        // cell lacks the end marker, the summary is not cut and the next search finds that same
        // cell again.
        int cellIndex = summary.indexOf("<td colspan=2 width=150><font class=text1>");
        if (cellIndex != -1)
        {
            cellIndex += 42;
            int cellEndIndex = summary.indexOf("[cm]</font></td>", cellIndex);
            if (cellEndIndex != -1)
            {
                u1str = summary.substring(cellIndex, cellEndIndex).replace("&nbsp;", " ").trim();
                summary = summary.substring(cellEndIndex + 16);
            }
        }

        cellIndex = summary.indexOf("<td colspan=2 width=150><font class=text1>");
        if (cellIndex != -1)
        {
            cellIndex += 42;
            int cellEndIndex = summary.indexOf("[cm]</font></td>", cellIndex);
            if (cellEndIndex != -1)
            {
                u2str = summary.substring(cellIndex, cellEndIndex).replace("&nbsp;", " ").trim();
                summary = summary.substring(cellEndIndex + 16);
            }
        }

        cellIndex = summary.indexOf("<td colspan=2 width=150><font class=text1>");
        if (cellIndex != -1)
        {
            cellIndex += 42;
            int cellEndIndex = summary.indexOf("[cm]</font></td>", cellIndex);
            if (cellEndIndex != -1)
            {
                u3str = summary.substring(cellIndex, cellEndIndex).replace("&nbsp;", " ").trim();
                summary = summary.substring(cellEndIndex + 16);
            }
        }

        // The fourth value is followed by " (Q" inside the same font element, so it needs this
        // different, 14-character end marker.
        cellIndex = summary.indexOf("<td colspan=2 width=150><font class=text1>");
        if (cellIndex != -1)
        {
            cellIndex += 42;
            int cellEndIndex = summary.indexOf("[cm] (Q</font>", cellIndex);
            if (cellEndIndex != -1)
            {
                u3strEx = summary.substring(cellIndex, cellEndIndex).replace("&nbsp;", " ").trim();
                summary = summary.substring(cellEndIndex + 14);
            }
        }

        cellIndex = summary.indexOf("<td colspan=6 width=450><font class=text1>");
        if (cellIndex != -1)
        {
            cellIndex += 42;
            int cellEndIndex = summary.indexOf("[m</font>", cellIndex);
            if (cellEndIndex != -1)
            {
                u4str = summary.substring(cellIndex, cellEndIndex).replace("&nbsp;", " ").trim();
            }
        }

        // A cell that was not found stays empty and, like "-", gives 0. Other text that is not a
        // plain integer after &nbsp; removal and trimming, such as "1 200", makes Integer.parseInt
        // throw NumberFormatException out of parseSummary.
        int u1 = 0;
        if (!"".equals(u1str) && !"-".equals(u1str))
        {
            u1 = Integer.parseInt(u1str);
        }

        int u2 = 0;
        if (!"".equals(u2str) && !"-".equals(u2str))
        {
            u2 = Integer.parseInt(u2str);
        }

        int u3 = 0;
        if (!"".equals(u3str) && !"-".equals(u3str))
        {
            u3 = Integer.parseInt(u3str);
        }

        int u3Ex = 0;
        if (!"".equals(u3strEx) && !"-".equals(u3strEx))
        {
            u3Ex = Integer.parseInt(u3strEx);
        }

        double u4 = 0.0;
        if (!"".equals(u4str) && !"-".equals(u4str))
        {
            // The page writes decimals with a comma, so "0,35" becomes "0.35" and parses to 0.35.
            u4 = Double.parseDouble(u4str.replace(",", "."));
        }

        ContentValues result = new ContentValues();
        result.put("prvni_stupen", u1);
        result.put("druhy_stupen", u2);
        result.put("treti_stupen", u3);
        result.put("treti_stupen_ex", u3Ex);
        result.put("sucho_prutok", u4);

        return result;
    }

    public ContentValues[] parseRecords() throws ParseException
    {
        List<ContentValues> records = new ArrayList<ContentValues>();
        int tableIndex = html.indexOf("<table border=1 cellpadding=2 cellspacing=0 bordercolor=gray width=270>");
        if (tableIndex == -1) return records.toArray(new ContentValues[0]);
        int tableEndIndex = html.indexOf("</table>", tableIndex + 71);
        if (tableEndIndex == -1) return records.toArray(new ContentValues[0]);
        String table = html.substring(tableIndex + 71, tableEndIndex);
        parseRows(table, records);

        return records.toArray(new ContentValues[0]);
    }

    private void parseRows(String table, List<ContentValues> records) throws ParseException
    {
        // The text up to and including the first <tr> is dropped, so the first row never yields a
        // record and the loop starts at the second row.
        int rowStartIndex = table.indexOf("<tr>");
        if (rowStartIndex != -1)
        {
            table = table.substring(rowStartIndex + 4);
            rowStartIndex = table.indexOf("<tr>");
        }
        while (rowStartIndex != -1)
        {
            // The table is cut past each row's </tr> (5 characters), so the next indexOf finds the
            // following row. A row without a closing tag ends the loop and keeps the records added
            // so far.
            int rowEndIndex = table.indexOf("</tr>", rowStartIndex + 4);
            if (rowEndIndex == -1) break;
            String row = table.substring(rowStartIndex + 4, rowEndIndex);
            table = table.substring(rowEndIndex + 5);

            String time = "";

            int cellIndex = row.indexOf("<font class=text1>");
            if (cellIndex != -1)
            {
                cellIndex += 18;
                int cellEndIndex = row.indexOf("</font></td>", cellIndex);
                if (cellEndIndex != -1)
                {
                    time = row.substring(cellIndex, cellEndIndex).replace("&nbsp;", " ").trim();
                    row = row.substring(cellEndIndex + 12);
                }
            }

            String y = "";

            cellIndex = row.indexOf("<font class=text1bold>");
            if (cellIndex != -1)
            {
                cellIndex += 22;
                int cellEndIndex = row.indexOf("</font></td>", cellIndex);
                if (cellEndIndex != -1)
                {
                    y = row.substring(cellIndex, cellEndIndex).replace("&nbsp;", " ").trim();
                    row = row.substring(cellEndIndex + 12);
                }
            }

            String q = "";

            cellIndex = row.indexOf("<font class=text1bold>");
            if (cellIndex != -1)
            {
                cellIndex += 22;
                int cellEndIndex = row.indexOf("</font></td>", cellIndex);
                if (cellEndIndex != -1)
                {
                    q = row.substring(cellIndex, cellEndIndex).replace("&nbsp;", " ").trim();
                }
            }

            ContentValues result = new ContentValues();
            result.put("id_stanice", stationId);

            // A row with no time keeps 0. Text such as "05.03.21 14:30" becomes milliseconds in
            // the default time zone. Text that does not match makes parse throw ParseException,
            // which leaves parseRecords without returning any of its records.
            long dt = 0;
            if (!"".equals(time))
            {
                Date date = dateFormat.parse(time);
                if (date != null)
                {
                    dt = date.getTime();
                }
            }
            result.put("datum", dt);
            result.put("hloubka", y);
            result.put("prutok", q);

            // Rows whose second value is "-" are dropped, but a row whose cell was missing,
            // leaving empty text, is kept.
            if (!"-".equals(y))
                records.add(result);

            rowStartIndex = table.indexOf("<tr>");
        }
    }
}
