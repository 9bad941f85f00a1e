/*
 * Base activity that, on every resume, restores or obtains a Dropbox credential and initializes
 * the shared client through ClientStore, then notifies the subclass via onCredentialReady. If a
 * credential was saved as JSON under the key credential in the private preferences file, it is
 * parsed and reused. Otherwise the credential returned by the SDK's auth flow, if there is one, is
 * saved first. startLogin launches the PKCE OAuth flow with the shared request config, and the
 * next onResume picks up the result.
 */
package p3;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;

import com.dropbox.core.android.Auth;
import com.dropbox.core.json.JsonReadException;
import com.dropbox.core.oauth.DbxCredential;

/**
 * Base class pro ostatni aktivity, aby zkontrolovaly, jestli uzivatel je prihlasen.
 */
public abstract class DropboxBaseActivity extends AppCompatActivity {
    private void storeCredential(DbxCredential credential) {
        // The client must exist before onCredentialReady runs, so subclasses can call
        // ClientStore.getClient there.
        ClientStore.initClient(credential);
        onCredentialReady();
    }

    protected abstract void onCredentialReady();

    public static void startLogin(Context c, String key, String secret) {
        Auth.startOAuth2PKCE(c, key, ClientProvider.getClient());
    }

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
            DbxCredential credential = Auth.getDbxCredential();
            if (credential != null) {
                prefs.edit().putString("credential", credential.toString()).apply();
                storeCredential(credential);
            }
        } else {
            // Pouzivam jiz ulozeny credential ze SharedPreferences
            try {
                DbxCredential credential = DbxCredential.Reader.readFully(accessToken);
                storeCredential(credential);
            } catch (JsonReadException ex) {
                // Unparseable saved JSON becomes an unchecked exception, so the resume fails
                // instead of falling back to login.
                throw new IllegalStateException("Credential data poskozena: " + ex.getMessage());
            }
        }
        // account id na dropboxu
        String userId = Auth.getUid();
        String storedUserId = prefs.getString("user-id", null);
        // The uid is written only when the SDK returns one and it differs from the stored value.
        if (userId != null && !userId.equals(storedUserId)) {
            prefs.edit().putString("user-id", userId).apply();
        }
    }
}
