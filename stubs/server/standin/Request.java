/* Stand-in web server (not part of the app): one request, with its query and form parameters. */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Request {
    public final String method;
    /** The host asked for, without its port. */
    public final String host;
    public final String path;
    /** The raw query, as sent. */
    public final String query;
    public final byte[] body;
    public final Map<String, String> headers = new LinkedHashMap<>();
    /** Query and url-encoded form parameters, decoded. */
    public final Map<String, String> params = new LinkedHashMap<>();

    Request(HttpExchange exchange) throws IOException {
        method = exchange.getRequestMethod();
        String hostHeader = exchange.getRequestHeaders().getFirst("Host");
        host = hostHeader == null ? "" : hostHeader.replaceFirst(":\\d+$", "").toLowerCase();
        path = exchange.getRequestURI().getRawPath();
        query = exchange.getRequestURI().getRawQuery();
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        // Only the first value of a repeated header is kept, and names are lowercased, so look
        // them up in lowercase.
        exchange.getRequestHeaders().forEach((name, values) -> headers.put(name.toLowerCase(), values.get(0)));
        addParams(query);
        String type = headers.getOrDefault("content-type", "");
        if (type.startsWith("application/x-www-form-urlencoded")) {
            addParams(bodyText());
        }
    }

    public String bodyText() {
        return new String(body, StandardCharsets.UTF_8);
    }

    public String param(String name) {
        return params.get(name);
    }

    private void addParams(String encoded) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        // A name given twice keeps its last value, so a form field overrides a query parameter of
        // the same name.
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            // a Base64 '+' sent unencoded stays a '+'
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
                    URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8));
        }
    }
}
