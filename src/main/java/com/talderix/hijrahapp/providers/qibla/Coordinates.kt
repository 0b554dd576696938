package com.talderix.hijrahapp.providers.qibla

/**
 * Coordinates stores the latitude and longitude that a given prayer time is valid for.
 *
 * @param latitude The line of latitude that the prayer time is valid for, between -90 degrees (South Pole) and +90 degrees (North Pole).
 * @param longitude The line of longitude that the prayer time is valid for, between -180 degrees (West) and +180 degrees (East).
 */
class Coordinates(val latitude: Double, val longitude: Double) {
    /**
     * Both ranges are inclusive, and NaN fails either check, so a bad value throws
     * IllegalArgumentException at construction.
     */
    init {
        require(latitude in -90.0..90.0) { "Latitude must be between -90 and 90 degrees" }
        require(longitude in -180.0..180.0) { "Longitude must be between -180 and 180 degrees" }
    }
}
