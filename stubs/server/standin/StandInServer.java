/*
 * Stand-in web server (not part of the app). The gauge sites, the app's own backend and the other
 * outside services cannot be reached from here, so this one program answers for all of them on
 * 127.0.0.1: https on port 443 and http on port 80. stubs/hosts maps every host name the app asks
 * for to this machine (-Djdk.net.hosts.file), and build/resources.sh makes a self-signed certificate
 * for those names (the trust store given by -Djavax.net.ssl.trustStore).
 *
 * Every page is built from a data file (see Data) by the Site classes listed in SITES; the first
 * one that handles a request answers it, by the Host header and path.
 *
 * Run: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=standin.StandInServer -Dexec.args=DATAFILE
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {

    /** The site handlers, tried in this order; a class not written yet is left out. */
    private static final String[] SITES = {
            "standin.HistoryPages", "standin.BackendPages", "standin.BasinPages", "standin.SyncPages",
            "standin.MapPages", "standin.DropboxPages", "standin.UploadPages"};

    private static final String PASSWORD = System.getProperty("javax.net.ssl.trustStorePassword", "standin");

    private static StandInServer running;

    private final List<Site> sites = new ArrayList<>();
    private volatile Data data = new Data();

    private StandInServer() {
        for (String name : SITES) {
            try {
                sites.add((Site) Class.forName(name).getDeclaredConstructor().newInstance());
            } catch (ClassNotFoundException e) {
                // that site is not served
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        start().load(Data.parse(Files.readString(Paths.get(args[0]))));
        System.out.println("Stand-in server listening on 127.0.0.1:443 and :80");
    }

    /** Starts the server once in this process, or returns the one running. */
    public static synchronized StandInServer start() throws Exception {
        if (running == null) {
            StandInServer server = new StandInServer();
            server.listen();
            running = server;
        }
        return running;
    }

    /** Starts the server if needed and serves the given data file text from now on. */
    public static StandInServer serve(String dataText) throws Exception {
        StandInServer server = start();
        server.load(Data.parse(dataText));
        return server;
    }

    public void load(Data newData) {
        this.data = newData;
    }

    public Data data() {
        return data;
    }

    private void listen() throws Exception {
        HttpsServer https = HttpsServer.create();
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        HttpServer http = HttpServer.create();
        bind(https, 443);
        bind(http, 80);
        for (HttpServer server : new HttpServer[]{https, http}) {
            server.createContext("/", this::answer);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stand-in");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        }
    }

    /** Binds the port, waiting up to 5 minutes while another process (another test run) holds it. */
    private static void bind(HttpServer server, int port) throws Exception {
        for (int waited = 0; ; waited++) {
            try {
                server.bind(new InetSocketAddress("127.0.0.1", port), 0);
                return;
            } catch (BindException e) {
                if (waited == 300) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
    }

    private void answer(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange);
        Response response = null;
        try {
            for (Site site : sites) {
                response = site.handle(request, data);
                if (response != null) {
                    break;
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            response = Response.status(500, "error");
        }
        if (response == null) {
            response = Response.status(404, "not found");
        }
        exchange.getResponseHeaders().add("Content-Type", response.contentType);
        response.headers.forEach((name, value) -> exchange.getResponseHeaders().add(name, value));
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response.body);
        }
    }

    /** The key for every host in stubs/hosts, which build/resources.sh makes before any test runs. */
    private static SSLContext sslContext() throws Exception {
        File store = new File(System.getProperty("javax.net.ssl.trustStore", "target/standin.p12"));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }
}
