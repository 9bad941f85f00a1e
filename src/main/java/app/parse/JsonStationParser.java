/*
 * Parses a JSON response whose data.listHlasice object holds a success flag and a hlasice array,
 * and turns each element into a station row for the basin. A false flag yields an empty array. A
 * missing key or mismatched value raises JSONException, which parse turns into WaterDataException,
 * so all rows collected so far are discarded.
 */
package app.parse;

import android.content.ContentValues;

import model.Station;
import app.stations.WaterDataException;
import app.text.DiacriticsRemover;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonStationParser {
	
	private String input;
	private Station basin;
	
	public JsonStationParser(String input, Station basin) {
		super();
		this.input = input;
		this.basin = basin;
	}
	
	public ContentValues[] parse() throws WaterDataException {
		
		JSONObject json;
		JSONObject data;
		JSONObject listHlasice;
		JSONArray hlasice;
		
		List<ContentValues> values = new ArrayList<ContentValues>();
		
		try {
			json = new JSONObject(input);
			data = json.getJSONObject("data");
			listHlasice = data.getJSONObject("listHlasice");
			if (!listHlasice.getBoolean("success")) {
				return values.toArray(new ContentValues[values.size()]);
			}
			hlasice = listHlasice.getJSONArray("hlasice");
			
			parseArray(hlasice, values);
			
		} catch (JSONException e) {
			throw new WaterDataException();
		}		
		
		return values.toArray(new ContentValues[values.size()]);
	}
	
	private void parseArray(JSONArray array, List<ContentValues> values) throws JSONException {
		for (int i = 0; i < array.length(); i++) {
			JSONObject station;
			String skid;
			String nazev;
			
			station = array.getJSONObject(i);
			
			// The name is built as "Tok - ORP Obec" from three string keys. The ORP value also
			// serves as the station id, so entries sharing an ORP share an id.
			nazev = station.getString("Tok");
			nazev = nazev + " - " + station.getString("ORP");
			nazev = nazev + " " + station.getString("Obec");
			skid = station.getString("ORP");
			
			if (!"".equals(nazev)) {
				ContentValues cv = new ContentValues();
				cv.put("id_povodi", basin.getId());
				cv.put("id_stanice", skid);
				cv.put("nazev", nazev);
				cv.put("nazev_diakritika", DiacriticsRemover.remove(nazev));
				values.add(cv);
			}
		}
	}
}
