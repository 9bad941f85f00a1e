/*
 * Lazily builds one DbxRequestConfig with a default StandardHttpRequestor and caches it in a
 * static field, so later getClient calls return the same instance.
 */
package p3;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.StandardHttpRequestor;

/**
 * Provides a lazily created, shared client configuration.
 */
abstract class ClientProvider {

    private static DbxRequestConfig client;

    static DbxRequestConfig getClient() {
        if (client == null) {
            StandardHttpRequestor.Config requestConfig = StandardHttpRequestor
                    .Config.builder()
                    .build();
            StandardHttpRequestor requestor = new StandardHttpRequestor(requestConfig);
            // The string given to newBuilder is the client identifier the Dropbox SDK sends with
            // its requests.
            client = DbxRequestConfig.newBuilder("stavy-a-prutoky")
                    .withHttpRequestor(requestor)
                    .build();
        }
        return client;
    }
}
