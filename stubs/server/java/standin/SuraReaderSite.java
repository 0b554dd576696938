/*
 * Stand-in for the sura description service (sura-reader.example/<app>.php?table=ketsurah&id=<sura>): answers
 * {"hasil":[{"text":"<html>"}]} with the description of that sura from stubs/server/data/sura-reader.example/
 * ketsurah.json, and {"hasil":[]} for a sura the data doesn't describe. Other paths (the lafzi page) are the host's
 * static files.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.nio.file.Files;

public final class SuraReaderSite implements StandInServer.Site {

    @Override
    public StandInServer.Response handle(StandInServer.Request request) throws Exception {
        if (!request.path.matches("/[^/]+\\.php") || !"ketsurah".equals(request.param("table", ""))) {
            return null;
        }
        File file = new File(StandInServer.data("sura-reader.example"), "ketsurah.json");
        JsonObject texts = JsonParser.parseString(Files.readString(file.toPath())).getAsJsonObject();
        JsonArray hasil = new JsonArray();
        String id = request.param("id", "");
        if (texts.has(id)) {
            JsonObject item = new JsonObject();
            item.addProperty("text", texts.get(id).getAsString());
            hasil.add(item);
        }
        JsonObject out = new JsonObject();
        out.add("hasil", hasil);
        return StandInServer.Response.json(out.toString());
    }
}
