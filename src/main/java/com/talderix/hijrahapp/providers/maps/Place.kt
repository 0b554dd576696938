package com.talderix.hijrahapp.providers.maps

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * One entry of the places list; distanceFromUser is in kilometres.
 */
class Place {
    var id: String? = null
    var name: String? = null
    var icon: String? = null
    var latitude: Double? = null
    var longitude: Double? = null
    var distanceFromUser: Double? = null

    /**
     * Great-circle (haversine) distance in kilometres from this place to the given point. A place
     * without coordinates counts as farthest.
     */
    fun distanceTo(lat: Double, lng: Double): Double {
        val placeLat = latitude ?: return Double.MAX_VALUE
        val placeLng = longitude ?: return Double.MAX_VALUE
        val dLat = Math.toRadians(lat - placeLat)
        val dLng = Math.toRadians(lng - placeLng)
        val a = sin(dLat / 2).pow(2) +
                cos(Math.toRadians(placeLat)) * cos(Math.toRadians(lat)) * sin(dLng / 2).pow(2)
        return 2 * 6371.0 * asin(sqrt(a))
    }
}
