/*
 * Pulls station rows for one basin out of a chart-table HTML page. parse cuts the text between a
 * hidden thead and the next closing table tag. parseRows walks each station link in it, builds a
 * name from two cells and drops filtered entries. It adds one ContentValues per kept station, and
 * a missing marker gives an empty array.
 */
package app.parse;

import android.content.ContentValues;

import model.Station;
import app.text.DiacriticsRemover;

import java.util.ArrayList;
import java.util.List;

public class ChartTableParser {
	
	private String input;
	private Station basin;
	
	public ChartTableParser(String input, Station basin) {
		super();
		this.input = input;
		this.basin = basin;
	}
	
	public ContentValues[] parse() {
		
		List<ContentValues> values = new ArrayList<ContentValues>();
		
		int tableStart = input.indexOf("<thead style=\"display:none;\">");
		if (tableStart == -1) {
			return values.toArray(new ContentValues[values.size()]);
		}
		// 29 is the length of the thead marker, so the slice starts just after it.
		tableStart += 29;
		
		int tableEnd = input.indexOf("</table>", tableStart);
		if (tableEnd == -1) {
			return values.toArray(new ContentValues[values.size()]);
		}	
		String tableRows = input.substring(tableStart, tableEnd);
		
		parseRows(tableRows, values);
		
		return values.toArray(new ContentValues[values.size()]);
	}
	
	private void parseRows(String input, List<ContentValues> values) {
		int rowStart = input.indexOf("href=\"SiteChartTable.aspx?site=");
		while (rowStart != -1) {
			// 31 skips the link prefix. The local input is then cut past the row's 13-character
			// end marker, so each search begins after the row just read.
			rowStart += 31;
			
			int rowEnd = input.indexOf("</td><td><img", rowStart);
			if (rowEnd == -1) { break; }
			String row = input.substring(rowStart, rowEnd);
			input = input.substring(rowEnd + 13);
			
			int skidEnd = row.indexOf("\">");
			String skid = "";
			if (skidEnd != -1) {
				skid = row.substring(0, skidEnd);			
				row = row.substring(skidEnd + 2);
			}
			
			// Text before this marker is the river and text after it is the station. For
			// `K1">River</a></td><td align="left">Town`, skid is K1 and nazev becomes "Town -
			// River". A blank station part leaves nazev blank, and that row is not stored.
			int riverEnd = row.indexOf("</a></td><td align=\"left\">");
			String nazev = "";
			if (riverEnd != -1) {
				String rv = row.substring(0, riverEnd).replace("&nbsp;", " ").replace("hladinom\u011br", "").trim();
				String st = row.substring(riverEnd + 26).replace("&nbsp;", " ").replace("hladinom\u011br", "").trim();
				if (!"".equals(st)) {
					nazev = st + " - " + rv;
				}
			}	
			
			// Blanking nazev drops the row. Names holding either of two fixed phrases are excluded
			// this way, as are six fixed ids.
			if (nazev.contains("sr\u00e1\u017ekom\u011br")) { nazev = ""; }
			if (nazev.toUpperCase().contains("POVOD\u00cd TOKU")) { nazev = ""; }
			
			if ("MO-03".equals(skid)) { nazev = ""; }

			if ("La-1-S".equals(skid)) { nazev = ""; }
			if ("La-1-L".equals(skid)) { nazev = ""; }
			
			if ("S1 \u0158\u00ed\u010dany".equals(skid)) { nazev = ""; }
			if ("S2 \u0158\u00ed\u010dany".equals(skid)) { nazev = ""; }
			if ("S3 \u0158\u00ed\u010dany".equals(skid)) { nazev = ""; }
			
			if (!"".equals(nazev)) {
				ContentValues cv = new ContentValues();
				cv.put("id_povodi", basin.getId());
				cv.put("id_stanice", skid);
				cv.put("nazev", nazev);
				cv.put("nazev_diakritika", DiacriticsRemover.remove(nazev));
				values.add(cv);
			}
			
			rowStart = input.indexOf("href=\"SiteChartTable.aspx?site=");
		}
	}
	
}
