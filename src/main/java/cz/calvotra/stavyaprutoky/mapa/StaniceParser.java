/*
 * Turns the newline-separated station list from the server into ContentValues rows for the station
 * table and picks up the map version along the way. parse splits the input into lines and hands
 * each one to parseLine, which splits it on '|'. A line with 18 fields becomes a station row, a
 * line with 3 fields sets the version, and a line with any other count is skipped without error.
 * getVersion is only meaningful after parse, and if several version lines appear, the last one
 * wins.
 */
package cz.calvotra.stavyaprutoky.mapa;

import android.content.ContentValues;

import app.text.DiacriticsRemover;

import java.util.ArrayList;
import java.util.List;

public class StaniceParser {

    private String input;
    private Long version; // Null until a version line has been parsed.

    private void parseLine(String line, List<ContentValues> result)
            throws StaniceFormatException {
        // String.split drops trailing empty fields, so a row counts as 18 fields only when its
        // last field is non-empty; a blank line yields one field and is skipped.
        String[] parts = line.split("\\|");

        if (parts.length == 18) {
            ContentValues cv = new ContentValues();
            cv.put("id_info_stanice", parts[0]);

            // An empty field leaves the column out of the row entirely rather than storing an
            // empty value.
            if (!"".equals(parts[1])) {
                cv.put("id_stanice", parts[1]);
            }

            if (!"".equals(parts[2])) {
                cv.put("nazev", parts[2]);
                // A copy of the name with diacritics removed is stored next to the original.
                cv.put("nazev_diakritika", DiacriticsRemover.remove(parts[2]));
            }

            if (!"".equals(parts[3])) {
                cv.put("skupina", parts[3]);
            }

            if (!"".equals(parts[4])) {
                cv.put("skupina_int", Integer.parseInt(parts[4]));
            }

            if (!"".equals(parts[5])) {
                cv.put("latitude", Double.parseDouble(parts[5]));
            }

            if (!"".equals(parts[6])) {
                cv.put("longitude", Double.parseDouble(parts[6]));
            }

            if (!"".equals(parts[7])) {
                cv.put("st1", Double.parseDouble(parts[7]));
            }

            if (!"".equals(parts[8])) {
                cv.put("st2", Double.parseDouble(parts[8]));
            }

            if (!"".equals(parts[9])) {
                cv.put("st3", Double.parseDouble(parts[9]));
            }

            if (!"".equals(parts[10])) {
                cv.put("st3ex", Double.parseDouble(parts[10]));
            }

            if (!"".equals(parts[11])) {
                cv.put("sucho", Double.parseDouble(parts[11]));
            }

            if (!"".equals(parts[12])) {
                cv.put("st1_pr", Double.parseDouble(parts[12]));
            }
            if (!"".equals(parts[13])) {
                cv.put("st2_pr", Double.parseDouble(parts[13]));
            }
            if (!"".equals(parts[14])) {
                cv.put("st3_pr", Double.parseDouble(parts[14]));
            }
            if (!"".equals(parts[15])) {
                cv.put("st3ex_pr", Double.parseDouble(parts[15]));
            }
            if (!"".equals(parts[16])) {
                cv.put("sucho_pr", Double.parseDouble(parts[16]));
            }

            result.add(cv);
        } else if (parts.length == 3) { // Version line; the first field is the map version.
            try {
                // Only a non-numeric first field raises StaniceFormatException, which aborts the
                // whole parse.
                version = Long.parseLong(parts[0].trim());
            } catch (NumberFormatException e) {
                throw new StaniceFormatException();
            }
        }
    }

    Long getVersion() {
        return version;
    }

    public ContentValues[] parse() throws StaniceFormatException {
        List<ContentValues> result = new ArrayList<ContentValues>();
        String[] radky = input.split("\n");

        for (String radek : radky) {
            parseLine(radek, result);
        }

        return result.toArray(new ContentValues[0]);
    }

    StaniceParser(String input) {
        this.input = input;
    }
}
