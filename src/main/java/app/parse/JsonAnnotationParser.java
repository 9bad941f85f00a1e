/*
 * Reads chart data out of a page's embedded script text. parse slices the literal assigned to "var
 * dps = " up to the next semicolon. parseDataPoints then reads the t and y fields of each {...}
 * object into a reading record. parseAnnotations slices the text after "annotation:" through the
 * next ']' and reads it with org.json to find three limit values. Both methods use only the page
 * and station id given to the constructor. Their records use the same keys as DynamicTableParser,
 * apart from teplota.
 */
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

public class JsonAnnotationParser {

	private String page;
	private String stationId;
	private SimpleDateFormat dateFormat;
	
	public JsonAnnotationParser(String page, String stationId){
		this.page = page;
		this.stationId = stationId;
		// Parses local date-times with a literal T and no zone, interpreted in the device's
		// default time zone.
		dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
	}
	
	/**
	 * Each pass takes the text between the next '{' and the following '}' and drops it from div,
	 * so an object must not contain nested braces. The date is found only when written as t: "..."
	 * followed directly by a comma. y is everything after "y:" up to the end of the object, so it
	 * must be the last field: an object ending in y: 123 gives depth "123".
	 */
	private void parseDataPoints(String div, List<ContentValues> dataList) throws ParseException{
		String element = "{";
		String endelement = "}";
		int index = div.indexOf(element);
		ContentValues newValues;
		String infoItem;
		while (index != -1){
			index += element.length();
			int endIndex = div.indexOf(endelement, index);
			if (endIndex == -1) break;
			infoItem = div.substring(index, endIndex);
			endIndex += endelement.length();
			div = div.substring(endIndex);
			index = infoItem.indexOf("t: \"");
			String dateValue = "";
			if (index != -1){
				index += "t: \"".length();
				endIndex = infoItem.indexOf("\",", index);
				if (endIndex != -1){
					dateValue = infoItem.substring(index, endIndex).replace("&nbsp;"," ").trim();
					endIndex += "\",".length();
					// Cutting past the date keeps the "y:" search from matching inside the date
					// text.
					infoItem = infoItem.substring(endIndex);
				}
			}
			index = infoItem.indexOf("y:");
			String depthValue = "";
			if (index != -1){
				index += "y:".length();
				depthValue = infoItem.substring(index).replace("&nbsp;"," ").trim();
			}
			newValues = new ContentValues();
			newValues.put("id_stanice", stationId);
			long timestamp;
			Date date;
			// An empty date gives 0. A malformed date throws ParseException out of parse.
			if (!"".equals(dateValue) && ((date = dateFormat.parse(dateValue)) != null)){
				timestamp = date.getTime();
			}
			else{
				timestamp = 0;
			}
			newValues.put("datum", timestamp);
			newValues.put("hloubka", depthValue);
			newValues.put("prutok", "");
			// points are listed oldest first, the result is newest first
			dataList.add(0, newValues);
			index = div.indexOf(element);
		}
	}
	
	public ContentValues[] parse() throws ParseException{
		List<ContentValues> data = new ArrayList<ContentValues>();
    	String dps = "var dps = ";
		String delim = ";";
		int index = page.indexOf(dps);
		int endIndex;
		if (index == -1) return data.toArray(new ContentValues[]{});
		// The slice ends at the first ';' after the marker and excludes it.
		endIndex = page.indexOf(delim, index+dps.length());
		if (endIndex == -1) return data.toArray(new ContentValues[]{});
		index += dps.length();
		String line = page.substring(index, endIndex);
		parseDataPoints(line, data);
		return data.toArray(new ContentValues[]{});
	}
	
	/**
	 * The slice runs from just after "annotation:" through the first ']' inclusive, so it must
	 * contain the annotations array. Labels are compared exactly, trailing space included: "SPA1 "
	 * matches but "SPA1" does not. Other labels are ignored, and a later duplicate label
	 * overwrites an earlier value. Returns empty ContentValues, not zeros, when a marker is
	 * missing or org.json throws, for example on a missing label object or a non-numeric value.
	 */
	public ContentValues parseAnnotations(){
		ContentValues newValues;
		String annotation = "annotation:";
		String endannotation = "]";
		int index = page.indexOf(annotation);
		int endIndex;
		if (index == -1) return new ContentValues();
		endIndex = page.indexOf(endannotation, index+annotation.length());
		if (endIndex == -1) return new ContentValues();
		String json = page.substring(index+annotation.length(), endIndex+endannotation.length());
		int level1 = 0;
		int level2 = 0;
		int level3 = 0;
		int level3ex = 0;
		double sucho = 0;
		
		try{
			// the cut-out fragment lacks its closing brace
			JSONObject jsonobj = new JSONObject(json+"}");
			// A missing annotations key throws JSONException, which the catch turns into an empty
			// result.
			JSONArray annotations = jsonobj.getJSONArray("annotations");
			for (int i = 0; i < annotations.length(); i++){
				JSONObject annot = annotations.getJSONObject(i);
				if ("SPA1 ".equals(annot.getJSONObject("label").getString("content"))){
					level1 = annot.getInt("value");
					continue;
				}
				if ("SPA2 ".equals(annot.getJSONObject("label").getString("content"))){
					level2 = annot.getInt("value");
					continue;
				}
				if ("SPA3 ".equals(annot.getJSONObject("label").getString("content"))){
					level3 = annot.getInt("value");
					continue;
				}
			}
		}
		catch (JSONException e){
			return new ContentValues();
		}
		
		newValues = new ContentValues();
		newValues.put("prvni_stupen", level1);
		newValues.put("druhy_stupen", level2);
		newValues.put("treti_stupen", level3);
		newValues.put("treti_stupen_ex", level3ex);
		newValues.put("sucho", sucho);
		newValues.put("prvni_stupen_prutok", 0d);
		newValues.put("druhy_stupen_prutok", 0d);
		newValues.put("treti_stupen_prutok", 0d);
		newValues.put("treti_stupen_ex_prutok", 0d);
		newValues.put("sucho_prutok", 0d);
		return newValues;
    }
}
