/*
 * Holds the single DbxClientV2 that the tasks use. initClient builds it from a credential and the
 * shared request config. getClient returns it, and throws IllegalStateException until initClient
 * has run.
 */
package p3;

import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.DbxClientV2;

/**
 * Provides a fully initialized {@link DbxClientV2}.
 */
public abstract class ClientStore {

    private static DbxClientV2 client;

    public static DbxClientV2 getClient() {
        if (client == null) {
            throw new IllegalStateException("Client nebyl inicializován.");
        }
        return client;
    }

    static void initClient(DbxCredential credential) {
        final long IS_NOT_EXPIRED = -1;
        // The new credential keeps the access token, refresh token and app key, but takes -1 as
        // its expiry value in place of the original.
        DbxCredential refreshedCredential = new DbxCredential(credential.getAccessToken(),
                IS_NOT_EXPIRED,
                credential.getRefreshToken(), credential.getAppKey());
        client = new DbxClientV2(ClientProvider.getClient(),
                refreshedCredential);
    }
}
