/*
 * Builds water-level readings from two HTML tables that share the same opening markup. parse reads
 * depths from the first table into a LinkedHashMap keyed by timestamp through parseDepthRows.
 * applyFlowRows then fills prutok into those entries from the second table, and the map's values
 * become the result. The map both merges the two tables by time and collapses duplicate
 * timestamps. parseLevels separately reads three limits from a wider table. Order inside parse
 * matters, because flow rows can only update entries that the depth pass created.
 */
package app.parse;

import android.content.ContentValues;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

public class WaterLevelTableParser {

	private String page;
	private String stationId;
	private SimpleDateFormat dateFormat;
	
	public WaterLevelTableParser(String page, String stationId){
		this.page = page;
		this.stationId = stationId;
		// Expects zero-padded day and month, a two-digit year and 24-hour time. SimpleDateFormat
		// places a yy year in the century window around the current date.
		dateFormat = new SimpleDateFormat("dd.MM.yy HH:mm", Locale.US);
	}
	
	// Fills the flow column into rows already collected by parseDepthRows, matched by timestamp.
	private void applyFlowRows(String table, LinkedHashMap<Long,ContentValues> dataMap) throws ParseException{
		// The marker is the bare "<tr>", so row tags carrying attributes are not matched.
		String tr = "<tr>";
		String endtr = "</tr>";
		int index = table.indexOf(tr);
		String infoItem;
		long timestamp;
		// skip the header row
		if (index != -1){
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
			// The date is the first <font class=text1> cell. The flow is the first <font
			// class=text1bold> cell after it. Both must close with "</font></td>".
			index = infoItem.indexOf("<font class=text1>");
			String dateValue = "";
			if (index != -1){
				index += "<font class=text1>".length();
				endIndex = infoItem.indexOf("</font></td>", index);
				if (endIndex != -1){
					dateValue = infoItem.substring(index, endIndex).replace("&nbsp;"," ").trim();
					endIndex += "</font></td>".length();
					infoItem = infoItem.substring(endIndex);
				}
			}
			index = infoItem.indexOf("<font class=text1bold>");
			String flowValue = "";
			if (index != -1){
				index += "<font class=text1bold>".length();
				endIndex = infoItem.indexOf("</font></td>", index);
				if (endIndex != -1){
					flowValue = infoItem.substring(index, endIndex).replace("&nbsp;"," ").trim();
				}
			}
			Date date;
			if (!"".equals(dateValue) && ((date = dateFormat.parse(dateValue)) != null)){
				timestamp = date.getTime();
			}
			else{
				timestamp = 0;
			}
			// A flow row whose time has no stored depth row, including one whose depth was "-", is
			// dropped. An empty date maps to key 0, which matches only a depth row that also
			// lacked a date.
			ContentValues newValues = dataMap.get(timestamp);
			if (newValues != null){
				newValues.put("prutok", flowValue);
			}
			index = table.indexOf(tr);
		}
	}
	
	/**
	 * Uses the same row walk as applyFlowRows, but builds a record per row. prutok starts empty,
	 * so readings without a matching flow row still carry the key. A malformed non-empty date
	 * throws ParseException.
	 */
	private void parseDepthRows(String table, LinkedHashMap<Long,ContentValues> dataMap) throws ParseException{
		String tr = "<tr>";
		String endtr = "</tr>";
		int index = table.indexOf(tr);
		ContentValues newValues;
		String infoItem;
		long timestamp;
		// skip the header row
		if (index != -1){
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
			index = infoItem.indexOf("<font class=text1>");
			String dateValue = "";
			if (index != -1){
				index += "<font class=text1>".length();
				endIndex = infoItem.indexOf("</font></td>", index);
				if (endIndex != -1){
					dateValue = infoItem.substring(index, endIndex).replace("&nbsp;"," ").trim();
					endIndex += "</font></td>".length();
					infoItem = infoItem.substring(endIndex);
				}
			}
			index = infoItem.indexOf("<font class=text1bold>");
			String depthValue = "";
			if (index != -1){
				index += "<font class=text1bold>".length();
				endIndex = infoItem.indexOf("</font></td>", index);
				if (endIndex != -1){
					depthValue = infoItem.substring(index, endIndex).replace("&nbsp;"," ").trim();
				}
			}
			newValues = new ContentValues();
			newValues.put("id_stanice", stationId);
			Date date;
			if (!"".equals(dateValue) && ((date = dateFormat.parse(dateValue)) != null)){
				timestamp = date.getTime();
			}
			else{
				timestamp = 0;
			}
			newValues.put("datum", timestamp);
			newValues.put("hloubka", depthValue);
			newValues.put("prutok", "");
			// put on an existing key replaces the record but keeps the key's first position. Rows
			// at t1, t2, t1 give two records ordered t1, t2, with t1 taken from the third row.
			if (!"-".equals(depthValue)){
				dataMap.put(timestamp, newValues);
			}
			index = table.indexOf(tr);
		}
	}
	
