/*
 * Stand-in web server (not part of the app): the Dropbox API v2 endpoints the backup screen calls,
 * on api.dropboxapi.com and content.dropboxapi.com. Sign-in is not rebuilt: oauth2/token takes the
 * code of an account record as the code the browser would have brought back.
 *
 * Record kinds read:
 *   dropbox_account|uid=<user id>|code=<authorization code>|name=<display name>|email=<e-mail>
 *
 * Uploaded files are kept in a folder per account (folder(uid)), under the directory named by the
 * system property standin.dropbox.dir (default: <java.io.tmpdir>/standin-dropbox).
 *
 * The Dropbox SDK trusts only the root certificates of its own resource
 * com/dropbox/core/trusted-certs.raw. trustStandIn() writes that resource, holding the stand-in's
 * certificate, into the test class path before the SDK's first request, as the trust store does
 * for every other connection.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers Dropbox API v2 calls on its two hosts from dropbox_account records. oauth2/token trades
 * an account's code, or an "rt-" refresh token, for a new access token kept in the static TOKENS
 * map, and every other call needs one of those as a Bearer header. Files sit on disk under
 * folder(uid), where resolve walks a Dropbox path matching names regardless of case, so
 * list_folder, upload and download see the same files. Other hosts and unknown paths give null.
 */
public final class DropboxPages implements Site {

    private static final String API = "api.dropboxapi.com";
    private static final String CONTENT = "content.dropboxapi.com";

    /** Access tokens handed out, to the uid they stand for. */
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
    private static final AtomicInteger COUNTER = new AtomicInteger();

    @Override
    public Response handle(Request request, Data data) {
        if (!API.equals(request.host) && !CONTENT.equals(request.host)) {
            return null;
        }
        if ("/oauth2/token".equals(request.path)) {
            return token(request, data);
        }
        String auth = request.headers.getOrDefault("authorization", "");
        String uid = TOKENS.get(auth.replaceFirst("^Bearer ", ""));
        Data.Record account = uid == null ? null : data.first("dropbox_account", "uid", uid);
        if (account == null) {
            return Response.status(401, "{\"error_summary\": \"invalid_access_token/\", "
                    + "\"error\": {\".tag\": \"invalid_access_token\"}}");
        }
        try {
            switch (request.path) {
                case "/2/users/get_current_account":
                    return Response.json(account(account));
                case "/2/files/list_folder":
                    return listFolder(uid, field(request.bodyText(), "path"));
                case "/2/files/upload":
                    return upload(uid, request);
                case "/2/files/download":
                    return download(uid, request);
                default:
                    return null;
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The folder that holds the files of one account. */
    public static Path folder(String uid) {
        String root = System.getProperty("standin.dropbox.dir",
                Paths.get(System.getProperty("java.io.tmpdir"), "standin-dropbox").toString());
        return Paths.get(root, uid);
    }

    /** Writes the SDK's root certificate resource with the stand-in's certificate in it. */
    public static void trustStandIn() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        String password = System.getProperty("javax.net.ssl.trustStorePassword", "standin");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            store.load(in, password.toCharArray());
        }
        byte[] cert = store.getCertificate("standin").getEncoded();
        URL self = DropboxPages.class.getResource("DropboxPages.class");
        Path classes = Paths.get(self.toURI()).getParent().getParent();
        Path raw = classes.resolve("com/dropbox/core/trusted-certs.raw");
        Files.createDirectories(raw.getParent());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // each certificate is its length in two bytes, then its DER form; length 0 ends the list
        out.writeShort(cert.length);
        out.write(cert);
        out.writeShort(0);
        Files.write(raw, bytes.toByteArray());
    }

    private Response token(Request request, Data data) {
        String grant = request.param("grant_type");
        Data.Record account = null;
        if ("authorization_code".equals(grant)) {
            account = data.first("dropbox_account", "code", String.valueOf(request.param("code")));
        } else if ("refresh_token".equals(grant)) {
            String refresh = String.valueOf(request.param("refresh_token"));
            account = data.first("dropbox_account", "uid", refresh.replaceFirst("^rt-", ""));
        }
        if (account == null) {
            return Response.status(400, "{\"error\": \"invalid_grant\", \"error_description\": \"unknown code or token\"}");
        }
        String uid = account.get("uid");
        String access = "at-" + uid + "-" + COUNTER.incrementAndGet();
        // Tokens here stay valid until the JVM exits despite expires_in 14400, and no client
        // credentials or redirect_uri are checked; Dropbox lets access tokens expire and rejects
        // bad client credentials.
        TOKENS.put(access, uid);
        StringBuilder json = new StringBuilder("{\"access_token\": ").append(q(access))
                .append(", \"token_type\": \"bearer\", \"expires_in\": 14400");
        if ("authorization_code".equals(grant)) {
            json.append(", \"refresh_token\": ").append(q("rt-" + uid))
                    .append(", \"uid\": ").append(q(uid))
                    .append(", \"account_id\": ").append(q(accountId(uid)))
                    .append(", \"scope\": \"account_info.read files.content.read files.content.write\"");
        }
        return Response.json(json.append("}").toString());
    }

    private static String account(Data.Record account) {
        String name = account.get("name", "");
        String[] parts = name.split(" ", 2);
        String given = parts[0];
        String surname = parts.length > 1 ? parts[1] : "";
        String uid = account.get("uid");
        // Locale cs, a verified e-mail, a basic account and the namespace ids are fixed here
        // instead of coming from the record.
        return "{\"account_id\": " + q(accountId(uid))
                + ", \"name\": {\"given_name\": " + q(given) + ", \"surname\": " + q(surname)
                + ", \"familiar_name\": " + q(given) + ", \"display_name\": " + q(name)
                + ", \"abbreviated_name\": " + q(given.substring(0, Math.min(1, given.length()))
                + surname.substring(0, Math.min(1, surname.length()))) + "}"
                + ", \"email\": " + q(account.get("email", "")) + ", \"email_verified\": true"
                + ", \"disabled\": false, \"locale\": \"cs\", \"referral_link\": \"https://db.tt/standin\""
                + ", \"is_paired\": false, \"account_type\": {\".tag\": \"basic\"}"
                + ", \"root_info\": {\".tag\": \"user\", \"root_namespace_id\": \"1\", \"home_namespace_id\": \"1\"}}";
    }

    private static String accountId(String uid) {
        StringBuilder id = new StringBuilder("dbid:AA").append(uid);
        while (id.length() < 40) {
            id.append('0');
        }
        return id.substring(0, 40);
    }

    private Response listFolder(String uid, String path) throws IOException {
        File dir = resolve(uid, path);
        if (dir == null || !dir.isDirectory()) {
            return Response.status(409, "{\"error_summary\": \"path/not_found/\", "
                    + "\"error\": {\".tag\": \"path\", \"path\": {\".tag\": \"not_found\"}}}");
        }
        StringBuilder json = new StringBuilder("{\"entries\": [");
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            json.append(i == 0 ? "" : ", ").append(metadata(path + "/" + files[i].getName(), files[i]));
        }
        // All entries come in one reply with a fixed cursor and has_more false, and a recursive
        // flag is ignored; Dropbox splits long listings across list_folder/continue calls.
        return Response.json(json.append("], \"cursor\": \"standin\", \"has_more\": false}").toString());
    }

