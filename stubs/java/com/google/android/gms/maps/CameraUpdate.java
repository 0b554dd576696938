/*
 * Stand-in for Google Maps (com.google.android.gms.maps), a renderer that is not served here: a plain view and map
 * that keep the markers, camera and listeners the app sets. Only the members the app calls.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** A camera move: either a target with a zoom level, or bounds to fit with a padding in pixels. */
public final class CameraUpdate {
    final LatLng target;
    final float zoom;
    final LatLngBounds bounds;
    final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }
}
