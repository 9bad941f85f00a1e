/*
 * Restores app data from a zip archive in three steps that share one folder and one progress
 * dialog. importArchive extracts the archive into an emptied "import" folder under the app's
 * external files and sets the dialog maximum to the archive's entry count. The returned path then
 * goes to importExtractedData, which stages each station's data*.json file in the ImportContract
 * table before provider calls move the rows on. It also goes to importSettings, which writes
 * preferences and tracking rows from export_nastaveni.json. importSettings deletes the whole
 * folder on return, so importExtractedData must run before it.
 */
package app.export;

import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import cz.calvotra.stavyaprutoky.DataContract;
import cz.calvotra.stavyaprutoky.StaniceUpdateReceiver;
import cz.calvotra.stavyaprutoky.AppPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.stations.StationContract;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class WaterDataImporter {
    private static final String logTag = WaterDataImporter.class.getName();

    /**
     * Returns null when external storage gives no files folder or the archive does not extract in
     * full. The path is returned even if the folder could not be recreated.
     */
    public static String importArchive(Context context, Uri zipUri, ProgressDialog progressDialog) {
        File importDir = context.getExternalFilesDir("import");
        if (importDir != null) {
            // deleteRecursively also removes importDir itself, which is why the folder is created
            // again right after. Files from an earlier import are cleared, so only this archive's
            // contents remain.
            deleteRecursively(importDir);
            if (!importDir.mkdir()) {
                Log.e(logTag, "Nepodařilo se vytvořit adresář pro import dat");
            }
            // unzip also sets the progress dialog maximum that importExtractedData later lowers by
            // one.
            if (!unzip(context, zipUri, importDir.getPath(), progressDialog)) return null;
            return importDir.getPath();
        }
        return null;
    }

    /**
     * Returns false when the settings file is missing or unreadable, or when any required key is
     * absent or has the wrong type. Preferences and tracking rows written before the failing key
     * stay written.
     */
    public static boolean importSettings(Context context, String importedFilesPath) {
        String fileName = importedFilesPath + File.separator + "export_nastaveni.json";
        String json = readFile(fileName);
        if (json != null) {
            try {
                JSONObject dataJson = new JSONObject(json);
                JSONObject settings = dataJson.getJSONObject("nastaveni");
                AppPreferences.setWarning(context, settings.getBoolean("upozorneni"));
                AppPreferences.setRepeatInterval(context, settings.getInt("cas_opakovani"));
                AppPreferences.setNotificationSound(context, settings.getBoolean("zvuk_notifikace"));
                AppPreferences.setCustomSound(context, settings.getBoolean("vlastni_zvuk"));
                AppPreferences.setAutoDownload(context, settings.getBoolean("aut_stahovani"));
                AppPreferences.setHistoryDeletion(context, settings.getInt("mazani_historie"));
                AppPreferences.setRecordDeletionChoice(context, settings.getInt("odstraneni_zaznamu_vyber"));
                AppPreferences.setStartWindow(context, settings.getInt("start_okno"));
                AppPreferences.setTransparency(context, settings.getInt("pruhlednost"));
                AppPreferences.setGraphDays(context, settings.getInt("graf_dny"));
                AppPreferences.setSatelliteView(context, settings.getBoolean("satelitni_zobrazeni"));
                // An empty nick in the file keeps the current nick.
                String nick = settings.getString("nick");
                if (!nick.isEmpty())
                    AppPreferences.setNick(context, nick);
                AppPreferences.setPassableIcons(context, settings.getBoolean("ikony_sjizdnost"));
                AppPreferences.setAutoShiftTracking(context, settings.getBoolean("automaticke_posunuti_sledovani"));
                AppPreferences.setGraphFromZero(context, settings.getBoolean("graf_od_nuly"));
                // Update state is not read from the file. The updated flag is set to false, and
                // the next-update and initial-sent times are set to 0.
                AppPreferences.setUpdated(context, Boolean.FALSE);
                AppPreferences.setNextUpdate(context, 0L);
                AppPreferences.setInitialSentDate(context, 0L);
                JSONArray trackingSettings = dataJson.getJSONArray("sledovani");
                // Holds the basins already broadcast, so several unknown stations from one basin
                // cause only one update request.
                Set<Integer> importedBasins = new HashSet<>();
                for (int i = 0; i < trackingSettings.length(); i++) {
                    JSONObject trackingSetting = trackingSettings.getJSONObject(i);
                    String stationId = trackingSetting.getString("id_stanice");
                    int basinId = trackingSetting.getInt("id_povodi");
                    // Checks whether the station already exists locally. This check only decides
                    // whether to broadcast, and the import of its tracking data goes on either
                    // way.
                    Cursor stationCursor = context.getContentResolver().query(
                            StationContract.STATIONS_URI,
                            StationContract.STATION_COLUMNS,
                            "id_stanice = ?", new String[]{stationId},
                            null
                    );
                    if (stationCursor != null) {
                        if (stationCursor.getCount() == 0) {
                            // unknown station: request a station list update for its basin once
                            if (!importedBasins.contains(basinId)) {
                                importedBasins.add(basinId);
                                Intent stationsUpdateIntent = new Intent(context, StaniceUpdateReceiver.class);
                                stationsUpdateIntent.putExtra("idPovodi", basinId);
                                context.sendBroadcast(stationsUpdateIntent);
                            }
                        }
                        stationCursor.close();
                    }
                    // Reuses the station's existing tracking row if it has one. Otherwise a new
                    // row is inserted with notifications off and a last check of 0.
                    Cursor trackingStationIdCursor = context.getContentResolver().query(
                            DataContract.trackingUri,
                            new String[]{"_id"},
                            "id_stanice = ?",
                            new String[]{stationId},
                            null
                    );

                    // Stays 0 if the query returns null or the insert returns no URI. The delete
                    // and inserts below then use tracking id 0.
                    int trackingStationIdInt = 0;
                    if (trackingStationIdCursor != null) try {
                        if (trackingStationIdCursor.getCount() != 0) {
                            trackingStationIdCursor.moveToFirst();
                            trackingStationIdInt = trackingStationIdCursor.getInt(trackingStationIdCursor.getColumnIndex("_id"));
                        } else {
                            ContentValues values = new ContentValues();
                            String stationName = trackingSetting.getString("nazev_stanice");
                            values.put("id_povodi", basinId);
                            values.put("id_stanice", stationId);
                            values.put("nazev_stanice", stationName);
                            values.put("posledni_kontrola", 0);
                            values.put("notifikace", false);
                            Uri insertUri = context.getContentResolver().insert(DataContract.trackingUri, values);
                            if (insertUri != null) {
                                // parseId reads the trailing number of the returned URI, so
                                // ".../tracking/7" gives 7.
                                trackingStationIdInt = (int) ContentUris.parseId(insertUri);
                            }
                        }
                    } finally {
                        trackingStationIdCursor.close();
                    }

                    // Existing values for this tracking row are removed first, so importing the
                    // same archive twice replaces them instead of duplicating them.
                    context.getContentResolver().delete(DataContract.trackingValuesUri,
                            "id_sledovani = ? ",
                            new String[]{String.valueOf(trackingStationIdInt)});
                    JSONArray trackingValues = trackingSetting.getJSONArray("hodnoty");
                    for (int j = 0; j < trackingValues.length(); j++) {
                        JSONObject trackingValueObject = trackingValues.getJSONObject(j);
                        int trackedQuantity = trackingValueObject.getInt("data");
                        int trackingDirection = trackingValueObject.getInt("smer");
                        boolean trackingActive = trackingValueObject.getBoolean("aktivni");
                        ContentValues values = new ContentValues();
                        values.put("data_sledovani", trackedQuantity);
                        // A level record (data 0) stores its value as an integer. All others store it
                        // as a double, so 12.5 is kept as 12.5.
                        if (trackedQuantity == 0) {
                            values.put("hodnota",
                                    trackingValueObject.getInt("hodnota"));
                        } else {
                            values.put("hodnota",
                                    trackingValueObject.getDouble("hodnota"));
                        }
                        values.put("smer_sledovani", trackingDirection);
                        values.put("id_sledovani", trackingStationIdInt);
                        values.put("aktivni", trackingActive);
                        // The description is optional and is left out when the key is absent.
                        if (trackingValueObject.has("popis"))
                            values.put("popis", trackingValueObject.getString("popis"));
                        // Each value is sent as its own one-element bulkInsert, which is one
                        // provider call per value.
                        context.getContentResolver().bulkInsert(DataContract.trackingValuesUri, new ContentValues[]{values});
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                json = null;
            }
        }
        // The extracted folder is removed even after a parse error. An archive without the
        // settings file, or with one that does not parse in full, counts as failed.
        deleteRecursively(new File(importedFilesPath));
        return json != null;
    }

    /**
     * Deletes depth first, with children before the parent, because File.delete does not remove a
     * non-empty directory. A failed delete is only logged. A path that does not exist is also
     * logged, since delete returns false for it.
     */
    private static void deleteRecursively(File file) {
        if (file.isDirectory()) {
            // listFiles returns null on an I/O error. In that case the children stay and the
            // parent's delete below fails.
            File[] files = file.listFiles();
            if (files != null) {
                for (File child : files) {
                    deleteRecursively(child);
                }
            }
        }
        if (!file.delete()) {
            Log.e(logTag, "Nepodařilo se smazat rekurzovní mazání");
        }
    }

    /**
     * Returns the file's lines joined without line breaks, because readLine strips them. For
     * example, "{" and "\"a\":1}" become "{\"a\":1}", which still parses as JSON. Returns null if
     * the file is missing or a read fails.
     */
    private static String readFile(String fileName) {
        BufferedReader br = null;
        String response = null;
        try {
            StringBuilder output = new StringBuilder();
            String line;
            br = new BufferedReader(new FileReader(fileName));
            while ((line = br.readLine()) != null) {
                output.append(line);
            }
            response = output.toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return response;
    }

    /**
     * Only first-level subfolders of filePath are searched, so files directly inside filePath are
     * skipped. The method returns false at the first station file that fails to parse. In that
     * case the staged rows are neither moved nor dropped.
     */
    public static boolean importExtractedData(Context ctx, String filePath, ProgressDialog progressDialog) {
        // Sets the maximum to one less than the entry count that unzip set, and restarts progress
        // at zero.
        progressDialog.setMax(progressDialog.getMax() - 1);
        progressDialog.setProgress(0);
        File folder = new File(filePath);
        File[] files = folder.listFiles();
        // imported rows are staged in a temporary table and moved at the end
        ctx.getContentResolver().call(ImportContract.importUri, "dropTableStavVodyImp", null, null);
        ctx.getContentResolver().call(ImportContract.importUri, "createTableStavVodyImp", null, null);
        if (files != null) {
            // Counts data files across all subfolders, and this count drives the progress bar.
            int i = 0;
            for (File file : files) {
                if (file.isDirectory()) {
                    File[] dataFiles = file.listFiles(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String name) {
                            // Accepts names such as "data_1234.json" but not "data.txt" or
                            // "export_nastaveni.json".
                            return name.startsWith("data") && name.endsWith(".json");
                        }
                    });
                    if (dataFiles != null) {
                        for (File waterData : dataFiles) { //data soubory pro jednotlivé stanice
                            i++;
                            // Progress is only updated while the dialog is visible, so a dismissed
                            // dialog does not stop the import.
                            if (progressDialog.isShowing()) {
                                progressDialog.setProgress(i);
                            }
                            boolean result = importStationData(ctx, waterData.getPath());
                            if (!result) {
                                return false;
                            }
                        }
                    }
                }
            }
        }
        // Runs only after every station file has been staged. The staging table is then dropped.
        ctx.getContentResolver().call(ImportContract.importUri, "presunInsertStavyVody", null, null);
        ctx.getContentResolver().call(ImportContract.importUri, "dropTableStavVodyImp", null, null);
        return true;
    }

    /**
     * Builds one ContentValues per element of the "data" array, each tagged with the file's
     * id_stanice, and inserts them all in one bulkInsert. A file that cannot be read gives an
     * empty insert and still returns true.
     */
    private static boolean importStationData(Context ctx, String file_path) {
        String fileContents = readFile(file_path);
        List<ContentValues> records = new ArrayList<>();
        if (fileContents != null) {
            try {
                JSONObject dataJson = new JSONObject(fileContents);
                String stationId = dataJson.getString("id_stanice");
                JSONArray dataArray = dataJson.getJSONArray("data");
                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject data = dataArray.getJSONObject(i);
                    // The timestamp is stored as a long in the INTEGER date column.
                    Long tsLong = data.getLong("datum");
                    String stav = data.getString("stav");
                    // Discharge defaults to an empty string because its column is NOT NULL.
                    String prutok = "";
                    if (data.has("prutok"))
                        prutok = data.getString("prutok");
                    String teplota = null;
                    if (data.has("teplota"))
                        teplota = data.getString("teplota");
                    ContentValues values = new ContentValues();
                    values.put(ImportContract.Columns.stationId, stationId);
                    values.put(ImportContract.Columns.date, tsLong);
                    values.put(ImportContract.Columns.level, stav);
                    values.put(ImportContract.Columns.discharge, prutok);
                    // A missing temperature is put as null, and an empty one is left out. Both end
                    // up NULL in the nullable temperature column.
                    if (!"".equals(teplota)) {
                        values.put(ImportContract.Columns.temperature, teplota);
                    }
                    records.add(values);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        }
        ctx.getContentResolver().bulkInsert(ImportContract.importUri, records.toArray(new ContentValues[records.size()]));
        // A file that does not parse returns false above, so the caller stops the import.
        return true;

    }

    /**
     * Reads the archive twice. The first pass counts entries to set the progress maximum, and the
     * second extracts them. The URI is opened again because a ZipInputStream cannot rewind. Any
     * exception, including a rejected entry path, makes it return false. Files already written
     * stay on disk.
     */
    private static boolean unzip(Context context, Uri zipUri, String destinationDirectory, ProgressDialog progressDialog){
        File folder = new File(destinationDirectory);
        if (!(folder.isDirectory()) && !(folder.mkdir())){
            Log.e(logTag, "Nepodařilo se vytvořit adresář pro rozbalování");
        }
        ZipInputStream zipStream = null;
        try {
            zipStream = new ZipInputStream(context.getContentResolver().openInputStream(zipUri));
            // The count includes directory entries, so the progress maximum counts folders as well
            // as files.
            int count = 0;
            try {
                while (zipStream.getNextEntry() != null)
                    count++;
            } finally {
                zipStream.close();
            }
            zipStream = new ZipInputStream(context.getContentResolver().openInputStream(zipUri));
            progressDialog.setMax(count);
            // entries must resolve inside the destination directory
            String canonicalDestination = new File(destinationDirectory).getCanonicalPath();
            ZipEntry zipEntry = null;
            int i = 0;
            String destinationFileName, destinationFolder;
            while ((zipEntry = zipStream.getNextEntry()) != null) {
                // The entry name is appended unchanged. The canonical checks below decide whether
                // the path stays inside the destination.
                destinationFileName = destinationDirectory + File.separator + zipEntry.getName();
                i++;
                if (progressDialog.isShowing()) {
                    progressDialog.setProgress(i);
                }
                if (zipEntry.isDirectory()) {
                    File folderToCreate = new File(destinationFileName);
                    String folderPath = folderToCreate.getCanonicalPath();
                    if (!folderPath.equals(canonicalDestination)
                            && !folderPath.startsWith(canonicalDestination + File.separator)) {
                        throw new SecurityException("Nebezpečný zip soubor");
                    }
                    if (!folderToCreate.isDirectory() && !(folderToCreate.mkdir()))
                        Log.e(logTag, "Nepodařilo se vytvořit adresář pro rozbalování zipu");
                } else {
                    File fileToWrite = new File(destinationFileName);
                    String filePath = fileToWrite.getCanonicalPath();
                    if (!filePath.equals(canonicalDestination)
                            && !filePath.startsWith(canonicalDestination + File.separator)) {
                        throw new SecurityException("Nebezpečný zip soubor");
                    }
                    // getParentFile cannot be null here, because destinationFileName always
                    // contains a separator.
                    destinationFolder = fileToWrite.getParentFile() != null ? fileToWrite.getParentFile().getPath() : null;
                    // Only the direct parent is created, with mkdir rather than mkdirs. Deeper
                    // nested paths depend on earlier directory entries having created their
                    // folders, or else the FileOutputStream below throws.
                    if ((destinationFolder != null) && !(fileToWrite.getParentFile().exists()) && !(fileToWrite.getParentFile().mkdir())) {
                        Log.e(logTag, "Nepodařilo se vytvořit adresář pro rozbalení souboru");
                    }
                    FileOutputStream bos = null;
                    int len = 0;
                    try {
                        // Passing false to FileOutputStream truncates any existing file of the
                        // same name.
                        bos = new FileOutputStream(destinationFileName, false);
                        // Copies one byte at a time. read returns -1 at the end of the current
                        // entry, not the end of the archive.
                        while ((len = zipStream.read()) != -1) {
                            bos.write(len);
                        }
                        zipStream.closeEntry();
                    } catch (Exception e) {
                        Log.e(logTag, "Chyba pri rozbalování souboru");
                        // The exception is rethrown after logging so the outer catch returns
                        // false. The finally block still closes the output file first.
                        throw e;
                    } finally {
                        if (bos != null)
                            try {
                                bos.close();
                            } catch (IOException e) {
                                Log.e(logTag, "Chyba pri ukončování streamu");
                            }
                    }

                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Closes the second stream. The counting stream was already closed in the inner
            // finally block.
            if (zipStream != null)
                try {
                    zipStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
    }
}
