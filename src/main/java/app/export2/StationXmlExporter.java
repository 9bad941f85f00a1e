/*
 * Builds an XML document of water level and flow readings per station, and can write text to a
 * content URI. exportStations walks every station from the provider, ordered by the poradi column,
 * and queries that station's readings to write one stanice element each. exportStation does the
 * same for a single station that the caller names. Both place the entries between writeHeader and
 * writeFooter, which must run in that order so the output has one root element. saveToUri writes
 * the finished string and reports success as a boolean.
 */
package app.export2;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Xml;

import cz.calvotra.stavyaprutoky.DataContract;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.stations.StavyVodyContract;

import org.xmlpull.v1.XmlSerializer;

public abstract class StationXmlExporter {
    public static String exportStations(Context context) throws IOException {
        XmlSerializer xmlSerializer = Xml.newSerializer();
        // The indent-output feature makes the serializer add line breaks and indentation without
        // changing the element structure.
        xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
        StringWriter stringWriter = new StringWriter();
        xmlSerializer.setOutput(stringWriter);
        writeHeader(xmlSerializer);
        // When the station query returns null, the result is just the empty root element.
        Cursor stationCursor = context.getContentResolver().query(DataContract.stationsUri, DataContract.stationProjection, null, null, "poradi ASC");
        if (stationCursor != null) {
            int nameColumn = stationCursor.getColumnIndex("nazev_stanice");
            int basinIdColumn = stationCursor.getColumnIndex("id_povodi");
            int stationIdColumn = stationCursor.getColumnIndex("id_stanice");
            // moveToFirst on an empty cursor leaves it after the last row, so the loop body never
            // runs.
            stationCursor.moveToFirst();
            while (!stationCursor.isAfterLast()) {
                String stationName = stationCursor.getString(nameColumn);
                int basinId = stationCursor.getInt(basinIdColumn);
                String selection;
                String[] selectionArgs;
                // A basin id of -1 means the station is matched by its id alone
                if (basinId == -1) {
                    selection = "stavvody.id_stanice = ?";
                    selectionArgs = new String[]{stationCursor.getString(stationIdColumn)};
                } else {
                    // Otherwise both ids must match; for example, station id s with basin 3 gives
                    // the arguments {s, "3"}.
                    selection = "stavvody.id_stanice = ? AND stanice.id_povodi = ?";
                    selectionArgs = new String[]{stationCursor.getString(stationIdColumn), String.valueOf(basinId)};
                }
                Cursor levelCursor = context.getContentResolver().query(StavyVodyContract.stationLevelsUri, StavyVodyContract.detailColumns, selection, selectionArgs, null);
                if (levelCursor != null) {
                    writeStationEntries(xmlSerializer, stationName, levelCursor);
                    // Each level cursor is closed once its entries are written, before moving to
                    // the next station.
                    levelCursor.close();
                }
                stationCursor.moveToNext();
            }
            stationCursor.close();
        }
        writeFooter(xmlSerializer);
        // The complete document is returned as a string; nothing is written to storage here.
        return stringWriter.toString();
    }

    /**
     * stationName is the displayed name. A basin id of -1 matches by station id only.
     */
    public static String exportStation(Context context, String stationName, String stationId, int basinId) throws IOException {
        // Builds the same per-station query as the loop in exportStations, but the document holds
        // only this one station, or an empty root if the query returns null.
        XmlSerializer xmlSerializer = Xml.newSerializer();
        xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
        StringWriter stringWriter = new StringWriter();
        String selection;
        String[] selectionArgs;
        xmlSerializer.setOutput(stringWriter);
        writeHeader(xmlSerializer);
        if (basinId == -1) {
            selection = "stavvody.id_stanice = ?";
            selectionArgs = new String[]{stationId};
        } else {
            selection = "stavvody.id_stanice = ? AND stanice.id_povodi = ?";
            selectionArgs = new String[]{stationId, String.valueOf(basinId)};
        }
        Cursor levelCursor = context.getContentResolver().query(StavyVodyContract.stationLevelsUri, StavyVodyContract.detailColumns, selection, selectionArgs, null);
        if (levelCursor != null) {
            writeStationEntries(xmlSerializer, stationName, levelCursor);
            levelCursor.close();
        }
        writeFooter(xmlSerializer);
        return stringWriter.toString();
    }

    private static void writeFooter(XmlSerializer xmlSerializer) throws IOException {
        xmlSerializer.endTag("", "stavyaprutoky");
        xmlSerializer.endDocument();
    }

    private static void writeStationEntries(XmlSerializer xmlSerializer, String stationName, Cursor cursor) throws IOException {
        // Timestamps are formatted in the default time zone, and Locale.US fixes the digits; for
        // example, millis 0 in a UTC zone gives "01.01.1970 00:00".
        DateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US);
        // The stanice element is written even when the cursor has no rows, which gives a station
        // that has only its nazev.
        xmlSerializer.startTag("", "stanice");
        xmlSerializer.startTag("", "nazev");
        xmlSerializer.text(stationName);
        xmlSerializer.endTag("", "nazev");
        int dateColumn = cursor.getColumnIndex("datum");
        int levelColumn = cursor.getColumnIndex("hloubka");
        int flowColumn = cursor.getColumnIndex("prutok");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            long millis = cursor.getLong(dateColumn);
            String date = simpleDateFormat.format(new Date(millis));
            // Level and flow are read as strings and written as they are; the serializer escapes
            // any markup characters in text.
            String level = cursor.getString(levelColumn);
            String flow = cursor.getString(flowColumn);
            xmlSerializer.startTag("", "data");
            xmlSerializer.startTag("", "datum");
            xmlSerializer.text(date);
            xmlSerializer.endTag("", "datum");
            xmlSerializer.startTag("", "stav");
            xmlSerializer.text(level);
            xmlSerializer.endTag("", "stav");
            xmlSerializer.startTag("", "prutok");
            xmlSerializer.text(flow);
            xmlSerializer.endTag("", "prutok");
            xmlSerializer.endTag("", "data");
            cursor.moveToNext();
        }
        xmlSerializer.endTag("", "stanice");
    }

    private static void writeHeader(XmlSerializer xmlSerializer) throws IOException {
        // The document declares UTF-8 encoding, and passing null for standalone leaves that
        // attribute out.
        xmlSerializer.startDocument("UTF-8", null);
        xmlSerializer.startTag("", "stavyaprutoky");
    }

    /**
     * Returns true only when the whole string was written to the URI.
     */
    public static boolean saveToUri(Context context, String xml, Uri uri) {
        return writeStringToUri(context, xml, uri);
    }

    private static boolean writeStringToUri(Context context, String xml, Uri uri) {
        OutputStream outputStream = null;
        try {
            outputStream = context.getContentResolver().openOutputStream(uri);
            // Without a charset argument the writer uses the platform default, which on Android is
            // UTF-8, matching the encoding declared in writeHeader.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream);
            outputStreamWriter.append(xml);
            outputStreamWriter.close();
            outputStream.close();
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }
            return false;
        } catch (Throwable error) {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }
            throw error;
        }
    }
}
