/*
 * Stand-in web server (not part of the app): the own backend's map endpoints under
 * https://<backend host>/mobile/ — the list of station coordinates (seznamSouradnic), the map
 * version (verzeMap) and one coordinate edit (zmenyData). The data parameter is decoded as
 * BackendPages does; the list and the version need the app's credential token.
 *
 * Records read:
 *   station|id|basin|name|lat|lon|st1|st2|st3|st3ex|sucho|q1|q2|q3|q3ex|suchoQ
 *           |info=<id_info_stanice, default its place among the stations, from 1>   (all optional)
 *   basin|id|name=<the group text the map shows, default the id>
 *   version|map=<the current map version, default 0>
 *   ban|nick=..   (an edit from this nick is refused: the reply keeps the version)
 * An edit that is let through moves the station and raises the map version by one.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.List;

public final class MapPages implements Site {

    private static final String[] LIMITS = {"st1", "st2", "st3", "st3ex", "sucho", "q1", "q2", "q3", "q3ex", "suchoQ"};

    @Override
    public Response handle(Request r, Data data) {
        if (!BackendPages.HOSTS.contains(r.host) || !r.path.startsWith("/mobile/") || r.param("data") == null) {
            return null;
        }
        String sent = BackendPages.decode(r.param("data"));
        switch (r.path.substring(8)) {
            case "seznamSouradnic2020Crypt.php":
                if (!BackendPages.hasCredentials(sent)) {
                    return Response.status(403, "forbidden");
                }
                StringBuilder list = new StringBuilder();
                List<Data.Record> stations = data.all("station");
                for (int i = 0; i < stations.size(); i++) {
                    list.append(line(data, stations.get(i), i + 1)).append('\n');
                }
                return text(list.append(version(data)).append("|1|1\n"));
            case "verzeMap2020Crypt.php":
                if (!BackendPages.hasCredentials(sent)) {
                    return Response.status(403, "forbidden");
                }
                return text(new StringBuilder().append(version(data)).append("|1|1\n"));
            case "zmenyData2020Crypt.php":
                // id_info_stanice|lat|lng|nick|androidId|none|
                return edit(data, sent.split("\\|", -1));
            default:
                return null;
        }
    }

    /** id_info|id|name|group|basin|lat|lon|st1..sucho|q1..suchoQ|k: 18 fields, the last never empty. */
    private static String line(Data data, Data.Record s, int place) {
        Data.Record basin = s.get("basin") == null ? null : data.first("basin", "id", s.get("basin"));
        StringBuilder line = new StringBuilder(s.get("info", String.valueOf(place)))
                .append('|').append(s.get("id", "")).append('|').append(s.get("name", ""))
                .append('|').append(basin == null ? s.get("basin", "") : basin.get("name", basin.get("id")))
                .append('|').append(s.get("basin", "")).append('|').append(s.get("lat", ""))
                .append('|').append(s.get("lon", ""));
        for (String field : LIMITS) {
            line.append('|').append(s.get(field, ""));
        }
        return line.append("|k").toString();
    }

    private static Response edit(Data data, String[] f) {
        List<Data.Record> stations = data.all("station");
        Data.Record station = null;
        for (int i = 0; f.length > 3 && i < stations.size(); i++) {
            if (stations.get(i).get("info", String.valueOf(i + 1)).equals(f[0])) {
                station = stations.get(i);
            }
        }
        if (station == null) {
            return Response.status(404, "no such station");
        }
        if (data.first("ban", "nick", f[3]) == null) {
            station.set("lat", f[1].trim().replace(',', '.')).set("lon", f[2].trim().replace(',', '.'));
            current(data).set("map", String.valueOf(version(data) + 1));
        }
        return text(new StringBuilder().append(version(data)).append("|1|1\n"));
    }

    private static long version(Data data) {
        return Long.parseLong(current(data).get("map", "0"));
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
