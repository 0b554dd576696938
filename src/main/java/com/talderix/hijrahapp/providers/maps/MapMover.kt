package com.talderix.hijrahapp.providers.maps

import com.google.android.gms.maps.model.LatLng

/**
 * Moves the map to a place picked outside the map, e.g. in the bottom sheet's list.
 */
fun interface MapMover {
    fun moveMapToLocation(location: LatLng)
}
