/*
 * Stand-in for the GeoJSON part of android-maps-utils (com.google.maps.android.data), which needs the real Google
 * Maps classes: it parses a GeoJSON object into features with their properties and geometry, and puts the points on
 * the stand-in map as markers. Only the members the app calls, and those the stand-in layer needs.
 */
package com.google.maps.android.data.geojson;

import com.google.maps.android.data.Geometry;

import java.util.List;

public class GeoJsonMultiLineString implements Geometry {
    private final List<GeoJsonLineString> lineStrings;

    public GeoJsonMultiLineString(List<GeoJsonLineString> lineStrings) {
        this.lineStrings = lineStrings;
    }

    public List<GeoJsonLineString> getLineStrings() {
        return lineStrings;
    }

    @Override
    public String getGeometryType() {
        return "MultiLineString";
    }
}
