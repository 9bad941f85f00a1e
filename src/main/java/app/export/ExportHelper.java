/*
 * Writes the app's data as JSON files under a folder and can then pack that folder into a zip
 * written to a content Uri. exportSettings stores the preferences and the watched stations with
 * their values in one file. exportStations reads water-level rows sorted by station and date and
 * splits them into numbered files inside one subfolder per station. exportZipToUri stores every
 * file with a path relative to the folder and then deletes the folder, so both exports must run
 * before it. All writes go through writeFile, and the public methods report failure by returning
 * false instead of throwing.
 */
package app.export;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import cz.calvotra.stavyaprutoky.AppPreferences;
import cz.calvotra.stavyaprutoky.DataContract;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.stations.StavyVodyContract;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so the class is used only through its static methods.
 */
public abstract class ExportHelper {

    private static final String logTag = ExportHelper.class.getName();

    /**
     * Returns true only when every file under the folder was zipped and the stream closed.
     * Deleting the folder afterwards counts as success even if some files could not be removed.
     */
    public static boolean exportZipToUri(Context context, String folder, Uri outUri) {
        File toZip = new File(folder);
        try (OutputStream outputStream = context.getContentResolver().openOutputStream(outUri);
             ZipOutputStream out = new ZipOutputStream(outputStream)) {
            // The root path length is passed so that entry names become relative to the folder.
            // For a folder "/x/export", the file "/x/export/42/data00001.json" is stored as
            // "42/data00001.json".
            addToZip(out, toZip, toZip.getPath().length());
            out.close();
            // The source folder is removed only after the zip stream has closed without error. On
            // any exception the streams are closed, the folder is kept and false is returned.
            deleteRecursively(toZip);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Deletes depth-first, so each directory's children are gone before the directory itself,
     * because File.delete fails on a directory that is not empty. A null listing is skipped. A
     * failed delete is only logged and is not reported to the caller.
     */
    private static void deleteRecursively(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    deleteRecursively(f);
                }
            }
        }
        if (!file.delete()) {
            Log.e(logTag, "Nepodařilo se smazat rekurzovní mazání");
        }
    }

    /**
     * Builds one JSON object with "nastaveni" for the preferences and "sledovani" for the
     * stations, then writes it to export_nastaveni.json in dataPath. Returns false if building the
     * JSON throws or the file cannot be written.
     */
    public static boolean exportSettings(Context context, String dataPath) {
        // Stays null when a JSONException is thrown, and then no file is written.
        String settingsString = null;
        try {
            JSONObject metaData = new JSONObject();
            JSONObject nastaveni = new JSONObject();
            nastaveni.put("upozorneni",
                    AppPreferences.getWarning(context));
            nastaveni.put("cas_opakovani",
                    AppPreferences.getRepeatInterval(context));
            nastaveni.put("zvuk_notifikace",
                    AppPreferences.getNotificationSound(context));
            nastaveni.put("vyber_souboru",
                    AppPreferences.getFileSelection(context));
            nastaveni.put("vlastni_zvuk", AppPreferences.getCustomSound(context));
            nastaveni.put("aut_stahovani",
                    AppPreferences.getAutoDownload(context));
            nastaveni.put("mazani_historie",
                    AppPreferences.getHistoryDeletion(context));
            nastaveni.put("odstraneni_zaznamu_vyber",
                    AppPreferences.getRecordDeletionChoice(context));
            nastaveni.put("start_okno",
                    AppPreferences.getStartWindow(context));
            nastaveni.put("pruhlednost", AppPreferences.getTransparency(context));
            nastaveni.put("verze_map", AppPreferences.getMapVersion(context));
            nastaveni.put("verze_stanice",
                    AppPreferences.getStationVersion(context));
            nastaveni.put("verze_skupina",
                    AppPreferences.getGroupVersion(context));
            nastaveni.put("vypnout_reklamu",
                    AppPreferences.getAdsDisabled(context));
            nastaveni.put("admin_prava",
                    AppPreferences.getAdminRights(context));
            nastaveni.put("dalsi_aktualizace",
                    AppPreferences.getNextUpdate(context));
            nastaveni.put("byla_aktualizace", AppPreferences.getUpdated(context));
            nastaveni.put("graf_dny", AppPreferences.getGraphDays(context));
            nastaveni.put("satelitni_zobrazeni",
                    AppPreferences.getSatelliteView(context));
            nastaveni.put("nick", AppPreferences.getNick(context));
            nastaveni.put("logovani", AppPreferences.getLogging(context));
            nastaveni.put("ikony_sjizdnost",
                    AppPreferences.getPassableIcons(context));
            nastaveni.put("automaticke_posunuti_sledovani",
                    AppPreferences.getAutoShiftTracking(context));
            nastaveni.put("graf_od_nuly", AppPreferences.getGraphFromZero(context));
            nastaveni.put("pocatecni_datum_odeslana_data",
                    AppPreferences.getInitialSentDate(context));
            metaData.put("nastaveni", nastaveni);

            // If the station query returns null, "sledovani" is left out, but the file with the
            // preferences is still written.
            JSONArray dataStanic = new JSONArray();
            ContentResolver resolver = context.getContentResolver();
            // Sorting by "poradi" keeps that order in the exported array.
            Cursor cursor = resolver.query(DataContract.stationsUri,
                    DataContract.stationsProjection, null, null, "poradi" +
                            " ASC");
            if (cursor != null) {
                int indexNazevStanice =
                        cursor.getColumnIndex("nazev_stanice");
                int indexIdPovodi =
                        cursor.getColumnIndex("id_povodi");
                int indexIdStanice =
                        cursor.getColumnIndex("id_stanice");
                // The row's _id is read only to find its values; it is not written to the export.
                int indexId = cursor.getColumnIndex("_id");
                // On an empty cursor isAfterLast is already true, so the loop is skipped and an
                // empty array is exported.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String nazev = cursor.getString(indexNazevStanice);
                    int idPovodi = cursor.getInt(indexIdPovodi);
                    String idStanice = cursor.getString(indexIdStanice);
                    int id = cursor.getInt(indexId);
                    JSONObject jsonStanice = new JSONObject();
                    jsonStanice.put("id_stanice", idStanice);
                    jsonStanice.put("nazev_stanice", nazev);
                    jsonStanice.put("id_povodi", idPovodi);
                    JSONArray hodnotyStanice = new JSONArray();
                    // Runs a separate query for each station and selects the values whose
                    // id_sledovani equals that station's _id.
                    Cursor cursorHodnoty =
                            resolver.query(DataContract.valuesUri,
                                    DataContract.valuesProjection,
                                    "id_sledovani = ? ", new String[]{String.valueOf(id)}, null);
                    if (cursorHodnoty != null) {
                        int indexHodnota =
                                cursorHodnoty.getColumnIndex("hodnota");
                        int indexDataSledovani =
                                cursorHodnoty.getColumnIndex("data_sledovani");
                        int indexPopis =
                                cursorHodnoty.getColumnIndex("popis");
                        int indexAktivni =
                                cursorHodnoty.getColumnIndex("aktivni");
                        int indexSmerSledovani =
                                cursorHodnoty.getColumnIndex("smer_sledovani");
                        cursorHodnoty.moveToFirst();
                        while (!cursorHodnoty.isAfterLast()) {
                            int dataSledovani =
                                    cursorHodnoty.getInt(indexDataSledovani);
                            int smerSledovani =
                                    cursorHodnoty.getInt(indexSmerSledovani);
                            String popis = cursorHodnoty.getString(indexPopis);
                            double hodnota =
                                    cursorHodnoty.getDouble(indexHodnota);
                            int aktivni = cursorHodnoty.getInt(indexAktivni);
                            // Only a stored 1 becomes true; 0 or any other number is exported as
                            // false.
                            boolean aktivniBool = false;
                            if (aktivni == 1) aktivniBool = true;
                            JSONObject jsonHodnota = new JSONObject();
                            jsonHodnota.put("data", dataSledovani);
                            jsonHodnota.put("popis", popis);
                            jsonHodnota.put("smer", smerSledovani);
                            jsonHodnota.put("hodnota", hodnota);
                            jsonHodnota.put("aktivni", aktivniBool);
                            hodnotyStanice.put(jsonHodnota);
                            cursorHodnoty.moveToNext();
                        }
                        cursorHodnoty.close();
                    }
                    jsonStanice.put("hodnoty", hodnotyStanice);
                    dataStanic.put(jsonStanice);
                    cursor.moveToNext();
                }
                cursor.close();
                metaData.put("sledovani", dataStanic);
            }
            settingsString = metaData.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (settingsString != null) {
            return saveText(
                    settingsString, dataPath + File.separator +
                            "export_nastaveni.json"
            );
        }
        return false;
    }

    /**
     * Relies on rows sorted by station id and then by date: a change of id closes the previous
     * station's group. Each station's files are numbered from 1. For a station with 2500 rows,
     * data00001 and data00002 get 1000 rows each, and data00003 gets the remaining 500 when the
     * next station starts or the loop ends. Returns false as soon as a chunk cannot be written,
     * after closing the cursor.
     */
    public static boolean exportStations(Context context, String dataPath) {
        try {
            ContentResolver resolver = context.getContentResolver();
            Cursor cursor = resolver.query(StavyVodyContract.waterLevelsUri,
                    StavyVodyContract.summaryColumns, null,
                    null, "id_stanice ASC, datum ASC");
            if (cursor != null) {
                int indexIdStanice =
                        cursor.getColumnIndex("id_stanice");
                int indexDatum =
                        cursor.getColumnIndex("datum");
                int indexStav =
                        cursor.getColumnIndex("hloubka");
                int indexPrutok =
                        cursor.getColumnIndex("prutok");
                int indexTeplota =
                        cursor.getColumnIndex("teplota");
                // Starts empty so that the first row always looks like a station change. At that
                // point dataStanice is still "{}", which writeDataChunk skips.
                String currentIdStanice = "";
                JSONArray data = new JSONArray();
                JSONObject dataStanice = new JSONObject();
                // Each station's rows are split into files of at most this many records
                int pocetNaSoubor = 1000;
                int pocitadloStanice = 0;
                int pocitadloSoubory = 1;
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String idStanice = cursor.getString(indexIdStanice);
                    if (!currentIdStanice.equals(idStanice)) {
                        // The object is empty only before the first station, so "data" is attached
                        // only to a real group.
                        if (dataStanice.length() > 0)
                            dataStanice.put("data", data);
                        boolean isSaved =
                                writeDataChunk(dataPath, currentIdStanice,
                                        pocitadloSoubory,
                                        dataStanice.toString());
                        if (!isSaved) { cursor.close(); return false; }
                        currentIdStanice = idStanice;
                        dataStanice = new JSONObject();
                        data = new JSONArray();
                        dataStanice.put("id_stanice", currentIdStanice);
                        pocitadloStanice = 0;
                        // The file counter is reset for each new station because every station has
                        // its own subfolder.
                        pocitadloSoubory = 1;
                    }
                    pocitadloStanice++;
                    JSONObject radek = new JSONObject();
                    Long datum = cursor.getLong(indexDatum);
                    // The depth, flow and temperature columns are read as strings, so they are
                    // exported as JSON strings. Depth goes under the key "stav". A null column
                    // value leaves its key out, because the org.json put method removes the key
                    // when given null.
                    String stav = cursor.getString(indexStav);
                    String prutok = cursor.getString(indexPrutok);
                    String teplota = cursor.getString(indexTeplota);
                    radek.put("datum", datum);
                    radek.put("stav", stav);
                    radek.put("prutok", prutok);
                    radek.put("teplota", teplota);
                    data.put(radek);
                    // Once a group reaches the per-file limit it is written and the next file
                    // number is used, with a fresh object that keeps the same station id.
                    if (pocetNaSoubor == pocitadloStanice) {
                        if (dataStanice.length() > 0)
                            dataStanice.put("data", data);
                        boolean isSaved =
                                writeDataChunk(dataPath, currentIdStanice,
                                        pocitadloSoubory,
                                        dataStanice.toString());
                        if (!isSaved) { cursor.close(); return false; }
                        pocitadloSoubory++;
                        data = new JSONArray();
                        dataStanice = new JSONObject();
                        dataStanice.put("id_stanice", currentIdStanice);
                        pocitadloStanice = 0;
                    }
                    cursor.moveToNext();
                }
                cursor.close();

                // Writes the last station's group after the loop. If the cursor had no rows the
                // object is still "{}", and nothing is written.
                if (dataStanice.length() > 0) dataStanice.put("data", data);
                boolean isSaved = writeDataChunk(dataPath, currentIdStanice,
                        pocitadloSoubory, dataStanice.toString());
                if (!isSaved) return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    private static boolean saveText(String text, String path) {
        return writeFile(text, path);
    }

    /**
     * Writes one chunk as data followed by a five-digit counter and ".json" inside the station's
     * subfolder; counter 3 gives data00003.json. The text "{}" marks a group that never received a
     * station id. It is skipped and still counts as success.
     */
    private static boolean writeDataChunk(String dataPath,
                                          String currentIdStanice,
                                          int pocitadloSoubory,
                                          String dataStanice) {
        if (!"{}".equals(dataStanice)) {
            File stationDir = new File(dataPath, currentIdStanice);
            // mkdir creates only one level, so dataPath must already exist. A failure is only
            // logged, and the write that follows then fails and returns false.
            if (!stationDir.exists()) {
                if (!stationDir.mkdir()) {
                    Log.e(logTag, "Nepodařilo se vytvořit adresář pro " +
                            "export stanic");
                }
            }
            return saveText(dataStanice + "",
                    stationDir.getPath() + File.separator + "data" +
                            String.format(Locale.getDefault(), "%05d",
                                    pocitadloSoubory) + ".json");
        }
        return true;
    }

    /**
     * Creates or overwrites the file at path with the text encoded in the platform default
     * charset. Returns false if the file cannot be opened or written. An error while closing is
     * only logged and does not change the result.
     */
    private static boolean writeFile(String text, String path) {
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(path);
            byte[] textBytes = text.getBytes();
            outputStream.write(textBytes, 0, textBytes.length);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * Walks the tree recursively. Directories get no entry of their own, so an empty directory
     * does not appear in the zip. Any read or write error is passed to the caller.
     */
    private static void addToZip(ZipOutputStream out, File file, int begin) throws IOException {
        File[] files = file.listFiles();
        if (null != files) {
            for (File value : files) {
                if (value.isDirectory()) {
                    addToZip(out, value, begin);
                } else {
                    byte[] buffer = new byte[2048];
                    int count;
                    FileInputStream fileIn = null;
                    BufferedInputStream in = null;
                    String path = value.getPath();
                    // begin is the length of the root path; the extra 1 skips the separator that
                    // follows the root.
                    String entryName = path.substring(begin + 1);
                    fileIn = new FileInputStream(path);
                    in = new BufferedInputStream(fileIn, 2048);

                    ZipEntry entry = new ZipEntry(entryName);
                    // Copies the file's modification time into the entry, so the files keep their
                    // times when extracted.
                    entry.setTime(value.lastModified());
                    try {
                        out.putNextEntry(entry);
                        while ((count = in.read(buffer, 0, 2048)) != -1) {
                            out.write(buffer, 0, count);
                        }
                    } finally {
                        // The input file is closed even when writing the entry throws. closeEntry
                        // runs only after the whole file was copied.
                        in.close();
                    }
                    out.closeEntry();
                }
            }
        }
    }

}
