package com.talderix.hijrahapp.providers.qibla.internal

import com.talderix.hijrahapp.providers.qibla.Coordinates
import com.talderix.hijrahapp.providers.qibla.data.DateComponents
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.tan

/**
 * Solar events of one day at one place. Every time is in UT hours from 0h of the date, and is
 * NaN when the event does not happen that day.
 */
internal class SolarTime(date: DateComponents, private val coordinates: Coordinates) {
    private val prevSolar: SolarCoordinates
    private val solar: SolarCoordinates
    private val nextSolar: SolarCoordinates
    private val approxTransit: Double

    /** Solar noon. */
    val transit: Double
    val sunrise: Double
    val sunset: Double

    init {
        val julianDate = CalendricalHelper.julianDay(date.year, date.month, date.day)
        prevSolar = SolarCoordinates(julianDate - 1)
        solar = SolarCoordinates(julianDate)
        nextSolar = SolarCoordinates(julianDate + 1)

        approxTransit = Astronomical.approximateTransit(
            coordinates.longitude, solar.apparentSiderealTime, solar.rightAscension
        )
        transit = Astronomical.correctedTransit(
            approxTransit, coordinates.longitude, solar.apparentSiderealTime,
            solar.rightAscension, prevSolar.rightAscension, nextSolar.rightAscension
        )
        // The sun's upper limb at the horizon, with standard refraction: -50 arc minutes.
        val solarAltitude = -50.0 / 60.0
        sunrise = timeForSolarAngle(solarAltitude, false)
        sunset = timeForSolarAngle(solarAltitude, true)
    }

    /** Time at which the sun is at the given altitude, before or after noon. */
    fun timeForSolarAngle(angle: Double, afterTransit: Boolean): Double =
        Astronomical.correctedHourAngle(
            approxTransit, angle, coordinates.latitude, coordinates.longitude, afterTransit,
            solar.apparentSiderealTime, solar.rightAscension, prevSolar.rightAscension,
            nextSolar.rightAscension, solar.declination, prevSolar.declination, nextSolar.declination
        )

    /**
     * Afternoon time at which an object's shadow is its noon shadow plus [shadowLength] times its
     * height (the start of Asr).
     */
    fun afternoon(shadowLength: ShadowLength): Double {
        val tangent = abs(coordinates.latitude - solar.declination)
        val inverse = shadowLength.shadowLength + tan(tangent.toRadians())
        val angle = atan(1.0 / inverse).toDegrees()
        return timeForSolarAngle(angle, true)
    }
}
