/*
 * Extracts stations from an HTML menu list. parse cuts the text from the menu-lvs element to the
 * first triple closing div, and parseItems walks each li item that has an sid attribute. Only
 * items mentioning s_limn or s_other are used. The sid becomes the station id, the label and river
 * divs form the name, and fixed filters may then drop the item.
 */
package app.parse;

import android.content.ContentValues;

import model.Station;
import app.text.DiacriticsRemover;

import java.util.ArrayList;
import java.util.List;

public class MenuListParser {
	
	private String input;
	private Station basin;
	
	public MenuListParser(String input, Station basin) {
		super();
		this.input = input;
		this.basin = basin;
	}
	
	public ContentValues[] parse() {
		
		List<ContentValues> values = new ArrayList<ContentValues>();
		
		int tableStart = input.indexOf("id=\"menu-lvs\"");
		if (tableStart == -1) {
			return values.toArray(new ContentValues[values.size()]);
		}
		tableStart += 13;
		
		int tableEnd = input.indexOf("</div></div></div>", tableStart);
		if (tableEnd == -1) {
			return values.toArray(new ContentValues[values.size()]);
		}	
		String tableRows = input.substring(tableStart, tableEnd);
		
		parseItems(tableRows, values);
		
		return values.toArray(new ContentValues[values.size()]);
	}
	
	private void parseItems(String input, List<ContentValues> values) {
		int itemStart = input.indexOf("<li sid=\"");
		while (itemStart != -1) {
			itemStart += 9;	
			int rowEnd = input.indexOf("</a></li>", itemStart);
			if (rowEnd == -1) { break; }
			String row = input.substring(itemStart, rowEnd);
			input = input.substring(rowEnd + 9);
			
			// Other items are skipped here; the input is already cut past them, so the loop still
			// advances.
			if (!(row.contains("s_limn") || row.contains("s_other"))) {
				itemStart = input.indexOf("<li sid=\"");
				continue;
			}
			
			int skidEnd = row.indexOf("\" class=\"");
			String skid = "";
			if (skidEnd != -1) {
				skid = row.substring(0, skidEnd);			
				row = row.substring(skidEnd + 9);
			}
			
			int labelStart = row.indexOf("<div class=\"sLabel\">");
			String nazev = "";
			if (labelStart != -1) {
				// The label runs from 20 characters after the sLabel tag (its length) to the
				// sRiver tag. The river runs from 26 characters after that tag to the next </div>.
				// Label "L" with river "R" gives "R - L", and with an empty river just "L". A
				// missing end tag skips the item, and with no sLabel nazev stays blank and nothing
				// is stored.
				int labelEnd = row.indexOf("</div><div class=\"sRiver\">");
				if (labelEnd != -1) {
					nazev = row.substring(labelStart + 20, labelEnd).replace("&nbsp;", " ").trim();
				} else {
					itemStart = input.indexOf("<li sid=\"");
					continue;						
				}
				int riverEnd = row.indexOf("</div>", labelEnd + 26);
				if (riverEnd != -1) {
					String rv = row.substring(labelEnd + 26, riverEnd).replace("&nbsp;", " ").trim();
					if (!"".equals(rv)) {
						nazev = rv + " - " + nazev;
					}
				} else {
					itemStart = input.indexOf("<li sid=\"");
					continue;						
				}
			}
			
			// A name containing "_SR" is dropped unless the id is 50199; names with a fixed phrase
			// and eight listed ids are dropped too.
			if (nazev.toUpperCase().contains("_SR") && !skid.equals("50199")) {
				nazev = "";
			}
			if (nazev.toUpperCase().contains("SR\u00c1\u017dKOM\u011aR")) {
				nazev = "";
			}
			if (skid.equals("20305")) {
				nazev = "";
			}
			if (skid.equals("50245")) {
				nazev = "";
			}
			if (skid.equals("20406")) {
				nazev = "";
			}			
			if (skid.equals("26819")) {
				nazev = "";
			}
			if (skid.equals("26801")) {
				nazev = "";
			}
			if (skid.equals("50466")) {
				nazev = "";
			}
			if (skid.equals("63100365")) {
				nazev = "";
			}
			if (skid.equals("63100167")) {
				nazev = "";
			}
			
			if (!"".equals(nazev)) {
				ContentValues cv = new ContentValues();
				cv.put("id_povodi", basin.getId());
				cv.put("id_stanice", skid);
				cv.put("nazev", nazev);
				cv.put("nazev_diakritika", DiacriticsRemover.remove(nazev));
				values.add(cv);
			}
			
			itemStart = input.indexOf("<li sid=\"");
		}
	}
}
