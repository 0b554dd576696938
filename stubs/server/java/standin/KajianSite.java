/*
 * Stand-in for the audio study feeds (not part of the app), from stubs/server/data/kajian-data.example/:
 * content.example/dataaudiokajian/audiokajianopsi lists each kitab of kitab.json as a screen entry opening the app's
 * KajianKitab with that kitab's feed, content.example/dataaudiokajian/kitab/<id>; the feed groups the kitab's meetings
 * ({"kajian":[{groupTitle, subtitle, meetings, children:[{title, url}]}]}). kajian-data.example/dataaudiokajian/tematik
 * lists the talks of tematik.json ({"audiokajian":[{judul, link}]}). Each talk and meeting links to
 * kajian-data.example/audio/<name>.mp3, a short tone made here (a WAV under the .mp3 name; the app's player reads the
 * format from the content).
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public final class KajianSite implements StandInServer.Site {
    private static final String AUDIO = "https://kajian-data.example/audio/";

    @Override
    public StandInServer.Response handle(StandInServer.Request request) throws Exception {
        String path = request.path;
        if (request.host.equals("content.example") && path.equals("/dataaudiokajian/audiokajianopsi")) {
            JsonArray entries = new JsonArray();
            for (JsonElement e : read("kitab.json").getAsJsonArray("kitab")) {
                JsonObject kitab = e.getAsJsonObject(), entry = new JsonObject();
                JsonArray data = new JsonArray();
                data.add("https://content.example/dataaudiokajian/kitab/" + kitab.get("id").getAsString());
                entry.add("title", kitab.get("title"));
                entry.addProperty("provider", "ngajikitab");
                entry.add("data", data);
                entry.addProperty("fragment", ".providers.ngajikitab.KajianKitab");
                entries.add(entry);
            }
            return StandInServer.Response.json(entries.toString());
        }
        if (request.host.equals("content.example") && path.startsWith("/dataaudiokajian/kitab/")) {
            JsonObject kitab = kitab(path.substring("/dataaudiokajian/kitab/".length()));
            if (kitab == null) return StandInServer.Response.text(404, "no such kitab");
            JsonArray kajian = new JsonArray();
            JsonArray groups = kitab.getAsJsonArray("groups");
            for (int g = 0; g < groups.size(); g++) {
                JsonObject group = groups.get(g).getAsJsonObject(), out = new JsonObject();
                out.add("groupTitle", group.get("groupTitle"));
                out.add("subtitle", group.get("subtitle"));
                JsonArray children = new JsonArray();
                for (String[] meeting : meetings(kitab, g)) {
                    JsonObject child = new JsonObject();
                    child.addProperty("title", meeting[0]);
                    child.addProperty("url", AUDIO + meeting[1] + ".mp3");
                    children.add(child);
                }
                out.addProperty("meetings", children.size() + " pertemuan");
                out.add("children", children);
                kajian.add(out);
            }
            JsonObject root = new JsonObject();
            root.add("kajian", kajian);
            return StandInServer.Response.json(root.toString());
        }
        if (request.host.equals("kajian-data.example") && path.equals("/dataaudiokajian/tematik")) {
            JsonArray talks = new JsonArray();
            for (JsonElement e : read("tematik.json").getAsJsonArray("talks")) {
                JsonObject talk = new JsonObject();
                talk.add("judul", e.getAsJsonObject().get("judul"));
                talk.addProperty("link", AUDIO + e.getAsJsonObject().get("audio").getAsString() + ".mp3");
                talks.add(talk);
            }
            JsonObject root = new JsonObject();
            root.add("audiokajian", talks);
            return StandInServer.Response.json(root.toString());
        }
        if (request.host.equals("kajian-data.example") && path.startsWith("/audio/") && path.endsWith(".mp3")) {
            String name = path.substring("/audio/".length(), path.length() - 4);
            List<String> known = new ArrayList<>();
            for (JsonElement e : read("tematik.json").getAsJsonArray("talks")) known.add(e.getAsJsonObject().get("audio").getAsString());
            for (JsonElement k : read("kitab.json").getAsJsonArray("kitab")) {
                for (int g = 0; g < k.getAsJsonObject().getAsJsonArray("groups").size(); g++) {
                    for (String[] meeting : meetings(k.getAsJsonObject(), g)) known.add(meeting[1]);
                }
            }
            int i = known.indexOf(name);
            return i < 0 ? null : new StandInServer.Response(200, "audio/wav", StreamSite.wav(300 + 10 * i, 1));
        }
        return null;
    }

    private static JsonObject read(String name) throws Exception {
        File file = new File(StandInServer.data("kajian-data.example"), name);
        return JsonParser.parseString(Files.readString(file.toPath(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static JsonObject kitab(String id) throws Exception {
        for (JsonElement e : read("kitab.json").getAsJsonArray("kitab")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    /** Each meeting of group g: its title "Pertemuan n: ..." and its audio name <kitab>-<g + 1>-<n>. */
    private static List<String[]> meetings(JsonObject kitab, int g) {
        List<String[]> out = new ArrayList<>();
        JsonArray audio = kitab.getAsJsonArray("groups").get(g).getAsJsonObject().getAsJsonArray("audio");
        for (int n = 1; n <= audio.size(); n++) {
            out.add(new String[] {"Pertemuan " + n + ": " + audio.get(n - 1).getAsString(), kitab.get("id").getAsString() + "-" + (g + 1) + "-" + n});
        }
        return out;
    }
}
