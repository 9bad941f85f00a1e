package app.parse;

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
 * Reads a sensor's chart model: its readings, oldest first, and its flood limits in cm, e.g.
 * {"Data":[{"Time":"2024-05-12T10:30:00","Value":120}],"Limits":{"SPA1":150,"SPA2":180,"SPA3":200}}.
 */
public class VoxParser {

	private String page;
	private String stationId;
	private SimpleDateFormat dateFormat;

	public VoxParser(String page, String stationId){
		this.page = page;
		this.stationId = stationId;
		// The time has no zone, so it is read in the device's default zone.
		dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
	}

	/**
	 * The readings, newest first. A page that is not such JSON, or a time in another shape, throws
	 * ParseException.
	 */
	public ContentValues[] getValues() throws ParseException{
		List<ContentValues> values = new ArrayList<ContentValues>();
		try{
			JSONArray data = new JSONObject(page).getJSONArray("Data");
			for (int i = 0; i < data.length(); i++){
				JSONObject point = data.getJSONObject(i);
				Date date = dateFormat.parse(point.getString("Time"));
				ContentValues newValues = new ContentValues();
				newValues.put("id_stanice", stationId);
				newValues.put("datum", date.getTime());
				newValues.put("hloubka", point.getString("Value"));
				newValues.put("prutok", "");
				values.add(0, newValues);
			}
		}
		catch (JSONException e){
			throw new ParseException(e.getMessage(), 0);
		}
		return values.toArray(new ContentValues[0]);
	}

	/**
	 * The three flood levels; a limit the page leaves out is 0, and a page without limits gives an
	 * empty ContentValues.
	 */
	public ContentValues getSummary(){
		ContentValues newValues = new ContentValues();
		try{
			JSONObject limits = new JSONObject(page).getJSONObject("Limits");
			newValues.put("prvni_stupen", limits.optInt("SPA1"));
			newValues.put("druhy_stupen", limits.optInt("SPA2"));
			newValues.put("treti_stupen", limits.optInt("SPA3"));
		}
		catch (JSONException e){
			return new ContentValues();
		}
		return newValues;
	}
}
