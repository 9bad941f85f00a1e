/*
 * Stand-in web server (not part of the app): the data every page is built from.
 *
 * The data file holds one record a line: its kind, then fields as name=value, all separated by '|'.
 * Blank lines and lines starting with '#' are skipped. For example:
 *
 *   basin|id=0|type=POVODI_ASPX
 *   station|id=oid=1&id=LOU|basin=0|name=Louny|river=Ohře|st1=150|st2=200|st3=250
 *   reading|station=oid=1&id=LOU|time=2024-05-12 10:30|level=120|flow=5.2|temp=11.5
 *   version|group=3|station=5|map=2
 *
 * Times are "yyyy-MM-dd HH:mm" in Europe/Prague. Each Site documents the kinds and fields it reads.
 * Sites may change the data (edits the app sends); the change lasts until the next load.
 */
package standin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public final class Data {

    /** One line of the data file: its kind and its fields in order. */
    public static final class Record {
        public final String kind;
        public final Map<String, String> fields = new LinkedHashMap<>();

        public Record(String kind) {
            this.kind = kind;
        }

        public String get(String name) {
            return fields.get(name);
        }

        public String get(String name, String fallback) {
            return fields.getOrDefault(name, fallback);
        }

        public Record set(String name, String value) {
            fields.put(name, value);
            return this;
        }

        /** The "time" field (or another time field) as a Date. */
        public Date time(String name) {
            try {
                return timeFormat().parse(get(name));
            } catch (ParseException e) {
                throw new IllegalArgumentException("bad time in " + this, e);
            }
        }

        @Override
        public String toString() {
            return kind + fields;
        }
    }

    private final List<Record> records = new ArrayList<>();

    public static Data parse(String text) {
        Data data = new Data();
        for (String line : text.split("\r?\n")) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\\|");
            Record record = new Record(parts[0].trim());
            for (int i = 1; i < parts.length; i++) {
                int eq = parts[i].indexOf('=');
                record.set(parts[i].substring(0, eq).trim(), parts[i].substring(eq + 1).trim());
            }
            data.records.add(record);
        }
        return data;
    }

    public static SimpleDateFormat timeFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        format.setTimeZone(TimeZone.getTimeZone("Europe/Prague"));
        return format;
    }

    /** The records of one kind, in file order. */
    public synchronized List<Record> all(String kind) {
        return records.stream().filter(r -> r.kind.equals(kind)).collect(Collectors.toList());
    }

    /** The records of one kind whose field has the value. */
    public synchronized List<Record> where(String kind, String field, String value) {
        return all(kind).stream().filter(r -> value.equals(r.get(field))).collect(Collectors.toList());
    }

    /** The first record of one kind whose field has the value, or null. */
    public synchronized Record first(String kind, String field, String value) {
        List<Record> found = where(kind, field, value);
        return found.isEmpty() ? null : found.get(0);
    }

    public synchronized Record add(Record record) {
        records.add(record);
        return record;
    }

    public synchronized void remove(Predicate<Record> which) {
        records.removeIf(which);
    }
}
