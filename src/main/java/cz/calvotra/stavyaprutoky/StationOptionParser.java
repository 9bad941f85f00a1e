/*
 * Reads the <option> entries of one named <select> in an HTML page into ContentValues for a basin.
 * parse finds the select by its full opening tag, skips that tag by a fixed offset and cuts the
 * text up to </select>. parseOptions then walks the options after the first, taking each option's
 * value as id_stanice and its text as nazev.
 */
package cz.calvotra.stavyaprutoky;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.List;

import app.text.DiacriticsRemover;
import model.Station;

public class StationOptionParser {
    private String html;
    private Station basin;

    StationOptionParser(String html, Station basin) {
        super();

        this.html = html;
        this.basin = basin;
    }

    private void parseOptions(String input, List<ContentValues> values) {
        // list options, the first one is skipped
        int idx = input.indexOf("<option value=\"");
        if (idx != -1) {
            input = input.substring(15 + idx); //15 je delka hlavicky
            // idx now points at the second option; with only one option, or none, the loop below
            // never runs.
            idx = input.indexOf("<option value=\"");
        }

        while (idx != -1) {
            idx += 15; //15 je delka hlavicky <option value="

            // An option without a closing </option> ends the walk; entries already parsed are
            // kept.
            int idxEnd = input.indexOf("</option>", idx);
            if (idxEnd == -1) {
                break;
            }

            String value = input.substring(idx, idxEnd);
            input = input.substring(9 + idxEnd); //9 je delka </option>

            String id_stanice = "";

            // Text before the first "> is the id, e.g. 12">X gives id 12 and name X. Without ">
            // the id stays empty and the whole text becomes the name.
            int valueIdx = value.indexOf("\">");
            if (valueIdx != -1) {
                id_stanice = value.substring(0, valueIdx);
                value = value.substring(2 + valueIdx); //2 je delka ">
            }

            // Only &nbsp; is decoded, before trimming so that it gets trimmed too. Other entities
            // stay as they are.
            String nazev = value.replace("&nbsp;"," ").trim();
            ContentValues cv = new ContentValues();
            cv.put("id_povodi", basin.getBasinId());
            cv.put("id_stanice", id_stanice);
            cv.put("nazev",nazev);
            cv.put("nazev_diakritika", DiacriticsRemover.remove(nazev));
            values.add(cv);

            idx = input.indexOf("<option value=\"");
        }
    }

    /**
     * Returns an empty array, not null, when the select tag or its </select> is not found.
     */
    public ContentValues[] parse() {
        List<ContentValues> values = new ArrayList<>();
        int idx = html.indexOf("<select name=\"StaniceSelect\" class=text1 onchange=\"javascript:Zmena(this.form.StaniceSelect);this.form.StaniceSelect.value='nic'\">");
        if (idx == -1) {
            return values.toArray(new ContentValues[0]);
        }

        int idxEnd = html.indexOf("</select>", idx + 130); // 130 je delka hlavicky
        if (idxEnd == -1) {
            return values.toArray(new ContentValues[0]);
        } else {
            parseOptions(html.substring(idx + 130, idxEnd), values);
            return values.toArray(new ContentValues[0]);
        }
    }
}
