/*
 * Stand-in web server (not part of the app): the app's own endpoints for uploaded readings and
 * error reports.
 *
 * POST https://stavyaprutoky.cz/mobile/data/data_stavy_2.php takes the JSON the app sends,
 * {"datum":<ms>,"id":"<device>","data":[{"id":"<station>","datum":<ms>,"hloubka":"..","prutok":".."}]},
 * keeps each reading as a record and answers "Zacatek|<datum>|Konec".
 * GET https://logs.example/mobile/logovaniChyb2020Crypt.php?data=<report> keeps the report as sent and
 * decrypted (BackendPages has already refused one that does not decrypt).
 *
 * Records written (none are read):
 *   upload|device=<id>|station=<id_stanice>|datum=<ms>|level=<hloubka>|flow=<prutok>
 *   errorlog|data=<the report as sent, encrypted>|text=<the report decrypted>
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public final class UploadPages implements Site {

    @Override
    public Response handle(Request request, Data data) {
        if (request.path.equals("/mobile/data/data_stavy_2.php") && request.method.equals("POST")) {
            try {
                JSONObject upload = new JSONObject(request.bodyText());
                JSONArray readings = upload.getJSONArray("data");
                for (int i = 0; i < readings.length(); i++) {
                    JSONObject reading = readings.getJSONObject(i);
                    data.add(new Data.Record("upload").set("device", upload.getString("id"))
                            .set("station", reading.getString("id")).set("datum", reading.getString("datum"))
                            .set("level", reading.getString("hloubka")).set("flow", reading.getString("prutok")));
                }
                return Response.text("Zacatek|" + upload.getLong("datum") + "|Konec\n", StandardCharsets.UTF_8);
            } catch (JSONException e) {
                return Response.status(400, "bad upload");
            }
        }
        if (request.path.equals("/mobile/logovaniChyb2020Crypt.php") && request.param("data") != null) {
            data.add(new Data.Record("errorlog").set("data", request.param("data"))
                    .set("text", BackendPages.decode(request.param("data"))));
            return Response.text("OK", StandardCharsets.UTF_8);
        }
        return null;
    }
}
