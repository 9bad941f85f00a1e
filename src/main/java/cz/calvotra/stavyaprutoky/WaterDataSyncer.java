/*
 * Downloads station lists and limit values from several remote sources and reconciles them with
 * the local station provider. Each fetch helper opens one HTTP(S) connection, reads the whole body
 * into a string and turns I/O failures into ParseFailureException. parseRecords picks the helper
 * and parser that match a station's source type. syncRivers, refreshRiver, updateStations,
 * updateSjizdnost and updateLevels are the entry points: they fetch, split pipe-delimited replies,
 * write through the ContentResolver, and the last two broadcast intents afterwards. Encryption,
 * repository lookups, preferences, provider writes and broadcasts all go through the context
 * passed to the constructor.
 */
package cz.calvotra.stavyaprutoky;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import crypto.CryptoHelper;
import model.Station;
import network.ConnectionConfigurator;
import app.parse.ChartTableParser;
import app.parse.DeviceListParser;
import app.parse.JsonStationParser;
import app.parse.MenuListParser;
import app.parse.PipeListParser;
import app.parse.SelectOptionParser;
import app.parse.TableRowParser;
import app.servers.ItemRepository;
import app.stations.HttpConnectionFactory;
import app.stations.StationContract;
import app.stations.WaterDataException;

import cz.calvotra.stavyaprutoky.widget.StavyWidget;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Stahuje data stanic ze serveru a uklada je do lokalni databaze.
 */
class WaterDataSyncer extends HttpConnectionFactory {

    /**
     * Set once by the constructor and never reassigned. It is handed to CryptoHelper,
     * ItemRepository and AppPreferences, and it supplies the ContentResolver and sendBroadcast, so
     * it must be non-null before any entry point runs.
     */
    private Context context;

    /**
     * Asks the central server which station groups changed since the given version; syncRivers is
     * its only caller. It returns the body with every line ending in "\n" so the caller can split
     * it into records. It returns null only when CryptoHelper.encrypt yields null. Any exception,
     * runtime ones included, becomes a ParseFailureException, because the catch clause takes
     * Exception.
     */
    private String fetchActiveGroups(long version) throws ParseFailureException {
        try {
            // The request is the decimal version, a pipe, and a fixed suffix. For example, version
            // 42 gives "42|" followed by that suffix before encryption.
            String u_pokyn = version + "|**k**";
            String u_pokyn_crypt = CryptoHelper.encrypt(u_pokyn, context);
            if (u_pokyn_crypt != null) {
                // The encrypted text is passed through CryptoHelper.encode and the result goes
                // verbatim into the data query parameter.
                String u_pokyn_encoded = CryptoHelper.encode(u_pokyn_crypt.getBytes());
                String url_string = "https://water-data.example/mobile/aktSkupina2020Crypt.php?data="+u_pokyn_encoded;

                URL server_url = new URL(url_string);
                HttpsURLConnection httpsURLConnection = (HttpsURLConnection) server_url.openConnection();
                // Every fetch in this class uses the same limits: 10 s for reading and 15 s for
                // connecting.
                httpsURLConnection.setReadTimeout(10000 /* milliseconds */);
                httpsURLConnection.setConnectTimeout(15000 /* milliseconds */);
                httpsURLConnection.setRequestMethod("GET");
                httpsURLConnection.setDoInput(true);
                // Only requests to the central server get this extra configuration. It has to
                // happen before connect(), because request settings can no longer be changed once
                // the connection is open.
                ConnectionConfigurator.configure(httpsURLConnection);
                httpsURLConnection.connect();
                InputStream inputStream = httpsURLConnection.getInputStream();
                BufferedReader bufReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                String line = null;
                StringBuilder result = new StringBuilder();
                // readLine strips line terminators, so "\n" is appended again. The line structure
                // is what syncRivers and updateStations later split on.
                while ((line = bufReader.readLine()) != null) {
                    result.append(line);
                    result.append("\n");
                }
                bufReader.close();
                httpsURLConnection.disconnect();
                return result.toString();
            }
        } catch (Exception e) {
            // Callers get a ParseFailureException with no cause attached, whatever went wrong:
            // encryption, URL building, network or reading.
            throw new ParseFailureException();
        }
        // Reached only when encryption returned null. Callers treat null as "nothing to apply" and
        // return quietly.
        return null;
    }

    /**
     * Same request shape and flow as fetchActiveGroups, but against the changed-stations endpoint.
     * The newline-separated reply is consumed by updateStations.
     */
    private String fetchChangedStations(long version) throws ParseFailureException {
        try {
            String u_pokyn = version + "|**k**";
            String u_pokyn_crypt = CryptoHelper.encrypt(u_pokyn, context);
            if (u_pokyn_crypt != null) {
                String u_pokyn_encoded = CryptoHelper.encode(u_pokyn_crypt.getBytes());
                String url_string = "https://water-data.example/mobile/zmeneneStanice2020Crypt.php?data="+u_pokyn_encoded;

                URL server_url = new URL(url_string);
                HttpsURLConnection httpsURLConnection = (HttpsURLConnection) server_url.openConnection();
                httpsURLConnection.setReadTimeout(10000 /* milliseconds */);
                httpsURLConnection.setConnectTimeout(15000 /* milliseconds */);
                httpsURLConnection.setRequestMethod("GET");
                httpsURLConnection.setDoInput(true);
                ConnectionConfigurator.configure(httpsURLConnection);
                httpsURLConnection.connect();
                InputStream inputStream = httpsURLConnection.getInputStream();
                BufferedReader bufReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                String line = null;
                StringBuilder result = new StringBuilder();
                while ((line = bufReader.readLine()) != null) {
                    result.append(line);
                    result.append("\n");
                }
                bufReader.close();
                httpsURLConnection.disconnect();
                return result.toString();
            }
        } catch (Exception e) {
            throw new ParseFailureException();
        }
        return null;
    }

