/*
 * Extracts stations from an HTML table with class dynamictable. parse cuts from that tag to the
 * next closing table tag. parseTableRows takes each row from a station_id link to its </tr> and
 * reads the id, the link text and the next cell. It stores every row, with the id prefixed by SK.
 */
package app.parse;

import android.content.ContentValues;

import model.Station;
import app.text.DiacriticsRemover;

import java.util.ArrayList;
import java.util.List;

public class TableRowParser {
	
	private String input;
	private Station basin;
	
	public TableRowParser(String input, Station basin) {
		super();
		this.input = input;
		this.basin = basin;
	}
	
	public ContentValues[] parse() {
		
		List<ContentValues> values = new ArrayList<ContentValues>();
		
		int tableStart = input.indexOf("<table class=\"dynamictable");
		if (tableStart == -1) {
			return values.toArray(new ContentValues[values.size()]);
		}
		tableStart += 26;
		
		int tableEnd = input.indexOf("</table>", tableStart);
		if (tableEnd == -1) {
			return values.toArray(new ContentValues[values.size()]);
		}	
		String tableRows = input.substring(tableStart, tableEnd);
		
		parseTableRows(tableRows, values);
		
		return values.toArray(new ContentValues[values.size()]);
	}
	
	private void parseTableRows(String input, List<ContentValues> values) {
		int rowStart = input.indexOf(";station_id=");
		while (rowStart != -1) {
			rowStart += 12;
			int rowEnd = input.indexOf("</tr>", rowStart);
			if (rowEnd == -1) { break; }
			String row = input.substring(rowStart, rowEnd);
			input = input.substring(rowEnd + 5);
			int skidEnd = row.indexOf("\">");
			String skid = "";
			if (skidEnd != -1) {
				skid = row.substring(0, skidEnd);			
				row = row.substring(skidEnd + 2);
			}
			
			int nazevEnd = row.indexOf("</a></td><td");
			String nazev = "";
			if (nazevEnd != -1) {
				nazev = row.substring(0, nazevEnd).replace("&nbsp;", " ").trim();
				row = row.substring(nazevEnd + 12);
			}
			
			if (nazev.indexOf("(") != -1) {
				// Removes the three numbered SPA tags; the indexOf check only skips the
				// replacements when no parenthesis appears.
				nazev = nazev.replace("(1.SPA)", "").replace("(2.SPA)", "").replace("(3.SPA)", "");
			}
			
			String cast = "";
			// The next cell's text runs from the first ">" in the rest of the row to the first
			// </td>.
			int castStart = row.indexOf(">");
			if (castStart != -1) {
				castStart += 1;
				int castEnd = row.indexOf("</td>");
				if (castEnd != -1) {
					cast = row.substring(castStart, castEnd).replace("&nbsp;", " ").trim();
				}
			}
			
			ContentValues cv = new ContentValues();
			cv.put("id_povodi", basin.getId());
			cv.put("id_stanice", "SK" + skid);
			String vysledek = cast;
			// Cell "A" and name "B" give "A - B", and if either is blank only the other remains. A
			// row with both blank is still stored with an empty name.
			if (!"".equals(cast) && !"".equals(nazev)) {
				vysledek = cast + " - ";
			}
			vysledek += nazev;
			cv.put("nazev", vysledek);
			cv.put("nazev_diakritika", DiacriticsRemover.remove(vysledek));
			values.add(cv);
			
			rowStart = input.indexOf(";station_id=");
		}
	}
}
