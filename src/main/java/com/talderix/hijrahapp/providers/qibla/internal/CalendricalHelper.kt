package com.talderix.hijrahapp.providers.qibla.internal

import kotlin.math.floor

/**
 * Julian day and Julian century, after Meeus, Astronomical Algorithms, chapter 7.
 */
internal object CalendricalHelper {
    /**
     * Julian day of a Gregorian date at the given UT hours, e.g. 2000-01-01 at 12h gives 2451545.0.
     */
    fun julianDay(year: Int, month: Int, day: Int, hours: Double = 0.0): Double {
        // January and February count as months 13 and 14 of the previous year.
        val y = if (month > 2) year else year - 1
        val m = if (month > 2) month else month + 12
        val d = day + hours / 24.0
        val a = floor(y / 100.0)
        val b = 2 - a + floor(a / 4.0)
        return floor(365.25 * (y + 4716)) + floor(30.6001 * (m + 1)) + d + b - 1524.5
    }

    /** Julian centuries since the J2000.0 epoch. */
    fun julianCentury(julianDay: Double): Double = (julianDay - 2451545.0) / 36525.0
}
