/*
 * Stand-in for Google Maps (com.google.android.gms.maps), a renderer that is not served here: a plain view and map
 * that keep the markers, camera and listeners the app sets. Only the members the app calls.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
