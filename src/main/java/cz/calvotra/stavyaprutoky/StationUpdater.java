/*
 * Downloads one station's measurement page and stores the parsed readings through the content
 * resolver. updateStation loads the Station for a basin and fetches its page with downloadPage,
 * which picks the URL and the GET or POST request from the station type. DVT stations go through
 * downloadDvtPage instead, which follows redirects by hand. It then reads the station row for its
 * loaded flag and parser number, runs the parser for the station type, and downloads again up to
 * twice while no records come out. Finally it stamps the station row and bulk inserts the records,
 * or clears the loading flag when there are none. The context set by the constructor is the only
 * shared state.
 */
package cz.calvotra.stavyaprutoky;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import model.Station;
import app.parse.DynamicTableParser;
import app.parse.HtmlLevelParser;
import app.parse.JsonAnnotationParser;
import app.parse.JsonChartParser;
import app.parse.ScriptDataParser;
import app.parse.VoxParser;
import app.parse.WaterLevelTableParser;
import app.servers.ItemRepository;
import app.stations.HttpConnectionFactory;
import app.stations.StationContract;
import app.stations.StavyVodyContract;

class StationUpdater extends HttpConnectionFactory {
	/**
	 * Used for preferences, the repository and every content resolver call.
	 */
	private Context context;

	/**
	 * Returns the response body with its lines joined and no separators, since readLine strips
	 * them and append adds none. Any IOException, including a malformed URL, becomes a
	 * FetchException without its cause.
	 */
	private String downloadPage(String stationId, Station station) throws FetchException {
		try {
			URL url;
			// 1 = GET, 0 = POST with form parameters
			int requestMethod;
			String urlParameters = null;
			
			switch (station.getType()) {
				case POVODI_ASPX:
					// Variant 2 removes every "PMO" from the id, so "PMO123" requests
					// "Mereni.aspx?123".
					if (station.getVariant() == 2) {
						url = new URL(station.getBaseUrl() + "Mereni.aspx?" + stationId.replace("PMO", ""));
					} else {
						url = new URL(station.getBaseUrl() + "Mereni.aspx?" + stationId);
					}
					requestMethod = 1;
					break;
				case CHMU:
					// The only POST case; it ignores the station's base URL and sends the id in
					// the form body instead.
					url = new URL("https://hydro.chmi.cz/hpps/ajax?amenu=sMODC");
					requestMethod = 0;
					urlParameters = "seq=" + stationId + "&agenda=POV";
					break;
		        case POVODNOVY_SYSTEM:
		        	url = new URL(station.getBaseUrl() + "stanice/" + stationId);
		        	requestMethod = 1;
		            break;
		        case DVT:
		        case DVT_MOVED:
		        	return downloadDvtPage(stationId, station);
		        case HLADINY_CZ:
		        	url = new URL(station.getBaseUrl() + "outputs/json/st_" + stationId + ".json");
					requestMethod = 1;
		        	break;
		        case VOX:
		        	// The first three characters of the id are dropped, so "abc42" gives
		        	// deviceID=42. An id shorter than three characters throws
		        	// StringIndexOutOfBoundsException, which is not caught as an IOException.
		        	url = new URL(station.getBaseUrl() + "CardChartModel?deviceID=" + stationId.substring(3));
		        	requestMethod = 1;
		        	break;
		        case POVODIA_SK:
		        	// The first two characters are dropped, so "XY5010" requests
		        	// "mereni_5010.htm".
		        	url = new URL(station.getBaseUrl() + "mereni_" + stationId.substring(2) + ".htm");
		        	requestMethod = 1;
		        	break;
		        case SHMU:
		        	url = new URL(station.getBaseUrl() + "&station_id=" + stationId.substring(2));
		        	requestMethod = 1;
		        	break;
		        case OSTATNI:
		        	// For this type the id is itself the full URL.
		        	url = new URL(stationId);
		        	requestMethod = 1;
		        	break;
				// Types with no case here, POVODI_HTM among them, fetch "mereni_<id>.htm" under
				// the base URL.
				default:
					url = new URL(station.getBaseUrl() + "mereni_" + stationId + ".htm");
					requestMethod = 1;
			}
			
			HttpURLConnection httpUrlConnection;
			if(url.getProtocol().contains("https")) {
				httpUrlConnection = getDefaultHttpsConnection(url);
			} else {
				httpUrlConnection = getDefaultHttpConnection(url);
			}
			
			// Both timeouts are in milliseconds: 10 s to read and 15 s to connect.
			httpUrlConnection.setReadTimeout(10000);
			httpUrlConnection.setConnectTimeout(15000);
			httpUrlConnection.setDoInput(true);
			
			if (requestMethod != 0) {
				httpUrlConnection.setRequestMethod("GET");
			} else {
				httpUrlConnection.setRequestMethod("POST");
				// urlParameters is set only in the CHMU case, which is the only case that selects
				// POST, so it is not null here.
				byte[] postData = urlParameters.getBytes(StandardCharsets.UTF_8);	
				int postDataLength = postData.length;
				httpUrlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				httpUrlConnection.setRequestProperty("charset", "utf-8");
				httpUrlConnection.setRequestProperty("Content-Length", Integer.toString(postDataLength));
				httpUrlConnection.setUseCaches(false);
				httpUrlConnection.setDoOutput(true);
				// The body has to be written before getInputStream. Opening the output stream
				// already connects, so the later connect() has no effect.
				try (DataOutputStream wr = new DataOutputStream(httpUrlConnection.getOutputStream())) {
					wr.write(postData);
				}
			}
			
			httpUrlConnection.connect();
		    InputStream inputStream = httpUrlConnection.getInputStream();
			
			// The response is decoded as UTF-8 whatever charset the server declares.
			BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
			
			StringBuilder all = new StringBuilder();
			String line;
			try {
				while ((line = in.readLine()) != null) {
					all.append(line);
				}
			} catch (EOFException exception) {
				// The rethrown EOFException is an IOException, so the outer catch turns it into a
				// FetchException. The finally block closes the reader and disconnects on every
				// path.
				exception.printStackTrace();
				throw exception;
			} finally {
				in.close();
				httpUrlConnection.disconnect();
			}
			String html = all.toString();
			
			// The preference is checked on each download, so each retry in updateStation writes
			// its own log file.
			if (AppPreferences.getLogging(context)) {
				saveLog(stationId, html);
			}
			
			return html;
		} catch (IOException exception) {
			throw new FetchException();
		}
	}

