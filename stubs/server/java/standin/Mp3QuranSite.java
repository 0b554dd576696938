/*
 * Stand-in for the mp3quran reciters API (www.mp3quran.net/api/v3/reciters?language=..): the reciters of
 * stubs/server/data/www.mp3quran.net/reciters.json, with each name in the language asked (Arabic when the data has
 * no such language), and each moshaf's server on murattal-audio.example (see MurattalAudioSite).
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.nio.file.Files;

public final class Mp3QuranSite implements StandInServer.Site {

    /** The reciters data file, with names per language and each moshaf's path on the audio host. */
    static JsonArray reciters() throws Exception {
        File file = new File(StandInServer.data("www.mp3quran.net"), "reciters.json");
        return JsonParser.parseString(Files.readString(file.toPath())).getAsJsonObject().getAsJsonArray("reciters");
    }

    @Override
    public StandInServer.Response handle(StandInServer.Request request) throws Exception {
        if (!request.path.equals("/api/v3/reciters")) {
            return null;
        }
        // Only the language parameter is read here; other filters that the public reciters API
        // accepts, such as a reciter id, are ignored, so every reciter in the data file is always
        // returned.
        String language = request.param("language", "ar");
        JsonArray out = new JsonArray();
        for (JsonElement r : reciters()) {
            JsonObject reciter = r.getAsJsonObject();
            JsonObject item = new JsonObject();
            item.addProperty("id", reciter.get("id").getAsInt());
            String name = named(reciter, language);
            item.addProperty("name", name);
            item.addProperty("letter", name.substring(0, 1));
            JsonArray moshafs = new JsonArray();
            for (JsonElement m : reciter.getAsJsonArray("moshaf")) {
                JsonObject moshaf = m.getAsJsonObject();
                JsonObject o = new JsonObject();
                // Each moshaf here gets only id, name, server, surah_total and surah_list; the
                // public API also gives a moshaf_type, which this stub leaves out.
                o.addProperty("id", moshaf.get("id").getAsInt());
                o.addProperty("name", named(moshaf, language));
                o.addProperty("server", "https://murattal-audio.example/" + moshaf.get("path").getAsString() + "/");
                String list = moshaf.get("surah_list").getAsString();
                o.addProperty("surah_total", list.split(",").length);
                o.addProperty("surah_list", list);
                moshafs.add(o);
            }
            item.add("moshaf", moshafs);
            out.add(item);
        }
        JsonObject root = new JsonObject();
        root.add("reciters", out);
        return StandInServer.Response.json(root.toString());
    }

    private static String named(JsonObject o, String language) {
        JsonObject names = o.getAsJsonObject("name");
        return (names.has(language) ? names.get(language) : names.get("ar")).getAsString();
    }
}