    /**
     * Fetches "menu.htm" under the station's base URL. Used for both POVODI_HTM and POVODIA_SK
     * stations. Lines are joined with no separator, so the parsers get the page as one long
     * string.
     */
    private String fetchMenuHtml(Station station) throws ParseFailureException {
        try {
            final String baseUrl = station.getBaseUrl();
            URL url = new URL(baseUrl + "menu.htm");
            // The scheme test is a substring check on the whole base URL, not only its prefix. The
            // connection comes from the inherited factory methods, and ConnectionConfigurator is
            // not applied to these station sources.
            HttpURLConnection urlConnection = baseUrl.contains("https")
                    ? getDefaultHttpsConnection(url) : getDefaultHttpConnection(url);
            urlConnection.setReadTimeout(10000 /* milliseconds */);
            urlConnection.setConnectTimeout(15000 /* milliseconds */);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            urlConnection.connect();
            InputStream inputStream = urlConnection.getInputStream();
            // This source is decoded as Windows-1250. Every other fetch in the class reads UTF-8.
            BufferedReader bufReader = new BufferedReader(new InputStreamReader(inputStream, "Windows-1250"));
            String line;
            StringBuilder result = new StringBuilder();
            // The inner try makes the finally block close the reader and disconnect even when
            // reading fails. The rethrown EOFException is then caught by the outer IOException
            // handler and becomes a ParseFailureException.
            try {
                while ((line = bufReader.readLine()) != null) {
                    result.append(line);
                }
            } catch (EOFException eofException) {
                eofException.printStackTrace();
                throw eofException;
            } finally {
                bufReader.close();
                urlConnection.disconnect();
            }
            return result.toString();
        } catch (IOException e) {
            // Only IOException is converted here. Runtime exceptions propagate unchanged, unlike
            // in the encrypted central-server fetches, which catch Exception.
            throw new ParseFailureException();
        }
    }

    /**
     * Same flow as fetchMenuHtml, but reads "Prehled.aspx" as UTF-8. Serves POVODI_ASPX stations.
     */
    private String fetchOverviewAspx(Station station) throws ParseFailureException {
        try {
            final String baseUrl = station.getBaseUrl();
            URL url = new URL(baseUrl + "Prehled.aspx");
            HttpURLConnection urlConnection = baseUrl.contains("https")
                    ? getDefaultHttpsConnection(url) : getDefaultHttpConnection(url);
            urlConnection.setReadTimeout(10000 /* milliseconds */);
            urlConnection.setConnectTimeout(15000 /* milliseconds */);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            urlConnection.connect();
            InputStream inputStream = urlConnection.getInputStream();
            BufferedReader bufReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String line;
            StringBuilder result = new StringBuilder();
            try {
                while ((line = bufReader.readLine()) != null) {
                    result.append(line);
                }
            } catch (EOFException eofException) {
                eofException.printStackTrace();
                throw eofException;
            } finally {
                bufReader.close();
                urlConnection.disconnect();
            }
            return result.toString();
        } catch (IOException e) {
            throw new ParseFailureException();
        }
    }

