/*
 * Reads device entries from a JSON-like array by plain text search, without a JSON parser. parse
 * takes the text between the first "[" and the next "]". parseDevices then scans each object that
 * starts with an m_dev_ id and stores its Title under a VOX-prefixed station id.
 */
package app.parse;

import android.content.ContentValues;

import model.Station;
import app.text.DiacriticsRemover;

import java.util.ArrayList;
import java.util.List;

public class DeviceListParser {
	
	private String input;
	private Station basin;
	
	public DeviceListParser(String input, Station basin) {
		super();
		this.input = input;
		this.basin = basin;
	}
	
	public ContentValues[] parse() {
		
		List<ContentValues> values = new ArrayList<ContentValues>();
		
		int askStart = input.indexOf("[");
		if (askStart == -1) {
			return values.toArray(new ContentValues[values.size()]);
		}
		askStart += 1;	
		int askEnd = input.indexOf("]", askStart);
		if (askEnd == -1) {
			return values.toArray(new ContentValues[values.size()]);
		}	
		String askRows = input.substring(askStart, askEnd);
		
		parseDevices(askRows, values);
		
		return values.toArray(new ContentValues[values.size()]);
	}
	
	private void parseDevices(String input, List<ContentValues> values) {
		int rowStart = input.indexOf("{\"Id\":\"m_dev_");
		while (rowStart != -1) {
			rowStart += 13;
			
			// An object ends at its first "}". For `{"Id":"m_dev_42","Title":"Gauge","x":1}` the
			// row is `42","Title":"Gauge","x":1`, skid is 42 and the stored id is VOX42.
			int rowEnd = input.indexOf("}", rowStart);
			if (rowEnd == -1) { break; }
			String row = input.substring(rowStart, rowEnd);
			input = input.substring(rowEnd + 1);
			
			int skidEnd = row.indexOf("\",");
			String skid = "";
			if (skidEnd != -1) {
				skid = row.substring(0, skidEnd);			
				row = row.substring(skidEnd + 2);
			}
			
			String nazev = "";
			int titleStart = row.indexOf("\"Title\":\"");
			if (titleStart != -1) {
				titleStart += 9;
				// The title must be followed by `",`. A Title that is the object's last field has
				// none before the brace, so nazev stays blank and the device is skipped.
				int titleEnd = row.indexOf("\",", titleStart);
				if (titleEnd != -1) {
					nazev = row.substring(titleStart, titleEnd).replace("&nbsp;", " ").trim();
				}
			}
			
			if (!"".equals(nazev)) {
				ContentValues cv = new ContentValues();
				cv.put("id_povodi", basin.getId());
				cv.put("id_stanice", "VOX" + skid);
				cv.put("nazev", nazev);
				cv.put("nazev_diakritika", DiacriticsRemover.remove(nazev));
				values.add(cv);
			}
			
			rowStart = input.indexOf("{\"Id\":\"m_dev_");
		}
	}
}
