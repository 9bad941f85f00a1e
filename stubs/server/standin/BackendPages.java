/*
 * Stand-in web server (not part of the app): the basics of the app's own backend that the other
 * sites share. The app sends every backend request's `data` parameter encrypted with its
 * CryptoHelper: AES/CBC/PKCS5Padding under the key in src/main/res/values/strings_backend.xml, the
 * IV in front, as Base64 text, which is then put in the query as URL-safe Base64. decode() reverses
 * that; hasCredentials() is the check of the app's credential token.
 *
 * As a site it refuses (403) any /mobile/ request to a backend host whose `data` does not decrypt,
 * and leaves the rest to the other sites. It reads no records.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class BackendPages implements Site {

    /** The hosts of the app's own backend. */
    public static final List<String> HOSTS = List.of("water-data.example", "stavyaprutoky.cz", "logs.example",
            "stations.example");
    private static final String CREDENTIALS = "**k**";
    private static final byte[] KEY = readKey();

    @Override
    public Response handle(Request r, Data data) {
        if (HOSTS.contains(r.host) && r.path.startsWith("/mobile/") && r.param("data") != null
                && decode(r.param("data")) == null) {
            return Response.status(403, "forbidden");
        }
        return null;
    }

    /** The plain text of a `data` parameter, or null when it is not the app's encryption under its key. */
    public static String decode(String data) {
        try {
            byte[] text = Base64.getDecoder().decode(Base64.getUrlDecoder().decode(data));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"),
                    new IvParameterSpec(Arrays.copyOf(text, 16)));
            return new String(cipher.doFinal(text, 16, text.length - 16), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            return null;
        }
    }

    /** Whether a decoded text carries the app's credential token (alone, or as its last field). */
    public static boolean hasCredentials(String text) {
        return text != null && (text.equals(CREDENTIALS) || text.endsWith("|" + CREDENTIALS));
    }

    /** Whether the request's `data` parameter is the app's credential token. */
    public static boolean hasCredentials(Request r) {
        return r.param("data") != null && hasCredentials(decode(r.param("data")));
    }

    private static byte[] readKey() {
        try {
            String values = Files.readString(Paths.get("src/main/res/values/strings_backend.xml"));
            Matcher m = Pattern.compile("name=\"backend_key\"[^>]*>([0-9a-fA-F]+)<").matcher(values);
            if (!m.find()) {
                throw new IllegalStateException("no backend_key in strings_backend.xml");
            }
            byte[] key = new byte[m.group(1).length() / 2];
            for (int i = 0; i < key.length; i++) {
                key[i] = (byte) Integer.parseInt(m.group(1).substring(2 * i, 2 * i + 2), 16);
            }
            return key;
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