    private Response upload(String uid, Request request) throws IOException {
        String path = field(request.headers.get("dropbox-api-arg"), "path");
        if (path == null || path.contains("..") || !path.startsWith("/")) {
            return Response.status(400, "Error in call to API function \"files/upload\": bad path");
        }
        File existing = resolve(uid, path);
        // Any existing file is overwritten whatever mode dropbox-api-arg asks for, while Dropbox's
        // default add mode reports a conflict instead.
        File file = existing != null ? existing : folder(uid).resolve(path.substring(1)).toFile();
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), request.body);
        return Response.json(metadata(path, file));
    }

    private Response download(String uid, Request request) throws IOException {
        String arg = request.headers.get("dropbox-api-arg");
        String path = field(arg, "path");
        String rev = field(arg, "rev");
        File file = resolve(uid, path);
        // A rev other than the file's current one counts as not found here, whereas Dropbox serves
        // earlier revisions of a file.
        if (file == null || !file.isFile() || (rev != null && !rev.equals(rev(file)))) {
            return Response.status(409, "{\"error_summary\": \"path/not_found/\", "
                    + "\"error\": {\".tag\": \"path\", \"path\": {\".tag\": \"not_found\"}}}");
        }
        return Response.bytes("application/octet-stream", Files.readAllBytes(file.toPath()))
                .header("Dropbox-API-Result", metadata(path, file));
    }

    /** The file at a Dropbox path, its names matched without regard to case, or null. */
    private static File resolve(String uid, String path) {
        File file = folder(uid).toFile();
        if (path == null || path.contains("..")) {
            return null;
        }
        for (String name : path.split("/")) {
            if (name.isEmpty()) {
                continue;
            }
            File[] children = file.listFiles();
            File found = null;
            for (int i = 0; children != null && i < children.length; i++) {
                if (children[i].getName().equalsIgnoreCase(name)) {
                    found = children[i];
                }
            }
            if (found == null) {
                return null;
            }
            file = found;
        }
        return file;
    }

    private static String metadata(String path, File file) {
        String display = path.substring(0, path.lastIndexOf('/') + 1) + file.getName();
        String common = "\"name\": " + q(file.getName()) + ", \"id\": " + q("id:" + Integer.toHexString(display.toLowerCase().hashCode()))
                + ", \"path_lower\": " + q(display.toLowerCase()) + ", \"path_display\": " + q(display);
        if (file.isDirectory()) {
            return "{\".tag\": \"folder\", " + common + "}";
        }
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        time.setTimeZone(TimeZone.getTimeZone("UTC"));
        String modified = q(time.format(new Date(file.lastModified())));
        return "{\".tag\": \"file\", " + common + ", \"client_modified\": " + modified
                + ", \"server_modified\": " + modified + ", \"rev\": " + q(rev(file))
                + ", \"size\": " + file.length() + ", \"is_downloadable\": true}";
    }

    private static String rev(File file) {
        return String.format("%015x", file.lastModified());
    }

    /** The string value of a top-level field of a JSON object, or null. */
    private static String field(String json, String name) {
        if (json == null) {
            return null;
        }
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) {
            return null;
        }
        StringBuilder value = new StringBuilder();
        String s = m.group(1);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                char e = s.charAt(++i);
                if (e == 'u') {
                    value.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                    i += 4;
                } else {
                    value.append(e == 'n' ? '\n' : e == 't' ? '\t' : e);
                }
            } else {
                value.append(c);
            }
        }
        return value.toString();
    }

    /** A JSON string, with everything outside ASCII escaped so it may go in a header too. */
    private static String q(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20 || c > 0x7e) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }
}
