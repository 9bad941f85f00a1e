/*
 * Stand-in web server (not part of the app): the gauge sites' pages of a whole basin, built from the
 * data. For each source type it serves (a) the station list and, where the site has one, (b) the
 * basin overview with every station's newest reading.
 *
 * Records read:
 *   station|id=<id as the app stores it>|basin=<id_povodi>|name=..|river=..   (VOX also lat, lon;
 *           OSTATNI: id is the station page's URL, parser=<parser type>, default 1)
 *   reading|station=<id>|time=yyyy-MM-dd HH:mm|level=..|flow=..   (the newest one of a station)
 *   basin|id=<id_povodi>   (a basin the data does not list has its site down: 404)
 * Which basin a page belongs to comes from its address, as the app's servery rows name the sites.
 */
package standin;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BasinPages implements Site {

    private static final Map<String, Integer> ASPX_HOSTS = Map.of(
            "sap.poh.cz", 0, "www.pvl.cz", 1, "sap.pmo.cz", 2, "www.pod.cz", 3, "www.pla.cz", 4);
    /** ČHMÚ region codes (the pob parameter) of basins 5 to 11. */
    private static final List<String> CHMU_CODES = List.of("BR", "CB", "HK", "OS", "PL", "PR", "UL");
    private static final Map<String, Integer> DVT_SITES = Map.of("web_lvsmsp", 13, "web_hranice", 14,
            "web_bystrice", 15, "web_kraslice", 16, "web_krkv", 17, "web_tabor", 18, "web_lanskroun", 19,
            "web_ricany", 29);
    private static final Map<String, Integer> SK_SITES = Map.of("dunaj", 21, "ozpn/sap", 22, "hron", 23, "bh", 24);
    /** The first and last overview page of each Povodia SK basin; stations are spread over them. */
    private static final Map<Integer, int[]> SK_PAGES = Map.of(21, new int[]{4, 8}, 22, new int[]{1, 6},
            23, new int[]{1, 5}, 24, new int[]{1, 4});
    private static final Map<String, Integer> SHMU_REGIONS = Map.of(
            "hydro_vod_ba", 25, "hydro_vod_za", 26, "hydro_vod_bb", 27, "hydro_vod_ke", 28);
    private static final Pattern SK_PATH = Pattern.compile("/(.+)/cz/(menu\\.htm|prehled_tab_(\\d+)_chp\\.htm)");

    /** Thrown while building a page of a basin the data does not list: that site is down. */
    private static final class SiteDown extends RuntimeException {
    }

    @Override
    public Response handle(Request r, Data data) {
        try {
            return page(r, data);
        } catch (SiteDown e) {
            return null;
        }
    }

    private static Response page(Request r, Data data) {
        if (ASPX_HOSTS.containsKey(r.host) && r.path.endsWith("/Prehled.aspx")) {
            int basin = ASPX_HOSTS.get(r.host);
            return Response.html(r.path.contains("/SmartPhone/") ? aspxOverview(data, basin) : aspxList(data, basin));
        }
        if (r.host.equals("hydro.chmi.cz") && r.path.equals("/hpps/ajax") && "HAC".equals(r.param("amenu"))
                && CHMU_CODES.contains(r.param("pob"))) {
            return Response.html(chmuTable(data, 5 + CHMU_CODES.indexOf(r.param("pob")), Integer.parseInt(r.param("page"))));
        }
        if (r.host.equals("voda.portabo.org") && r.path.equals("/graphql")) {
            return Response.json(portabo(data, r.bodyText()));
        }
        if (r.host.endsWith("dvt-info.cz") && r.path.endsWith("/dvtsite_public/default.aspx")
                && DVT_SITES.containsKey(r.path.split("/")[1])) {
            return Response.html(rows(data, DVT_SITES.get(r.path.split("/")[1]),
                    "<table id=\"sites\"><thead style=\"display:none;\"><tr><th>Tok</th><th>Stanice</th></tr></thead>",
                    s -> "<tr><td><a href=\"SiteChartTable.aspx?site=" + s.get("id") + "\">" + s.get("river")
                            + "</a></td><td align=\"left\">" + s.get("name") + "</td><td><img src=\"graf.png\"></td></tr>",
                    "</table>"));
        }
        if (r.host.equals("www.hladiny.cz") && r.path.equals("/cz/index.php")) {
            return Response.html(rows(data, 20, "<div class=\"menu\"><div class=\"col\"><div id=\"menu-lvs\"><ul>",
                    s -> "<li sid=\"" + s.get("id") + "\" class=\"s_limn\"><a><div class=\"sLabel\">" + s.get("name")
                            + "</div><div class=\"sRiver\">" + s.get("river") + "</div></a></li>",
                    "</ul></div></div></div>"));
        }
        if (r.host.equals("hladiny-vox.pwsplus.eu") && r.path.equals("/Senzors/Markers")) {
            return Response.json(rows(data, 30, "[", s -> "{\"Id\":\"m_dev_" + s.get("id").substring(3) + "\",\"Title\":\""
                    + s.get("name") + "\",\"Lat\":" + s.get("lat", "0") + ",\"Lon\":" + s.get("lon", "0") + "},", "]")
                    .replaceFirst(",\n]$", "]"));
        }
        Matcher sk = SK_PATH.matcher(r.path);
        if (r.host.equals("www.povodia.sk") && sk.matches() && SK_SITES.containsKey(sk.group(1))) {
            int basin = SK_SITES.get(sk.group(1));
            if (sk.group(3) == null) {
                return Response.bytes("text/html; charset=windows-1250", skMenu(data, basin).getBytes(Charset.forName("windows-1250")));
            }
            int page = Integer.parseInt(sk.group(3));
            int[] pages = SK_PAGES.get(basin);
            return page < pages[0] || page > pages[1] ? null : Response.html(skOverview(data, basin, page));
        }
        if (r.host.equals("www.shmu.sk") && r.path.equals("/sk/") && r.param("station_id") == null
                && SHMU_REGIONS.containsKey(r.param("id"))) {
            return Response.html(shmuTable(data, SHMU_REGIONS.get(r.param("id")), r.param("id")));
        }
        if (r.host.equals("stations.example") && r.path.equals("/mobile/ostatniStanice.php") && BackendPages.hasCredentials(r)) {
            return Response.text(rows(data, 100, "", s -> s.get("id") + "|" + s.get("name") + "|" + s.get("parser", "1") + "|1", ""),
                    StandardCharsets.UTF_8);
        }
        return null;
    }

    private static List<Data.Record> stations(Data data, int basin) {
        if (data.first("basin", "id", String.valueOf(basin)) == null) {
            throw new SiteDown();
        }
        return data.where("station", "basin", String.valueOf(basin));
    }

    private static String rows(Data data, int basin, String head, Function<Data.Record, String> row, String tail) {
        StringBuilder page = new StringBuilder(head);
        for (Data.Record s : stations(data, basin)) {
            page.append(row.apply(s)).append('\n');
        }
        return page.append(tail).toString();
    }

    /** The station's newest reading, or null. */
    private static Data.Record newest(Data data, String station) {
        Data.Record newest = null;
        for (Data.Record reading : data.where("reading", "station", station)) {
            if (newest == null || reading.time("time").after(newest.time("time"))) {
                newest = reading;
            }
        }
        return newest;
    }

    /** A value of the newest reading, or null when there is none. */
    private static String value(Data.Record reading, String field) {
        return reading == null || reading.get(field, "").isEmpty() ? null : reading.get(field);
    }

    /** The time in the sites' own zone (Europe/Prague). */
    private static String at(Date time, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(Data.timeFormat().getTimeZone());
        return format.format(time);
    }

    private static String aspxList(Data data, int basin) {
        return rows(data, basin, "<html><body><ul id=\"ContentPlaceHolder1_StaniceBL\">",
                s -> "<li><a href=\"Mereni.aspx?" + aspxId(s, basin).replace("&", "&amp;") + "&amp;z=vse\">" + s.get("name") + "</a></li>",
                "</ul></body></html>");
    }

    /** The station id as the site writes it: Povodí Moravy's ids lack the app's "PMO". */
    private static String aspxId(Data.Record s, int basin) {
        return basin == 2 ? s.get("id").replaceFirst("^PMO", "") : s.get("id");
    }

    private static String aspxOverview(Data data, int basin) {
        return rows(data, basin, "<html><body><table cellspacing=\"0\" cellpadding=\"3\" rules=\"all\" border=\"1\">"
                        + "<span style=\"color:Red;\">" + at(new Date(), "dd.MM.yyyy") + "</span>",
                s -> {
                    // the overview links the two parameters in the other order
                    String[] id = aspxId(s, basin).split("&", 2);
                    Data.Record reading = newest(data, s.get("id"));
                    return "<tr style=\"background-color:#FFF;\"><td><a href=\"Mereni.aspx?" + id[1] + "&amp;" + id[0] + "\">"
                            + s.get("name") + "</a></td><td><span style=\"font-weight:bold;\">" + s.get("river") + "</span></td><td>"
                            + aspxCell(reading, "level") + "</td><td>" + aspxCell(reading, "flow") + "</td></tr>";
                },
                "</table></body></html>");
    }

    private static String aspxCell(Data.Record reading, String field) {
        String value = value(reading, field);
        return value == null ? "<span style=\"font-weight:bold;\">&mdash;</span>"
                : "<span style=\"font-weight:bold;\">" + value + "</span><span style=\"margin-left:1px;\">("
                + at(reading.time("time"), "HH:mm") + ")<br/>" + at(reading.time("time"), "dd.MM.yyyy") + "</span>";
    }

    /** One page of 50 rows; the list and the current readings are the same table. */
    private static String chmuTable(Data data, int basin, int page) {
        List<Data.Record> all = stations(data, basin);
        StringBuilder html = new StringBuilder("<table><thead><tr><th>tok</th><th>profil</th></tr></thead><tbody>");
        for (Data.Record s : all.subList(Math.min(all.size(), (page - 1) * 50), Math.min(all.size(), page * 50))) {
            Data.Record reading = newest(data, s.get("id"));
            html.append("<tr ><td data-label=\"tok / tendence\" >").append(s.get("river"))
                    .append("</td><td data-label=\"profil\" ><span onclick=\"sMODC('POV',").append(s.get("id")).append(");\">")
                    .append(s.get("name")).append("</span></td><td data-label=\"poslední měření\" >")
                    .append(reading == null ? "" : at(reading.time("time"), "dd. MM. HH:mm"))
                    .append("</td><td data-label=\"H [cm]\" >").append(reading == null ? "" : reading.get("level", ""))
                    .append("</td><td data-label=\"Q [m3.s-1]\" >").append(reading == null ? "" : reading.get("flow", ""))
                    .append("</td></tr>\n");
        }
        return html.append("</tbody></table>").toString();
    }

    /** The GraphQL answer with just the fields the query asks for. */
    private static String portabo(Data data, String query) {
        Matcher asked = Pattern.compile("hlasice \\{([^}]*)\\}").matcher(query);
        String[] fields = asked.find() ? asked.group(1).trim().split("\\s+") : new String[0];
        String list = rows(data, 12, "", s -> {
            Data.Record reading = newest(data, s.get("id"));
            StringBuilder item = new StringBuilder();
            for (String field : fields) {
                String value = null;
                switch (field) {
                    case "ORP": value = quote(s.get("id")); break;
                    case "Obec": value = quote(s.get("name")); break;
                    case "Tok": value = quote(s.get("river")); break;
                    case "hladina": value = value(reading, "level"); break;
                    case "posledni_mereni":
                        value = reading == null ? null : quote(at(reading.time("time"), "yyyy-MM-dd HH:mm:ss"));
                        break;
                }
                item.append(item.length() == 0 ? "" : ",").append(quote(field)).append(':').append(value);
            }
            return "{" + item + "},";
        }, "");
        return "{\"data\":{\"listHlasice\":{\"success\":true,\"errors\":null,\"hlasice\":["
                + list.replaceFirst(",\n$", "") + "]}}}";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String skMenu(Data data, int basin) {
        return rows(data, basin, "<html><body><form><select name=\"StaniceSelect\" class=text1 "
                        + "onchange=\"javascript:Zmena(this.form.StaniceSelect);this.form.StaniceSelect.value='nic'\">"
                        + "<option value=\"nic\">--</option>",
                s -> "<option value=\"" + s.get("id").substring(2) + "\">" + s.get("name") + "</option>",
                "</select></form></body></html>");
    }

    private static String skOverview(Data data, int basin, int page) {
        int[] pages = SK_PAGES.get(basin);
        List<Data.Record> all = stations(data, basin);
        StringBuilder html = new StringBuilder("<html><body><table width=100%><tr><td>Povodie</td></tr></table>"
                + "<font color=red>" + at(new Date(), "dd.MM.yyyy") + "</font><table border=1>"
                + "<tr><td>Stanica</td><td>Vodný stav</td><td>Prietok</td></tr><tr><td></td><td>[cm]</td><td>[m3/s]</td></tr>"
                + "<tr><td></td><td>(čas)</td><td>(čas)</td></tr>\n");
        for (int i = 0; i < all.size(); i++) {
            if (pages[0] + i % (pages[1] - pages[0] + 1) == page) {
                Data.Record s = all.get(i);
                Data.Record reading = newest(data, s.get("id"));
                html.append("<tr><td><a href=\"javascript:DoMereni('").append(s.get("id").substring(2)).append("')\">")
                        .append(s.get("name")).append("</a></td><td>").append(skCell(reading, "level"))
                        .append("</td><td>").append(skCell(reading, "flow")).append("</td></tr>\n");
            }
        }
        return html.append("</table></body></html>").toString();
    }

    private static String skCell(Data.Record reading, String field) {
        String value = value(reading, field);
        return value == null ? "<b>-</b><br><br>" : "<b>" + value + "</b> (" + at(reading.time("time"), "HH:mm") + ")<br>"
                + at(reading.time("time"), "dd.MM.yyyy") + "<br>";
    }

    /** The list and the current levels are the same table. */
    private static String shmuTable(Data data, int basin, String region) {
        return rows(data, basin, "<html><body><table class=\"dynamictable w600\"><tr><th>Stanica</th><th>Tok</th>"
                        + "<th>Dátum a čas</th><th>Vodný stav [cm]</th><th>Teplota [°C]</th></tr>",
                s -> {
                    Data.Record reading = newest(data, s.get("id"));
                    return "<tr><td><a href=\"/sk/?page=1&amp;id=" + region + "&amp;station_id=" + s.get("id").substring(2) + "\">"
                            + s.get("name") + "</a></td><td>" + s.get("river") + "</td><td>"
                            + (reading == null ? "" : at(reading.time("time"), "d.M.yyyy HH:mm")) + "</td><td>"
                            + (reading == null ? "" : reading.get("level", "")) + "</td><td>"
                            + (reading == null ? "" : reading.get("temp", "")) + "</td></tr>";
                },
                "</table></body></html>");
    }
}
