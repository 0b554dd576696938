/*
 * Stand-in for Google Play services location (com.google.android.gms:play-services-location), which
 * needs Google Play services on the device. It is not the real library: fixes come from the
 * platform LocationManager. Only the members the app calls are here.
 */
package com.google.android.gms.location;

import android.content.Context;

/** Entry point to the location client. */
public final class LocationServices {
    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