	/**
	 * Follows up to 10 redirects by hand, because map overview targets must be rewritten into the
	 * chart table page for the same site.
	 */
	private String downloadDvtPage(String stationId, Station station) throws FetchException {
		// Only spaces are encoded, so "A B" becomes "A%20B". Other reserved characters pass
		// through unchanged.
		String encodedStationId = stationId.replace(" ", "%20");
		try {
			// Installs a process-wide cookie manager that accepts every cookie, once per process.
			// Cookies set during the redirect chain are then sent on the following requests.
			if (CookieHandler.getDefault() == null) {
				CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
			}
			URL url = new URL(station.getBaseUrl() + "SiteChartTable.aspx?site=" + encodedStationId);
			HttpURLConnection httpUrlConnection;
			if (url.getProtocol().contains("https")) {
				httpUrlConnection = getDefaultHttpsConnection(url);
			} else {
				httpUrlConnection = getDefaultHttpConnection(url);
			}
			// Automatic redirects are turned off so that the Location header can be read here.
			httpUrlConnection.setInstanceFollowRedirects(false);
			httpUrlConnection.setReadTimeout(10000);
			httpUrlConnection.setConnectTimeout(15000);
			httpUrlConnection.setRequestMethod("GET");
			httpUrlConnection.setDoInput(true);
			
			// Reading a header sends the request. A null value means the response was not a
			// redirect.
			String redirect = httpUrlConnection.getHeaderField("location");
			int redirectCount = 0;
			// After 10 hops the loop stops, and the last connection is read even if it still
			// redirects.
			while (redirect != null && redirectCount < 10) {
				httpUrlConnection.disconnect();
				// For example, "/ShapeOverviewMap.aspx" becomes "/SiteChartTable.aspx?site=A%20B".
				if (redirect.contains("ShapeOverviewMap.aspx")) {
					redirect = redirect.replace("ShapeOverviewMap.aspx", "SiteChartTable.aspx?site=" + encodedStationId);
				}
				if (redirect.contains("OsmOverviewMap.aspx")) {
					redirect = redirect.replace("OsmOverviewMap.aspx", "SiteChartTable.aspx?site=" + encodedStationId);
				}
				// The Location value is appended to a fixed http host, chosen by whether the base
				// URL names the regional server.
				if (station.getBaseUrl().contains("voda.kr-ustecky.cz")) {
					url = new URL("http://voda.kr-ustecky.cz" + redirect);
				} else {
					url = new URL("http://www.dvt-info.cz" + redirect);
				}
				if(url.getProtocol().contains("https")) {
					httpUrlConnection = getDefaultHttpsConnection(url);
				} else {
					httpUrlConnection = getDefaultHttpConnection(url);
				}
				httpUrlConnection.setInstanceFollowRedirects(false);
				httpUrlConnection.setReadTimeout(10000);
				httpUrlConnection.setConnectTimeout(15000);
				httpUrlConnection.setRequestMethod("GET");
				httpUrlConnection.setDoInput(true);
				redirect = httpUrlConnection.getHeaderField("location");
				redirectCount++;
			}
			
			httpUrlConnection.connect();
			InputStream inputStream = httpUrlConnection.getInputStream();
			
			BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
			
			StringBuilder all = new StringBuilder();
			String line;
			try {
				while ((line = in.readLine()) != null) {
					all.append(line);
				}
			} catch (EOFException exception) {
				exception.printStackTrace();
				throw exception;
			} finally {
				in.close();
				httpUrlConnection.disconnect();
			}
			String html = all.toString();
			
			if (AppPreferences.getLogging(context)) {
				saveLog(stationId, html);
			}
			
			return html;
		} catch (IOException exception) {
			// The stack trace is printed here because the FetchException does not carry it.
			exception.printStackTrace();
			throw new FetchException();
		}
	}

