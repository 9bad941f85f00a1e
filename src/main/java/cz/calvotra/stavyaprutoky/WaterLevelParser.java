/*
 * Pulls water-gauge readings and flood-limit values out of an HTML page by plain substring
 * searches rather than an HTML parser. The constructor stores the page text, a station id and a
 * date format. getRecords cuts out the block opened by the "dtct1" div and hands it to parseRows,
 * which turns each table row into one ContentValues. getLimits cuts out the limits table and reads
 * five labelled rows into one ContentValues of numbers. Both methods only read the html field, so
 * they can be called in any order and more than once.
 */
package cz.calvotra.stavyaprutoky;

import android.content.ContentValues;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class WaterLevelParser
{
	/**
	 * Whole page text as given to the constructor; each method works on substrings of it and never
	 * reassigns it.
	 */
	private String html;
	private String stationId;
	private SimpleDateFormat sdf;

	private void parseRows(String html, List<Object> cvs) throws ParseException
	{
		// The first row opened by "<tr >" is skipped entirely, so only the rows after it become
		// records.
		int tr_start = html.indexOf("<tr >");

		// Has first tr tag
		if(tr_start != -1)
		{
			// 5 is the length of "<tr >".
			tr_start += 5;
			html = html.substring(tr_start);
			tr_start = html.indexOf("<tr >");
		}

		while(tr_start != -1)
		{
			tr_start += 5;
			int tr_end = html.indexOf("</tr>", tr_start);

			// A row without a closing "</tr>" ends the loop, and rows already parsed stay in cvs.
			if(tr_end == -1)
				break;

			String row = html.substring(tr_start, tr_end);
			tr_end += 5;
			// Dropping everything up to and including "</tr>" makes the indexOf at the loop's end
			// find the next row.
			html = html.substring(tr_end);

			// Parse date
			String datum = "";
			// Cells are searched in the order date, level, flow, temperature. Each one found cuts
			// the row past its "</td>", so later searches start after it. A missing cell leaves
			// its value empty and the row uncut.
			int datum_start = row.indexOf("data-label=\"datum a čas\" >");

			if(datum_start != -1)
			{
				// 26 is the length of the date marker, counting the space and ">" after the quoted
				// label.
				datum_start += 26;
				int datum_end = row.indexOf("</td>", datum_start);

				if(datum_end != -1)
				{
					datum = row.substring(datum_start, datum_end);
					// Turns a "dd. MM. yyyy&nbsp;HH:mm" cell into "dd.MM.yyyy HH:mm" so it matches
					// the pattern set in the constructor.
					datum = datum.replace(". ", ".").replace("&nbsp;", " ").trim();

					// Trim the row
					datum_end += 5;
					row = row.substring(datum_end);
				}
			}

			// Parse hloubka
			String hloubka = "";
			int hloubka_start = row.indexOf("data-label=\"stav [cm]\" >");

			if(hloubka_start != -1)
			{
				// 24 is the length of the level marker.
				hloubka_start += 24;
				int hloubka_end = row.indexOf("</td>", hloubka_start);

				if(hloubka_end != -1)
				{
					hloubka = row.substring(hloubka_start, hloubka_end);
					hloubka = hloubka.replace("&nbsp;", " ").trim();

					// Trim the row
					hloubka_end += 5;
					row = row.substring(hloubka_end);
				}
			}

			// Parse prutok
			String prutok = "";
			int prutok_start = row.indexOf("data-label=\"průtok [m3.s-1]\" >");

			if(prutok_start != -1)
			{
				// 30 is the length of the flow marker.
				prutok_start += 30;
				int prutok_end = row.indexOf("</td>", prutok_start);

				if(prutok_end != -1)
				{
					prutok = row.substring(prutok_start, prutok_end);
					prutok = prutok.replace("&nbsp;", " ").trim();

					// Trim the row
					prutok_end += 5;
					row = row.substring(prutok_end);
				}
			}

			// Parse teplota
			String teplota = "";
			int teplota_start = row.indexOf("data-label=\"teplota [°C]\" >");

			if(teplota_start != -1)
			{
				// 27 is the length of the temperature marker.
				teplota_start += 27;
				int teplota_end = row.indexOf("</td>", teplota_start);

				if(teplota_end != -1)
				{
					teplota = row.substring(teplota_start, teplota_end);
					teplota = teplota.replace("&nbsp;", " ").trim();
				}
			}

			ContentValues cv = new ContentValues();
			// Every record carries the station id passed to the constructor.
			cv.put("id_stanice", stationId);

			Date d;
			long datum_l = 0;

			// An empty date is stored as 0. Text that does not fit the pattern makes sdf.parse
			// throw ParseException, which leaves getRecords and discards the rows gathered so far.
			if("".equals(datum) || (d = sdf.parse(datum)) == null)
				datum_l = 0;
			else
				datum_l = d.getTime();

			cv.put("datum", datum_l);
			cv.put("hloubka", hloubka);
			cv.put("prutok", prutok);
			
			// Level and flow are stored even when empty, but the temperature key is left out of
			// the record when its cell was missing or blank.
			if(!"".equals(teplota))
				cv.put("teplota", teplota);

			cvs.add(cv);

			tr_start = html.indexOf("<tr >");
		}
	}

	/**
	 * Returns an empty array when the "dtct1" div or a later "</div>" is absent. The parsed block
	 * ends at the first "</div>" after the opening tag.
	 */
	ContentValues[] getRecords() throws ParseException
	{
		// Parse table
		List<Object> cvs = new ArrayList<Object>();

		int div_start = html.indexOf("<div id=\"dtct1\""),
			div_end;

		if(div_start == -1) // Table not found
			return cvs.toArray(new ContentValues[0]);

		// The opening text "<div id=\"dtct1\"" is 15 characters long, so 16 also skips the
		// character that follows it.
		div_start += 16;
		div_end = html.indexOf("</div>", div_start);

		if(div_end == -1) // Table not found
			return cvs.toArray(new ContentValues[0]);

		parseRows(html.substring(div_start, div_end), cvs);

		return cvs.toArray(new ContentValues[0]);
	}

	ContentValues getLimits()
	{
		// The text between this 46-character heading and the next "</table>" holds the limit rows.
		// Without either one, an empty ContentValues is returned.
		int h4_start = html.indexOf("<h4 >Limity pro stupně povodňové aktivity</h4>"),
			h4_end;

		if(h4_start == -1)
			return new ContentValues();

		h4_start += 46;
		h4_end = html.indexOf("</table>", h4_start);

		if(h4_end == -1)
			return new ContentValues();

		String limits = html.substring(h4_start, h4_end);
		int tr_start;

		String prvni_stupen = "",
			   druhy_stupen = "",
			   treti_stupen = "",
			   treti_stupen_ex = "",
			   sucho = "",
			   prvni_stupen_prutok = "",
			   druhy_stupen_prutok = "",
			   treti_stupen_prutok = "",
			   treti_stupen_ex_prutok = "",
			   sucho_prutok = "";

		// Parse first tr
		tr_start = limits.indexOf("1. SPA (bdělost)");

		// The row runs from the label to the next "</tr>". h4_end is reused here as that row's
		// end.
		if(tr_start != -1)
		{
			tr_start += 16;
			h4_end = limits.indexOf("</tr>", tr_start);

			if(h4_end != -1)
			{
				String tr = limits.substring(tr_start, h4_end);
				h4_end += 5;
				// Cutting limits past this row makes the next label search start after it, so the
				// rows are expected in this order.
				limits = limits.substring(h4_end);

				int vodni_stav_start = tr.indexOf("data-label=\"vodní stav\" ><strong>");

				// A row yields either a level in cm or, only when the level cell is absent, a
				// flow. It never yields both.
				if(vodni_stav_start != -1)
				{
					// 33 is the length of the level marker including "<strong>". The value ends at
					// "</strong> cm</td>".
					vodni_stav_start += 33;
					int vodni_stav_end = tr.indexOf("</strong> cm</td>", vodni_stav_start);

					if(vodni_stav_end != -1)
						prvni_stupen = tr.substring(vodni_stav_start, vodni_stav_end).replace("&nbsp;", " ").trim();
				}
				else
				{
					int prutok_start = tr.indexOf("data-label=\"průtok\" ><strong>");

					if(prutok_start != -1)
					{
						// 29 is the length of the flow marker including "<strong>".
						prutok_start += 29;
						int prutok_end = tr.indexOf("</strong> m3", prutok_start);

						if(prutok_end != -1)
							prvni_stupen_prutok = tr.substring(prutok_start, prutok_end).replace("&nbsp;", " ").trim();
					}
				}
			}
		}

		// Parse second tr
		tr_start = limits.indexOf("2. SPA (pohotovost)");

		if(tr_start != -1)
		{
			tr_start += 20;
			h4_end = limits.indexOf("</tr>", tr_start);

			if(h4_end != -1)
			{
				String tr = limits.substring(tr_start, h4_end);
				h4_end += 5;
				limits = limits.substring(h4_end);

				int vodni_stav_start = tr.indexOf("data-label=\"vodní stav\" ><strong>");

				if(vodni_stav_start != -1)
				{
					vodni_stav_start += 33;
					int vodni_stav_end = tr.indexOf("</strong> cm</td>", vodni_stav_start);

					if(vodni_stav_end != -1)
						druhy_stupen = tr.substring(vodni_stav_start, vodni_stav_end).replace("&nbsp;", " ").trim();
				}
				else
				{
					int prutok_start = tr.indexOf("data-label=\"průtok\" ><strong>");

					if(prutok_start != -1)
					{
						prutok_start += 29;
						int prutok_end = tr.indexOf("</strong> m3", prutok_start);

						if(prutok_end != -1)
							druhy_stupen_prutok = tr.substring(prutok_start, prutok_end).replace("&nbsp;", " ").trim();
					}
				}
			}
		}

		// Parse third tr
		tr_start = limits.indexOf("3. SPA (ohrožení)");

		if(tr_start != -1)
		{
			tr_start += 18;
			h4_end = limits.indexOf("</tr>", tr_start);

			if(h4_end != -1)
			{
				String tr = limits.substring(tr_start, h4_end);
				h4_end += 5;
				limits = limits.substring(h4_end);

				int vodni_stav_start = tr.indexOf("data-label=\"vodní stav\" ><strong>");

				if(vodni_stav_start != -1)
				{
					vodni_stav_start += 33;
					int vodni_stav_end = tr.indexOf("</strong> cm</td>", vodni_stav_start);

					if(vodni_stav_end != -1)
						treti_stupen = tr.substring(vodni_stav_start, vodni_stav_end).replace("&nbsp;", " ").trim();
				}
				else
				{
					int prutok_start = tr.indexOf("data-label=\"průtok\" ><strong>");

					if(prutok_start != -1)
					{
						prutok_start += 29;
						int prutok_end = tr.indexOf("</strong> m3", prutok_start);

						if(prutok_end != -1)
							treti_stupen_prutok = tr.substring(prutok_start, prutok_end).replace("&nbsp;", " ").trim();
					}
				}
			}
		}

		// Parse fourth tr
		tr_start = limits.indexOf("3. SPA (extrémní povodeň)");

		// The search starts after the third row when that row was found, so it finds only this
		// label, which shares its "3. SPA" prefix.
		if(tr_start != -1)
		{
			tr_start += 26;
			h4_end = limits.indexOf("</tr>", tr_start);

			if(h4_end != -1)
			{
				String tr = limits.substring(tr_start, h4_end);
				h4_end += 5;
				limits = limits.substring(h4_end);

				int vodni_stav_start = tr.indexOf("data-label=\"vodní stav\" ><strong>");

				if(vodni_stav_start != -1)
				{
					vodni_stav_start += 33;
					int vodni_stav_end = tr.indexOf("</strong> cm</td>", vodni_stav_start);

					if(vodni_stav_end != -1)
						treti_stupen_ex = tr.substring(vodni_stav_start, vodni_stav_end).replace("&nbsp;", " ").trim();
				}
				else
				{
					int prutok_start = tr.indexOf("data-label=\"průtok\" ><strong>");

					if(prutok_start != -1)
					{
						prutok_start += 29;
						int prutok_end = tr.indexOf("</strong> m3", prutok_start);

						if(prutok_end != -1)
							treti_stupen_ex_prutok = tr.substring(prutok_start, prutok_end).replace("&nbsp;", " ").trim();
					}
				}
			}
		}

		// Parse fifth tr
		tr_start = limits.indexOf("Sucho");

		// limits is not cut after this row because no row follows.
		if(tr_start != -1)
		{
			tr_start += 5;
			h4_end = limits.indexOf("</tr>", tr_start);

			if(h4_end != -1)
			{
				String tr = limits.substring(tr_start, h4_end);

				int vodni_stav_start = tr.indexOf("data-label=\"vodní stav\" ><strong>");

				if(vodni_stav_start != -1)
				{
					vodni_stav_start += 33;
					int vodni_stav_end = tr.indexOf("</strong> cm</td>", vodni_stav_start);

					if(vodni_stav_end != -1)
						sucho = tr.substring(vodni_stav_start, vodni_stav_end).replace("&nbsp;", " ").trim();
				}
				else
				{
					int prutok_start = tr.indexOf("data-label=\"průtok\" ><strong>");

					if(prutok_start != -1)
					{
						prutok_start += 29;
						int prutok_end = tr.indexOf("</strong> m3", prutok_start);

						if(prutok_end != -1)
							sucho_prutok = tr.substring(prutok_start, prutok_end).replace("&nbsp;", " ").trim();
					}
				}
			}
		}

		int prvni_stupen_i = 0,
			druhy_stupen_i = 0,
			treti_stupen_i = 0,
			treti_stupen_ex_i = 0;
		double sucho_d = 0,
			   prvni_stupen_prutok_d = 0,
			   druhy_stupen_prutok_d = 0,
			   treti_stupen_prutok_d = 0,
			   treti_stupen_ex_prutok_d = 0,
			   sucho_prutok_d = 0;

		// An empty value or "-" becomes 0. Anything else goes to Integer.parseInt, whose
		// NumberFormatException leaves getLimits unhandled. For example, "1&nbsp;200" becomes "1
		// 200" after the earlier replace and trim, and that throws.
		prvni_stupen_i = "".equals(prvni_stupen) || "-".equals(prvni_stupen) ? 0 : Integer.parseInt(prvni_stupen);
		druhy_stupen_i = "".equals(druhy_stupen) || "-".equals(druhy_stupen) ? 0 : Integer.parseInt(druhy_stupen);
		treti_stupen_i = "".equals(treti_stupen) || "-".equals(treti_stupen) ? 0 : Integer.parseInt(treti_stupen);
		treti_stupen_ex_i = "".equals(treti_stupen_ex) || "-".equals(treti_stupen_ex) ? 0 : Integer.parseInt(treti_stupen_ex);
		// The comma is swapped for a dot before parsing, so "12,5" becomes 12.5. The flow values
		// below follow the same rule.
		sucho_d = "".equals(sucho) || "-".equals(sucho) ? 0 : Double.parseDouble(sucho.replace(",", "."));

		prvni_stupen_prutok_d = "".equals(prvni_stupen_prutok) || "-".equals(prvni_stupen_prutok) ? 0 : Double.parseDouble(prvni_stupen_prutok.replace(",", "."));
		druhy_stupen_prutok_d = "".equals(druhy_stupen_prutok) || "-".equals(druhy_stupen_prutok) ? 0 : Double.parseDouble(druhy_stupen_prutok.replace(",", "."));
		treti_stupen_prutok_d = "".equals(treti_stupen_prutok) || "-".equals(treti_stupen_prutok) ? 0 : Double.parseDouble(treti_stupen_prutok.replace(",", "."));
		treti_stupen_ex_prutok_d = "".equals(treti_stupen_ex_prutok) || "-".equals(treti_stupen_ex_prutok) ? 0 : Double.parseDouble(treti_stupen_ex_prutok.replace(",", "."));
		sucho_prutok_d = "".equals(sucho_prutok) || "-".equals(sucho_prutok) ? 0 : Double.parseDouble(sucho_prutok.replace(",", "."));

		// All ten keys are always present, holding 0 for any row or cell that was not found.
		ContentValues cv = new ContentValues();
		cv.put("prvni_stupen", prvni_stupen_i);
		cv.put("druhy_stupen", druhy_stupen_i);
		cv.put("treti_stupen", treti_stupen_i);
		cv.put("treti_stupen_ex", treti_stupen_ex_i);
		cv.put("sucho", sucho_d);
		cv.put("prvni_stupen_prutok", prvni_stupen_prutok_d);
		cv.put("druhy_stupen_prutok", druhy_stupen_prutok_d);
		cv.put("treti_stupen_prutok", treti_stupen_prutok_d);
		cv.put("treti_stupen_ex_prutok", treti_stupen_ex_prutok_d);
		cv.put("sucho_prutok", sucho_prutok_d);

		return cv;
	}

	WaterLevelParser(String unparsed_html, String stationId_)
	{
		html = unparsed_html;
		stationId = stationId_;
		// The pattern matches the date text after parseRows removes the spaces after the dots and
		// turns "&nbsp;" into a space.
		sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US);
	}
}
