/*
 * Extracts per-station measurements from an HTML page. parseTable cuts out the table region, and
 * parseRows walks its rows with plain string searches, turning each row into a ContentValues with
 * the keys id_stanice, datum, hloubka and prutok. Each row carries two height cells, each with its
 * own time. That time is completed with a day taken from the row or, failing that, from the red
 * title text, then parsed with the shared dd.MM.yyyy HH:mm format into epoch milliseconds. Only
 * the newer reading's date is stored.
 */
package app.hydro;

import android.content.ContentValues;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Parse html source from webpage and find the measured data of river stations
 */
public class HtmlTableParser {
	
	private String html;
	/**
	 * Built once in the constructor and reused for both dates of every row; SimpleDateFormat keeps
	 * internal state, so one parser instance should not be used from several threads at once.
	 */
	private SimpleDateFormat dateFormat;
	private Boolean enabled;
	
	HtmlTableParser(String html, Boolean enabled) {
		this.html = html;
		this.enabled = enabled;
		this.dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US);
	}
		
	/**
	 * Appends one ContentValues per data row of src to cvs, and returns without adding anything if
	 * the title or any of the three header rows is missing. src is repeatedly cut to the text
	 * after what has been consumed, so each later search starts at the beginning of the remaining
	 * text.
	 */
	private void parseRows(String src, List<ContentValues> cvs) throws ParseException {
		final String titleStartToken = "<font color=red>";
		final String titleEndToken = "</";			
		int startPos = src.indexOf(titleStartToken);
		if (startPos == -1) {
			return;
		}
		startPos += titleStartToken.length();
		int endPos = src.indexOf(titleEndToken, startPos);
		if (endPos == -1) {
			return;
		}	
		// The title is the text from the red font tag up to the next closing tag of any kind; it
		// serves as the fallback day for rows whose day cell is blank.
		String title = src.substring(startPos, endPos);
		src = src.substring(endPos + titleEndToken.length());
			
		final String headerToken = "<tr>";
		
		// 1st header row
		startPos = src.indexOf(headerToken);
		if (startPos == -1) {
			return;
		}
		startPos += headerToken.length();
		
		// 2nd header row
		startPos = src.indexOf(headerToken, startPos);
		if (startPos == -1) {
			return;
		}
		startPos += headerToken.length();
	
		// 3rd header row
		startPos = src.indexOf(headerToken, startPos);
		if (startPos == -1) {
			return;
		}
		startPos += headerToken.length();
		
		final String startRowToken = "<tr>";
		final String endRowToken = "</tr>";
		
		// The first data row is searched from just after the third header tag, so the fourth <tr>
		// is the first row parsed.
		startPos = src.indexOf(startRowToken, startPos);
		while (startPos != -1) {
			startPos = startPos + startRowToken.length();
			endPos = src.indexOf(endRowToken, startPos);
			// A row that is opened but never closed ends the loop, dropping it and everything
			// after it.
			if (endPos == -1) {
				break;
			}
			// row	
			String row = src.substring(startPos, endPos );
			src = src.substring(endPos + endRowToken.length());
			
			// extract ID
			String id = "";
			final String idStartToken = "javascript:DoMereni('";
			final String idEndToken = "')\"";			
			// When the id markers are absent, id stays empty and the stored station id is just SK;
			// row is only cut when both markers are found.
			startPos = row.indexOf(idStartToken);
			if (startPos != -1) {
				startPos += idStartToken.length();
				endPos = row.indexOf(idEndToken, startPos);
				if (endPos != -1) {
					id = row.substring(startPos, endPos);
					id = id.trim();
					row = row.substring(endPos + idEndToken.length());
				}
			}
			
			// extract height at first edge
			String height1 = "";
			final String height1StartToken = "<b>";
			final String height1EndToken = "</b>";
			startPos = row.indexOf(height1StartToken);
			if (startPos != -1) {
				startPos += height1StartToken.length();
				endPos = row.indexOf(height1EndToken, startPos);
				if (endPos != -1) {
					height1 = row.substring(startPos, endPos);
					// &nbsp; entities become spaces so trim removes them; a lone dash means no
					// value and becomes empty, which also skips the date extraction below.
					height1 = height1.replace("&nbsp;", " ");
					height1 = height1.trim();
					if ("-".equals(height1)) {
						height1 = "";
					}
					row = row.substring(endPos + height1EndToken.length());
				}
			}			
				
			// extract date at first edge	
			String date1 = "";
			// The time sits before the first <br> after the height, inside parentheses that are
			// stripped, so &nbsp;(07:00) becomes 07:00. The text up to the next <br> is the day,
			// or the title when that text is blank, and it is prefixed so the result fits
			// dd.MM.yyyy HH:mm.
			if (!"".equals(height1)) {
				final String date1EndToken = "<br>";							
				startPos = 0;
				endPos = row.indexOf(date1EndToken, startPos);
				if (endPos != -1) {
					date1 = row.substring(startPos, endPos);
					date1 = date1.replace("&nbsp;", " ");
					date1 = date1.trim();
					date1 = date1.replace("(", "");
					date1 = date1.replace(")", "");				
					row = row.substring(endPos + date1EndToken.length());
					
					final String date0EndToken = "<br>";
					final String dayEndToken = "<br>";
					startPos = 0;
					endPos = row.indexOf(dayEndToken, startPos);
					if (endPos != -1) {
						String dayText = row.substring(startPos, endPos);
						dayText = dayText.replace("&nbsp;", " ");
						dayText = dayText.trim();
						startPos = 0;
						// This search uses the same token from the same start as the day search,
						// so it finds the same <br> and only decides how far row is cut.
						endPos = row.indexOf(date0EndToken, startPos);
						if (endPos != -1) {
							String day = "";
							if (!"".equals(dayText)) {
								day = dayText;
							} else {
								day = title;
							}						
							date1 = day + " " + date1;
							// Cutting past the day leaves the second height as the next bold
							// element in row.
							row = row.substring(endPos + date0EndToken.length());
						}
					}						
				}				
			}
			
			// extract height at second edge	
			String height2 = "";
			final String height2StartToken = "<b>";
			final String height2EndToken = "</b>";
			startPos = row.indexOf(height2StartToken);
			if (startPos != -1) {
				startPos += height1StartToken.length();
				endPos = row.indexOf(height2EndToken, startPos);
				if (endPos != -1) {
					height2 = row.substring(startPos, endPos);
					height2 = height2.replace("&nbsp;", " ");
					height2 = height2.trim();
					if ("-".equals(height2)) {
						height2 = "";
					}
					row = row.substring(endPos + height2EndToken.length());
				}				
			}
			
			// extract date at second edge
			String date2 = "";			
			// Same time-and-day handling as the first edge; row is not cut afterwards because
			// nothing more is read from it.
			if (!"".equals(height2)) {
				final String date2EndToken = "<br>";
				startPos = 0;
				endPos = row.indexOf(date2EndToken, startPos);
				if (endPos != -1) {
					date2 = row.substring(startPos, endPos);
					date2 = date2.replace("&nbsp;", " ");
					date2 = date2.trim();
					date2 = date2.replace("(", "");
					date2 = date2.replace(")", "");				
					row = row.substring(endPos + date2EndToken.length());
					
					final String date3EndToken = "<br>";
					final String dayEndToken = "<br>";
					startPos = 0;
					endPos = row.indexOf(dayEndToken, startPos);
					if (endPos != -1) {
						String dayText = row.substring(startPos, endPos);
						dayText = dayText.replace("&nbsp;", " ");
						dayText = dayText.trim();
						startPos = 0;
						endPos = row.indexOf(date3EndToken, startPos);
						if (endPos != -1) {
							String day = "";
							if (!"".equals(dayText)) {
								day = dayText;
							} else {
								day = title;
							}						
							date2 = day + " " + date2;
						}
					}
				}
			}
						
			// store measured data for this station
			ContentValues cv = new ContentValues();
			long lDate1 = 0;
			// An empty date leaves 0, which loses every comparison below against a real date. A
			// non-empty date that does not fit the pattern throws ParseException out of
			// parseTable, and the rows already collected are not returned.
			if (!"".equals(date1)) {
				Date d1 = dateFormat.parse(date1);
				if (d1 != null) {
					lDate1 = d1.getTime();
				}
			}
			long lDate2 = 0;
			if (!"".equals(date2)) {
				Date d2 = dateFormat.parse(date2);
				if (d2 != null) {
					lDate2 = d2.getTime();
				}
			}			
			// the newer measurement is kept with its date; on equal dates both values are kept
			String h1 = "";
			String h2 = "";				
			long lDate = lDate1;
			// Example: if only the first edge is dated, lDate2 = 0 < lDate1, so hloubka gets
			// height1 and prutok stays empty. Two undated edges are equal at 0, keep both heights
			// and store datum 0.
			if (lDate2 < lDate1) {
				h1 = height1;
			} else if (lDate1 < lDate2) {
				lDate = lDate2;
				h2 = height2;
			} else {
				h1 = height1;				
				h2 = height2;
			}
			String stationId = "SK" + id;
			// the flag does not change the stored values
			enabled.booleanValue();
			cv.put("id_stanice", stationId);
			cv.put("datum", lDate);			
			cv.put("hloubka", h1);
			cv.put("prutok", h2);					
			cvs.add(cv);
	
			// Searched from the start of src, which now begins after this row's </tr>.
			startPos = src.indexOf(startRowToken);		
		}
		}
		
	/**
	 * Returns an empty array when the opening tag or either of the two closing tags is missing;
	 * otherwise it returns the rows found by parseRows.
	 */
	public ContentValues[] parseTable() throws ParseException {		
		List<ContentValues> cvs = new ArrayList<ContentValues>();
		final String tableStartToken = "<table ";
		final String tableEndToken = "</table>";
		int startPos = html.indexOf(tableStartToken);
		if (startPos == -1) {
			return cvs.toArray(new ContentValues[0]);
		}
		startPos += tableStartToken.length();		
		int endPos = html.indexOf(tableEndToken, startPos);
		if (endPos == -1) {
			return cvs.toArray(new ContentValues[0]);
		}
		// The region runs to the second </table> after the opening tag, so one inner closing tag
		// and the text after it stay inside the parsed region.
		endPos += tableEndToken.length();
		endPos = html.indexOf(tableEndToken, endPos);
		if (endPos == -1) {
			return cvs.toArray(new ContentValues[0]);
		}		
		
		// html-code enclosed by 'table' tags with measured values
		String table = html.substring(startPos, endPos);
		
		parseRows(table, cvs);
		return cvs.toArray(new ContentValues[0]);		
	}			
}
