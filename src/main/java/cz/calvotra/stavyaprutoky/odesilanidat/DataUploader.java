/*
 * Uploads water-level readings saved since the last acknowledged upload and advances that mark
 * only when the server confirms it. sync checks for an active WiFi connection, and postData builds
 * the payload through buildPayload and POSTs it as JSON. sync then compares the reply with the
 * batch's latest ulozeno value, which buildPayload leaves in lastSaved. A matching reply stores
 * that value as the new initial sent date. A RESET reply stores 0, so the next run starts again
 * from the first record. Any other reply changes nothing, so the same batch is sent again next
 * time.
 */
package cz.calvotra.stavyaprutoky.odesilanidat;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import network.ConnectionConfigurator;
import app.stations.StavyVodyContract;
import cz.calvotra.stavyaprutoky.AppPreferences;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class DataUploader {

    private Context context;
    /**
     * Set by buildPayload and read by sync after postData returns; it ties the reply check to the
     * batch just sent.
     */
    private long lastSaved;

    private String postData() throws UploadException, JSONException {
        HttpsURLConnection connection = null;
        try {
            JSONObject payload = buildPayload();
            // Skip empty data
            if (payload == null || payload.getJSONArray("data").length() == 0) {
                return null;
            }

            URL url = new URL("https://stavyaprutoky.cz/mobile/data/data_stavy_2.php");
            connection = (HttpsURLConnection) url.openConnection();

            connection.setReadTimeout(60000);
            connection.setConnectTimeout(60000);
            connection.setRequestMethod("POST");

            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);

            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");


            ConnectionConfigurator.configure(connection);


            // getOutputStream opens the connection itself, so the body is written here and the
            // later connect() has no further effect.
            DataOutputStream dos = new DataOutputStream(connection.getOutputStream());


            dos.write(payload.toString().getBytes("UTF-8"));

            dos.flush();

            dos.close();

            connection.connect();

            InputStream inputStream = connection.getInputStream();

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

            StringBuilder builder = new StringBuilder();

            String line;

            // Reply lines are joined with no separator; sync trims the result before comparing it.
            while ((line = bufferedReader.readLine()) != null) {
                builder.append(line);
            }
            return builder.toString();
        } catch (IOException e) {
            throw new UploadException();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private JSONObject buildPayload() throws JSONException {
        // Only rows with ulozeno strictly greater than this mark are selected, oldest first, so
        // the last row read carries the highest value sent.
        long lastUploadDate = AppPreferences.getInitialSentDate(context);

        JSONArray data = new JSONArray();
        Cursor cursor = context.getContentResolver().query(StavyVodyContract.waterLevelsUri,
                StavyVodyContract.summaryColumns,
                "ulozeno > ?",
                new String[]{String.valueOf(lastUploadDate)},
                "ulozeno ASC");

        if (cursor == null) {
            return null;
        }

        int idColumn = cursor.getColumnIndex("id_stanice");
        int datumColumn = cursor.getColumnIndex("datum");
        int hloubkaColumn = cursor.getColumnIndex("hloubka");
        int prutokColumn = cursor.getColumnIndex("prutok");
        int ulozenoColumn = cursor.getColumnIndex("ulozeno");

        int count = 0; // Records added so far; at most 1000 are sent.
        long maxDate = 0;
        // moveToNext runs before the count check, so the cursor may advance once past the 1000th
        // row; that row is not read.
        while (cursor.moveToNext() && count < 1000) {
            count++;
            JSONObject reading = new JSONObject();

            String idStanice = cursor.getString(idColumn);
            long datum = cursor.getLong(datumColumn);
            // Commas become dots, so 12,5 is sent as 12.5.
            String hloubka = cursor.getString(hloubkaColumn).replace(",", ".");
            // Every minus sign is removed as well, so -1,5 is sent as 1.5.
            String prutok = cursor.getString(prutokColumn).replace("-", "").replace(",", ".");

            maxDate = cursor.getLong(ulozenoColumn);

            reading.put("id", idStanice);
            reading.put("datum", datum);
            reading.put("hloubka", hloubka);
            reading.put("prutok", prutok);

            data.put(reading);
        }

        cursor.close();

        JSONObject payload = new JSONObject();
        // If no rows matched, maxDate stays 0, but postData then sends nothing because the data
        // array is empty.
        payload.put("datum", maxDate);
        // The device's ANDROID_ID is sent as the payload id.
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        payload.put("id", deviceId);
        lastSaved = maxDate;
        payload.put("data", data);

        return payload;
    }

    void sync() throws UploadException, JSONException {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) {
            return;
        }

        // Only sync while WiFi available
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            // Upload pending records and read the server's acknowledgement.
            String result = postData();
            if (result == null) {
                return;
            }
            result = result.trim();

            // RESET starts uploading from the beginning; the echoed date confirms the upload.
            long updateTime = 0;
            // Example: with lastSaved 1700, the only accepted confirmation is Zacatek|1700|Konec.
            String expectedOK = "Zacatek|" + lastSaved + "|Konec";

            if ("Zacatek|RESET|Konec".equals(result)) {
                updateTime = 0;
            } else if (expectedOK.equals(result)) {
                updateTime = lastSaved;
            } else {
                return;
            }

            AppPreferences.setInitialSentDate(context, updateTime);
        }
    }

    DataUploader(Context context) {
        this.context = context;
    }
}
