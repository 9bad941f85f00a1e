/*
 * Reads a plain-text station list with one station per line and pipe-separated fields: id, name
 * and a number stored as parser.
 */
package app.parse;

import android.content.ContentValues;

import model.Station;
import app.text.DiacriticsRemover;

import java.util.ArrayList;
import java.util.List;

public class PipeListParser {
	
	private String input;
	private Station basin;
	
	public PipeListParser(String input, Station basin) {
		super();
		this.input = input;
		this.basin = basin;
	}
	
	public ContentValues[] parse() {
		
		List<ContentValues> values = new ArrayList<ContentValues>();
		
		String[] split = input.split("\n");
		for (String stanice : split) {
			parseLine(stanice, values);
		}	
		
		return values.toArray(new ContentValues[values.size()]);
	}
	
	private void parseLine(String line, List<ContentValues> values) {
		String[] parts = line.split("\\|");
		// Only lines with exactly four fields are used, and the fourth is ignored. split drops
		// trailing empty fields, so "a|b|1|" gives three and is skipped. A non-numeric third field
		// throws NumberFormatException out of parse.
		if (parts.length == 4) {
			String skid = parts[0].trim();
			String nazev = parts[1].trim();
			Integer parser = Integer.valueOf(parts[2].trim());
			
			ContentValues cv = new ContentValues();
			cv.put("id_povodi", basin.getId());
			cv.put("id_stanice", skid);
			cv.put("nazev", nazev);
			cv.put("nazev_diakritika", DiacriticsRemover.remove(nazev));
			cv.put("parser", parser);
			values.add(cv);
		}
	}
	
}
