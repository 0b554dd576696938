/*
 * Stand-in for the GeoJSON part of android-maps-utils (com.google.maps.android.data), which needs the real Google
 * Maps classes: it parses a GeoJSON object into features with their properties and geometry, and puts the points on
 * the stand-in map as markers. Only the members the app calls, and those the stand-in layer needs.
 */
package com.google.maps.android.data;

public interface Geometry {
    /** The GeoJSON type name, e.g. "Point" or "GeometryCollection". */
    String getGeometryType();
}
