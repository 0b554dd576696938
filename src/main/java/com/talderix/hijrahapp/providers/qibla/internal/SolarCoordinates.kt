/*
 * Computes the sun's declination, right ascension and apparent sidereal time for one Julian day,
 * all in the constructor, so each instance holds fixed values. The Julian day becomes a Julian
 * century that feeds every Astronomical term. Angles go to radians for the trig, and results come
 * back in degrees.
 */
package com.talderix.hijrahapp.providers.qibla.internal

import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * SolarCoordinates stores the solar coordinates for this date and this time.
 *
 * @param julianDay				julian day calculated from the base date
 */
internal class SolarCoordinates(julianDay: Double) {
    /** Declination in degrees */
    val declination: Double

    /** Right ascension in degrees */
    val rightAscension: Double

    /** Apparent sidereal time */
    val apparentSiderealTime: Double

    init {
        val julianCentury = CalendricalHelper.julianCentury(julianDay)
        val meanSolarLongitude = Astronomical.meanSolarLongitude(julianCentury)
        val meanLunarLongitude = Astronomical.meanLunarLongitude(julianCentury)
        // These three longitudes are shared inputs to both nutation calls below.
        val ascendingLunarNodeLongitude = Astronomical.ascendingLunarNodeLongitude(julianCentury)

        // Converted to radians because kotlin.math sin and cos take radians.
        val solarLongitude =
            Astronomical.apparentSolarLongitude(julianCentury, meanSolarLongitude).toRadians()

        val meanSiderealTime = Astronomical.meanSiderealTime(julianCentury)
        val nutationInLongitude = Astronomical.nutationInLongitude(
            julianCentury,
            meanSolarLongitude,
            meanLunarLongitude,
            ascendingLunarNodeLongitude
        )
        val nutationInObliquity = Astronomical.nutationInObliquity(
            julianCentury,
            meanSolarLongitude,
            meanLunarLongitude,
            ascendingLunarNodeLongitude
        )
        val meanObliquity = Astronomical.meanObliquityOfTheEcliptic(julianCentury)
        val apparentObliquity =
            Astronomical.apparentObliquityOfTheEcliptic(
                julianCentury,
                meanObliquity
            ).toRadians()

        // The sine of declination is the sine of obliquity times the sine of solar longitude.
        declination =
            asin(
                sin(apparentObliquity) *
                        sin(solarLongitude)
            ).toDegrees()

        // The atan2 result lies in -180..180 degrees before DoubleUtil.unwindAngle is applied.
        rightAscension = DoubleUtil.unwindAngle(
            atan2(cos(apparentObliquity) * sin(solarLongitude), cos(solarLongitude)).toDegrees()
        )

        // Calculate apparent sidereal time
        apparentSiderealTime = meanSiderealTime +
                (nutationInLongitude * 3600 * cos((meanObliquity + nutationInObliquity).toRadians())) / 3600
    }
}
