/*
 * Stand-in for Google Maps (com.google.android.gms.maps.model), a renderer that is not served here. Only the
 * members the app calls, and those the stand-in map needs.
 */
package com.google.android.gms.maps.model;

/** A marker icon: here the hue (0-360) of a default marker. */
public final class BitmapDescriptor {
    final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
