/*
 * Converts pipe-separated text, one record per line, into ContentValues rows. parseRecords splits
 * the input on newlines and hands each line to parseLine. parseLine keeps only lines with exactly
 * 17 fields and appends one entry per kept line, so output order follows input order. Numeric
 * fields that are empty are left out of the entry rather than stored as null. informace_stazeny is
 * set only when at least one of fields 2 to 14 has a value.
 */
package cz.calvotra.stavyaprutoky;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.List;

public class WaterRecordParser {
    private String input;

    WaterRecordParser(String input) {
        super();

        this.input = input;
    }

    private void parseLine(String line, List<ContentValues> records) {
        String[] inputRecords = line.split("\\|");
        // String.split drops trailing empty strings, so a line reaches 17 fields only when its
        // last field is non-empty. Lines with fewer or more fields are skipped without error.
        // Field 16 is not read.
        if (inputRecords.length != 17) {
            return;
        }

        // Fields 1 and 15 go through Integer.parseInt, so they must be integer text. An empty or
        // decimal value throws NumberFormatException out of parseRecords, unlike the optional
        // fields 2 to 14, which are skipped when empty.
        ContentValues values = new ContentValues();
        // Stays false when fields 2 to 14 are all empty; informace_stazeny is then omitted rather
        // than stored as false.
        boolean containsTrackingInformation = false;

        // id_stanice
        values.put("id_stanice", inputRecords[0].trim());
        // id_povodi
        values.put("id_povodi", Integer.parseInt(inputRecords[1]));

        // prvni_stupen
        if (!"".equals(inputRecords[2])) {
            // Parsed as a double and then cast, which truncates toward zero: "150.7" is stored as
            // 150 and "-0.5" as 0. Fields 3 to 5 are handled the same way.
            values.put("prvni_stupen", (int) Double.parseDouble(inputRecords[2]));
            containsTrackingInformation = true;
        }
        // druhy_stupen
        if (!"".equals(inputRecords[3])) {
            values.put("druhy_stupen", (int) Double.parseDouble(inputRecords[3]));
            containsTrackingInformation = true;
        }
        // treti_stupen
        if (!"".equals(inputRecords[4])) {
            values.put("treti_stupen", (int) Double.parseDouble(inputRecords[4]));
            containsTrackingInformation = true;
        }
        // treti_stupen_ex
        if (!"".equals(inputRecords[5])) {
            values.put("treti_stupen_ex", (int) Double.parseDouble(inputRecords[5]));
            containsTrackingInformation = true;
        }
        // sucho
        if (!"".equals(inputRecords[6])) {
            // From field 6 on, values are stored as doubles without truncation.
            values.put("sucho", Double.parseDouble(inputRecords[6]));
            containsTrackingInformation = true;
        }

        // prvni_stupen_prutok
        if (!"".equals(inputRecords[7])) {
            values.put("prvni_stupen_prutok", Double.parseDouble(inputRecords[7]));
            containsTrackingInformation = true;
        }
        // druhy_stupen_prutok
        if (!"".equals(inputRecords[8])) {
            values.put("druhy_stupen_prutok", Double.parseDouble(inputRecords[8]));
            containsTrackingInformation = true;
        }
        // treti_stupen_prutok
        if (!"".equals(inputRecords[9])) {
            values.put("treti_stupen_prutok", Double.parseDouble(inputRecords[9]));
            containsTrackingInformation = true;
        }
        // treti_stupen_ex_prutok
        if (!"".equals(inputRecords[10])) {
            values.put("treti_stupen_ex_prutok", Double.parseDouble(inputRecords[10]));
            containsTrackingInformation = true;
        }
        // sucho_prutok
        if (!"".equals(inputRecords[11])) {
            values.put("sucho_prutok", Double.parseDouble(inputRecords[11]));
            containsTrackingInformation = true;
        }

        // prumer_stav
        if (!"".equals(inputRecords[12])) {
            values.put("prumer_stav", Double.parseDouble(inputRecords[12]));
            containsTrackingInformation = true;
        }
        // prumer_prutok
        if (!"".equals(inputRecords[13])) {
            values.put("prumer_prutok", Double.parseDouble(inputRecords[13]));
            containsTrackingInformation = true;
        }
        // sjizdnost
        if (!"".equals(inputRecords[14])) {
            values.put("sjizdnost", Double.parseDouble(inputRecords[14]));
            containsTrackingInformation = true;
        }

        // pov_editace
        values.put("pov_editace", Integer.parseInt(inputRecords[15]));

        if (containsTrackingInformation) {
            values.put("informace_stazeny", true);
        }

        // add to list
        records.add(values);
    }

    /**
     * Empty input splits into one empty line, which has a single field and is skipped, so the
     * result is an empty array.
     */
    public ContentValues[] parseRecords() {
        List<ContentValues> records = new ArrayList<>();

        // split lines
        String[] lines = input.split("\n");
        for (String line : lines) {
            parseLine(line, records);
        }

        ContentValues[] toReturn = new ContentValues[records.size()];
        toReturn = records.toArray(toReturn);

        return toReturn;
    }
}
