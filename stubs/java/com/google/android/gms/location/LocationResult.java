/*
 * Stand-in for Google Play services location (com.google.android.gms:play-services-location), which
 * needs Google Play services on the device. It is not the real library: fixes come from the
 * platform LocationManager. Only the members the app calls are here.
 */
package com.google.android.gms.location;

import android.location.Location;

import java.util.Collections;
import java.util.List;

/** The locations delivered in one update, oldest first. */
public final class LocationResult {
    private final List<Location> locations;

    LocationResult(List<Location> locations) {
        this.locations = Collections.unmodifiableList(locations);
    }

    public List<Location> getLocations() {
        return locations;
    }

    /** The newest location, or null when there is none. */
    public Location getLastLocation() {
        return locations.isEmpty() ? null : locations.get(locations.size() - 1);
    }
}
