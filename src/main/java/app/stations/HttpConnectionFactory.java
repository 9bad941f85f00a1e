/*
 * Opens HTTP and HTTPS connections for a URL and turns any failure while opening or configuring
 * them into an unchecked RuntimeException that wraps the cause. The HTTPS variant gives each
 * connection its own TLS context. That context's trust manager refuses a missing or empty server
 * chain and hands any other chain to the platform's default X509 trust manager, which
 * systemTrustManager looks up again on every server check. Neither method connects; the caller
 * still configures and starts the request on the returned connection.
 */
package app.stations;

import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public abstract class HttpConnectionFactory {

    public HttpURLConnection getDefaultHttpConnection(URL url) {
        HttpURLConnection connection;

        try {
            connection = (HttpURLConnection) url.openConnection();
        } catch (Exception io) {
            throw new RuntimeException("ERROR: method getDefaultHttpConnection", io);
        }

        return connection;
    }

    public HttpsURLConnection getDefaultHttpsConnection(URL url) {
        HttpsURLConnection connection = null;
        // Trust manager that rejects an empty chain and validates the rest against the system trust store
        TrustManager[] trustManagers = new TrustManager[] {new X509TrustManager() {
            public X509Certificate[] getAcceptedIssuers() {
                return null;
            }

            public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                // The empty-chain case is refused here, so the platform check below only ever
                // receives a non-empty chain.
                if (certs == null || certs.length <= 0) throw new CertificateException("No server certification");
                systemTrustManager().checkServerTrusted(certs, authType);
            }

            public void checkClientTrusted(X509Certificate[] certs, String authType) {
            }
        }};

        // Install the trust manager
        SSLContext sc;
        try {
            // A URL whose connection is not HTTPS fails this cast, and the exception is rethrown
            // wrapped like any other failure below.
            connection = (HttpsURLConnection) url.openConnection();
            sc = SSLContext.getInstance("TLS");
            // Only trust managers are supplied, so the server-trust decision of this context comes
            // from the array built above.
            sc.init(null, trustManagers, new SecureRandom());
            connection.setSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            throw new RuntimeException("ERROR: method getDefaultHttpsConnection", e);
        }

        return connection;
    }

    // Default X509 trust manager of the platform
    private static X509TrustManager systemTrustManager() throws CertificateException {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trust store.
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            // Lookup failures become CertificateException, so a failed lookup rejects the server
            // chain the same way a bad certificate does.
            throw new CertificateException(e);
        }
        throw new CertificateException("No system trust manager");
    }
}
