/*
 * Stand-in for the GeoJSON part of android-maps-utils (com.google.maps.android.data), which needs the real Google
 * Maps classes: it parses a GeoJSON object into features with their properties and geometry, and puts the points on
 * the stand-in map as markers. Only the members the app calls, and those the stand-in layer needs.
 */
package com.google.maps.android.data.geojson;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.data.Geometry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The features of a GeoJSON FeatureCollection, a single Feature or a bare geometry. A feature that cannot be read is
 * skipped. Parsing needs no map, so it may run off the main thread; addLayerToMap must run on it.
 */
public class GeoJsonLayer {
    private final GoogleMap map;
    private final List<GeoJsonFeature> features = new ArrayList<>();

    public GeoJsonLayer(GoogleMap map, JSONObject geoJson) {
        this.map = map;
        String type = geoJson.optString("type");
        if (type.equals("FeatureCollection")) {
            JSONArray array = geoJson.optJSONArray("features");
            for (int i = 0; array != null && i < array.length(); i++) {
                addFeature(array.optJSONObject(i));
            }
        } else if (type.equals("Feature")) {
            addFeature(geoJson);
        } else {
            try {
                features.add(new GeoJsonFeature(parseGeometry(geoJson), new LinkedHashMap<>()));
            } catch (JSONException e) {
                // not a geometry either: no features
            }
        }
    }

    private void addFeature(JSONObject feature) {
        if (feature == null) {
            return;
        }
        try {
            JSONObject geometry = feature.optJSONObject("geometry");
            Map<String, String> properties = new LinkedHashMap<>();
            JSONObject props = feature.optJSONObject("properties");
            if (props != null) {
                for (Iterator<String> keys = props.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    properties.put(key, props.isNull(key) ? null : props.get(key).toString());
                }
            }
            features.add(new GeoJsonFeature(geometry == null ? null : parseGeometry(geometry), properties));
        } catch (JSONException e) {
            // a feature with a broken geometry is left out
        }
    }

    private static Geometry parseGeometry(JSONObject geometry) throws JSONException {
        String type = geometry.getString("type");
        if (type.equals("GeometryCollection")) {
            JSONArray array = geometry.getJSONArray("geometries");
            List<Geometry> geometries = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                geometries.add(parseGeometry(array.getJSONObject(i)));
            }
            return new GeoJsonGeometryCollection(geometries);
        }
        JSONArray c = geometry.getJSONArray("coordinates");
        switch (type) {
            case "Point":
                return new GeoJsonPoint(latLng(c));
            case "MultiPoint":
                List<GeoJsonPoint> points = new ArrayList<>();
                for (LatLng p : latLngs(c)) {
                    points.add(new GeoJsonPoint(p));
                }
                return new GeoJsonMultiPoint(points);
            case "LineString":
                return new GeoJsonLineString(latLngs(c));
            case "MultiLineString":
                List<GeoJsonLineString> lines = new ArrayList<>();
                for (int i = 0; i < c.length(); i++) {
                    lines.add(new GeoJsonLineString(latLngs(c.getJSONArray(i))));
                }
                return new GeoJsonMultiLineString(lines);
            case "Polygon":
                return new GeoJsonPolygon(rings(c));
            case "MultiPolygon":
                List<GeoJsonPolygon> polygons = new ArrayList<>();
                for (int i = 0; i < c.length(); i++) {
                    polygons.add(new GeoJsonPolygon(rings(c.getJSONArray(i))));
                }
                return new GeoJsonMultiPolygon(polygons);
            default:
                throw new JSONException("Unknown geometry type " + type);
        }
    }

    /** A GeoJSON position is [longitude, latitude]. */
    private static LatLng latLng(JSONArray position) throws JSONException {
        return new LatLng(position.getDouble(1), position.getDouble(0));
    }

    private static List<LatLng> latLngs(JSONArray positions) throws JSONException {
        List<LatLng> list = new ArrayList<>();
        for (int i = 0; i < positions.length(); i++) {
            list.add(latLng(positions.getJSONArray(i)));
        }
        return list;
    }

    private static List<List<LatLng>> rings(JSONArray array) throws JSONException {
        List<List<LatLng>> rings = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            rings.add(latLngs(array.getJSONArray(i)));
        }
        return rings;
    }

    public Iterable<GeoJsonFeature> getFeatures() {
        return features;
    }

    /** Puts every point of every feature on the map as a marker in the feature's point style. */
    public void addLayerToMap() {
        for (GeoJsonFeature feature : features) {
            addPoints(feature, feature.getGeometry());
        }
    }

    private void addPoints(GeoJsonFeature feature, Geometry geometry) {
        if (geometry instanceof GeoJsonPoint) {
            LatLng position = ((GeoJsonPoint) geometry).getCoordinates();
            feature.map = map;
            feature.markers.add(map.addMarker(feature.getPointStyle().toMarkerOptions(position)));
        } else if (geometry instanceof GeoJsonMultiPoint) {
            for (GeoJsonPoint point : ((GeoJsonMultiPoint) geometry).getPoints()) {
                addPoints(feature, point);
            }
        } else if (geometry instanceof GeoJsonGeometryCollection) {
            for (Geometry part : ((GeoJsonGeometryCollection) geometry).getGeometries()) {
                addPoints(feature, part);
            }
        }
    }
}
