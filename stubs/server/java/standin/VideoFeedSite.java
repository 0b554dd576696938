/*
 * Stand-in for the video feeds behind content.example and the thumbnails at i.ytimg.com, read from
 * stubs/server/data/content.example/videos.json. ytapi3/homevid and ytapi3/videos answer like the YouTube Data API v3
 * search: the videos of the channel or playlist asked (parameter channel or playlist), newest first, maxResults per
 * page, paged by nextPageToken/pageToken. ytapi4/channel and ytapi4/playlist list the channels and playlists as
 * overview entries ({"title","provider","data","image"}) that open the feed of each. i.ytimg.com/vi/<id>/<name>.jpg
 * is a JPEG made here, sized by the thumbnail name, its colour taken from the video id.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public final class VideoFeedSite implements StandInServer.Site {
    private static final Pattern THUMB = Pattern.compile("/vi/([A-Za-z0-9_-]{11})/(\\w+)\\.jpg");

    private static JsonObject data() throws Exception {
        File file = new File(StandInServer.data("content.example"), "videos.json");
        return JsonParser.parseString(Files.readString(file.toPath())).getAsJsonObject();
    }

    @Override
    public StandInServer.Response handle(StandInServer.Request request) throws Exception {
        if (request.host.equals("i.ytimg.com")) {
            Matcher m = THUMB.matcher(request.path);
            return m.matches() ? thumbnail(m.group(1), m.group(2)) : null;
        }
        String base = "https://" + request.host;
        switch (request.path) {
            case "/ytapi3/homevid":
            case "/ytapi3/videos":
                return feed(request);
            case "/ytapi4/channel":
                return entries("channels", "channel", base);
            case "/ytapi4/playlist":
                return entries("playlists", "playlist", base);
            default:
                return null;
        }
    }

    /** One page of the channel's or playlist's videos, newest first. */
    private static StandInServer.Response feed(StandInServer.Request request) throws Exception {
        JsonObject data = data();
        String channel = request.param("channel", null), playlist = request.param("playlist", null);
        List<JsonObject> videos = new ArrayList<>();
        JsonArray inPlaylist = null;
        if (playlist != null) {
            for (JsonElement p : data.getAsJsonArray("playlists")) {
                if (p.getAsJsonObject().get("id").getAsString().equals(playlist)) inPlaylist = p.getAsJsonObject().getAsJsonArray("videos");
            }
            if (inPlaylist == null) return error(404, "playlistNotFound");
        } else if (channel == null || title(data, channel) == null) {
            return error(404, "channelNotFound");
        }
        for (JsonElement e : data.getAsJsonArray("videos")) {
            JsonObject v = e.getAsJsonObject();
            if (inPlaylist != null ? inPlaylist.contains(v.get("id")) : v.get("channel").getAsString().equals(channel)) videos.add(v);
        }
        videos.sort(Comparator.comparing((JsonObject v) -> v.get("published").getAsString()).reversed());
        int max, offset;
        try {
            max = Math.max(0, Math.min(50, Integer.parseInt(request.param("maxResults", "5"))));
            String token = request.param("pageToken", "P0");
            // Real page tokens are opaque strings; here a token is P followed by the offset, and
            // any other form gives 400.
            offset = Integer.parseInt(token.substring(1));
            if (!token.startsWith("P") || offset < 0 || offset > videos.size()) throw new NumberFormatException(token);
        } catch (RuntimeException e) {
            return error(400, "invalidParameter");
        }
        JsonArray items = new JsonArray();
        for (JsonObject v : videos.subList(offset, Math.min(videos.size(), offset + max))) {
            String id = v.get("id").getAsString();
            JsonObject videoId = new JsonObject();
            videoId.addProperty("kind", "youtube#video");
            videoId.addProperty("videoId", id);
            JsonObject thumbnails = new JsonObject();
            thumbnails.add("default", thumb(id, "default"));
            thumbnails.add("medium", thumb(id, "mqdefault"));
            thumbnails.add("high", thumb(id, "hqdefault"));
            JsonObject snippet = new JsonObject();
            snippet.add("publishedAt", v.get("published"));
            snippet.add("channelId", v.get("channel"));
            snippet.add("title", v.get("title"));
            snippet.add("description", v.get("description"));
            snippet.add("thumbnails", thumbnails);
            snippet.addProperty("channelTitle", title(data, v.get("channel").getAsString()));
            JsonObject item = new JsonObject();
            item.addProperty("kind", "youtube#searchResult");
            item.add("id", videoId);
            item.add("snippet", snippet);
            items.add(item);
        }
        // The API's search response also carries etag and regionCode, and each item its own etag;
        // none of these are set here.
        JsonObject page = new JsonObject();
        page.addProperty("kind", "youtube#searchListResponse");
        if (offset + max < videos.size()) page.addProperty("nextPageToken", "P" + (offset + max));
        if (offset > 0) page.addProperty("prevPageToken", "P" + Math.max(0, offset - max));
        JsonObject info = new JsonObject();
        info.addProperty("totalResults", videos.size());
        info.addProperty("resultsPerPage", max);
        page.add("pageInfo", info);
        page.add("items", items);
        return StandInServer.Response.json(page.toString());
    }

    /** The channels or playlists as entries opening their feed, each with its newest video's thumbnail. */
    private static StandInServer.Response entries(String kind, String parameter, String base) throws Exception {
        JsonObject data = data();
        JsonArray out = new JsonArray();
        for (JsonElement e : data.getAsJsonArray(kind)) {
            JsonObject o = e.getAsJsonObject();
            String id = o.get("id").getAsString(), first = null, newest = "";
            for (JsonElement v : data.getAsJsonArray("videos")) {
                JsonObject video = v.getAsJsonObject();
                boolean in = o.has("videos") ? o.getAsJsonArray("videos").contains(video.get("id")) : video.get("channel").getAsString().equals(id);
                if (in && video.get("published").getAsString().compareTo(newest) > 0) {
                    newest = video.get("published").getAsString();
                    first = video.get("id").getAsString();
                }
            }
            JsonArray feed = new JsonArray();
            feed.add(base + "/ytapi3/videos");
            feed.add(parameter);
            feed.add(id);
            JsonObject entry = new JsonObject();
            entry.add("title", o.get("title"));
            entry.addProperty("provider", "youtube2");
            entry.add("data", feed);
            if (first != null) entry.addProperty("image", "https://i.ytimg.com/vi/" + first + "/mqdefault.jpg");
            out.add(entry);
        }
        return StandInServer.Response.json(out.toString());
    }

    private static String title(JsonObject data, String channel) {
        for (JsonElement c : data.getAsJsonArray("channels")) {
            if (c.getAsJsonObject().get("id").getAsString().equals(channel)) return c.getAsJsonObject().get("title").getAsString();
        }
        return null;
    }

    private static JsonObject thumb(String id, String name) {
        int[] size = size(name);
        JsonObject t = new JsonObject();
        t.addProperty("url", "https://i.ytimg.com/vi/" + id + "/" + name + ".jpg");
        t.addProperty("width", size[0]);
        t.addProperty("height", size[1]);
        return t;
    }

    private static int[] size(String name) {
        switch (name) {
            case "default": return new int[] {120, 90};
            case "hqdefault": return new int[] {480, 360};
            case "oar2": return new int[] {180, 320};
            default: return new int[] {320, 180};
        }
    }

    private static StandInServer.Response thumbnail(String id, String name) throws Exception {
        int[] size = size(name);
        // The real i.ytimg.com serves a picture taken from the video; here every thumbnail is one
        // solid colour from the low 24 bits of the id's hash, and a name unknown to size gets
        // 320x180 rather than a not-found answer.
        return new StandInServer.Response(200, "image/jpeg", image(size[0], size[1], new Color(id.hashCode() & 0xffffff), "jpg"));
    }

    /** A plain image of one colour, in the given format ("jpg", "png"). */
    static byte[] image(int width, int height, Color color, String format) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    /**
     * The API's error object also holds an errors list with domain and reason; here only code and
     * message are set, with the reason as the message.
     */
    private static StandInServer.Response error(int code, String reason) {
        JsonObject err = new JsonObject();
        err.addProperty("code", code);
        err.addProperty("message", reason);
        JsonObject root = new JsonObject();
        root.add("error", err);
        return new StandInServer.Response(code, "application/json; charset=utf-8", root.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
}
