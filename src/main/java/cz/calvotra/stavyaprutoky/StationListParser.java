/*
 * Extracts the link items of one <ul> in an HTML page into ContentValues for a basin. parse cuts
 * out the text between the list's opening tag and the next </ul>. parseItems then walks each <li>
 * link in order, taking id_stanice from the link's query text and nazev from the decoded link
 * text. Items whose name ends in '-' are left out.
 */
package cz.calvotra.stavyaprutoky;

import android.content.ContentValues;
import android.text.Html;

import java.util.ArrayList;
import java.util.List;

import app.text.DiacriticsRemover;
import model.Station;

public class StationListParser {
    private String html;
    private Station basin;

    StationListParser(String html, Station basin) {
        super();

        this.html = html;
        this.basin = basin;
    }

    /**
     * Each pass drops the text through the current </a></li>. The walk ends at the first item
     * missing its start or end marker; items already added are kept.
     */
    private void parseItems(String input, List<ContentValues> values) {
        // list items
        do {
            int idx = input.indexOf("<li><a href=\"Mereni.aspx?");
            if (idx == -1) {
                return;
            }

            idx += 25; //25 je delka hlavicky <li><a href="Mereni.aspx?

            int idxEnd = input.indexOf("</a></li>", idx);
            if (idxEnd == -1) {
                return;
            }

            String value = input.substring(idx, idxEnd);
            input = input.substring(9 + idxEnd); //9 je delka </a></li>

            String id_stanice = "";
            // The id is the query text before "&amp;z=vse", with &amp; turned back into &. If that
            // suffix is absent, the id stays empty.
            int valueIdx = value.indexOf("&amp;z=vse\">");
            if (valueIdx != -1) {
                id_stanice = value.substring(0, valueIdx).replace("&amp;", "&").trim();
                // Once the id is cut off, value keeps only the link text: a=1&amp;b=2&amp;z=vse">X
                // gives id a=1&b=2 and name X. Without the suffix, value still holds the whole
                // anchor content.
                value = value.substring(12 + valueIdx); //12 je delka &amp;z=vse">
            }

            // Html.fromHtml decodes all remaining entities, not just &nbsp;.
            String nazev = Html.fromHtml(value.replace("&nbsp;", " ").trim()).toString();
            // A decoded name whose last character is '-' drops the item entirely.
            if ('-' != nazev.charAt(nazev.length() - 1)) {
                ContentValues cv = new ContentValues();
                cv.put("id_povodi", basin.getBasinId());

                // Only basin id 2 gets the prefix, e.g. id 7 becomes PMO7. It is added even when
                // the id is empty.
                if (basin.getBasinId() == 2) {
                    id_stanice = "PMO" + id_stanice;
                }

                cv.put("id_stanice", id_stanice);
                cv.put("nazev", nazev);
                cv.put("nazev_diakritika", DiacriticsRemover.remove(nazev));
                values.add(cv);
            }
        } while (true);

    }

    /**
     * Always returns an array, which is empty when the list's opening tag or its </ul> is missing.
     */
    public ContentValues[] parse() {
        List<ContentValues> values = new ArrayList<>();
        int idx = html.indexOf("<ul id=\"ContentPlaceHolder1_StaniceBL\">");
        if (idx == -1) {
            return values.toArray(new ContentValues[0]);
        }

        int idxEnd = html.indexOf("</ul>", idx + 39); // 39 je delka hlavicky <ul id="ContentPlaceHolder1_StaniceBL">
        if (idxEnd == -1) {
            return values.toArray(new ContentValues[0]);
        } else {
            parseItems(html.substring(idx + 39, idxEnd), values);
            return values.toArray(new ContentValues[0]);
        }
    }
}
