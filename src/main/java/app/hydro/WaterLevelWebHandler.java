/*
 * Downloads water-level data from several river-basin and hydrology web services and writes the
 * parsed station rows into the app's content provider. updateData is the only public method. It
 * looks the basin up by id in ItemRepository and picks a fetch helper and a parser from the
 * station type. It then pushes each parsed ContentValues row through ContentResolver.update. The
 * fetch helpers share the connection setup inherited from HttpConnectionFactory and return the
 * whole response body as one string with line breaks dropped, turning I/O failures into
 * StaniceSyncException. After the rows are written, one broadcast tells listeners whether levels
 * or station info changed.
 */
package app.hydro;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import model.Station;
import app.servers.ItemRepository;
import app.stations.HttpConnectionFactory;
import app.stations.StationContract;
import app.stations.StationInfoContract;
import app.stations.StationNotFoundException;

import cz.calvotra.stavyaprutoky.logovanichyb.LogovaniChybReceiver;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class WaterLevelWebHandler extends HttpConnectionFactory {
    /**
     * Used for the ContentResolver, for ItemRepository and for sending broadcasts, so it must stay
     * valid for as long as this handler is used.
     */
    private Context context;

    public WaterLevelWebHandler(Context context) {
        this.context = context;
    }

    // Povodia SK table pages (indexes 21..24) and the GraphQL endpoint (index 12)
    private String fetchPovodiPage(int idPovodi, int page) throws StaniceSyncException {
        // Stays null for any index other than 12 and 21 to 24, which the check below turns into
        // StaniceSyncException.
        URL url = null;
        try {
            switch(idPovodi) {
                case 21:
                    // The page number is pasted straight into the file name, so page 4 asks for
                    // the table file with 4 in its name; callers count pages from 1.
                    url = new URL("http://www.povodia.sk/dunaj/cz/prehled_tab_" + (page) + "_chp.htm");
                    break;
                case 22:
                    url = new URL("http://www.povodia.sk/ozpn/sap/cz/prehled_tab_" + (page) + "_chp.htm");
                    break;
                case 23:
                    url = new URL("http://www.povodia.sk/hron/cz/prehled_tab_" + (page) + "_chp.htm");
                    break;
                case 24:
                    url = new URL("http://www.povodia.sk/bh/cz/prehled_tab_" + (page) + "_chp.htm");
                    break;
                // GraphQL API
                case 12:
                    // This endpoint ignores the page argument, which is why updateData can pass 0
                    // for it.
                    url = new URL("https://voda.portabo.org/graphql");
                    break;
            }

            // Indexes without a URL fail as an unreachable site, so no parser gets a missing page.
            if (url == null)
                throw new StaniceSyncException();

            HttpURLConnection urlConnection;
            // The protocol picks which inherited factory method builds the connection; the HTTPS
            // variant's result is assignable to HttpURLConnection.
            if (url.getProtocol().contains("https")) {
                urlConnection = getDefaultHttpsConnection(url);
            } else {
                urlConnection = getDefaultHttpConnection(url);
            }
            // Timeouts are in milliseconds: 10 s to wait for data and 15 s to open the connection.
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setDoInput(true);
            // Index 12 sends a fixed GraphQL query by POST, while the table pages are plain GET
            // requests.
            if (idPovodi == 12) {
                urlConnection.setRequestMethod("POST");
                // setDoOutput must be set before getOutputStream, and opening that stream already
                // sends the request, so the later connect() does nothing more for this branch.
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream os = urlConnection.getOutputStream()) {
                    // The query asks for the list of gauges with district, municipality, stream,
                    // level and last measurement fields, plus success and errors flags.
                    byte[] input = "{\"query\":\"{ listHlasice { success errors hlasice { ORP Obec Tok hladina posledni_mereni } } }\"}".getBytes("utf-8");
                    os.write(input, 0, input.length);
                }
            } else {
                urlConnection.setRequestMethod("GET");
            }
            urlConnection.connect();

            // Get answer
            InputStream inputStream = urlConnection.getInputStream();
            // readLine drops line terminators, so the pages are joined without newlines and the
            // parsers see one long string.
            BufferedReader r = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            StringBuilder total = new StringBuilder();
            String line;
            try {
                while ((line = r.readLine()) != null) {
                    total.append(line);
                }
            } catch (EOFException e) {
                e.printStackTrace();
                // Rethrowing after the trace lets the outer catch convert it, like any other
                // IOException, into StaniceSyncException.
                throw e;
            } finally {
                // Runs on success and on failure, so the reader and connection are released even
                // when reading stops early.
                r.close();
                urlConnection.disconnect();
            }
            String result_page = total.toString();


            return result_page;
        } catch(IOException e) {
            // MalformedURLException and protocol errors are IOExceptions too, so every network or
            // URL problem reaches the caller as StaniceSyncException.
            throw new StaniceSyncException();
        }
    }

    /**
     * Handles basin indexes 0 to 4, which share the same page layout on different hosts. It
     * returns null for any other index instead of throwing.
     */
    private String fetchAspxPage(int idPovodi) throws StaniceSyncException {
        URL url = null;
        try {
            switch(idPovodi) {
                case 0:
                    url = new URL("https://sap.poh.cz/portal/SaP/SmartPhone/Prehled.aspx");
                    break;
                case 1:
                    url = new URL("https://www.pvl.cz/portal/SaP/SmartPhone/Prehled.aspx");
                    break;
                case 2:
                    url = new URL("https://sap.pmo.cz/portal/SaP/SmartPhone/Prehled.aspx");
                    break;
                case 3:
                    url = new URL("https://www.pod.cz/portal/SaP/cz/SmartPhone/Prehled.aspx");
                    break;
                case 4:
                    url = new URL("https://www.pla.cz/portal/sap/SmartPhone/Prehled.aspx");
                    break;
            }
            if (url == null)
                return null;

            HttpURLConnection urlConnection;
            if (url.getProtocol().contains("https")) {
                urlConnection = getDefaultHttpsConnection(url);
            } else {
                urlConnection = getDefaultHttpConnection(url);
            }
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            urlConnection.connect();

            // Get answer
            InputStream inputStream = urlConnection.getInputStream();
            BufferedReader r = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            StringBuilder total = new StringBuilder();
            String line;
            try {
                while ((line = r.readLine()) != null) {
                    total.append(line);
                }
            } catch (EOFException e) {
                e.printStackTrace();
                throw e;
            } finally {
                r.close();
                urlConnection.disconnect();
            }
            // The first response may be only a loading placeholder, which the loop below checks
            // for.
            String result_page = total.toString();

            // Some ASPX pages require reading again to fully load
            int i = 0;
            // Re-requests up to 10 times with a 100 ms pause before each try. If the placeholder
            // text is still there after the tenth re-read, that placeholder page is returned as it
            // is.
            while (result_page.contains("Prosím, čekejte, načítám data") && (i < 10)) {
                // An interrupt during this sleep ends up as StaniceSyncException through the catch
                // below.
                Thread.sleep(100);
                if (url.getProtocol().contains("https")) {
                    urlConnection = getDefaultHttpsConnection(url);
                } else {
                    urlConnection = getDefaultHttpConnection(url);
                }
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);
                urlConnection.connect();
                // Get answer
                inputStream = urlConnection.getInputStream();
                r = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                total = new StringBuilder();
                try {
                    while ((line = r.readLine()) != null) {
                        total.append(line);
                    }
                } catch (EOFException e) {
                    e.printStackTrace();
                    throw e;
                } finally {
                    r.close();
                    urlConnection.disconnect();
                }
                result_page = total.toString();
                i++;
            }

            return result_page;
        } catch(InterruptedException | IOException e) {
            throw new StaniceSyncException();
        }
    }

    // CHMI (hydro.chmi.cz/hpps)
    private String fetchChmuPage(Station station, int page) throws StaniceSyncException {
        try {
            // One fixed POST endpoint serves every station of this type. The station code and page
            // number in the form body choose what it returns.
            URL url = new URL("https://hydro.chmi.cz/hpps/ajax?amenu=HAC");
            HttpsURLConnection urlConnection = getDefaultHttpsConnection(url);
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);

            // Form data with the requested page and the station code
            String dataToSent = "key=tab&agenda=POV&id=act&page=" + (page + 1) + "&pob=" + station.getCode();

            byte[] dataToSentBytes = dataToSent.getBytes(StandardCharsets.UTF_8);
            // Counted from the UTF-8 bytes, not characters, so Content-Length matches what is
            // written even if the code holds non-ASCII characters.
            int dataToSentLenghth = dataToSentBytes.length;

            // Field for POST from Header
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Set charset to same as server
            urlConnection.setRequestProperty("charset", "utf-8");
            // Set length of data actually sent
            urlConnection.setRequestProperty("Content-Length", Integer.toString(dataToSentLenghth));
            // Don't use caches
            urlConnection.setUseCaches(false);
            // Write data
            try (DataOutputStream os = new DataOutputStream(urlConnection.getOutputStream())) {
                // Closing the stream at the end of the try-with-resources finishes the request
                // body before the response is read.
                os.write(dataToSentBytes);
            }
            // Send data to server and connect
            urlConnection.connect();

            // Get answer
            InputStream inputStream = urlConnection.getInputStream();
            BufferedReader r = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            StringBuilder total = new StringBuilder();
            String line;
            try {
                while ((line = r.readLine()) != null) {
                    total.append(line);
                }
            } catch (EOFException e) {
                e.printStackTrace();
                throw e;
            } finally {
                r.close();
                urlConnection.disconnect();
            }
            String result_page = total.toString();

            return result_page;
        } catch(IOException e) {
            throw new StaniceSyncException();
        }
    }

    // SHMU page, its URL is the station code
    private String fetchShmuPage(Station station) throws StaniceSyncException {
        try {
            String urlString = station.getCode();
            URL url = new URL(urlString);
            HttpURLConnection urlConnection;
            if (url.getProtocol().contains("https")) {
                urlConnection = getDefaultHttpsConnection(url);
            } else {
                urlConnection = getDefaultHttpConnection(url);
            }
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            urlConnection.connect();

            // Get answer
            InputStream inputStream = urlConnection.getInputStream();
            BufferedReader r = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            StringBuilder total = new StringBuilder();
            String line;
            try {
                while ((line = r.readLine()) != null) {
                    total.append(line);
                }
            } catch (EOFException e) {
                e.printStackTrace();
                throw e;
            } finally {
                r.close();
                urlConnection.disconnect();
            }
            String result_page = total.toString();

            return result_page;
        } catch(IOException e) {
            throw new StaniceSyncException();
        }
    }

    /**
     * Sent when station info rather than levels was updated. setPackage limits delivery to
     * receivers in the app's own package.
     */
    private void sendCoordinatesUpdated() {
        Intent intent = new Intent("cz.calvotra.stavyaprutoky.action.SOURADNICE_UPDATED");
        intent.setPackage("cz.calvotra.stavyaprutoky");
        context.sendBroadcast(intent);
    }

    /**
     * Sent after a level update.
     */
    private void sendStationsUpdated() {
        Intent intent = new Intent("cz.calvotra.stavyaprutoky.action.STANICE_UPDATED");
        intent.setPackage("cz.calvotra.stavyaprutoky");
        context.sendBroadcast(intent);
    }

    /**
     * The parseLevel flag picks both what the parsers extract and where rows go. True writes to
     * the stations table, matched by station id and basin id. False writes to the station-info
     * URI, matched by station id alone. Any exception from a fetch or parser stops the method
     * before the final broadcast, so listeners hear about a run only when it finishes.
     */
    public void updateData(int idPovodi, Boolean parseLevel) throws ParseException, ParseFailedException,
            StaniceSyncException {
        ItemRepository rep = new ItemRepository(context);
        Station s = rep.loadById(idPovodi);
        // An unknown id is first reported to the error-logging receiver with the id in the "chyba"
        // extra, then raised as StationNotFoundException.
        if (s == null){
            Intent intent = new Intent(context, LogovaniChybReceiver.class);
            intent.putExtra("chyba", "SouradniceStavyWebHandler.updateData - idPovodi = " + idPovodi);
            context.sendBroadcast(intent);
            throw new StationNotFoundException("Snaha o pristup k indexu " + idPovodi);
        } else {
            String result_page;
            // Shifts the first page number for basins whose wanted tables do not start at page 1;
            // only index 21 sets it.
            int iteration_offset = 0;
            switch (s.getType()) {
                case POVODI_HTM:
                    int iterations = 1;
                    FontTableParser htmlParser = null;
                    // Basin 2 reads pages 1 to 3 and basin 3 pages 1 to 2. Other basins read page
                    // 1 only.
                    if (idPovodi == 2){
                        iterations = 3;
                    } else if (idPovodi == 3) {
                        iterations = 2;
                    }
                    // Each page is parsed and written before the next is fetched, so a failure on
                    // a later page leaves the earlier pages' rows already updated.
                    for (int i = 0; i < iterations; i++) {
                        // Load page
                        result_page = fetchPovodiPage(idPovodi, i + 1);

                        // Parse values
                        htmlParser = new FontTableParser(result_page, parseLevel);
                        List<ContentValues> insertQueue = Arrays.asList(htmlParser.parse());

                        // Update to database
                        for (ContentValues value : insertQueue) {
                            if (parseLevel) {
                                // update only changes existing rows and inserts nothing. A station
                                // missing from the table is silently skipped.
                                context.getContentResolver().update(StationContract.STATIONS_URI, value, "id_stanice = ? AND id_povodi = ?", new String[]{value.getAsString("id_stanice"), String.valueOf(idPovodi)});
                            } else {
                                context.getContentResolver().update(StationInfoContract.STATION_INFO_UPDATE_URI, value, "id_stanice = ?", new String[]{value.getAsString("id_stanice")});
                            }

                        }
                    }
                    break;
                case POVODI_ASPX:
                    // Load page
                    result_page = fetchAspxPage(idPovodi);

                    // Parse values
                    SpanTableParser spanParser = new SpanTableParser(result_page, parseLevel, idPovodi);
                    List<ContentValues> insertQueue = Arrays.asList(spanParser.parse());

                    // Update to database
                    for (ContentValues value : insertQueue) {
                        if (parseLevel) {
                            context.getContentResolver().update(StationContract.STATIONS_URI, value, "id_stanice = ? AND id_povodi = ?", new String[]{value.getAsString("id_stanice"), String.valueOf(idPovodi)});
                        } else {
                            context.getContentResolver().update(StationInfoContract.STATION_INFO_UPDATE_URI, value, "id_stanice = ?", new String[]{value.getAsString("id_stanice")});
                        }
                    }
                    break;
                case POVODIA_SK:
                    // Different Povodia SK require loading a bit differently
                    int iterationsBratislava = 1;
                    switch(idPovodi) {
                        case 21:
                            // Index 21 reads 5 pages starting after an offset of 3, so it fetches
                            // pages 4, 5, 6, 7 and 8. Indexes 22, 23 and 24 start at page 1 and
                            // read 6, 5 and 4 pages.
                            iteration_offset = 3;
                            iterationsBratislava = 5;
                            break;
                        case 22:
                            iterationsBratislava = 6;
                            break;
                        case 23:
                            iterationsBratislava = 5;
                            break;
                        case 24:
                            iterationsBratislava = 4;
                            break;
                    }
                    for (int i = 0; i < iterationsBratislava; i++) {
                        // Load page
                        result_page = fetchPovodiPage(idPovodi, i + 1 + iteration_offset);

                        // Parse values
                        HtmlTableParser parser = new HtmlTableParser(result_page, parseLevel);
                        List<ContentValues> insertQueueTmp = Arrays.asList(parser.parseTable());

                        // Update to database
                        for (ContentValues valueTmp : insertQueueTmp) {
                            if (parseLevel) {
                                context.getContentResolver().update(StationContract.STATIONS_URI, valueTmp, "id_stanice = ? AND id_povodi = ?", new String[]{valueTmp.getAsString("id_stanice"), String.valueOf(idPovodi)});
                            } else {
                                context.getContentResolver().update(StationInfoContract.STATION_INFO_UPDATE_URI, valueTmp, "id_stanice = ?", new String[]{valueTmp.getAsString("id_stanice")});
                            }
                        }
                    }
                    break;
                case POVODNOVY_SYSTEM:
                    // Load page
                    result_page = fetchPovodiPage(idPovodi, 0);

                    // Parse values
                    JsonStationParser jsonParser = new JsonStationParser(result_page, parseLevel);
                    ContentValues value[] = jsonParser.parseJson();
                    // Update to database
                    for (ContentValues contentValues : value) {
                        if (parseLevel) {
                            context.getContentResolver().update(StationContract.STATIONS_URI, contentValues, "id_stanice = ? AND id_povodi = ?", new String[]{contentValues.getAsString("id_stanice"), String.valueOf(idPovodi)});
                        } else {
                            context.getContentResolver().update(StationInfoContract.STATION_INFO_UPDATE_URI, contentValues, "id_stanice = ?", new String[]{contentValues.getAsString("id_stanice")});
                        }
                    }
                    break;
                case CHMU:
                    // Load page
                    result_page = fetchChmuPage(s, 0);

                    // Parse values
                    DataLabelTableParser dataParser = new DataLabelTableParser(result_page, parseLevel);
                    List<ContentValues> parsedTmp = dataParser.parse();

                    // Exactly 50 rows from a page is taken as a sign that more follow, so a second
                    // page is fetched, and a third if the total reaches 100. A page with 49 rows
                    // or fewer stops the paging, and no more than three pages are read.
                    if (parsedTmp.size() == 50) {
                        // Load page
                        result_page = fetchChmuPage(s, 1);

                        // Parse values
                        dataParser = new DataLabelTableParser(result_page, parseLevel);
                        // addAll needs parse to return a list that can grow. The rows are added to
                        // one list so all pages are written together below.
                        parsedTmp.addAll(dataParser.parse());
                        if (parsedTmp.size() == 100) {
                            // Load page
                            result_page = fetchChmuPage(s, 2);

                            // Parse values
                            dataParser = new DataLabelTableParser(result_page, parseLevel);
                            parsedTmp.addAll(dataParser.parse());
                        }
                    }

                    ContentValues[] insertQueueTmp = parsedTmp.toArray(new ContentValues[0]);

                    // Update to database
                    for (ContentValues valueTmp : insertQueueTmp) {
                        // Empty ContentValues carry no id_stanice and no data to set, so they are
                        // skipped rather than sent as an update.
                        if (valueTmp.size() != 0) {
                            if (parseLevel) {
                                context.getContentResolver().update(StationContract.STATIONS_URI, valueTmp, "id_stanice = ? AND id_povodi = ?", new String[]{valueTmp.getAsString("id_stanice"), String.valueOf(idPovodi)});
                            } else {
                                context.getContentResolver().update(StationInfoContract.STATION_INFO_UPDATE_URI, valueTmp, "id_stanice = ?", new String[]{valueTmp.getAsString("id_stanice")});
                            }
                        }
                    }
                    break;
                case SHMU:
                    // Load page
                    result_page = fetchShmuPage(s);

                    // Parse values
                    StationRowParser shmuParser = new StationRowParser(result_page, parseLevel);
                    ContentValues[] valueShmu = shmuParser.parseTable();

                    // Update to database
                    for (ContentValues contentValues : valueShmu) {
                        if (parseLevel) {
                            context.getContentResolver().update(StationContract.STATIONS_URI, contentValues, "id_stanice = ? AND id_povodi = ?", new String[]{contentValues.getAsString("id_stanice"), String.valueOf(idPovodi)});
                        } else {
                            context.getContentResolver().update(StationInfoContract.STATION_INFO_UPDATE_URI, contentValues, "id_stanice = ?", new String[]{contentValues.getAsString("id_stanice")});
                        }
                    }
                    break;
            }


            // Runs once after whichever case ran, including for a type none of the cases handles,
            // in which case nothing was written.
            if (parseLevel) {
                sendStationsUpdated();
            } else {
                sendCoordinatesUpdated();
            }
        }
    }
}
