/*
 * Stand-in for the places service behind content.example/apimap.geojson (the map's layer) and
 * places.example/apimap.geojson (the map's list, and where AddPlace sends a new place): one collection of mosques and
 * schools, read from stubs/server/data/places.example/places.geojson. GET answers the FeatureCollection; POST takes
 * one GeoJSON Point Feature, checks it and keeps it in memory, so that later GETs on either host include it.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class PlacesSite implements StandInServer.Site {
    private static JsonArray features;

    private static synchronized JsonArray features() throws Exception {
        if (features == null) {
            File file = new File(StandInServer.data("places.example"), "places.geojson");
            features = JsonParser.parseString(Files.readString(file.toPath())).getAsJsonObject().getAsJsonArray("features");
        }
        return features;
    }

    @Override
    public StandInServer.Response handle(StandInServer.Request request) throws Exception {
        if (!request.path.equals("/apimap.geojson")) {
            // content.example serves other areas' files too
            return null;
        }
        if (request.method.equals("POST")) {
            return add(new String(request.body, StandardCharsets.UTF_8));
        }
        JsonObject collection = new JsonObject();
        collection.addProperty("type", "FeatureCollection");
        synchronized (PlacesSite.class) {
            collection.add("features", features().deepCopy());
        }
        return StandInServer.Response.json(collection.toString());
    }

    /** Keeps a valid Point Feature with a name and a tipe of masjid or sekolah; 400 with the reason otherwise. */
    private static StandInServer.Response add(String body) throws Exception {
        JsonObject feature;
        try {
            feature = JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            return StandInServer.Response.text(400, "not a JSON object");
        }
        JsonObject geometry = object(feature, "geometry");
        JsonObject properties = object(feature, "properties");
        JsonArray coordinates = geometry == null || !geometry.has("coordinates") || !geometry.get("coordinates").isJsonArray()
                ? null : geometry.getAsJsonArray("coordinates");
        if (!"Feature".equals(string(feature, "type")) || !"Point".equals(string(geometry, "type"))
                || coordinates == null || coordinates.size() != 2) {
            return StandInServer.Response.text(400, "a Feature with a Point geometry is needed");
        }
        double lng, lat;
        try {
            lng = coordinates.get(0).getAsDouble();
            lat = coordinates.get(1).getAsDouble();
        } catch (RuntimeException e) {
            return StandInServer.Response.text(400, "coordinates must be numbers");
        }
        if (Math.abs(lat) > 90 || Math.abs(lng) > 180) {
            return StandInServer.Response.text(400, "coordinates out of range");
        }
        String name = string(properties, "name").trim();
        String tipe = string(properties, "tipe");
        if (name.isEmpty() || !(tipe.equals("masjid") || tipe.equals("sekolah"))) {
            return StandInServer.Response.text(400, "name and tipe (masjid or sekolah) are needed");
        }
        JsonObject props = new JsonObject();
        props.addProperty("name", name);
        props.addProperty("alamat", string(properties, "alamat").trim());
        props.addProperty("tipe", tipe);
        props.addProperty("url", string(properties, "url").trim());
        JsonObject point = new JsonObject();
        point.addProperty("type", "Point");
        JsonArray position = new JsonArray();
        position.add(lng);
        position.add(lat);
        point.add("coordinates", position);
        JsonObject stored = new JsonObject();
        stored.addProperty("type", "Feature");
        stored.add("geometry", point);
        stored.add("properties", props);
        synchronized (PlacesSite.class) {
            features().add(stored);
        }
        return new StandInServer.Response(201, "application/json; charset=utf-8", stored.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject object(JsonObject parent, String key) {
        JsonElement e = parent == null ? null : parent.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    private static String string(JsonObject parent, String key) {
        JsonElement e = parent == null ? null : parent.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }
}
