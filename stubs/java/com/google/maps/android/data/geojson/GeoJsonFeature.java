/*
 * Stand-in for the GeoJSON part of android-maps-utils (com.google.maps.android.data), which needs the real Google
 * Maps classes: it parses a GeoJSON object into features with their properties and geometry, and puts the points on
 * the stand-in map as markers. Only the members the app calls, and those the stand-in layer needs.
 */
package com.google.maps.android.data.geojson;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.data.Geometry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** One feature: its geometry (null when it has none), its properties as strings, and its point style. */
public class GeoJsonFeature {
    private final Geometry geometry;
    private final Map<String, String> properties;
    private GeoJsonPointStyle pointStyle;
    final List<Marker> markers = new ArrayList<>();
    GoogleMap map;

    GeoJsonFeature(Geometry geometry, Map<String, String> properties) {
        this.geometry = geometry;
        this.properties = properties;
        setPointStyle(new GeoJsonPointStyle());
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public boolean hasGeometry() {
        return geometry != null;
    }

    public String getProperty(String name) {
        return properties.get(name);
    }

    public GeoJsonPointStyle getPointStyle() {
        return pointStyle;
    }

    public void setPointStyle(GeoJsonPointStyle pointStyle) {
        if (this.pointStyle != null) {
            this.pointStyle.feature = null;
        }
        this.pointStyle = pointStyle;
        pointStyle.feature = this;
        applyStyle();
    }

    /**
     * Redraws the feature's markers already on the map in the current style: each is removed and added again, so it
     * comes on top of markers added meanwhile, as the real layer redraws a restyled feature.
     */
    void applyStyle() {
        for (int i = 0; i < markers.size(); i++) {
            Marker old = markers.get(i);
            old.remove();
            markers.set(i, map.addMarker(pointStyle.toMarkerOptions(old.getPosition())));
        }
    }
}
