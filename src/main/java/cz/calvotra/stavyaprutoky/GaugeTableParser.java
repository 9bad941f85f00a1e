/*
 * Reads a gauge station's HTML page by literal string search: parseSummary takes three integers
 * from a labelled table, and parseRecords turns each row of a data table into a ContentValues with
 * the station id, a millisecond timestamp and two raw text cells. Each value is found by a start
 * marker whose length is skipped, then cut at an end marker. The methods are independent and share
 * only the constructor's fields.
 */
package cz.calvotra.stavyaprutoky;

import android.content.ContentValues;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class GaugeTableParser
{
    private String html;
    private SimpleDateFormat dateFormat;
    private String stationId;


    GaugeTableParser(String html, String stationId)
    {
        this.html = html;
        this.stationId = stationId;
        // This pattern has a four-digit year, as in "05.03.2021 14:30". The object is reused by
        // every parseRows call on this instance and holds mutable state, so it is not for
        // concurrent use.
        dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US);
    }

    ContentValues parseSummary()
    {
        // 62 is the length of this marker, which stops before the tag's closing bracket. The rest
        // of the tag is therefore kept in the summary, which is harmless because only the label
        // markers below are searched. Without the table or its closing tag, the result has no
        // keys.
        int tableIndex = html.indexOf("<table cellspacing=\"0\" id=\"ContentPlaceHolder1_UdajeStaniceFW\"");
        if (tableIndex == -1) return new ContentValues();
        int tableEndIndex = html.indexOf("</table>", tableIndex + 62);
        if (tableEndIndex == -1) return new ContentValues();

        String summary = html.substring(tableIndex + 62, tableEndIndex);
        String u1str = "";
        String u2str = "";
        String u3str = "";

        // Each marker's length (63, 66, 64) is skipped to reach the value, which runs to the next
        // </span>. The summary is cut after each found value, so the labels must appear in this
        // order. A label placed earlier in the page than one already matched is not found and
        // leaves 0.
        int cellIndex = summary.indexOf("<span>bdělost</span><span>:</span></td><td align=\"right\"><span>");
        if (cellIndex != -1)
        {
            cellIndex += 63;
            int cellEndIndex = summary.indexOf("</span>", cellIndex);
            if (cellEndIndex != -1)
            {
                u1str = summary.substring(cellIndex, cellEndIndex).replace("&nbsp;", " ").trim();
                summary = summary.substring(cellEndIndex + 7);
            }
        }

        cellIndex = summary.indexOf("<span>pohotovost</span><span>:</span></td><td align=\"right\"><span>");
        if (cellIndex != -1)
        {
            cellIndex += 66;
            int cellEndIndex = summary.indexOf("</span>", cellIndex);
            if (cellEndIndex != -1)
            {
                u2str = summary.substring(cellIndex, cellEndIndex).replace("&nbsp;", " ").trim();
                summary = summary.substring(cellEndIndex + 7);
            }
        }

        cellIndex = summary.indexOf("<span>ohrožení</span><span>:</span></td><td align=\"right\"><span>");
        if (cellIndex != -1)
        {
            cellIndex += 64;
            int cellEndIndex = summary.indexOf("</span>", cellIndex);
            if (cellEndIndex != -1)
            {
                u3str = summary.substring(cellIndex, cellEndIndex).replace("&nbsp;", " ").trim();
            }
        }

        // The page shows "&mdash;" for a missing value, which gives 0. Any other non-integer text,
        // "-" included, throws NumberFormatException.
        int u1 = 0;
        if (!"".equals(u1str) && !"&mdash;".equals(u1str))
        {
            u1 = Integer.parseInt(u1str);
        }

        int u2 = 0;
        if (!"".equals(u2str) && !"&mdash;".equals(u2str))
        {
            u2 = Integer.parseInt(u2str);
        }

        int u3 = 0;
        if (!"".equals(u3str) && !"&mdash;".equals(u3str))
        {
            u3 = Integer.parseInt(u3str);
        }

        ContentValues result = new ContentValues();
        result.put("prvni_stupen", u1);
        result.put("druhy_stupen", u2);
        result.put("treti_stupen", u3);

        return result;
    }

    public ContentValues[] parseRecords() throws ParseException
    {
        List<ContentValues> records = new ArrayList<ContentValues>();
        // This marker is 76 characters long, and only the text up to the first </table> after it
        // is searched for rows.
        int tableIndex = html.indexOf("<table cellspacing=\"0\" cellpadding=\"2\" id=\"ContentPlaceHolder1_DataMereniGV\"");
        if (tableIndex == -1) return records.toArray(new ContentValues[0]);
        int tableEndIndex = html.indexOf("</table>", tableIndex + 76);
        if (tableEndIndex == -1) return records.toArray(new ContentValues[0]);
        String table = html.substring(tableIndex + 76, tableEndIndex);
        parseRows(table, records);

        return records.toArray(new ContentValues[0]);
    }

    private void parseRows(String table, List<ContentValues> records) throws ParseException
    {
        // The first row is skipped entirely and never becomes a record; looping starts at the
        // second <tr>.
        int rowStartIndex = table.indexOf("<tr>");
        if (rowStartIndex != -1)
        {
            table = table.substring(rowStartIndex + 4);
            rowStartIndex = table.indexOf("<tr>");
        }
        while (rowStartIndex != -1)
        {
            int rowEndIndex = table.indexOf("</tr>", rowStartIndex + 4);
            if (rowEndIndex == -1) break;
            String row = table.substring(rowStartIndex + 4, rowEndIndex);
            table = table.substring(rowEndIndex + 5);

            String time = "";

            int cellIndex = row.indexOf("<span>");
            if (cellIndex != -1)
            {
                cellIndex += 6;
                int cellEndIndex = row.indexOf("</span>", cellIndex);
                if (cellEndIndex != -1)
                {
                    time = row.substring(cellIndex, cellEndIndex).replace("&nbsp;", " ").trim();
                    row = row.substring(cellEndIndex + 7);
                }
            }

            String y = "";

            // The second value is the text between the first "\">" after the time span and the
            // next </td>. An empty span pair there is turned into empty text, so it is stored as
            // "".
            cellIndex = row.indexOf("\">");
            if (cellIndex != -1)
            {
                cellIndex += 2;
                int cellEndIndex = row.indexOf("</td>", cellIndex);
                if (cellEndIndex != -1)
                {
                    y = row.substring(cellIndex, cellEndIndex).replace("&nbsp;", " ").trim();
                    if ("<span></span>".equals(y))
                        y = "";
                    row = row.substring(cellEndIndex + 5);
                }
            }

            String q = "";

            cellIndex = row.indexOf("<span>");
            if (cellIndex != -1)
            {
                cellIndex += 6;
                int cellEndIndex = row.indexOf("</span>", cellIndex);
                if (cellEndIndex != -1)
                {
                    q = row.substring(cellIndex, cellEndIndex).replace("&nbsp;", " ").trim();
                }
            }

            ContentValues result = new ContentValues();
            result.put("id_stanice", stationId);

            // A row without a time keeps 0. Text not matching the pattern throws ParseException
            // out of parseRecords, and none of the rows already gathered are returned.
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

            // Unlike the discharge table, every row is kept here, even one whose cells are all
            // empty.
            records.add(result);

            rowStartIndex = table.indexOf("<tr>");
        }
    }
}
