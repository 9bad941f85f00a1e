/*
 * Extracts station readings from an HTML page. parseTable cuts out the first table whose class
 * starts with dynamictable. parseRows then finds each row by its station_id link, reading the id,
 * a date from the third cell and a height from the fourth, counting the cell that holds the link
 * as the first. Each dated row becomes a ContentValues with SK prepended to the id and an empty
 * prutok; rows without a date are skipped.
 */
package app.hydro;

import android.content.ContentValues;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class StationRowParser {

	private String html;
	private SimpleDateFormat dateFormat;
	private Boolean enabled;
	
	StationRowParser(String html, Boolean enabled) {
		this.html = html;
		this.enabled = enabled;
		this.dateFormat = new SimpleDateFormat("d.M.yyyy HH:mm", Locale.US);
	}	
			
	/**
	 * Rows are located by the station_id marker rather than by <tr>, so each row's text begins
	 * right after the marker inside the link; src is cut past each row's </tr> before the next
	 * search.
	 */
	private void parseRows(String src, List<ContentValues> cvs) throws ParseException {
		final String rowStartToken = ";station_id=";
		final String rowEndToken = "</tr>";
		int startPos = src.indexOf(rowStartToken);
		while (startPos != -1) {			
			startPos += rowStartToken.length();
			int endPos = src.indexOf(rowEndToken, startPos);
			if (endPos == -1) {
				break;
			}
			// row	
			String row = src.substring(startPos, endPos);
			src = src.substring(endPos + rowEndToken.length());
					
			// extract ID
			String id = "";
			// The id runs up to the quote and bracket that close the link's attribute; row keeps
			// that pair, so later searches start inside the link.
			final String idEndToken = "\">";
			endPos = row.indexOf(idEndToken);
			if (endPos !=-1) {
				id = row.substring(0, endPos);
				row = row.substring(endPos);
			}
			
			// extract date
			String date = "";
			// Two </td><td boundaries are skipped to reach the date cell's opening tag. Its
			// content starts after the next > and ends at the following boundary. If either
			// boundary is missing, startPos stays -1 and date stays empty.
			final String dateStartToken = "</td><td";
			startPos = row.indexOf(dateStartToken);
			if (startPos != -1) {
				startPos += dateStartToken.length();
				row = row.substring(startPos);
				startPos = row.indexOf(dateStartToken);
			}			
			if (startPos != -1) {
				startPos += dateStartToken.length();
				row = row.substring(startPos);
				final String dateStartTokenEx = ">";
				startPos = row.indexOf(dateStartTokenEx);
				if (startPos != -1) {
					final String dateEndToken = "</td><td";
					endPos = row.indexOf(dateEndToken);
					if (endPos != -1) {
						date = row.substring(startPos + dateStartTokenEx.length(), endPos);
						date = date.replace("&nbsp;", " ");
						date = date.trim();
						row = row.substring(endPos + dateEndToken.length());
					}
				}				
			}
				
			// extract height	
			String height = "";
			// row now begins inside the next cell's opening tag, so the first > ends that tag and
			// the height runs to the following boundary.
			final String heightStartToken = ">";
			startPos = row.indexOf(heightStartToken);
			if (startPos != -1) {
				final String heightEndToken = "</td><td";
				endPos = row.indexOf(heightEndToken);
				if (endPos != -1) {
					height = row.substring(startPos + heightStartToken.length(), endPos);
					height = height.replace("&nbsp;", " ");
					height = height.trim();
				}				
			}
			
			// store data for this station
			if (!"".equals(date)) {
				ContentValues cv = new ContentValues();
				long lDate = 0;
				Date d = dateFormat.parse(date);
				if (d != null) {
					lDate = d.getTime();
				}
				String stationId = "SK" + id;
				// the flag does not change the stored values
				enabled.booleanValue();
				cv.put("id_stanice", stationId);
				cv.put("datum", lDate);			
				cv.put("hloubka", height);
				cv.put("prutok", "");									
				cvs.add(cv);	
			}			
			startPos = src.indexOf(rowStartToken);		
		}
		}
		
	/**
	 * Returns an empty array when the table start or its closing tag is missing; only the first
	 * matching table is read, up to its first </table>.
	 */
	public ContentValues[] parseTable() throws ParseException { 		
		List<ContentValues> cvs = new ArrayList<ContentValues>();
		final String tableStartToken = "<table class=\"dynamictable";
		final String tableEndToken = "</table>";
		int startPos = html.indexOf(tableStartToken);
		if (startPos == -1) {
			return cvs.toArray(new ContentValues[0]);
		}
		// skips only part of the start token
		startPos += 21;		
		int endPos = html.indexOf(tableEndToken, startPos);
		if (endPos == -1) {
			return cvs.toArray(new ContentValues[0]);
		}
		
		// html-code enclosed by 'table' tags with measured values
		String table = html.substring(startPos, endPos);
		parseRows(table, cvs);		
		return cvs.toArray(new ContentValues[0]);		
	}		
		
}
