package crypto;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import cz.calvotra.stavyaprutoky.R;

/**
 * Encrypts what the app sends to its own backend: AES/CBC/PKCS5Padding under the key in
 * R.string.backend_key, with a random IV in front of the cipher text. The encrypted text is
 * Base64; encode() makes it fit a URL query.
 */
public final class CryptoHelper {

    /** The marker the backend takes as the app's credentials. */
    private static final String CREDENTIALS = "**k**";

    private CryptoHelper() {
    }

    /** The encrypted text, or null when it cannot be encrypted. */
    public static String encrypt(String text, Context context) {
        try {
            String hex = context.getString(R.string.backend_key);
            byte[] key = new byte[hex.length() / 2];
            for (int i = 0; i < key.length; i++) {
                key[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] all = new byte[iv.length + body.length];
            System.arraycopy(iv, 0, all, 0, iv.length);
            System.arraycopy(body, 0, all, iv.length, body.length);
            return Base64.encodeToString(all, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /** The encrypted text already encoded for a URL query. */
    public static String encrypt(Context context, String text) {
        String encrypted = encrypt(text, context);
        return encrypted == null ? null : encode(encrypted.getBytes());
    }

    public static String encryptChanges(String text, Context context) {
        return encrypt(text, context);
    }

    /** URL-safe Base64 without wrapping or padding. */
    public static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /** The credential token, encrypted and encoded, to append to a URL query as it is. */
    public static String encryptedCredentials(Context context) {
        return encrypt(context, CREDENTIALS);
    }

    public static String buildToken(Context context) {
        return encryptedCredentials(context);
    }
}
