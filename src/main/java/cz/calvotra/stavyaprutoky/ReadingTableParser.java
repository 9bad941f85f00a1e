/*
 * Turns HTML table rows into ContentValues that all carry one basin's id. parse cuts out the text
 * between the first <tbody> and the next </tbody>. parseRows then walks that text row by row,
 * pulling a first name, an id_stanice and a second name out of each row by plain string search.
 * Every row found yields one entry, even when some of its fields stay empty.
 */
package cz.calvotra.stavyaprutoky;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.List;

import app.text.DiacriticsRemover;
import model.Station;

public class ReadingTableParser {
    /**
     * The source text and the basin are set once by the constructor; getBasinId of the basin is
     * put on every produced entry.
     */
    private String html;
    private Station basin;

    ReadingTableParser(String html, Station basin) {
        super();

        this.html = html;
        this.basin = basin;
    }

    /**
     * Consumes input front to back: after each row, the text up to and including its </tr> is
     * dropped, so the next search starts after it. The walk stops at the first row whose "<tr >"
     * or "</tr>" is missing. An opening tag written differently from "<tr >" is not found.
     */
    private void parseRows(String input, List<ContentValues> items) {
        // list rows
        while (true) {
            int idx = input.indexOf("<tr >");
            if (idx == -1) {
                return;
            }

            idx += 5; //5 je delka hlavicky <tr >

            int idxEnd = input.indexOf("</tr>", idx);
            if (idxEnd == -1) {
                return;
            }

            String value = input.substring(idx, idxEnd);
            input = input.substring(5 + idxEnd); //5 je delka </tr>

            String name1 = "";
            String name2 = "";
            String id_stanice = "";

            // první název
            int valueIdx = value.indexOf("data-label=\"tok / tendence\" >");
            if (valueIdx != -1) {
                valueIdx += 29; //29 je délka data-label="tok / tendence" >

                int spanIdx = value.indexOf("<span", valueIdx);
                int tdIdx = value.indexOf("</td>", valueIdx);
                // Both markers must be present. The name ends at whichever comes first, e.g.
                // "A</td><span" gives A. Otherwise name1 stays empty and value is left uncut for
                // the searches below.
                if ((spanIdx != -1) && (tdIdx != -1)) {
                    int begin = valueIdx;
                    int end = spanIdx;
                    if (tdIdx < spanIdx) {
                        end = tdIdx;
                    }

                    name1 = value.substring(begin, end).replace("&nbsp;", " ").trim();
                    // Both "<span" and "</td>" are 5 characters long, so this skips whichever
                    // marker ended the name.
                    value = value.substring(5 + end); //5 je délka <span i </td>
                }
            }

            // id_stanice
            valueIdx = value.indexOf("sMODC('POV',");
            if (valueIdx != -1) {
                valueIdx += 12; //12 je délka sMODC('POV',

                // id_stanice is the trimmed text between the marker and ");">; without that
                // closing text it stays empty.
                int idxName2End = value.indexOf(");\">", valueIdx);
                if (idxName2End != -1) {
                    id_stanice = value.substring(valueIdx, idxName2End).trim();
                    value = value.substring(4 + idxName2End); //4 je délka );">
                }
            }

            // druhý název
            valueIdx = value.indexOf("</span>");
            // name2 is all text before the first </span> that remains after the cuts above; with
            // no </span> it stays empty.
            if (valueIdx != -1) {
                name2 = value.substring(0, valueIdx).replace("&nbsp;", " ").trim();
            }

            ContentValues cv = new ContentValues();
            cv.put("id_povodi", basin.getBasinId());
            cv.put("id_stanice", id_stanice);

            String nazev = "";
            // Joined with " - " only when both parts are non-empty, so A and B give "A - B" while
            // A alone gives "A".
            if (!"".equals(name1) && !"".equals(name2)) {
                nazev = name1 + " - " + name2;
            } else {
                nazev = name1 + name2;
            }
            cv.put("nazev", nazev);
            cv.put("nazev_diakritika", DiacriticsRemover.remove(nazev));
            items.add(cv);
        }
    }

    /**
     * Returns an empty list, not null, when <tbody> or its closing tag is missing. Only the first
     * table body is read.
     */
    public List<ContentValues> parse() {
        List<ContentValues> items = new ArrayList<>();

        int idx = html.indexOf("<tbody>");
        if (idx == -1) {
            return items;
        }

        int idxEnd = html.indexOf("</tbody>", idx + 7); // 7 je delka hlavicky <tbody>
        if (idxEnd == -1) {
            return items;
        }

        parseRows(html.substring(idx + 7, idxEnd), items);
        return items;
    }
}
