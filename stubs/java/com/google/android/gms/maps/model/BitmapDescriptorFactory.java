/*
 * Stand-in for Google Maps (com.google.android.gms.maps.model), a renderer that is not served here. Only the
 * members the app calls, and those the stand-in map needs.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    public static final float HUE_RED = 0.0f;
    public static final float HUE_ORANGE = 30.0f;

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(hue);
    }
}
