/*
 * Extracts water-level readings and alert limits from an HTML page held in memory, using plain
 * substring searches rather than an HTML parser. parse finds the first table whose class attribute
 * begins with dynamictable and passes its body to parseRows. parseRows turns each data row into a
 * ContentValues holding the station id, an epoch-millisecond timestamp, the depth and an optional
 * temperature. parseLevels reads three limits from alt attributes inside the first table whose
 * class begins with center, and fills a fixed set of threshold keys. Both public methods read only
 * the page and station id given to the constructor, so they can be called in either order.
 */
package app.parse;

import android.content.ContentValues;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DynamicTableParser {

	private String page;
	private String stationId;
	/**
	 * Accepts day and month with one or two digits and 24-hour time. Locale.US keeps parsing
	 * independent of the device language, and times are read in the device's default time zone.
	 */
	private SimpleDateFormat dateFormat;
	
	public DynamicTableParser(String page, String stationId){
		this.page = page;
		this.stationId = stationId;
		dateFormat = new SimpleDateFormat("d.M.yyyy HH:mm", Locale.US);
	}
	
	/**
	 * Walks the table text row by row. Each pass cuts out the text between the next "<tr" and its
	 * "</tr>", then drops everything up to the end of that row from table, so the next search
	 * starts after it. Within a row, the first three cells are read in order as date, depth and
	 * temperature. Each read cuts the consumed cell off infoItem, so the next "<td" search lands
	 * on the following cell. A row without a closing tag ends the loop.
	 */
	private void parseRows(String table, List<ContentValues> levels) throws ParseException{
		String tr = "<tr";
		String endtr = "</tr>";
		int index = table.indexOf(tr);
		ContentValues newValues;
		String infoItem;
		// skip the header row
		if (index != -1){
			// The marker is "<tr" without ">", so it also matches row tags that carry attributes.
			table = table.substring(index+tr.length());
			index = table.indexOf(tr);
		}
		while (index != -1){
			index += tr.length();
			int endIndex = table.indexOf(endtr, index);
			if (endIndex == -1) break;
			infoItem = table.substring(index, endIndex);
			endIndex += endtr.length();
			table = table.substring(endIndex);
			index = infoItem.indexOf("<td");
			String dateValue = "";
			if (index != -1){
				index += "<td".length();
				// Cell text starts after the '>' that closes the opening tag, so cell attributes
				// are skipped: '<td class="x">12</td>' gives "12".
				index = infoItem.indexOf(">", index);
				if (index != -1){
					index += 1;
					endIndex = infoItem.indexOf("</td>", index);
					if (endIndex != -1){
						// &nbsp; becomes a space before trimming, so padded cells yield bare text.
						dateValue = infoItem.substring(index, endIndex).replace("&nbsp;"," ").trim();
						endIndex += "</td>".length();
						infoItem = infoItem.substring(endIndex);
					}
				}
			}
			index = infoItem.indexOf("<td");
			String depthValue = "";
			if (index != -1){
				index += "<td".length();
				index = infoItem.indexOf(">", index);
				if (index != -1){
					index += 1;
					endIndex = infoItem.indexOf("</td>", index);
					if (endIndex != -1){
						depthValue = infoItem.substring(index, endIndex).replace("&nbsp;"," ").trim();
						endIndex += "</td>".length();
						infoItem = infoItem.substring(endIndex);
					}
				}
			}
			index = infoItem.indexOf("<td");
			String tempValue = "";
			if (index != -1){
				index += "<td".length();
				index = infoItem.indexOf(">", index);
				if (index != -1){
					index += 1;
					endIndex = infoItem.indexOf("</td>", index);
					if (endIndex != -1){
						tempValue = infoItem.substring(index, endIndex).replace("&nbsp;"," ").trim();
					}
				}
			}
			newValues = new ContentValues();
			newValues.put("id_stanice", stationId);
			long timestamp;
			Date date;
			// An empty date cell stores 0 as datum without parsing. A non-empty cell that does not
			// fit the format makes SimpleDateFormat throw ParseException, which leaves parse and
			// drops the whole table.
			if (!"".equals(dateValue) && ((date = dateFormat.parse(dateValue)) != null)){
				timestamp = date.getTime();
			}
			else{
				timestamp = 0;
			}
			newValues.put("datum", timestamp);
			newValues.put("hloubka", depthValue);
			// prutok is set to an empty string for every row, because this parser reads no value
			// for it.
			newValues.put("prutok", "");
			// teplota is put only when the third cell had text, so rows without it lack the key
			// instead of holding an empty string.
			if (!"".equals(tempValue)){
				newValues.put("teplota", tempValue);
			}
			// Rows are kept in page order, repeated timestamps too; a "-" depth is left out.
			if (!"-".equals(depthValue))
				levels.add(newValues);
			index = table.indexOf(tr);
		}
	}
	
	/**
	 * Returns an empty array when the dynamictable marker, or a "</table>" after it, is missing.
	 * The body passed on starts right after the marker text, so the rest of the opening tag comes
	 * before the first row.
	 */
	public ContentValues[] parse() throws ParseException{
		List<ContentValues> levels = new ArrayList<ContentValues>();
		String table = "<table class=\"dynamictable";
		String endtable = "</table>";
		int index = page.indexOf(table);
		int endIndex;
		if (index == -1) return levels.toArray(new ContentValues[]{});
		endIndex = page.indexOf(endtable, index+table.length());
		if (endIndex == -1) return levels.toArray(new ContentValues[]{});
		index += table.length();
		String line = page.substring(index, endIndex);
    	parseRows(line, levels);
    	return levels.toArray(new ContentValues[]{});
	}
	
	/**
	 * Each limit is the text between its alt prefix and the next 'cm">'. An alt ending in ': 250
	 * cm">' gives "250" after trimming. Each found value cuts line past it, so the next prefix is
	 * searched only further on. Limit 2 is therefore found only if it follows limit 1. A missing
	 * prefix, or an empty or "-" value, gives 0. Other non-integer text makes Integer.parseInt
	 * throw NumberFormatException, which is not caught here.
	 */
	public ContentValues parseLevels(){
		ContentValues newValues;
		String table = "<table class=\"center";
		String endtable = "</table>";
		int index = page.indexOf(table);
		int endIndex;
		if (index == -1) return new ContentValues();
		endIndex = page.indexOf(endtable, index+table.length());
		if (endIndex == -1) return new ContentValues();
		index += table.length();
		String line = page.substring(index, endIndex);
		String td = "alt=\"Hranica pre 1. stupeň PA:";
		int index1 = line.indexOf(td);
		String value1, value2, value3;
		value1 = "";
		if (index1 != -1){
			index = index1+td.length();
			String endtd = "cm\">";
			index1 = line.indexOf(endtd, index);
			if (index1 != -1){
				value1 = line.substring(index, index1).replace("&nbsp;"," ").trim();
				index1 += endtd.length();
				line = line.substring(index1);
			}
		}
		td = "alt=\"Hranica pre 2. stupeň PA:";
		index1 = line.indexOf(td);
		value2 = "";
		if (index1 != -1){
			index = index1+td.length();
			String endtd = "cm\">";
			index1 = line.indexOf(endtd, index);
			if (index1 != -1){
				value2 = line.substring(index, index1).replace("&nbsp;"," ").trim();
				index1 += endtd.length();
				line = line.substring(index1);
			}
		}
		td = "alt=\"Hranica pre 3. stupeň PA:";
		index1 = line.indexOf(td);
		value3 = "";
		if (index1 != -1){
			index = index1+td.length();
			String endtd = "cm\">";
			index1 = line.indexOf(endtd, index);
			if (index1 != -1){
				value3 = line.substring(index, index1).replace("&nbsp;"," ").trim();
			}
		}
		int level1 = !"".equals(value1)&&!"-".equals(value1)?Integer.parseInt(value1):0;
		int level2 = !"".equals(value2)&&!"-".equals(value2)?Integer.parseInt(value2):0;
		int level3 = !"".equals(value3)&&!"-".equals(value3)?Integer.parseInt(value3):0;
		int level3ex = 0;
		
		newValues = new ContentValues();
		newValues.put("prvni_stupen", level1);
		newValues.put("druhy_stupen", level2);
		newValues.put("treti_stupen", level3);
		newValues.put("treti_stupen_ex", level3ex);
		// The remaining keys are zeroed, giving the same key set that
		// JsonAnnotationParser.parseAnnotations returns.
		newValues.put("sucho", 0.0d);
		newValues.put("prvni_stupen_prutok", 0d);
		newValues.put("druhy_stupen_prutok", 0d);
		newValues.put("treti_stupen_prutok", 0d);
		newValues.put("treti_stupen_ex_prutok", 0d);
		newValues.put("sucho_prutok", 0d);
		return newValues;
    }
}
