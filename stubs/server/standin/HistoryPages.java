/*
 * Stand-in web server (not part of the app): the gauge sites' single-station pages, built from the
 * data. For each source type it serves one station's readings, newest first, and its flood limits,
 * in the page shape the app's parser of that source reads (StationUpdater.downloadPage).
 *
 * Records read:
 *   station|id=<id as the app stores it>|basin=<id_povodi>   plus the limits it has of
 *           st1 st2 st3 st3ex sucho (cm) and q1 q2 q3 q3ex suchoQ (m3/s); a missing limit shows as
 *           the site's blank. OSTATNI: id is the station page's full URL.
 *   reading|station=<id>|time=yyyy-MM-dd HH:mm|level=..|flow=..|temp=..   (flow and temp optional)
 * A station the data does not hold is not served (404).
 */
package standin;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import standin.Data.Record;

/**
 * Serves one station's page per request. handle tests the request's host, path and query against
 * each source's address shape in a fixed order, and the first shape that matches picks both a
 * filter on station records and a renderer. page takes the first station record the filter
 * accepts, gathers that station's readings newest first and hands both to the renderer; text
 * starting with '{' goes out as JSON, anything else as HTML, and no matching station gives null.
 * Renderers that need oldest-first order sort their own copy, and all times are formatted in
 * Europe/Prague. An address no earlier shape claims is compared, without its http or https scheme,
 * against station ids.
 */
public final class HistoryPages implements Site {

    private static final Pattern PORTABO = Pattern.compile("/stanice/([^/]+)");
    private static final Pattern HLADINY = Pattern.compile("/cz/outputs/json/st_(.+)\\.json");
    private static final Pattern MERENI = Pattern.compile(".*/mereni_(.+)\\.htm");

    @Override
    public Response handle(Request r, Data data) {
        Matcher m;
        if (r.path.endsWith("/Mereni.aspx") && r.query != null) {
            // Povodí Moravy's ids carry "PMO", which the app leaves out of the address
            return page(data, s -> s.get("id").replace("PMO", "").equals(r.query), HistoryPages::aspx);
        }
        if (r.host.equals("hydro.chmi.cz") && r.path.equals("/hpps/ajax") && "sMODC".equals(r.param("amenu"))) {
            return page(data, s -> s.get("id").equals(r.param("seq")), HistoryPages::chmu);
        }
        if (r.host.startsWith("voda.portabo.") && (m = PORTABO.matcher(r.path)).matches()) {
            String id = URLDecoder.decode(m.group(1), StandardCharsets.UTF_8);
            return page(data, s -> s.get("id").equals(id), HistoryPages::portabo);
        }
        if (r.path.endsWith("/SiteChartTable.aspx") && r.param("site") != null) {
            return page(data, s -> s.get("id").equals(r.param("site")), HistoryPages::dvt);
        }
        if (r.host.equals("www.hladiny.cz") && (m = HLADINY.matcher(r.path)).matches()) {
            String id = m.group(1);
            return page(data, s -> s.get("id").equals(id), HistoryPages::hladiny);
        }
        if (r.path.endsWith("/CardChartModel") && r.param("deviceID") != null) {
            return page(data, s -> s.get("id").equals("VOX" + r.param("deviceID")), HistoryPages::vox);
        }
        if ((m = MERENI.matcher(r.path)).matches()) {
            String id = m.group(1);
            if (r.host.equals("www.povodia.sk")) {
                return page(data, s -> s.get("id").equals("SK" + id) && basin(s) >= 21 && basin(s) <= 24,
                        HistoryPages::povodiaSk);
            }
            return page(data, s -> s.get("id").equals(id), HistoryPages::htm);
        }
        if (r.host.equals("www.shmu.sk") && r.param("station_id") != null) {
            return page(data, s -> s.get("id").equals("SK" + r.param("station_id")) && basin(s) >= 25 && basin(s) <= 28,
                    HistoryPages::shmu);
        }
        // any other address may be an OSTATNI station, whose id is its page's URL
        String address = r.host + r.path + (r.query == null ? "" : "?" + r.query);
        return page(data, s -> s.get("id").replaceFirst("^https?://", "").equals(address), HistoryPages::ostatni);
    }

