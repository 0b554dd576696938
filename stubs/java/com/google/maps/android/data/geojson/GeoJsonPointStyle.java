/*
 * Stand-in for the GeoJSON part of android-maps-utils (com.google.maps.android.data), which needs the real Google
 * Maps classes: it parses a GeoJSON object into features with their properties and geometry, and puts the points on
 * the stand-in map as markers. Only the members the app calls, and those the stand-in layer needs.
 */
package com.google.maps.android.data.geojson;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/** How a feature's points are drawn. A change reaches the markers of the feature that uses this style. */
public class GeoJsonPointStyle {
    String title;
    String snippet;
    BitmapDescriptor icon;
    GeoJsonFeature feature;

    public void setTitle(String title) {
        this.title = title;
        changed();
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
        changed();
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        changed();
    }

    private void changed() {
        if (feature != null) {
            feature.applyStyle();
        }
    }

    MarkerOptions toMarkerOptions(LatLng position) {
        return new MarkerOptions().position(position).title(title).snippet(snippet).icon(icon);
    }
}
