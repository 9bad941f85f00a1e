/*
 * Keeps the local station coordinate table in step with the server's map version. Three private
 * fetch methods share one pattern: they build an encrypted token or payload with CryptoHelper,
 * send an HTTPS GET with it in the data parameter, read the body line by line and turn any failure
 * into NetworkException. applyChanges, checkMapVersion and refreshCoordinates each call one fetch
 * and parse a '|'-separated reply. They then update AppPreferences or the StationInfoContract
 * content provider, or send broadcasts. applyChanges and checkMapVersion compare the server's
 * version with the one stored in AppPreferences, and applyChanges and refreshCoordinates may also
 * write it.
 */
package cz.calvotra.stavyaprutoky.mapa;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import network.ConnectionConfigurator;
import app.stations.StationInfoContract;
import cz.calvotra.stavyaprutoky.AppPreferences;
import crypto.CryptoHelper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

class MapaSynchronizer {

    private Context context;


    /**
     * Fetches the full station list that refreshCoordinates hands to StaniceParser; it allows a 30
     * s connect timeout, twice that of the other two fetches.
     */
    private String fetchCoordinates() throws NetworkException {
        HttpsURLConnection connection = null;
        try {
            String encrypted = CryptoHelper.buildToken(context);

            URL url = new URL("https://stavyaprutoky.cz/mobile/seznamSouradnic2020Crypt.php?data=" + encrypted);

            connection = (HttpsURLConnection) url.openConnection();

            connection.setReadTimeout(10000);
            connection.setConnectTimeout(30000);
            connection.setRequestMethod("GET");

            connection.setDoInput(true);


            // Runs before connect() because request settings on an HttpsURLConnection can no
            // longer be changed once it is connected.
            ConnectionConfigurator.configure(connection);

            connection.connect();

            InputStream inputStream = connection.getInputStream();


            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

            StringBuilder builder = new StringBuilder();

            String line;

            // readLine strips line terminators, so each line gets a newline back; StaniceParser
            // later splits the text on it.
            while ((line = bufferedReader.readLine()) != null) {

                builder.append(line);

                builder.append("\n");

            }

            return builder.toString();
        } catch (Exception e) {
            // Every exception, from building the URL to reading the body, collapses into a
            // NetworkException with no cause attached; the finally block still disconnects.
            throw new NetworkException();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

    }

    /**
     * Sends one encrypted change record and returns the server's reply, or null when
     * CryptoHelper.encryptChanges yields nothing, in which case no request is made.
     */
    private String fetchChanges(String data) throws NetworkException {
        HttpsURLConnection connection = null;
        try {
            String encrypted = CryptoHelper.encryptChanges(data, context);
            if (encrypted == null) {
                return null;
            }

            String base64 = CryptoHelper.encode(encrypted.getBytes());

            URL url = new URL("https://stavyaprutoky.cz/mobile/zmenyData2020Crypt.php?data=" + base64);

            connection = (HttpsURLConnection) url.openConnection();

            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setRequestMethod("GET");

            connection.setDoInput(true);


            ConnectionConfigurator.configure(connection);

            connection.connect();

            InputStream inputStream = connection.getInputStream();


            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

            StringBuilder builder = new StringBuilder();

            String line;

            while ((line = bufferedReader.readLine()) != null) {

                builder.append(line);

                builder.append("\n");

            }

            return builder.toString();
        } catch (Exception e) {
            throw new NetworkException();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }


    /**
     * Asks the server for its current map version using the same token as fetchCoordinates;
     * checkMapVersion reads the first field of the reply.
     */
    private String fetchMapVersion() throws NetworkException {
        HttpsURLConnection connection = null;
        try {
            String encrypted = CryptoHelper.buildToken(context);

            URL url = new URL("https://stavyaprutoky.cz/mobile/verzeMap2020Crypt.php?data=" + encrypted);

            connection = (HttpsURLConnection) url.openConnection();

            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setRequestMethod("GET");

            connection.setDoInput(true);


            ConnectionConfigurator.configure(connection);

            connection.connect();

            InputStream inputStream = connection.getInputStream();


            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

            StringBuilder builder = new StringBuilder();

            String line;

            while ((line = bufferedReader.readLine()) != null) {

                builder.append(line);

                builder.append("\n");

            }

            return builder.toString();
        } catch (Exception e) {
            throw new NetworkException();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * data is expected as id|latitude|longitude; the change is applied locally only when the
     * server reports exactly the next map version.
     */
    void applyChanges(String data) throws NetworkException {
        String result = fetchChanges(data);
        if (result == null) {
            return;
        }
        String[] parts = result.split("\\|");

        // A reply with any other field count is ignored, with no preference change and no
        // broadcast.
        if (parts.length == 3) {
            long newVersion = Long.parseLong(parts[0].trim());
            long oldVersion = AppPreferences.getMapVersion(context);

            Intent broadcast = new Intent("cz.calvotra.stavyaprutoky.action.ACTION_SOURADNICE_ZMENENY");
            broadcast.setPackage("cz.calvotra.stavyaprutoky");

            // Example: with stored version 41, a reply starting 42 takes this branch, a reply
            // starting 41 sets zakazZmena, and 40 or 45 triggers a full refresh.
            if (newVersion == oldVersion + 1) {
                // Increment map version number
                AppPreferences.setMapVersion(context, newVersion);

                // Update the station's coordinates
                String[] dataParts = data.split("\\|");
                ContentValues cv = new ContentValues();
                // Commas are accepted as decimal separators, so 12|50,08|14,42 updates row 12 to
                // latitude 50.08 and longitude 14.42.
                cv.put("latitude", Double.valueOf(dataParts[1].trim().replace(",", ".")));
                cv.put("longitude", Double.valueOf(dataParts[2].trim().replace(",", ".")));

                context.getContentResolver().update(StationInfoContract.STATION_INFO_URI, cv, "id_info_stanice = ?", new String[]{dataParts[0]});
            } else if (newVersion == oldVersion) {
                broadcast.putExtra("zakazZmena", true);
            } else {
                // Request a full coordinate refresh in the background
                Intent souradniceRequest = new Intent(context, SouradniceUpdateReceiver.class);
                souradniceRequest.putExtra("verzeMap", true);
                context.sendBroadcast(souradniceRequest);
            }
            // Sent in all three branches, after any preference and row update above.
            context.sendBroadcast(broadcast);
        }
    }

    /**
     * Only reports a difference; it writes nothing and leaves the refresh decision to whatever
     * handles ACTION_VERZE_MAP_ZMENA.
     */
    void checkMapVersion() throws NetworkException {
        String result = fetchMapVersion();

        String[] parts = result.split("\\|");
        if (parts.length == 3) {
            long newVersion = Long.parseLong(parts[0].trim());
            long oldVersion = AppPreferences.getMapVersion(context);

            if (newVersion != oldVersion) {
                Intent broadcast = new Intent("cz.calvotra.stavyaprutoky.action.ACTION_VERZE_MAP_ZMENA");
                broadcast.setPackage("cz.calvotra.stavyaprutoky");
                context.sendBroadcast(broadcast);
            }
        }
    }

    /**
     * Replaces the whole station table with the server's list.
     */
    void refreshCoordinates() throws StaniceFormatException, NetworkException {
        String radek = fetchCoordinates();
        StaniceParser parser = new StaniceParser(radek);
        ContentValues[] values = parser.parse();

        // Parsing runs before this delete, so a fetch or format failure leaves the old rows in
        // place; between this delete and bulkInsert the table is empty.
        context.getContentResolver().delete(StationInfoContract.STATION_INFO_URI, null, null);

        // A reply without a version line keeps the stored map version.
        if (parser.getVersion() != null) {
            AppPreferences.setMapVersion(context, parser.getVersion());
        }

        context.getContentResolver().bulkInsert(StationInfoContract.STATION_INFO_URI, values);
    }

    MapaSynchronizer(Context context) {
        this.context = context;
    }
}