	/**
	 * Returns an empty array if the first table or its closing tag is missing. A missing second
	 * table just leaves every prutok empty.
	 */
	public ContentValues[] parse() throws ParseException{
		List<ContentValues> levels = new ArrayList<ContentValues>();
		LinkedHashMap<Long, ContentValues> dataMap = new LinkedHashMap<Long, ContentValues>();
		String table = "<table border=1 cellpadding=2 cellspacing=0 bordercolor=gray width=145>";
		String endtable = "</table>";
		int index = page.indexOf(table);
		int endIndex;
		if (index == -1) return levels.toArray(new ContentValues[]{});
		endIndex = page.indexOf(endtable, index+table.length());
		if (endIndex == -1) return levels.toArray(new ContentValues[]{});
		index += table.length();
		String line = page.substring(index, endIndex);
    	parseDepthRows(line, dataMap);
    	// the second table with the same markup holds the flow values
    	index = page.indexOf(table, endIndex);
    	if (index != -1){
    		endIndex = page.indexOf(endtable, index+table.length());
    		if (endIndex != -1){
    			index += table.length();
    			line = page.substring(index, endIndex);
    			applyFlowRows(line, dataMap);
    		}
    	}
    	// Records come out in the order their timestamps first appeared in the depth table.
    	levels.addAll(dataMap.values());
    	return levels.toArray(new ContentValues[]{});
	}
	
	/**
	 * Takes the first width=375 table and extends the slice to the second "</table>". The first
	 * limit comes from a width=125 cell, and the next two from the following plain <td><font
	 * class=text1> cells. Each cell ends in "[cm]</font></td>", so a cell holding "120&nbsp;[cm]"
	 * gives 120. Each read cuts line past its cell. Empty or "-" gives 0, and other non-integer
	 * text makes Integer.parseInt throw. Returns empty ContentValues if the table or either
	 * closing tag is missing.
	 */
	public ContentValues parseLevels(){
		ContentValues newValues;
		String table = "<table border=1 cellpadding=3 cellspacing=0 bordercolor=gray width=375>";
		String endtable = "</table>";
		int index = page.indexOf(table);
		int endIndex;
		if (index == -1) return new ContentValues();
		endIndex = page.indexOf(endtable, index+table.length());
		if (endIndex == -1) return new ContentValues();
		// the limits are in a nested table, so the block ends at the second closing tag
		endIndex = page.indexOf(endtable, endIndex+endtable.length());
		if (endIndex == -1) return new ContentValues();
		index += table.length();
		String line = page.substring(index, endIndex);
		String td = "<td width=125><font class=text1>";
		String endtd = "[cm]</font></td>";
		int endTdIndex;
		index = line.indexOf(td);
		String tdvalue, value1, value2, value3;
		value1 = "";
		if (index != -1){
			index += td.length();
			endTdIndex = line.indexOf(endtd, index);
			if (endTdIndex != -1){
				tdvalue = line.substring(index, endTdIndex).replace("&nbsp;"," ").trim();
				endTdIndex += endtd.length();
				line = line.substring(endTdIndex);
				value1 = tdvalue;
			}
		}
		td = "<td><font class=text1>";
		index = line.indexOf(td);
		value2 = "";
		if (index != -1){
			index += td.length();
			endTdIndex = line.indexOf(endtd, index);
			if (endTdIndex != -1){
				tdvalue = line.substring(index, endTdIndex).replace("&nbsp;"," ").trim();
				endTdIndex += endtd.length();
				line = line.substring(endTdIndex);
				value2 = tdvalue;
			}
		}
		index = line.indexOf(td);
		value3 = "";
		if (index != -1){
			index += td.length();
			endTdIndex = line.indexOf(endtd, index);
			if (endTdIndex != -1){
				value3 = line.substring(index, endTdIndex).replace("&nbsp;"," ").trim();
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
		// Of the extra threshold keys, only sucho_prutok is set here. sucho and the other flow
		// keys are left out.
		newValues.put("sucho_prutok", 0.0d);
		return newValues;
    }
}
