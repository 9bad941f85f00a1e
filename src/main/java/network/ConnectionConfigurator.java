package network;

import javax.net.ssl.HttpsURLConnection;

/**
 * The own backend's https connections pass through here before they connect. Their trust comes
 * from the platform's settings (its trust store), so there is nothing to set on them.
 */
public final class ConnectionConfigurator {

    private ConnectionConfigurator() {
    }

    public static void configure(HttpsURLConnection connection) {
    }
}