	/**
	 * Writes the page to StavyAPrutoky/log on external storage as
	 * "<stationId>-yyyyMMdd-HHmmssSSS.log", with each slash of the id written as "_", so the file
	 * stays in that folder. It does nothing if storage is not mounted or a
	 * directory cannot be created.
	 */
	private void saveLog(String stationId, String content) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			File directory = new File(Environment.getExternalStorageDirectory().getPath() + "/StavyAPrutoky");
			boolean success = true;
			if (!directory.exists()) {
				success = directory.mkdir();
			}
			// The exists() check also covers a folder that was already there, where mkdir() was
			// never called.
			if (success && directory.exists()) {
				File logDirectory = new File(directory.getPath() + "/log");
				if (!logDirectory.exists()) {
					success = logDirectory.mkdir();
				}
				if (success && logDirectory.exists()) {
					DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmssSSS", Locale.US);
					String fileName = logDirectory.getPath() + "/" + stationId.replace("/", "_") + "-" + dateFormat.format(new Date()) + ".log";
					writeFile(content, fileName);
				}
			}
		}
	}

	/**
	 * createNewFile returns false for an existing path, so an existing file is never overwritten.
	 * OutputStreamWriter uses the platform default charset. Every exception is printed and
	 * swallowed, so a failed log never interrupts an update.
	 */
	private void writeFile(String content, String path) {
		try {
			File file = new File(path);
			if (file.createNewFile()) {
				try (FileOutputStream fos = new FileOutputStream(file);
						OutputStreamWriter outputWriter = new OutputStreamWriter(fos)) {
					outputWriter.append(content);
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Returns the row count from bulkInsert. It returns 0 when the basin has no Station or nothing
	 * was parsed. Any failed download, including a retry, aborts with FetchException before the
	 * database is touched.
	 */
	int updateStation(String stationId, int basinId) throws FetchException, ParseException {
		DischargeTableParser dischargeTableParser;
		GaugeTableParser gaugeTableParser;
		WaterLevelParser waterLevelParser;
		JsonAnnotationParser jsonAnnotationParser;
		HtmlLevelParser htmlLevelParser;
		JsonChartParser jsonChartParser;
		VoxParser voxParser;
		WaterLevelTableParser waterLevelTableParser;
		DynamicTableParser dynamicTableParser;
		ScriptDataParser scriptDataParser;
		
		ContentValues[] values = new ContentValues[0];
		ContentValues contentValues = null;
		
		// A null station skips the network and all writes.
		Station station = new ItemRepository(context).loadById(basinId);
		
		if (station != null) {
			String html = downloadPage(stationId, station);
			
			boolean stationLoaded = false;
			// This stays null when the station has no row, and it is then passed to
			// ScriptDataParser as is.
			Integer parserType = null;
			
			// The newest _id comes first, so among duplicate rows moveToFirst reads the latest
			// one.
			Cursor stationCursor = context.getContentResolver().query(
					StationContract.STATIONS_URI,
					StationContract.STATION_COLUMNS,
					"id_povodi = ? AND id_stanice = ?",
					new String[] {String.valueOf(basinId), stationId},
					"_id DESC"
			);

			// A null cursor leaves stationLoaded false, so the summary is parsed and stored.
			if (stationCursor != null) {
				// a station with no matching row counts as already loaded
				stationLoaded = true;
				if (stationCursor.getCount() > 0) {
					stationCursor.moveToFirst();
					stationLoaded = stationCursor.getInt(stationCursor.getColumnIndex("informace_stazeny")) == 1;
					parserType = stationCursor.getInt(stationCursor.getColumnIndex("parser"));
				}
				stationCursor.close();
			}

			switch (station.getType()) {
				case POVODI_HTM:
					dischargeTableParser = new DischargeTableParser(html, stationId);
					values = dischargeTableParser.parseRecords();
					// Retries at most twice, so there are at most three downloads. The summary
					// below comes from the last parser, that is, from the last page downloaded.
					for (int i = 0; values.length == 0 && i < 2; i++) {
						html = downloadPage(stationId, station);
						dischargeTableParser = new DischargeTableParser(html, stationId);
						values = dischargeTableParser.parseRecords();
					}
					// The summary is parsed only until the station row has been marked as loaded.
					if (!stationLoaded) {
						contentValues = dischargeTableParser.parseSummary();
					}
					break;
				case POVODI_ASPX:
					gaugeTableParser = new GaugeTableParser(html, stationId);
					values = gaugeTableParser.parseRecords();
					for (int i = 0; values.length == 0 && i < 2; i++) {
						html = downloadPage(stationId, station);
						gaugeTableParser = new GaugeTableParser(html, stationId);
						values = gaugeTableParser.parseRecords();
					}
					if (!stationLoaded) {
						contentValues = gaugeTableParser.parseSummary();
					}
					break;
				case CHMU:
					waterLevelParser = new WaterLevelParser(html, stationId);
					values = waterLevelParser.getRecords();
					for (int i = 0; values.length == 0 && i < 2; i++) {
						html = downloadPage(stationId, station);
						waterLevelParser = new WaterLevelParser(html, stationId);
						values = waterLevelParser.getRecords();
					}
					if (!stationLoaded) {
						contentValues = waterLevelParser.getLimits();
					}
					break;
				case POVODNOVY_SYSTEM:
					jsonAnnotationParser = new JsonAnnotationParser(html, stationId);
					values = jsonAnnotationParser.parse();
					for (int i = 0; values.length == 0 && i < 2; i++) {
						html = downloadPage(stationId, station);
						jsonAnnotationParser = new JsonAnnotationParser(html, stationId);
						values = jsonAnnotationParser.parse();
					}
					if (!stationLoaded) {
						contentValues = jsonAnnotationParser.parseAnnotations();
					}
					break;
				case DVT:
				case DVT_MOVED:
					// No summary is parsed for DVT stations, so only the timestamp and the flag
					// are written.
					htmlLevelParser = new HtmlLevelParser(html, stationId);
					values = htmlLevelParser.getValues();
                    for (int i = 0; values.length == 0 && i < 2; i++) {
						// downloadPage hands DVT types back to downloadDvtPage, so each retry
						// repeats the redirect chain.
						html = downloadPage(stationId, station);
						htmlLevelParser = new HtmlLevelParser(html, stationId);
						values = htmlLevelParser.getValues();
                    }
                    break;
				case HLADINY_CZ:
					// No summary is parsed for this type either.
					jsonChartParser = new JsonChartParser(html, stationId);
					values = jsonChartParser.getValues();
					for (int i = 0; values.length == 0 && i < 2; i++) {
						html = downloadPage(stationId, station);
						jsonChartParser = new JsonChartParser(html, stationId);
						values = jsonChartParser.getValues();
					}
					break;
				case VOX:
					voxParser = new VoxParser(html, stationId);
					values = voxParser.getValues();
					for (int i = 0; values.length == 0 && i < 2; i++) {
						html = downloadPage(stationId, station);
						voxParser = new VoxParser(html, stationId);
						values = voxParser.getValues();
					}
					if (!stationLoaded) {
						contentValues = voxParser.getSummary();
					}
					break;
				case POVODIA_SK:
					waterLevelTableParser = new WaterLevelTableParser(html, stationId);
					values = waterLevelTableParser.parse();
					for (int i = 0; values.length == 0 && i < 2; i++) {
						html = downloadPage(stationId, station);
						waterLevelTableParser = new WaterLevelTableParser(html, stationId);
						values = waterLevelTableParser.parse();
					}
					if (!stationLoaded) {
						contentValues = waterLevelTableParser.parseLevels();
					}
					break;
				case SHMU:
					dynamicTableParser = new DynamicTableParser(html, stationId);
					values = dynamicTableParser.parse();
					for (int i = 0; values.length == 0 && i < 2; i++) {
						html = downloadPage(stationId, station);
						dynamicTableParser = new DynamicTableParser(html, stationId);
						values = dynamicTableParser.parse();
					}
					if (!stationLoaded) {
						contentValues = dynamicTableParser.parseLevels();
					}
					break;
				case OSTATNI:
					scriptDataParser = new ScriptDataParser(html, stationId);
					// parserType comes from the station row and may be null here.
					values = scriptDataParser.getValues(parserType);
					for (int i = 0; values.length == 0 && i < 2; i++) {
						html = downloadPage(stationId, station);
						scriptDataParser = new ScriptDataParser(html, stationId);
						values = scriptDataParser.getValues(parserType);
					}
					if (!stationLoaded) {
						contentValues = scriptDataParser.getSummary(parserType);
					}
					break;
				default:
					dischargeTableParser = new DischargeTableParser(html, stationId);
					values = dischargeTableParser.parseRecords();
					for (int i = 0; values.length == 0 && i < 2; i++) {
						html = downloadPage(stationId, station);
						dischargeTableParser = new DischargeTableParser(html, stationId);
						values = dischargeTableParser.parseRecords();
					}
					if (!stationLoaded) {
						contentValues = dischargeTableParser.parseSummary();
					}
					break;
			}

			// An empty set is still written, so the update timestamp is stamped even when no
			// summary was parsed.
			if (contentValues == null) {
				contentValues = new ContentValues();
			}

			// The time is stored as milliseconds since the epoch.
			contentValues.put("aktualizace", new Date().getTime());
			if (!stationLoaded) {
				// Setting this flag makes later updates skip summary parsing for the row.
				contentValues.put("informace_stazeny", true);
			}

			// Only this basin's row: another basin's station with the same id keeps its own summary.
			context.getContentResolver().update(StationContract.STATIONS_URI, contentValues, "id_povodi = ? AND id_stanice = ?", new String[] {String.valueOf(basinId), stationId});

			if (values.length > 0) {
				// The loading flag is not cleared on this path.
				return context.getContentResolver().bulkInsert(StavyVodyContract.waterLevelsUri, values);
			} else {
				ContentValues loadingContent = new ContentValues();
				loadingContent.put("nacitani", false);
				// This update matches on the station id alone, so it clears the flag for that id
				// in every basin.
				context.getContentResolver().update(DataContract.loadingUri, loadingContent, "id_stanice = ?", new String[] {stationId});
			}
		}
		
		return 0;
	}
	
	/**
	 * The context is kept for the object's whole lifetime and is used by every method.
	 */
	StationUpdater(Context context) {
		this.context = context;
	}
}
