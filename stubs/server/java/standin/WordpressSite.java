/*
 * Stand-in (not part of the app) for the WordPress.com REST API v1.1 at public-api.wordpress.com/rest/v1.1/sites/<site>/
 * for the sites whose categories and posts are in stubs/server/data/public-api.wordpress.com/<site>.json:
 * - posts/?number=&page=&category=&search=&fields=  the posts, newest first, of the categories asked (name or slug)
 *   and with every search word in the title or text; one page of `number` (default 20); "found" counts them all
 * - posts/<ID>  one post, as {"status":"ok","post":{...}}, the form the app's JsonApiPostLoader reads; a missing one
 *   as {"status":"error","error":"Not found."}
 * - categories/?number=&order_by=name|count&order=ASC|DESC  the categories with the number of their posts
 * Images in a post ("{u}name") are uploads of the site, which PortalSite draws. content.example/artikel/
 * wordpress_links_updated lists the sites that have a title as overview entries, each opening the site's posts.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public final class WordpressSite implements StandInServer.Site {
    private static final String BASE = "/rest/v1.1/sites/";

    @Override
    public StandInServer.Response handle(StandInServer.Request request) throws Exception {
        if (request.host.equals("content.example")) {
            return request.path.equals("/artikel/wordpress_links_updated") ? sites() : null;
        }
        if (!request.path.startsWith(BASE)) return null;
        String[] parts = request.path.substring(BASE.length()).split("/");
        if (parts.length < 2) return null;
        File file = new File(StandInServer.data("public-api.wordpress.com"), parts[0] + ".json");
        if (!file.isFile()) return error("unknown_blog", "Unknown blog");
        JsonObject site = JsonParser.parseString(Files.readString(file.toPath())).getAsJsonObject();
        if (parts[1].equals("categories") && parts.length == 2) return categories(site, request);
        if (!parts[1].equals("posts")) return null;
        List<JsonObject> posts = new ArrayList<>();
        for (JsonElement e : site.getAsJsonArray("posts")) posts.add(e.getAsJsonObject());
        if (parts.length == 2) return posts(parts[0], site, posts, request);
        for (JsonObject p : posts) {
            if (p.get("ID").getAsString().equals(parts[2])) {
                JsonObject answer = new JsonObject();
                answer.addProperty("status", "ok");
                answer.add("post", post(parts[0], site, p));
                // The real posts/<ID> answers with the post object itself, not wrapped in status
                // and post.
                return StandInServer.Response.json(answer.toString());
            }
        }
        // The real API answers an unknown post with HTTP 404 and error unknown_post; here the
        // status stays 200 and the body uses the wrapped form.
        return StandInServer.Response.json("{\"status\":\"error\",\"error\":\"Not found.\"}");
    }

    private static StandInServer.Response posts(String name, JsonObject site, List<JsonObject> all, StandInServer.Request request) {
        String category = request.param("category", null);
        String[] words = request.param("search", "").toLowerCase(Locale.ROOT).trim().split("\\s+");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject p : all) {
            if (category != null && Arrays.stream(category.split(",")).noneMatch(c -> inCategory(site, p, c.trim()))) continue;
            String text = (p.get("title").getAsString() + " " + p.get("content").getAsString().replaceAll("<[^>]*>", " ")).toLowerCase(Locale.ROOT);
            if (Arrays.stream(words).allMatch(text::contains)) found.add(p);
        }
        found.sort(Comparator.comparing((JsonObject p) -> p.get("date").getAsString()).reversed());
        int number = Math.max(1, Math.min(100, number(request.param("number", "20"))));
        int from = (Math.max(1, number(request.param("page", "1"))) - 1) * number;
        List<String> fields = request.param("fields", null) == null ? null : Arrays.asList(request.param("fields", "").split(","));
        JsonArray page = new JsonArray();
        for (JsonObject p : found.subList(Math.min(from, found.size()), Math.min(from + number, found.size()))) {
            JsonObject post = post(name, site, p);
            if (fields != null) post.keySet().removeIf(k -> !fields.contains(k));
            page.add(post);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("found", found.size());
        answer.add("posts", page);
        return StandInServer.Response.json(answer.toString());
    }

    private static StandInServer.Response categories(JsonObject site, StandInServer.Request request) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement c : site.getAsJsonArray("categories")) {
            list.add(category(site, c.getAsJsonArray()));
        }
        Comparator<JsonObject> order = request.param("order_by", "name").equals("count")
                ? Comparator.comparing((JsonObject c) -> c.get("post_count").getAsInt())
                : Comparator.comparing((JsonObject c) -> c.get("name").getAsString());
        list.sort(request.param("order", "ASC").equalsIgnoreCase("DESC") ? order.reversed() : order);
        JsonArray page = new JsonArray();
        list.stream().limit(Math.max(1, number(request.param("number", "100")))).forEach(page::add);
        JsonObject answer = new JsonObject();
        answer.addProperty("found", list.size());
        answer.add("categories", page);
        return StandInServer.Response.json(answer.toString());
    }

    /** A post as the API gives it: the data's fields with its address, author, excerpt, featured image, tags and categories. */
    private static JsonObject post(String name, JsonObject site, JsonObject p) {
        String date = p.get("date").getAsString(), title = p.get("title").getAsString();
        String uploads = "https://" + name + "/wp-content/uploads/" + date.substring(0, 4) + "/" + date.substring(5, 7) + "/";
        String slug = title.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        String content = p.get("content").getAsString().replace("{u}", uploads);
        String text = content.replaceAll("<[^>]*>", " ").trim().replaceAll("\\s+", " ");
        JsonObject post = new JsonObject(), author = new JsonObject(), tags = new JsonObject(), categories = new JsonObject();
        // Only a subset of the API's post fields is built; fields such as modified, guid, status
        // and type are absent.
        post.addProperty("ID", p.get("ID").getAsLong());
        author.addProperty("name", site.get("author").getAsString());
        post.add("author", author);
        post.addProperty("date", date + "+0700");
        post.addProperty("title", title);
        post.addProperty("URL", "https://" + name + "/" + date.substring(0, 4) + "/" + date.substring(5, 7) + "/" + slug + "/");
        post.addProperty("slug", slug);
        post.addProperty("excerpt", text.isEmpty() ? "" : "<p>" + text + "</p>");
        post.addProperty("content", content);
        post.addProperty("featured_image", p.has("image") ? uploads + p.get("image").getAsString() : "");
        for (JsonElement t : p.has("tags") ? p.getAsJsonArray("tags") : new JsonArray()) {
            JsonObject tag = new JsonObject();
            // Tag IDs come from the tag name's hash here, not from the site's stored term IDs as
            // in the real API.
            tag.addProperty("ID", Math.abs(t.getAsString().hashCode() % 10000));
            tag.addProperty("name", t.getAsString());
            tag.addProperty("slug", t.getAsString().toLowerCase(Locale.ROOT));
            tags.add(t.getAsString(), tag);
        }
        post.add("tags", tags);
        for (JsonElement c : site.getAsJsonArray("categories")) {
            if (inCategory(site, p, c.getAsJsonArray().get(0).getAsString())) {
                categories.add(c.getAsJsonArray().get(1).getAsString(), category(site, c.getAsJsonArray()));
            }
        }
        post.add("categories", categories);
        return post;
    }

    /** A category [slug, name] with its ID (its place in the list) and the number of its posts. */
    private static JsonObject category(JsonObject site, JsonArray c) {
        JsonArray all = site.getAsJsonArray("categories");
        JsonObject category = new JsonObject();
        int id = 1;
        while (id < all.size() && !all.get(id - 1).equals(c)) id++;
        // The real API gives the site's stored term ID; here the ID is the category's place in the
        // list, starting at 1.
        category.addProperty("ID", id);
        category.addProperty("name", c.get(1).getAsString());
        category.addProperty("slug", c.get(0).getAsString());
        category.addProperty("description", "");
        int count = 0;
        for (JsonElement p : site.getAsJsonArray("posts")) {
            if (inCategory(site, p.getAsJsonObject(), c.get(0).getAsString())) count++;
        }
        category.addProperty("post_count", count);
        // Description is always empty and parent always 0 here, while the real API reports each
        // category's own description and parent ID.
        category.addProperty("parent", 0);
        return category;
    }

    /** Whether the post is in the category named by its slug or its name. */
    private static boolean inCategory(JsonObject site, JsonObject p, String nameOrSlug) {
        if (!p.has("categories")) return false;
        for (JsonElement c : site.getAsJsonArray("categories")) {
            JsonArray pair = c.getAsJsonArray();
            if ((pair.get(0).getAsString().equalsIgnoreCase(nameOrSlug) || pair.get(1).getAsString().equalsIgnoreCase(nameOrSlug))
                    && p.getAsJsonArray("categories").contains(pair.get(0))) return true;
        }
        return false;
    }

    /** The article sites as overview entries: title, provider "wordpress", the site, and its logo. */
    private static StandInServer.Response sites() throws Exception {
        File[] files = StandInServer.data("public-api.wordpress.com").listFiles((d, n) -> n.endsWith(".json"));
        Arrays.sort(files);
        JsonArray entries = new JsonArray();
        for (File f : files) {
            JsonObject site = JsonParser.parseString(Files.readString(f.toPath())).getAsJsonObject();
            if (!site.has("title")) continue;
            String name = f.getName().replaceAll("\\.json$", "");
            JsonObject entry = new JsonObject();
            JsonArray data = new JsonArray();
            data.add(name);
            entry.addProperty("title", site.get("title").getAsString());
            entry.addProperty("provider", "wordpress");
            entry.add("data", data);
            entry.addProperty("image", "https://" + name + "/wp-content/uploads/logo.png");
            entries.add(entry);
        }
        return StandInServer.Response.json(entries.toString());
    }

    private static int number(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static StandInServer.Response error(String code, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", code);
        answer.addProperty("message", message);
        return new StandInServer.Response(404, "application/json; charset=utf-8", answer.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
}
