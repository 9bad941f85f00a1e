/*
 * Extracts stations from the options of a fixed StaniceSelect dropdown in an HTML page. parse cuts
 * the text between that select tag and its closing tag. parseOptions turns each option after the
 * first into a row, using the option value prefixed with SK as the id and the option text as the
 * name.
 */
package app.parse;

import android.content.ContentValues;

import model.Station;
import app.text.DiacriticsRemover;

import java.util.ArrayList;
import java.util.List;

public class SelectOptionParser {
	
	private String input;
	private Station basin;
	
	public SelectOptionParser(String input, Station basin) {
		super();
		this.input = input;
		this.basin = basin;
	}
	
	public ContentValues[] parse() {
		
		List<ContentValues> values = new ArrayList<ContentValues>();
		
		int tableStart = input.indexOf("<select name=\"StaniceSelect\" class=text1 onchange=\"javascript:Zmena(this.form.StaniceSelect);this.form.StaniceSelect.value='nic'\">");
		if (tableStart == -1) {
			return values.toArray(new ContentValues[values.size()]);
		}
		// 130 is the length of the select tag searched for above, so the slice starts right after
		// it.
		tableStart += 130;	
		int tableEnd = input.indexOf("</select>", tableStart);
		if (tableEnd == -1) {
			return values.toArray(new ContentValues[values.size()]);
		}	
		String tableRows = input.substring(tableStart, tableEnd);
		
		parseOptions(tableRows, values);
		
		return values.toArray(new ContentValues[values.size()]);
	}
	
	private void parseOptions(String input, List<ContentValues> values) {
		int rowStart = input.indexOf("<option value=\"");
		// the first option is skipped
		if (rowStart != -1) {
			// Cutting past the first option's opening text makes the next search land on the
			// second option.
			input = input.substring(rowStart + 15);
			rowStart = input.indexOf("<option value=\"");
		}
		while (rowStart != -1) {
			rowStart += 15;
			
			int rowEnd = input.indexOf("</option>", rowStart);
			if (rowEnd == -1) { break; }
			String row = input.substring(rowStart, rowEnd);
			input = input.substring(rowEnd + 9);
			
			int skidEnd = row.indexOf("\">");
			String skid = "";
			if (skidEnd != -1) {
				skid = row.substring(0, skidEnd);			
				row = row.substring(skidEnd + 2);
			}
			
			// No blank-name check is made, so every option after the first is stored, even one
			// with empty text.
			String nazev = row.replace("&nbsp;", " ").trim();
			
			ContentValues cv = new ContentValues();
			cv.put("id_povodi", basin.getId());
			cv.put("id_stanice", "SK" + skid);
			cv.put("nazev", nazev);
			cv.put("nazev_diakritika", DiacriticsRemover.remove(nazev));
			values.add(cv);
			
			rowStart = input.indexOf("<option value=\"");
		}
	}
	
}
