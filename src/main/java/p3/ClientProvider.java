package p3;

import z0.m_2;

/**
 * Provides a lazily created, shared client configuration.
 */
abstract class ClientProvider {

    private static m_2 client;

    /**
     * Builds the client on the first call only; every later call returns that same shared
     * instance.
     */
    static m_2 getClient() {
        if (client == null) {
            C0.c_2.b_2 requestConfig = C0.c_2
                    .b_2.a()
                    .a();
            C0.c_2 requestor = new C0.c_2(requestConfig);
            client = m_2.e("stavy-a-prutoky")
                    .b(requestor)
                    .a();
        }
        return client;
    }
}
