package p3;

/**
 * Provides a fully initialized {@link H0.a_2}.
 */
public abstract class ClientStore {

    private static H0.a_2 client;

    /**
     * Throws until initClient has run at least once.
     */
    public static H0.a_2 getClient() {
        if (client == null) {
            throw new IllegalStateException("Client nebyl inicializován.");
        }
        return client;
    }

    static void initClient(E0.a_2 credential) {
        // The credential is rebuilt with this fixed expiry value instead of its own.
        final long IS_NOT_EXPIRED = -1;
        E0.a_2 refreshedCredential = new E0.a_2(credential.g(),
                IS_NOT_EXPIRED,
                credential.j(), credential.h());
        // Only the first credential builds the client; later calls keep the existing one.
        if (client == null) {
            client = new H0.a_2(ClientProvider.getClient(),
                    refreshedCredential);
        }
    }
}
