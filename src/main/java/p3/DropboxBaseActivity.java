package p3;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base class pro ostatni aktivity, aby zkontrolovaly, jestli uzivatel je prihlasen.
 */
public abstract class DropboxBaseActivity extends AppCompatActivity {
    /**
     * The shared client must exist before the subclass hook runs, hence this order.
     */
    private void storeCredential(E0.a_2 credential) {
        ClientStore.initClient(credential);
        onCredentialReady();
    }

    protected abstract void onCredentialReady();

    /**
     * Starts sign-in with the shared configuration; only key is passed on.
     */
    public static void startLogin(Context c, String key, String secret) {
        A0.a_2.c(c, key, ClientProvider.getClient());
    }

    /**
     * Checks only that a stored credential string exists, not that it parses.
     */
    protected boolean hasCredential() {
        SharedPreferences prefs = getSharedPreferences("dropbox-stavyprutoky", MODE_PRIVATE);
        String accessToken = prefs.getString("credential", null);
        return accessToken != null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // zjisti, jestli je uzivatel prihlasen do dropboxu, a inicializuje klienta
        SharedPreferences prefs = getSharedPreferences("dropbox-stavyprutoky", MODE_PRIVATE);
        String accessToken = prefs.getString("credential", null);
        if (accessToken == null) {
            E0.a_2 credential = A0.a_2.a();
            if (credential != null) {
                prefs.edit().putString("credential", credential.toString()).apply();
                storeCredential(credential);
            }
        } else {
            // Pouzivam jiz ulozeny credential ze SharedPreferences
            try {
                E0.a_2 credential = (E0.a_2) E0.a_2.f.i(accessToken);
                storeCredential(credential);
            } catch (D0.a_2 ex) {
                // Stored data that fails to parse is rethrown unchecked; the stored value stays as
                // it was.
                throw new IllegalStateException("Credential data poskozena: " + ex.getMessage());
            }
        }
        // account id na dropboxu
        String userId = A0.a_2.b();
        String storedUserId = prefs.getString("user-id", null);
        // Writes only when an id is known and differs from the stored one.
        if (userId != null && !userId.equals(storedUserId)) {
            prefs.edit().putString("user-id", userId).apply();
        }
    }
}
