/*
 * Stand-in web server (not part of the app): the own backend's basin and sync endpoints under
 * https://water-data.example/mobile/ — the limits of a basin's stations (getDataStanice), the groups
 * and the stations changed since a version (aktSkupina, zmeneneStanice) and the edits the app sends
 * (zmenySjizdnost, zmenySPA). The data parameter is decoded as BackendPages does.
 *
 * Records read:
 *   basin|id=<id_povodi>|version=<group version of its last change, default 0>
 *   station|id|basin|st1|st2|st3|st3ex|sucho|q1|q2|q3|q3ex|suchoQ|prumer_stav|prumer_prutok|sjizdnost
 *           |pov_editace|version=<station version of its last change, default 0>   (all optional)
 *   version|group=..|station=..   (the current versions, default 0)
 *   ban|nick=..   (an edit from this nick gets ZAKAZ)
 * An edit that is let through is kept in the station record, and the station version rises by one.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.List;

public final class SyncPages implements Site {

    private static final String[] LIMITS = {"st1", "st2", "st3", "st3ex", "sucho", "q1", "q2", "q3", "q3ex", "suchoQ"};

    @Override
    public Response handle(Request r, Data data) {
        if (!r.host.equals("water-data.example") || !r.path.startsWith("/mobile/") || r.param("data") == null) {
            return null;
        }
        String sent = BackendPages.decode(r.param("data"));
        String[] f = sent == null ? new String[0] : sent.split("\\|", -1);
        StringBuilder reply = new StringBuilder();
        switch (r.path.substring(8)) {
            case "getDataStanice2020Crypt.php":
                if (!BackendPages.hasCredentials(sent)) {
                    return Response.status(403, "forbidden");
                }
                for (Data.Record s : data.where("station", "basin", r.param("povodi"))) {
                    reply.append(s.get("id")).append('|').append(s.get("basin")).append(limits(s))
                            .append('|').append(s.get("pov_editace", "0")).append("|1\n");
                }
                return text(reply);
            case "aktSkupina2020Crypt.php":
                for (Data.Record b : data.all("basin")) {
                    if (version(b) > Long.parseLong(f[0])) {
                        reply.append(b.get("id")).append('|').append(version(b)).append('|')
                                .append(data.where("station", "basin", b.get("id")).size()).append("|1\n");
                    }
                }
                return text(reply.append(current(data).get("group", "0")).append("|1|1\n"));
            case "zmeneneStanice2020Crypt.php":
                for (Data.Record s : data.all("station")) {
                    if (version(s) > Long.parseLong(f[0])) {
                        reply.append(s.get("id")).append(limits(s)).append('|').append(s.get("basin")).append("|1\n");
                    }
                }
                return text(reply.append(current(data).get("station", "0")).append("|1|1\n"));
            case "zmenySjizdnost2020Crypt.php":
                // id|value|nick|androidId|none|
                return edit(data, f, 2, "sjizdnost");
            case "zmenySPA2020Crypt.php":
                // id|st1|st2|st3|st3ex|sucho|q1|q2|q3|q3ex|suchoQ|nick|androidId|none|
                return edit(data, f, 11, LIMITS);
            default:
                return null;
        }
    }

    /** |st1|..|suchoQ|prumer_stav|prumer_prutok|sjizdnost */
    private static String limits(Data.Record s) {
        StringBuilder line = new StringBuilder();
        for (String field : LIMITS) {
            line.append('|').append(s.get(field, ""));
        }
        return line.append('|').append(s.get("prumer_stav", "")).append('|').append(s.get("prumer_prutok", ""))
                .append('|').append(s.get("sjizdnost", "")).toString();
    }

    private static Response edit(Data data, String[] f, int nick, String... fields) {
        Data.Record station = f.length > nick ? data.first("station", "id", f[0]) : null;
        if (station == null) {
            return Response.status(404, "no such station");
        }
        if (data.first("ban", "nick", f[nick]) != null) {
            return text(new StringBuilder("ZAKAZ|1"));
        }
        for (int i = 0; i < fields.length; i++) {
            station.set(fields[i], f[i + 1].trim().replace(',', '.'));
        }
        String version = String.valueOf(Long.parseLong(current(data).get("station", "0")) + 1);
        current(data).set("station", version);
        station.set("version", version);
        return text(new StringBuilder("OK|1"));
    }

    private static long version(Data.Record record) {
        return Long.parseLong(record.get("version", "0"));
    }

    /** The record of the current versions, added when the data has none. */
    private static synchronized Data.Record current(Data data) {
        List<Data.Record> versions = data.all("version");
        return versions.isEmpty() ? data.add(new Data.Record("version")) : versions.get(0);
    }

    private static Response text(StringBuilder reply) {
        return Response.text(reply.toString(), StandardCharsets.UTF_8);
    }
}