    /** The page of the first station that fits, or null when there is none. */
    private static Response page(Data data, java.util.function.Predicate<Record> which,
                                 java.util.function.BiFunction<Record, List<Record>, String> render) {
        Record station = data.all("station").stream().filter(which).findFirst().orElse(null);
        if (station == null) {
            return null;
        }
        List<Record> readings = data.where("reading", "station", station.get("id")).stream()
                .sorted(Comparator.comparing((Record x) -> x.time("time")).reversed()).collect(Collectors.toList());
        String text = render.apply(station, readings);
        return text.startsWith("{") ? Response.json(text) : Response.html(text);
    }

    private static int basin(Record station) {
        return Integer.parseInt(station.get("basin", "-1"));
    }

    private static String time(Record reading, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("Europe/Prague"));
        return format.format(reading.time("time"));
    }

    private static String rows(List<Record> readings, Function<Record, String> row) {
        return readings.stream().map(row).collect(Collectors.joining());
    }

    /** POVODI_HTM: cz DischargeTableParser. */
    private static String htm(Record s, List<Record> readings) {
        return "<html><body><table border=1 cellpadding=3 cellspacing=0 bordercolor=gray width=525><tr><td>"
                + "<table><tr>"
                + "<td colspan=2 width=150><font class=text1>" + s.get("st1", "-") + " [cm]</font></td>"
                + "<td colspan=2 width=150><font class=text1>" + s.get("st2", "-") + " [cm]</font></td>"
                + "<td colspan=2 width=150><font class=text1>" + s.get("st3", "-") + " [cm]</font></td>"
                + "<td colspan=2 width=150><font class=text1>" + s.get("st3ex", "-") + " [cm] (Q</font>100)</td>"
                + "</tr><tr><td colspan=6 width=450><font class=text1>" + s.get("suchoQ", "-").replace('.', ',')
                + " [m</font><sup>3</sup>/s]</td></tr></table></td></tr></table>"
                + "<table border=1 cellpadding=2 cellspacing=0 bordercolor=gray width=270>"
                + "<tr><td>Datum</td><td>Stav [cm]</td><td>Průtok [m3/s]</td></tr>"
                + rows(readings, x -> "<tr><td><font class=text1>" + time(x, "dd.MM.yy HH:mm")
                + "</font></td><td><font class=text1bold>" + x.get("level", "-")
                + "</font></td><td><font class=text1bold>" + x.get("flow", "-") + "</font></td></tr>")
                + "</table></body></html>";
    }

    /** POVODI_ASPX: cz GaugeTableParser. */
    private static String aspx(Record s, List<Record> readings) {
        return "<html><body><table cellspacing=\"0\" id=\"ContentPlaceHolder1_UdajeStaniceFW\" style=\"border-collapse:collapse;\">"
                + limitRow("bdělost", s.get("st1")) + limitRow("pohotovost", s.get("st2"))
                + limitRow("ohrožení", s.get("st3")) + "</table>"
                + "<table cellspacing=\"0\" cellpadding=\"2\" id=\"ContentPlaceHolder1_DataMereniGV\" style=\"border-collapse:collapse;\">"
                + "<tr><th scope=\"col\">Datum a čas</th><th scope=\"col\">Stav [cm]</th><th scope=\"col\">Průtok [m3/s]</th></tr>"
                + rows(readings, x -> "<tr><td><span>" + time(x, "dd.MM.yyyy HH:mm") + "</span></td><td align=\"right\">"
                + x.get("level", "") + "</td><td align=\"right\"><span>" + x.get("flow", "") + "</span></td></tr>")
                + "</table></body></html>";
    }

    private static String limitRow(String label, String value) {
        return "<tr><td><span>" + label + "</span><span>:</span></td><td align=\"right\"><span>"
                + (value == null ? "&mdash;" : value) + "</span></td></tr>";
    }

    /** CHMU: cz WaterLevelParser. */
    private static String chmu(Record s, List<Record> readings) {
        return "<div class=\"box\"><h4 >Limity pro stupně povodňové aktivity</h4><table class=\"tborder\">"
                + "<tr ><th>Stupeň</th><th>vodní stav</th><th>průtok</th></tr>"
                + chmuLimit("1. SPA (bdělost)", s.get("st1"), s.get("q1"))
                + chmuLimit("2. SPA (pohotovost)", s.get("st2"), s.get("q2"))
                + chmuLimit("3. SPA (ohrožení)", s.get("st3"), s.get("q3"))
                + chmuLimit("3. SPA (extrémní povodeň)", s.get("st3ex"), s.get("q3ex"))
                + chmuLimit("Sucho", s.get("sucho"), s.get("suchoQ")) + "</table></div>"
                + "<div id=\"dtct1\" class=\"tab\"><table class=\"tborder\"><tr ><th>datum a čas</th><th>stav</th>"
                + "<th>průtok</th><th>teplota</th></tr>"
                + rows(readings, x -> "<tr ><td data-label=\"datum a čas\" >" + time(x, "dd. MM. yyyy'&nbsp;'HH:mm")
                + "</td><td data-label=\"stav [cm]\" >" + x.get("level", "")
                + "</td><td data-label=\"průtok [m3.s-1]\" >" + x.get("flow", "").replace('.', ',')
                + "</td><td data-label=\"teplota [°C]\" >" + x.get("temp", "") + "</td></tr>")
                + "</table></div>";
    }

    private static String chmuLimit(String label, String level, String flow) {
        return "<tr ><td>" + label + "</td>"
                + (level == null ? "" : "<td data-label=\"vodní stav\" ><strong>" + level + "</strong> cm</td>")
                + (flow == null ? "" : "<td data-label=\"průtok\" ><strong>" + flow.replace('.', ',') + "</strong> m3.s-1</td>")
                + "</tr>";
    }

    /** POVODNOVY_SYSTEM: parse.JsonAnnotationParser; the chart's points run oldest first. */
    private static String portabo(Record s, List<Record> readings) {
        List<Record> oldestFirst = readings.stream().sorted(Comparator.comparing((Record x) -> x.time("time")))
                .collect(Collectors.toList());
        StringBuilder annotations = new StringBuilder();
        for (String[] limit : new String[][]{{"st1", "SPA1 "}, {"st2", "SPA2 "}, {"st3", "SPA3 "}}) {
            if (s.get(limit[0]) != null) {
                annotations.append(annotations.length() == 0 ? "" : ", ").append("{type: 'line', value: ")
                        .append(s.get(limit[0])).append(", label: {content: \"").append(limit[1]).append("\"}}");
            }
        }
        return "<html><body><canvas id=\"chart\"></canvas><script>\nvar dps = ["
                + oldestFirst.stream().map(x -> "{t: \"" + time(x, "yyyy-MM-dd'T'HH:mm:ss") + "\", y: " + x.get("level") + "}")
                .collect(Collectors.joining(", "))
                + "];\nvar options = {plugins: {annotation: {annotations: [" + annotations + "]}}};\n</script></body></html>";
    }

    /** DVT: parse.HtmlLevelParser; a table per quantity, each after its heading table. */
    private static String dvt(Record s, List<Record> readings) {
        return "<html><body>" + dvtTable("Hladina [cm]", readings, "level") + dvtTable("Průtok [m3/s]", readings, "flow")
                + dvtTable("Teplota [°C]", readings, "temp") + "<script type=\"text/javascript\">var x = 1;</script></body></html>";
    }

    private static String dvtTable(String heading, List<Record> readings, String field) {
        return "<table class=\"h\"><tr><th>" + heading + "</th></tr></table><table class=\"d\"><tbody>"
                + rows(readings.stream().filter(x -> x.get(field) != null).collect(Collectors.toList()),
                x -> "<tr class=\"r\"><td>" + time(x, "dd.MM.yy HH:mm:ss") + "</td><td>" + x.get(field) + "</td></tr>")
                + "</tbody></table>";
    }

    /** HLADINY_CZ: parse.JsonChartParser; the newest reading is the current value, the rest the history. */
    private static String hladiny(Record s, List<Record> readings) {
        String history = readings.stream().skip(1)
                .map(x -> "\"" + x.time("time").getTime() / 1000 + "\":\"" + x.get("level") + "\"")
                .collect(Collectors.joining(","));
        String current = readings.isEmpty() ? "" : ",\"ch_value\":{\"v\":\"" + readings.get(0).get("level")
                + "\"},\"ch_last_data\":{\"t\":\"" + readings.get(0).time("time").getTime() / 1000 + "\"}";
        return "{\"st_id\":\"" + s.get("id") + "\",\"ch_units\":\"cm\"" + current + ",\"ch_history\":{\"h\":{" + history + "}}}";
    }

    /** VOX: parse.VoxParser; readings oldest first, limits in cm. */
    private static String vox(Record s, List<Record> readings) {
        List<Record> oldestFirst = readings.stream().sorted(Comparator.comparing((Record x) -> x.time("time")))
                .collect(Collectors.toList());
        StringBuilder limits = new StringBuilder();
        for (String[] limit : new String[][]{{"st1", "SPA1"}, {"st2", "SPA2"}, {"st3", "SPA3"}}) {
            if (s.get(limit[0]) != null) {
                limits.append(limits.length() == 0 ? "" : ",").append("\"").append(limit[1]).append("\":").append(s.get(limit[0]));
            }
        }
        return "{\"Data\":[" + oldestFirst.stream().map(x -> "{\"Time\":\"" + time(x, "yyyy-MM-dd'T'HH:mm:ss")
                + "\",\"Value\":" + x.get("level") + "}").collect(Collectors.joining(",")) + "],\"Limits\":{" + limits + "}}";
    }

    /** POVODIA_SK: parse.WaterLevelTableParser; a table of levels, then one of flows. */
    private static String povodiaSk(Record s, List<Record> readings) {
        return "<html><body><table border=1 cellpadding=3 cellspacing=0 bordercolor=gray width=375><tr><td><table><tr>"
                + "<td width=125><font class=text1>" + s.get("st1", "-") + " [cm]</font></td>"
                + "<td><font class=text1>" + s.get("st2", "-") + " [cm]</font></td>"
                + "<td><font class=text1>" + s.get("st3", "-") + " [cm]</font></td>"
                + "</tr></table></td></tr></table>" + skTable("Stav [cm]", readings, "level")
                + skTable("Prietok [m3/s]", readings, "flow") + "</body></html>";
    }

    private static String skTable(String heading, List<Record> readings, String field) {
        return "<table border=1 cellpadding=2 cellspacing=0 bordercolor=gray width=145><tr><td>Dátum</td><td>" + heading
                + "</td></tr>" + rows(readings, x -> "<tr><td><font class=text1>" + time(x, "dd.MM.yy HH:mm")
                + "</font></td><td><font class=text1bold>" + x.get(field, "-") + "</font></td></tr>") + "</table>";
    }

    /** SHMU: parse.DynamicTableParser. */
    private static String shmu(Record s, List<Record> readings) {
        StringBuilder limits = new StringBuilder();
        for (int i = 1; i <= 3; i++) {
            limits.append("<td><img src=\"spa").append(i).append(".png\" alt=\"Hranica pre ").append(i)
                    .append(". stupeň PA: ").append(s.get("st" + i, "-")).append(" cm\"></td>");
        }
        return "<html><body><table class=\"center\"><tr>" + limits + "</tr></table>"
                + "<table class=\"dynamictable w100\"><tr><th>Dátum a čas</th><th>Vodný stav [cm]</th><th>Teplota vody [°C]</th></tr>"
                + rows(readings, x -> "<tr><td>" + time(x, "d.M.yyyy HH:mm") + "</td><td>" + x.get("level", "-")
                + "</td><td>" + x.get("temp", "") + "</td></tr>")
                + "</table></body></html>";
    }

    /** OSTATNI (parser type 1): parse.ScriptDataParser; chart rows oldest first. */
    private static String ostatni(Record s, List<Record> readings) {
        List<Record> oldestFirst = readings.stream().sorted(Comparator.comparing((Record x) -> x.time("time")))
                .collect(Collectors.toList());
        return "<html><body><div class=\"meter_summary\"><p class=\"spa\">I.SPA <span>(" + s.get("st1", "-")
                + " cm)</span></p><p class=\"spa\">II.SPA <span>(" + s.get("st2", "-") + " cm)</span></p>"
                + "<p class=\"spa\">III.SPA <span>(" + s.get("st3", "-") + " cm)</span></p></div>"
                + "<div class=\"original\"></div><script>\nvar data = new google.visualization.DataTable();\n"
                + "data.addRows([" + oldestFirst.stream().map(x -> "['" + time(x, "dd.MM.yyyy HH:mm") + "',{v:"
                + x.get("level") + ",f:'" + x.get("level") + " cm'}]").collect(Collectors.joining(",")) + "]);\n</script></body></html>";
    }
}
