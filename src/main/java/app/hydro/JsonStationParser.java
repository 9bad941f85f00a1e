/*
 * Reads station measurements from a JSON document. parseJson descends to data.listHlasice, checks
 * its success flag and hands the hlasice array to parseStations, which adds one ContentValues per
 * station that has a usable timestamp. Malformed JSON or missing members surface as
 * ParseFailedException. A timestamp that does not fit yyyy-MM-dd HH:mm:ss surfaces as
 * ParseException.
 */
package app.hydro;

import android.content.ContentValues;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parse JSON source with station data and find the measured data of river stations
 */
public class JsonStationParser {

	private String json;
	private SimpleDateFormat dateFormat;
	private Boolean enabled;
	
	JsonStationParser(String json, Boolean enabled) {
		this.json = json;
		this.enabled = enabled;
		this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	}
	
	/**
	 * Stations whose posledni_mereni is empty or the literal text null are skipped; ORP is stored
	 * unchanged as the station id and prutok is always empty.
	 */
	private void parseStations(JSONArray stations, List<ContentValues> cvs) throws ParseException, JSONException {
		for (int idx = 0; idx < stations.length(); idx++) {
			JSONObject station = stations.getJSONObject(idx);
			String idStation = station.getString("ORP");
			String height = station.getString("hladina");
			String datetime = station.getString("posledni_mereni");
			
			// store measured data for this station
			if (!"".equals(datetime) && !"null".equals(datetime)) {
				ContentValues cv = new ContentValues();
				long lDatetime = 0;
				Date d = dateFormat.parse(datetime);
				if (d != null) {
					lDatetime = d.getTime();
				}
				// the flag does not change the stored values
				enabled.booleanValue();
				cv.put("id_stanice", idStation);
				cv.put("datum", lDatetime);			
				cv.put("hloubka", height);
				cv.put("prutok", "");									
				cvs.add(cv);			
			}
		}				
	}
	
	/**
	 * A false success flag yields an empty array rather than an exception; the JSONException catch
	 * also covers failures inside parseStations.
	 */
	public ContentValues[] parseJson() throws ParseException, ParseFailedException {
		List<ContentValues> cvs = new ArrayList<ContentValues>();
		try {			
			JSONObject data = new JSONObject(json)
							    .getJSONObject("data").getJSONObject("listHlasice");
			boolean success = data.getBoolean("success");
			if (!success) {
				return cvs.toArray(new ContentValues[0]);				
			}
			JSONArray stations = data.getJSONArray("hlasice");
			parseStations(stations, cvs);
		} catch (JSONException e) {
			throw new ParseFailedException();
		}
		return cvs.toArray(new ContentValues[0]);
	}	
	
}