    /**
     * Posts a form request for one page of readings. Here the station's base URL is not the
     * address; it is sent as the "pob" form value. pageIndex is zero-based and converted to the
     * server's one-based page number, so parseRecords passing 1 requests page=2.
     */
    private String fetchChmuPage(Station station, int pageIndex) throws ParseFailureException {
        try {
            URL url = new URL("https://hydro.chmi.cz/hpps/ajax?amenu=HAC");
            HttpsURLConnection connection = getDefaultHttpsConnection(url);
            connection.setReadTimeout(10000 /* milliseconds */);
            connection.setConnectTimeout(15000 /* milliseconds */);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            // The parameter string is built by plain concatenation. The base-URL value is inserted
            // verbatim, with no form encoding.
            String postParameters = "key=tab&agenda=POV&id=act&page="+(pageIndex+1)+"&pob="+station.getBaseUrl();
            byte[] postData       = postParameters.getBytes(StandardCharsets.UTF_8);
            int    postDataLength = postData.length;
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("charset", "utf-8");
            // Content-Length is the UTF-8 byte count of the body, so a multibyte character in the
            // pob value counts as more than one.
            connection.setRequestProperty("Content-Length", Integer.toString(postDataLength));
            connection.setUseCaches(false);
            // The body has to be written before the response is read. getOutputStream already
            // opens the connection, so the later connect() call has no further effect.
            try(DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream())) {
                outputStream.write(postData);
            }
            connection.connect();
            InputStream inputStream = connection.getInputStream();
            BufferedReader bufReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String line;
            StringBuilder result = new StringBuilder();
            try {
                while ((line = bufReader.readLine()) != null) {
                    result.append(line);
                }
            } catch (EOFException eofException) {
                eofException.printStackTrace();
                throw eofException;
            } finally {
                bufReader.close();
                connection.disconnect();
            }
            return result.toString();
        } catch (IOException e) {
            throw new ParseFailureException();
        }
    }

    /**
     * Loads "default.aspx" for DVT and DVT_MOVED stations and follows redirects by hand, carrying
     * cookies between hops.
     */
    private String fetchDvtPage(Station station) throws ParseFailureException {
        try {
            // The cookie handler is process-wide and affects every HttpURLConnection in the app.
            // It is installed only when none exists yet, so an existing handler is never replaced.
            // Cookies set on redirect responses are then sent with the follow-up requests.
            if (CookieHandler.getDefault() == null) {
                CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
            }
            final String baseUrl = station.getBaseUrl();
            URL url = new URL(baseUrl + "default.aspx");
            HttpURLConnection urlConnection = baseUrl.contains("https")
                    ? getDefaultHttpsConnection(url) : getDefaultHttpConnection(url);
            // Automatic redirects are turned off so that the Location header stays visible to the
            // loop below.
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.setReadTimeout(10000 /* milliseconds */);
            urlConnection.setConnectTimeout(15000 /* milliseconds */);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            // follow redirects manually, the location is relative to the server host
            String redirectedUrl;
            // Reading a header field implicitly sends the request. The loop repeats for as long as
            // each response carries a Location header; there is no hop limit.
            while ((redirectedUrl = urlConnection.getHeaderField("location")) != null) {
                urlConnection.disconnect();
                URL secondURL;
                // The Location value is treated as a path and prefixed with one of two fixed
                // hosts. The host is chosen by whether the base URL contains a specific host name.
                // For example, a redirect to "/page.aspx" becomes that host plus "/page.aspx".
                if (station.getBaseUrl().contains("voda.kr-ustecky.cz")) {
                    secondURL = new URL("http://voda.kr-ustecky.cz" + redirectedUrl);
                } else {
                    secondURL = new URL("http://www.dvt-info.cz" + redirectedUrl);
                }
                urlConnection = secondURL.getProtocol().contains("https")
                        ? getDefaultHttpsConnection(secondURL) : getDefaultHttpConnection(secondURL);
                urlConnection.setInstanceFollowRedirects(false);
                urlConnection.setReadTimeout(10000 /* milliseconds */);
                urlConnection.setConnectTimeout(15000 /* milliseconds */);
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);
            }
            // If the loop already read a header, the connection is open and this call has no
            // effect. It only matters when the first request was never queried.
            urlConnection.connect();
            InputStream inputStream = urlConnection.getInputStream();
            BufferedReader bufReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String line;
            StringBuilder result = new StringBuilder();
            try {
                while ((line = bufReader.readLine()) != null) {
                    result.append(line);
                }
            } catch (EOFException eofException) {
                eofException.printStackTrace();
                throw eofException;
            } finally {
                bufReader.close();
                urlConnection.disconnect();
            }
            return result.toString();
        } catch (IOException e) {
            // Only this fetch prints the stack trace before converting the error.
            e.printStackTrace();
            throw new ParseFailureException();
        }
    }

    /**
     * Same flow as fetchOverviewAspx, but requests "index.php". Serves HLADINY_CZ stations.
     */
    private String fetchIndexPage(Station station) throws ParseFailureException {
        try {
            final String baseUrl = station.getBaseUrl();
            URL url = new URL(baseUrl + "index.php");
            HttpURLConnection urlConnection = baseUrl.contains("https")
                    ? getDefaultHttpsConnection(url) : getDefaultHttpConnection(url);
            urlConnection.setReadTimeout(10000 /* milliseconds */);
            urlConnection.setConnectTimeout(15000 /* milliseconds */);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            urlConnection.connect();
            InputStream inputStream = urlConnection.getInputStream();
            BufferedReader bufReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String line;
            StringBuilder result = new StringBuilder();
            try {
                while ((line = bufReader.readLine()) != null) {
                    result.append(line);
                }
            } catch (EOFException eofException) {
                eofException.printStackTrace();
                throw eofException;
            } finally {
                bufReader.close();
                urlConnection.disconnect();
            }
            return result.toString();
        } catch (IOException e) {
            throw new ParseFailureException();
        }
    }

    /**
     * Sends a navigability change to the central server. The caller's whole pipe-delimited request
     * is encrypted as-is, so it must already be in the "id|value" form that updateSjizdnost later
     * splits. Null is returned only when encryption fails.
     */
    private String fetchSjizdnostChange(String request) throws ParseFailureException {
        try {
            String u_pokyn_crypt = CryptoHelper.encrypt(request, context);
            if (u_pokyn_crypt != null) {
                String u_pokyn_encoded = CryptoHelper.encode(u_pokyn_crypt.getBytes());
                String url_string = "https://water-data.example/mobile/zmenySjizdnost2020Crypt.php?data="+u_pokyn_encoded;

                URL server_url = new URL(url_string);
                HttpsURLConnection httpsURLConnection = (HttpsURLConnection) server_url.openConnection();
                httpsURLConnection.setReadTimeout(10000 /* milliseconds */);
                httpsURLConnection.setConnectTimeout(15000 /* milliseconds */);
                httpsURLConnection.setRequestMethod("GET");
                httpsURLConnection.setDoInput(true);
                ConnectionConfigurator.configure(httpsURLConnection);
                httpsURLConnection.connect();
                InputStream inputStream = httpsURLConnection.getInputStream();
                BufferedReader bufReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                String line = null;
                StringBuilder result = new StringBuilder();
                while ((line = bufReader.readLine()) != null) {
                    result.append(line);
                    result.append("\n");
                }
                bufReader.close();
                httpsURLConnection.disconnect();
                return result.toString();
            }
        } catch (Exception e) {
            throw new ParseFailureException();
        }
        return null;
    }

    /**
     * Same as fetchSjizdnostChange, but targets the limits endpoint. The request is the
     * eleven-field record that updateLevels expects.
     */
    private String fetchSpaChange(String request) throws ParseFailureException {
        try {
            String u_pokyn_crypt = CryptoHelper.encrypt(request, context);
            if (u_pokyn_crypt != null) {
                String u_pokyn_encoded = CryptoHelper.encode(u_pokyn_crypt.getBytes());
                String url_string = "https://water-data.example/mobile/zmenySPA2020Crypt.php?data="+u_pokyn_encoded;

                URL server_url = new URL(url_string);
                HttpsURLConnection httpsURLConnection = (HttpsURLConnection) server_url.openConnection();
                httpsURLConnection.setReadTimeout(10000 /* milliseconds */);
                httpsURLConnection.setConnectTimeout(15000 /* milliseconds */);
                httpsURLConnection.setRequestMethod("GET");
                httpsURLConnection.setDoInput(true);
                ConnectionConfigurator.configure(httpsURLConnection);
                httpsURLConnection.connect();
                InputStream inputStream = httpsURLConnection.getInputStream();
                BufferedReader bufReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                String line = null;
                StringBuilder result = new StringBuilder();
                while ((line = bufReader.readLine()) != null) {
                    result.append(line);
                    result.append("\n");
                }
                bufReader.close();
                httpsURLConnection.disconnect();
                return result.toString();
            }
        } catch (Exception e) {
            throw new ParseFailureException();
        }
        return null;
    }

    /**
     * Serves OSTATNI stations. The station's base URL is itself the endpoint, and encrypted
     * credentials are appended as the data parameter without the extra encode step used elsewhere.
     * The base URL must be https: an http URL would fail the cast to HttpsURLConnection with a
     * ClassCastException, and this method does not catch that.
     */
    private String fetchDataFromUrl(Station station) throws ParseFailureException {
        try {
            String u_pokyn_crypt = CryptoHelper.encryptedCredentials(context);
            String url_string = station.getBaseUrl() + "?data="+u_pokyn_crypt;

            URL server_url = new URL(url_string);
            HttpsURLConnection httpsURLConnection = (HttpsURLConnection) server_url.openConnection();
            httpsURLConnection.setReadTimeout(10000 /* milliseconds */);
            httpsURLConnection.setConnectTimeout(15000 /* milliseconds */);
            httpsURLConnection.setRequestMethod("GET");
            httpsURLConnection.setDoInput(true);
            ConnectionConfigurator.configure(httpsURLConnection);
            httpsURLConnection.connect();
            InputStream inputStream = httpsURLConnection.getInputStream();
            BufferedReader bufReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String line = null;
            StringBuilder result = new StringBuilder();
            while ((line = bufReader.readLine()) != null) {
                result.append(line);
                result.append("\n");
            }
            bufReader.close();
            httpsURLConnection.disconnect();
            return result.toString();
        } catch (IOException e) {
            throw new ParseFailureException();
        }
    }

    /**
     * Posts a fixed JSON query to "graphql" under the base URL for POVODNOVY_SYSTEM stations. The
     * response goes to JsonStationParser.
     */
    private String fetchGraphql(Station station) throws ParseFailureException {
        try {
            final String baseUrl = station.getBaseUrl();
            URL url = new URL(baseUrl + "graphql");
            HttpURLConnection urlConnection = baseUrl.contains("https")
                    ? getDefaultHttpsConnection(url) : getDefaultHttpConnection(url);
            urlConnection.setReadTimeout(10000 /* milliseconds */);
            urlConnection.setConnectTimeout(15000 /* milliseconds */);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setDoInput(true);
            try(OutputStream os = urlConnection.getOutputStream()) {
                // The query is a constant with no variables, so every station of this type
                // receives the same request.
                byte[] input = "{\"query\":\"{ listHlasice { success errors hlasice { ORP Obec Tok} } }\"}".getBytes("utf-8");
                os.write(input, 0, input.length);
            }
            urlConnection.connect();
            InputStream inputStream = urlConnection.getInputStream();
            BufferedReader bufReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String line;
            StringBuilder result = new StringBuilder();
            try {
                while ((line = bufReader.readLine()) != null) {
                    result.append(line);
                }
            } catch (EOFException eofException) {
                eofException.printStackTrace();
                throw eofException;
            } finally {
                bufReader.close();
                urlConnection.disconnect();
            }
            return result.toString();
        } catch (IOException e) {
            throw new ParseFailureException();
        }
    }

    /**
     * Fetches the base URL itself, with no path appended. Serves SHMU stations.
     */
    private String fetchUrlContent(Station station) throws ParseFailureException {
        try {
            final String baseUrl = station.getBaseUrl();
            URL url = new URL(baseUrl);
            HttpURLConnection urlConnection = baseUrl.contains("https")
                    ? getDefaultHttpsConnection(url) : getDefaultHttpConnection(url);
            urlConnection.setReadTimeout(10000 /* milliseconds */);
            urlConnection.setConnectTimeout(15000 /* milliseconds */);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            urlConnection.connect();
            InputStream inputStream = urlConnection.getInputStream();
            BufferedReader bufReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String line;
            StringBuilder result = new StringBuilder();
            try {
                while ((line = bufReader.readLine()) != null) {
                    result.append(line);
                }
            } catch (EOFException eofException) {
                eofException.printStackTrace();
                throw eofException;
            } finally {
                bufReader.close();
                urlConnection.disconnect();
            }
            return result.toString();
        } catch (IOException e) {
            throw new ParseFailureException();
        }
    }

    /**
     * Fetches "Markers" under the base URL. Serves VOX stations.
     */
    private String fetchMarkers(Station station) throws ParseFailureException {
        try {
            final String baseUrl = station.getBaseUrl();
            URL url = new URL(baseUrl + "Markers");
            HttpURLConnection urlConnection = baseUrl.contains("https")
                    ? getDefaultHttpsConnection(url) : getDefaultHttpConnection(url);
            urlConnection.setReadTimeout(10000 /* milliseconds */);
            urlConnection.setConnectTimeout(15000 /* milliseconds */);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            urlConnection.connect();
            InputStream inputStream = urlConnection.getInputStream();
            BufferedReader bufReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String line;
            StringBuilder result = new StringBuilder();
            try {
                while ((line = bufReader.readLine()) != null) {
                    result.append(line);
                }
            } catch (EOFException eofException) {
                eofException.printStackTrace();
                throw eofException;
            } finally {
                bufReader.close();
                urlConnection.disconnect();
            }
            return result.toString();
        } catch (IOException e) {
            throw new ParseFailureException();
        }
    }

    /**
     * Downloads current readings for one basin number. Unlike the other fetches, it does not throw
     * ParseFailureException. An IOException is logged and turned into null, and callers then skip
     * the reading updates but keep the station rows they already wrote. Runtime exceptions still
     * propagate.
     */
    private String fetchStationData(int povodiNumber) {
        try {
            String u_pokyn_crypt = CryptoHelper.encryptedCredentials(context);
            String url_string = "https://water-data.example/mobile/getDataStanice2020Crypt.php?data="+u_pokyn_crypt+"&povodi="+povodiNumber;
            URL server_url = new URL(url_string);
            HttpsURLConnection httpsURLConnection = (HttpsURLConnection) server_url.openConnection();
            httpsURLConnection.setReadTimeout(10000 /* milliseconds */);
            httpsURLConnection.setConnectTimeout(15000 /* milliseconds */);
            httpsURLConnection.setRequestMethod("GET");
            httpsURLConnection.setDoInput(true);
            ConnectionConfigurator.configure(httpsURLConnection);
            httpsURLConnection.connect();
            InputStream inputStream = httpsURLConnection.getInputStream();
            BufferedReader bufReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String line = null;
            StringBuilder result = new StringBuilder();
            while ((line = bufReader.readLine()) != null) {
                result.append(line);
                result.append("\n");
            }
            bufReader.close();
            httpsURLConnection.disconnect();
            return result.toString();
        } catch (IOException e) {
            Log.e("StringInformaceStanice", "Chyba komunikace", e);
        }
        return null;
    }

    /**
     * Chooses the download and parser from the station's source type and returns one ContentValues
     * per parsed station. Every row a caller uses must have "id_stanice", because syncRivers keys
     * on it. If the source type matches no case, records stays null and null is returned.
     */
    private ContentValues[] parseRecords(Station station) throws ParseFailureException, WaterDataException {
        ContentValues[] records = null;
        switch (station.getSourceType()) {
            case POVODI_HTM: {
                String content = fetchMenuHtml(station);
                records = (new StationOptionParser(content, station)).parse();
                break;
            }
            case POVODI_ASPX: {
                String content = fetchOverviewAspx(station);
                records = (new StationListParser(content, station)).parse();
                break;
            }
            // CHMU pages are treated as full at 50 rows. A second page is requested only when the
            // first returns exactly 50, and a third only when the running total is exactly 100, so
            // at most 150 rows are collected. For example, 50 then 37 rows gives 87 and stops
            // there.
            case CHMU: {
                String content = fetchChmuPage(station, 0);
                List<ContentValues> recordList = (new ReadingTableParser(content, station)).parse();
                if (recordList.size() == 50) {
                    content = fetchChmuPage(station, 1);
                    recordList.addAll((new ReadingTableParser(content, station)).parse());
                    if (recordList.size() == 100) {
                        content = fetchChmuPage(station, 2);
                        recordList.addAll((new ReadingTableParser(content, station)).parse());
                    }
                }
                records = recordList.toArray(new ContentValues[0]);
                break;
            }
            case POVODNOVY_SYSTEM: {
                String content = fetchGraphql(station);
                records = (new JsonStationParser(content, station)).parse();
                break;
            }
            // Both DVT variants share the redirect-following fetch and the same parser.
            case DVT:
            case DVT_MOVED: {
                String content = fetchDvtPage(station);
                records = (new ChartTableParser(content, station)).parse();
                break;
            }
            case HLADINY_CZ: {
                String content = fetchIndexPage(station);
                records = (new MenuListParser(content, station)).parse();
                break;
            }
            case VOX: {
                String content = fetchMarkers(station);
                records = (new DeviceListParser(content, station)).parse();
                break;
            }
            // Reuses the Windows-1250 menu.htm fetch but parses the result with a different parser
            // than POVODI_HTM.
            case POVODIA_SK: {
                String content = fetchMenuHtml(station);
                records = (new SelectOptionParser(content, station)).parse();
                break;
            }
            case SHMU: {
                String content = fetchUrlContent(station);
                records = (new TableRowParser(content, station)).parse();
                break;
            }
            // The only case that goes through an encrypted-credentials request instead of a plain
            // page fetch.
            case OSTATNI: {
                String content = fetchDataFromUrl(station);
                records = (new PipeListParser(content, station)).parse();
                break;
            }
        }
        return records;
    }

    /**
	 * Zajisti obnovu seznamu stanic pro skupiny zmenene na serveru.
	 * 
	 * @param version
	 *            Verze skupin odeslana na server.
	 * @throws ParseFailureException
	 */
    void syncRivers(long version) throws ParseFailureException, WaterDataException {
		// Each reply line is a pipe-delimited record. Four fields name a changed group and three
		// fields carry the new group version; lines of any other length are ignored.
		String result = fetchActiveGroups(version);
		if (result != null) {
			String[] data = result.split("\n");
			for (String g : data) {
				// split without a limit drops trailing empty strings. A line therefore counts as
				// four fields only if its last field is non-empty.
				String[] radky = g.split("\\|");
				if (radky.length == 4) {
					// parsovani seznamu skupin a nafouknuti dat a
					// upraveni originalnich dat
					int id = Integer.parseInt(radky[0].trim());
					// The first field is used both as the repository id and as the ID_POVODI value
					// that matches stations in the provider.
					Station station = new ItemRepository(context).loadById(id);
					// A group that is not in the local repository cannot be parsed and is skipped.
					if (station == null) continue;

					// A ParseFailureException or WaterDataException here aborts the whole sync,
					// and the remaining reply lines are not processed.
					ContentValues[] stanice = parseRecords(station);

					// Parsed stations are keyed by "id_stanice". If the same id appears twice, the
					// later row replaces the earlier one.
					Map<String, ContentValues> parsedStations = new HashMap<>();
					for (ContentValues stanice_deleni : stanice) {
						parsedStations.put(
								(String) stanice_deleni.get("id_stanice"),
								stanice_deleni);
					}

					// id stanic z druhe tabulky, ty se nemazou
					List<String> listForInsert = new ArrayList<>();
					// The selection is null, so every watched station is collected, across all
					// groups. These ids protect stations from deletion below.
					Cursor c = context.getContentResolver().query(
							DataContract.SLEDOVANI_URI,
							DataContract.PROJECTION, null,
							null, "_id ASC");
					if (c != null) {
						int idIndex = c.getColumnIndex("id_stanice");
						while (c.moveToNext()) {
							listForInsert.add(c.getString(idIndex));
						}
						c.close();
					}

					// The stations currently stored for this group are compared against the
					// freshly parsed list.
					Cursor stationsCursor = context.getContentResolver().query(StationContract.STATIONS_URI,
							StationContract.STATION_COLUMNS, "ID_POVODI = ?",
							new String[] { String.valueOf(id) }, "_id ASC");
					if (stationsCursor != null) {
						// A group with no stored stations is skipped completely, so nothing is
						// inserted for it here.
						if (stationsCursor.getCount() == 0) {
							stationsCursor.close();
							continue;
						}
						int indexStationId = stationsCursor
								.getColumnIndex("id_stanice");
						while (stationsCursor.moveToNext()) {
							String nactenoID = stationsCursor
									.getString(indexStationId);
							// Reconciliation works like this. A station present both locally and
							// in the parsed list is dropped from the map and left unchanged. A
							// local-only station is deleted unless it is watched. Whatever stays
							// in the map is new.
							if (parsedStations.containsKey(nactenoID)) {
								// stanice existuji, vyradim je z aktualizace
								parsedStations.remove(nactenoID);
							} else {
								// smazat stanici, kdyz nejsou v hlavni i
								// "pohotovostni" db
								if (!listForInsert.contains(nactenoID)) {
									// The delete matches both station id and group, so the same
									// station id under another group is kept.
									context.getContentResolver().delete(
											StationContract.STATIONS_URI,
											"id_stanice = ? AND id_povodi = ?", new String[]{
													String.valueOf(nactenoID), String.valueOf(id) });
								}
							}
						}
						stationsCursor.close();
					}
					// Worked example: parsed {A,B,C}, local {A,B,D}, and D is not watched. D is
					// deleted, C is the only row inserted, and bulkInsert returns 1.
					ContentValues[] hodnoty = parsedStations.values()
							.toArray(new ContentValues[0]);
					// Readings are downloaded only when at least one new station was inserted. If
					// nothing was new, no readings request is made.
					if (context.getContentResolver().bulkInsert(StationContract.STATIONS_URI, hodnoty) > 0) {
						// pridani stavu pro nove stanice
						String stringEntries = fetchStationData(id);
						ContentValues[] values = null;
						if (stringEntries != null) {
							// Each reading row is applied to the station with the same
							// "id_stanice" and "id_povodi", so existing stations of the group are
							// refreshed too, not only the new ones. Every row must carry
							// "id_povodi".
							values = (new WaterRecordParser(stringEntries)).parseRecords();
						}
						if (values != null) {
							for (ContentValues contentValues : values) {
								context.getContentResolver().update(StationContract.STATIONS_URI, contentValues,
										"id_stanice = ? AND id_povodi = ?",
										new String[] { contentValues.getAsString("id_stanice"),
												contentValues.getAsInteger("id_povodi").toString() });
							}
						}
					}
				} else if (radky.length == 3) {
					// nastaveni verze skupin
					AppPreferences.setGroupVersion(context, Integer.parseInt(radky[0]
							.trim()));
				}
			}
		}
	}

    /**
     * Aktualizace upravene sjizdnosti zvolene stanice nebo skupiny stanic
     *
     */
    int updateSjizdnost(String stanice) throws ParseFailureException {
        // Returns 1 when the server answers "ZAKAZ" and 0 in every other case, including a
        // successful "OK" and a failed encryption.
        String result = fetchSjizdnostChange(stanice);
        if (result == null) return 0;

        // Only a two-field reply whose first field is exactly "OK" or "ZAKAZ" (after trimming) has
        // any effect.
        String[] reply = result.split("\\|");
        if (reply.length == 2 && "OK".equals(reply[0].trim())){
            // The request itself is reused as the new data. The limit -1 keeps trailing empty
            // fields, so "123|" still yields two entries and stores 0. For example, "123|2,5"
            // stores 2.5 for station "123".
            String[] updated_rec = stanice.split("\\|", -1);

            ContentValues newStation = new ContentValues();
            if ("".equals(updated_rec[1].trim())) {
                newStation.put("sjizdnost", 0);
            } else {
                //replace , to . for atof
                newStation.put("sjizdnost", Double.valueOf(updated_rec[1].trim().replace(",",".")));
            }

            // The update matches on station id alone, so every stored row with that id is changed,
            // whatever group it belongs to.
            context.getContentResolver().update(StationContract.STATIONS_URI, newStation,
                    "id_stanice = ?", new String[]{updated_rec[0]});

            // The first broadcast carries no station id. The next two name the station, and the
            // last two are addressed explicitly to the widget and to the notification receiver
            // classes.
            Intent updatedIntent = new Intent("cz.calvotra.stavyaprutoky.action.STANCIE_SPA_ZMENENY");
            updatedIntent.setPackage("cz.calvotra.stavyaprutoky");
            context.sendBroadcast(updatedIntent);

            updatedIntent = new Intent("cz.calvotra.stavyaprutoky.action.STAVVODY_UPDATED");
            updatedIntent.putExtra("extraIdStanice", updated_rec[0]);
            updatedIntent.setPackage("cz.calvotra.stavyaprutoky");
            context.sendBroadcast(updatedIntent);

            updatedIntent = new Intent("cz.calvotra.stavyaprutoky.action.STAVVODY_WIDGET_UPDATE");
            updatedIntent.putExtra("extraIdStanice", updated_rec[0]);
            updatedIntent.setClass(context,StavyWidget.class);
            context.sendBroadcast(updatedIntent);

            updatedIntent = new Intent("cz.calvotra.stavyaprutoky.action.STAVVODY_NOTIFICATION_UPDATED");
            updatedIntent.putExtra("extraIdStanice", updated_rec[0]);
            updatedIntent.setClass(context,NotificationReceiver.class);
            context.sendBroadcast(updatedIntent);
        } else if (reply.length == 2 && "ZAKAZ".equals(reply[0].trim())){
            return 1;
        }
        return 0;
    }

    /**
     * Aktualizace stupnu povodnove aktivity zvolene stanice
     *
     */
    void updateLevels(String stanice) throws ParseFailureException {
        // The request must hold at least eleven pipe-separated fields: the station id followed by
        // ten values. Fewer fields make the indexing below throw. A "ZAKAZ" reply is ignored here.
        String result = fetchSpaChange(stanice);
        if (result == null) return;

        String[] reply = result.split("\\|");
        if (reply.length == 2 && "OK".equals(reply[0].trim())){
            String[] updated_rec = stanice.split("\\|", -1);

            // Empty fields become 0. Fields 1–4 are parsed as decimals with a comma accepted and
            // then truncated to int, so "150,7" becomes 150. Fields 5–10 are stored as doubles.
            ContentValues newStation = new ContentValues();
            if ("".equals(updated_rec[1].trim())) {
                newStation.put("prvni_stupen", 0);
            } else {
                newStation.put("prvni_stupen", Integer.valueOf(Double.valueOf(updated_rec[1].trim().replace(",", ".")).intValue()));
            }
            if ("".equals(updated_rec[2].trim())) {
                newStation.put("druhy_stupen", 0);
            } else {
                newStation.put("druhy_stupen", Integer.valueOf(Double.valueOf(updated_rec[2].trim().replace(",",".")).intValue()));
            }
            if ("".equals(updated_rec[3].trim())) {
                newStation.put("treti_stupen", 0);
            } else {
                newStation.put("treti_stupen", Integer.valueOf(Double.valueOf(updated_rec[3].trim().replace(",",".")).intValue()));
            }
            if ("".equals(updated_rec[4].trim())) {
                newStation.put("treti_stupen_ex", 0);
            } else {
                newStation.put("treti_stupen_ex", Integer.valueOf(Double.valueOf(updated_rec[4].trim().replace(",",".")).intValue()));
            }
            if ("".equals(updated_rec[5].trim())) {
                newStation.put("sucho", 0);
            } else {
                //replace , to . for atof
                newStation.put("sucho", Double.valueOf(updated_rec[5].trim().replace(",",".")));
            }
            if ("".equals(updated_rec[6].trim())) {
                newStation.put("prvni_stupen_prutok", 0);
            } else {
                //replace , to . for atof
                newStation.put("prvni_stupen_prutok", Double.valueOf(updated_rec[6].trim().replace(",",".")));
            }
            if ("".equals(updated_rec[7].trim())) {
                newStation.put("druhy_stupen_prutok", 0);
            } else {
                //replace , to . for atof
                newStation.put("druhy_stupen_prutok", Double.valueOf(updated_rec[7].trim().replace(",",".")));
            }
            if ("".equals(updated_rec[8].trim())) {
                newStation.put("treti_stupen_prutok", 0);
            } else {
                //replace , to . for atof
                newStation.put("treti_stupen_prutok", Double.valueOf(updated_rec[8].trim().replace(",",".")));
            }
            if ("".equals(updated_rec[9].trim())) {
                newStation.put("treti_stupen_ex_prutok", 0);
            } else {
                //replace , to . for atof
                newStation.put("treti_stupen_ex_prutok", Double.valueOf(updated_rec[9].trim().replace(",",".")));
            }
            if ("".equals(updated_rec[10].trim())) {
                newStation.put("sucho_prutok", 0);
            } else {
                //replace , to . for atof
                newStation.put("sucho_prutok", Double.valueOf(updated_rec[10].trim().replace(",",".")));
            }

            // The row is written only after all ten values have been parsed, so a malformed number
            // throws before anything is stored.
            context.getContentResolver().update(StationContract.STATIONS_URI, newStation,
                    "id_stanice = ?", new String[]{updated_rec[0]});

            // Same four broadcasts, in the same order, as after a navigability change.
            Intent updatedIntent = new Intent("cz.calvotra.stavyaprutoky.action.STANCIE_SPA_ZMENENY");
            updatedIntent.setPackage("cz.calvotra.stavyaprutoky");
            context.sendBroadcast(updatedIntent);

            updatedIntent = new Intent("cz.calvotra.stavyaprutoky.action.STAVVODY_UPDATED");
            updatedIntent.putExtra("extraIdStanice", updated_rec[0]);
            updatedIntent.setPackage("cz.calvotra.stavyaprutoky");
            context.sendBroadcast(updatedIntent);

            updatedIntent = new Intent("cz.calvotra.stavyaprutoky.action.STAVVODY_WIDGET_UPDATE");
            updatedIntent.putExtra("extraIdStanice", updated_rec[0]);
            updatedIntent.setClass(context,StavyWidget.class);
            context.sendBroadcast(updatedIntent);

            updatedIntent = new Intent("cz.calvotra.stavyaprutoky.action.STAVVODY_NOTIFICATION_UPDATED");
            updatedIntent.putExtra("extraIdStanice", updated_rec[0]);
            updatedIntent.setClass(context,NotificationReceiver.class);
            context.sendBroadcast(updatedIntent);
        }
    }

	/**
	 * Aktualizace seznamu stanic zvoleneho povodi; stanice se smazou a znovu vlozi.
	 * 
	 * @param povodiCislo
	 *            Cislo povodi.
	 */
	void refreshRiver(int povodiCislo) throws ParseFailureException, WaterDataException {
		// Unlike syncRivers, this path replaces the whole basin: existing rows are deleted,
		// watched ones included, and the parsed list is inserted.
		Station station = new ItemRepository(context).loadById(povodiCislo);
		if (station != null) {
			// Both downloads run before the delete, so a ParseFailureException from parseRecords
			// leaves the stored rows untouched.
			ContentValues[] stanice = parseRecords(station);

			// pridani stavu pro nove stanice
			String stringEntries = fetchStationData(station.getBasinId());
			ContentValues[] values = null;
			if (stringEntries != null) {
				values = (new WaterRecordParser(stringEntries)).parseRecords();
			}

			// smazat a naplnit databazi novymi daty
			context.getContentResolver().delete(StationContract.STATIONS_URI,
					"ID_POVODI = ?",
					new String[] { String.valueOf(povodiCislo) });
			// The readings are applied after the insert, because update only matches rows that
			// already exist.
			context.getContentResolver().bulkInsert(StationContract.STATIONS_URI, stanice);
			if (values != null) {
				for (ContentValues contentValues : values) {
					context.getContentResolver().update(StationContract.STATIONS_URI, contentValues,
							"id_stanice = ? AND id_povodi = ?",
							new String[] { contentValues.getAsString("id_stanice"),
									contentValues.getAsInteger("id_povodi").toString() });
				}
			}
		}
	}

    /**
     * Aktualizuje stupne, prumerny stav a sjizdnost zmenenych stanic.
     *
     * @param version
     *            Verze poskytla aplikaci jiz server v predeslem volani.
     * @throws ParseFailureException
     */
    void updateStations(long version) throws ParseFailureException {
        // Applies changed limits, averages and navigability sent by the server. Replies of sixteen
        // fields are station records; three fields carry the new station version.
        String result = fetchChangedStations(version);
        if (result != null) {
            String[] data = result.split("\n");
            for (String g : data) {
                String[] radky = g.split("\\|");
                // split without a limit drops trailing empty strings, so a line counts as sixteen
                // fields only if its last field is non-empty. Fields 14 and 15 are not read.
                if (radky.length == 16) {
                    ContentValues newStation = new ContentValues();
                    // Each empty field becomes 0. Fields 1–4 are parsed with a comma accepted and
                    // truncated to int, so "2,9" becomes 2. Fields 5–13 are stored as doubles. A
                    // malformed number throws NumberFormatException and stops processing of the
                    // remaining lines.
                    if ("".equals(radky[1].trim())) {
                        newStation.put("prvni_stupen", 0);
                    } else {
                        newStation.put("prvni_stupen", Integer.valueOf(Double.valueOf(Double.parseDouble(radky[1].trim().replace(",",".")))
                                .intValue()));
                    }
                    if ("".equals(radky[2].trim())) {
                        newStation.put("druhy_stupen", 0);
                    } else {
                        newStation.put("druhy_stupen", Integer.valueOf(Double.valueOf(Double.parseDouble(radky[2].trim().replace(",",".")))
                                .intValue()));
                    }
                    if ("".equals(radky[3].trim())) {
                        newStation.put("treti_stupen", 0);
                    } else {
                        newStation.put("treti_stupen", Integer.valueOf(Double.valueOf(Double.parseDouble(radky[3].trim().replace(",",".")))
                                .intValue()));
                    }
                    if ("".equals(radky[4].trim())) {
                        newStation.put("treti_stupen_ex", 0);
                    } else {
                        newStation.put("treti_stupen_ex", Integer.valueOf(Double.valueOf(Double.parseDouble(radky[4].trim().replace(",",".")))
                                .intValue()));
                    }
                    if ("".equals(radky[5].trim())) {
                        newStation.put("sucho", 0);
                    } else {
                        newStation.put("sucho", Double.valueOf(radky[5].trim().replace(",",".")));
                    }
                    if ("".equals(radky[6].trim())) {
                        newStation.put("prvni_stupen_prutok", 0);
                    } else {
                        newStation.put("prvni_stupen_prutok",
                                Double.valueOf(radky[6].trim().replace(",",".")));
                    }
                    if ("".equals(radky[7].trim())) {
                        newStation.put("druhy_stupen_prutok", 0);
                    } else {
                        newStation.put("druhy_stupen_prutok",
                                Double.valueOf(radky[7].trim().replace(",",".")));
                    }
                    if ("".equals(radky[8].trim())) {
                        newStation.put("treti_stupen_prutok", 0);
                    } else {
                        newStation.put("treti_stupen_prutok",
                                Double.valueOf(radky[8].trim().replace(",",".")));
                    }
                    if ("".equals(radky[9].trim())) {
                        newStation.put("treti_stupen_ex_prutok", 0);
                    } else {
                        newStation.put("treti_stupen_ex_prutok",
                                Double.valueOf(radky[9].trim().replace(",",".")));
                    }
                    if ("".equals(radky[10].trim())) {
                        newStation.put("sucho_prutok", 0);
                    } else {
                        newStation.put("sucho_prutok",
                                Double.valueOf(radky[10].trim().replace(",",".")));
                    }

                    if ("".equals(radky[11].trim())) {
                        newStation.put("prumer_stav", 0);
                    } else {
                        newStation.put("prumer_stav",
                                Double.valueOf(radky[11].trim().replace(",",".")));
                    }
                    if ("".equals(radky[12].trim())) {
                        newStation.put("prumer_prutok", 0);
                    } else {
                        newStation.put("prumer_prutok",
                                Double.valueOf(radky[12].trim().replace(",",".")));
                    }
                    if ("".equals(radky[13].trim())) {
                        newStation.put("sjizdnost", 0);
                    } else {
                        newStation.put("sjizdnost",
                                Double.valueOf(radky[13].trim().replace(",",".")));
                    }

                    // The update matches on the trimmed station id alone, in every group. If no
                    // row has that id, nothing changes.
                    context.getContentResolver().update(StationContract.STATIONS_URI, newStation,
                            "id_stanice = ?", new String[]{radky[0].trim()});

                } else if (radky.length == 3) {
                    // nastaveni verze stanic
                    AppPreferences.setStationVersion(context,
                            Integer.parseInt(radky[0].trim()));
                }
            }
        }
    }

	/**
	 * Stores the context that every entry point relies on. No network or provider access happens
	 * until a method is called.
	 */
	WaterDataSyncer(Context context) {
		super();
		this.context = context;
	}

}
