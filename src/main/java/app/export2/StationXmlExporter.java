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

/**
 * Builds an XML string with root "stavyaprutoky" and one "stanice" element per station.
 */
public abstract class StationXmlExporter {
    public static String exportStations(Context context) throws IOException {
        XmlSerializer xmlSerializer = Xml.newSerializer();
        xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
        StringWriter stringWriter = new StringWriter();
        xmlSerializer.setOutput(stringWriter);
        writeHeader(xmlSerializer);
        // Stations are written in ascending "poradi" order. A null cursor still yields a valid,
        // empty root element.
        Cursor query = context.getContentResolver().query(DataContract.stationsUri, DataContract.stationProjection, null, null, "poradi ASC");
        if (query != null) {
            int columnIndex = query.getColumnIndex("nazev_stanice");
            int columnIndex2 = query.getColumnIndex("id_povodi");
            int columnIndex3 = query.getColumnIndex("id_stanice");
            // On an empty cursor the loop body never runs.
            query.moveToFirst();
            while (!query.isAfterLast()) {
                String string = query.getString(columnIndex);
                int i = query.getInt(columnIndex2);
                String str;
                String[] strArr;
                // A basin id of -1 means the station is matched by its id alone
                if (i == -1) {
                    str = "stavvody.id_stanice = ?";
                    strArr = new String[]{query.getString(columnIndex3)};
                } else {
                    str = "stavvody.id_stanice = ? AND stanice.id_povodi = ?";
                    strArr = new String[]{query.getString(columnIndex3), String.valueOf(i)};
                }
                // A null cursor here drops that station from the output entirely.
                Cursor query2 = context.getContentResolver().query(StavyVodyContract.stationLevelsUri, StavyVodyContract.detailColumns, str, strArr, null);
                if (query2 != null) {
                    writeStationEntries(xmlSerializer, string, query2);
                    query2.close();
                }
                query.moveToNext();
            }
            query.close();
        }
        // The footer must come before toString(), because endDocument() flushes the serializer
        // into the writer.
        writeFooter(xmlSerializer);
        return stringWriter.toString();
    }

    /**
     * str is the displayed name, str2 the station id, i the basin id. A basin id of -1 matches by
     * station id only.
     */
    public static String exportStation(Context context, String str, String str2, int i) throws IOException {
        XmlSerializer xmlSerializer = Xml.newSerializer();
        xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
        StringWriter stringWriter = new StringWriter();
        String[] strArr = null;
        xmlSerializer.setOutput(stringWriter);
        writeHeader(xmlSerializer);
        if (i == -1) {
            String str3 = "stavvody.id_stanice = ?";
            strArr = new String[]{str2};
            // From here str2 holds the selection. The station id has already been copied into
            // strArr.
            str2 = str3;
        } else {
            String str4 = "stavvody.id_stanice = ? AND stanice.id_povodi = ?";
            strArr = new String[]{str2, String.valueOf(i)};
            str2 = str4;
        }
        Cursor query = context.getContentResolver().query(StavyVodyContract.stationLevelsUri, StavyVodyContract.detailColumns, str2, strArr, null);
        if (query != null) {
            writeStationEntries(xmlSerializer, str, query);
            query.close();
        }
        writeFooter(xmlSerializer);
        return stringWriter.toString();
    }

    private static void writeFooter(XmlSerializer xmlSerializer) throws IOException {
        xmlSerializer.endTag("", "stavyaprutoky");
        xmlSerializer.endDocument();
    }

    /**
     * Writes the "stanice" element even when the cursor has no rows, in which case it holds only
     * "nazev". The "hloubka" column is written as "stav".
     */
    private static void writeStationEntries(XmlSerializer xmlSerializer, String str, Cursor cursor) throws IOException {
        XmlSerializer xmlSerializer2 = xmlSerializer;
        Cursor cursor2 = cursor;
        // Uses the device's default time zone. Locale.US keeps the digits ASCII. Example: datum 0
        // in UTC gives "01.01.1970 00:00".
        DateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US);
        xmlSerializer2.startTag("", "stanice");
        xmlSerializer2.startTag("", "nazev");
        xmlSerializer2.text(str);
        xmlSerializer2.endTag("", "nazev");
        int columnIndex = cursor2.getColumnIndex("datum");
        int columnIndex2 = cursor2.getColumnIndex("hloubka");
        int columnIndex3 = cursor2.getColumnIndex("prutok");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // datum is epoch milliseconds.
            long j = cursor2.getLong(columnIndex);
            String format = simpleDateFormat.format(new Date(j));
            String string = cursor2.getString(columnIndex2);
            String string2 = cursor2.getString(columnIndex3);
            xmlSerializer2.startTag("", "data");
            xmlSerializer2.startTag("", "datum");
            xmlSerializer2.text(format);
            xmlSerializer2.endTag("", "datum");
            xmlSerializer2.startTag("", "stav");
            xmlSerializer2.text(string);
            xmlSerializer2.endTag("", "stav");
            xmlSerializer2.startTag("", "prutok");
            xmlSerializer2.text(string2);
            xmlSerializer2.endTag("", "prutok");
            xmlSerializer2.endTag("", "data");
            cursor.moveToNext();
        }
        xmlSerializer2.endTag("", "stanice");
    }

    /**
     * Must be paired with writeFooter, which closes the root element opened here.
     */
    private static void writeHeader(XmlSerializer xmlSerializer) throws IOException {
        xmlSerializer.startDocument("UTF-8", null);
        xmlSerializer.startTag("", "stavyaprutoky");
    }

    /**
     * Returns true after writing and false on any Exception, which is only printed.
     */
    public static boolean saveToUri(Context context, String str, Uri uri) {
        return writeStringToUri(context, str, uri);
    }

    private static boolean writeStringToUri(Context context, String str, Uri uri) {
        OutputStream outputStream = null;
        try {
            outputStream = context.getContentResolver().openOutputStream(uri);
            // No charset is given, so the platform default is used. On Android that is UTF-8,
            // matching the declared encoding.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream);
            outputStreamWriter.append(str);
            // Closing the writer flushes its buffered characters to the stream.
            outputStreamWriter.close();
            outputStream.close();
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
            return true;
        } catch (Exception e2) {
            e2.printStackTrace();
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e22) {
                    e22.printStackTrace();
                }
            }
            return false;
        } catch (Throwable th) {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e3) {
                    e3.printStackTrace();
                }
            }
            throw th;
        }
    }
}
