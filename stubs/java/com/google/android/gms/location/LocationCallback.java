/*
 * Stand-in for Google Play services location (com.google.android.gms:play-services-location), which
 * needs Google Play services on the device. It is not the real library: fixes come from the
 * platform LocationManager. Only the members the app calls are here.
 */
package com.google.android.gms.location;

/** Receives location updates requested from a {@link FusedLocationProviderClient}. */
public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
