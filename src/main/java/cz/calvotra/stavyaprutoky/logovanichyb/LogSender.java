/*
 * Sends one error message to a remote logging endpoint over HTTPS. The message is prefixed with
 * the app's version name, encrypted with CryptoHelper and passed as the data query parameter of a
 * GET request; the response is read and discarded. Any I/O failure is turned into a
 * LogSendException, and an opened connection is disconnected in finally. The work blocks on the
 * network, so LogovaniChybReceiver calls upload from its own thread.
 */
package cz.calvotra.stavyaprutoky.logovanichyb;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import network.ConnectionConfigurator;
import crypto.CryptoHelper;

class LogSender {
    private Context appContext;

    LogSender(Context context) {
        appContext = context;
    }

    private void sendLog(String chyba) throws LogSendException {
        HttpsURLConnection connection = null;
        try {
            try {
                PackageInfo pInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
                // E.g. version name 2.1 and message "x" give "(v2.1) x"; if the package lookup
                // fails, the message is sent without the prefix.
                chyba = "(v" + pInfo.versionName + ") " + chyba;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            String encrypted = CryptoHelper.encrypt(appContext, chyba);

            URL url = new URL("https://logs.example/mobile/logovaniChyb2020Crypt.php?data=" + encrypted);
            connection = (HttpsURLConnection) url.openConnection();
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            // Applied after the timeouts and method are set and before connect, so it runs on the
            // fully prepared connection.
            ConnectionConfigurator.configure(connection);
            //Connecting
            connection.connect();
            InputStream inputStream = connection.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            // odpoved serveru se jen docte, dale se nepouziva
            while (br.readLine() != null) {
            }
        } catch (IOException e) {
            // The original IOException is not attached, so callers learn only that the send
            // failed, not why.
            throw new LogSendException();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The package-visible entry point; it only delegates to sendLog, and every failure reaches the
     * caller as LogSendException.
     */
    void upload(String chyba) throws LogSendException {
        sendLog(chyba);
    }
}
