package com.talderix.hijrahapp.providers.qibla.internal

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin

/**
 * Low-precision solar formulas from Meeus, Astronomical Algorithms (chapters 12, 15, 22 and 25).
 * T is the time in Julian centuries from J2000.0; every angle is in degrees.
 */
internal object Astronomical {

    /** Geometric mean longitude of the sun (25.2). */
    fun meanSolarLongitude(T: Double): Double =
        DoubleUtil.unwindAngle(280.46646 + 36000.76983 * T + 0.0003032 * T * T)

    /** Mean longitude of the moon (22, nutation). */
    fun meanLunarLongitude(T: Double): Double =
        DoubleUtil.unwindAngle(218.3165 + 481267.8813 * T)

    /** Longitude of the ascending node of the moon's mean orbit (22). */
    fun ascendingLunarNodeLongitude(T: Double): Double = DoubleUtil.unwindAngle(
        125.04452 - 1934.136261 * T + 0.0020708 * T * T + T * T * T / 450000.0
    )

    /** Mean anomaly of the sun (25.3). */
    private fun meanSolarAnomaly(T: Double): Double =
        DoubleUtil.unwindAngle(357.52911 + 35999.05029 * T - 0.0001537 * T * T)

    /** The sun's equation of the center (25). */
    private fun solarEquationOfTheCenter(T: Double, M: Double): Double {
        val m = M.toRadians()
        return (1.914602 - 0.004817 * T - 0.000014 * T * T) * sin(m) +
                (0.019993 - 0.000101 * T) * sin(2 * m) +
                0.000289 * sin(3 * m)
    }

    /** Apparent longitude of the sun, corrected for nutation and aberration (25). */
    fun apparentSolarLongitude(T: Double, L0: Double): Double {
        val trueLongitude = L0 + solarEquationOfTheCenter(T, meanSolarAnomaly(T))
        val omega = 125.04 - 1934.136 * T
        return DoubleUtil.unwindAngle(trueLongitude - 0.00569 - 0.00478 * sin(omega.toRadians()))
    }

    /** Mean obliquity of the ecliptic (22.2). */
    fun meanObliquityOfTheEcliptic(T: Double): Double =
        23.439291 - 0.013004167 * T - 0.0000001639 * T * T + 0.0000005036 * T * T * T

    /** Obliquity used for the sun's apparent position (25). */
    fun apparentObliquityOfTheEcliptic(T: Double, epsilon0: Double): Double {
        val omega = 125.04 - 1934.136 * T
        return epsilon0 + 0.00256 * cos(omega.toRadians())
    }

    /** Mean sidereal time at Greenwich at 0h UT of the day (12.4). */
    fun meanSiderealTime(T: Double): Double {
        val jd = T * 36525.0 + 2451545.0
        val theta = 280.46061837 + 360.98564736629 * (jd - 2451545.0) +
                0.000387933 * T * T - T * T * T / 38710000.0
        return DoubleUtil.unwindAngle(theta)
    }

    /** Nutation in longitude, in degrees (22, low precision). */
    fun nutationInLongitude(T: Double, L0: Double, Lp: Double, omega: Double): Double {
        val dPsi = -17.20 * sin(omega.toRadians()) - 1.32 * sin(2 * L0.toRadians()) -
                0.23 * sin(2 * Lp.toRadians()) + 0.21 * sin(2 * omega.toRadians())
        return dPsi / 3600.0
    }

    /** Nutation in obliquity, in degrees (22, low precision). */
    fun nutationInObliquity(T: Double, L0: Double, Lp: Double, omega: Double): Double {
        val dEpsilon = 9.20 * cos(omega.toRadians()) + 0.57 * cos(2 * L0.toRadians()) +
                0.10 * cos(2 * Lp.toRadians()) - 0.09 * cos(2 * omega.toRadians())
        return dEpsilon / 3600.0
    }

    /** Altitude of a body from latitude, declination and local hour angle (13.6). */
    fun altitudeOfCelestialBody(phi: Double, delta: Double, H: Double): Double {
        val p = phi.toRadians()
        val d = delta.toRadians()
        return asin(sin(p) * sin(d) + cos(p) * cos(d) * cos(H.toRadians())).toDegrees()
    }

    /**
     * Fraction of the day at which the body transits, from 0 to 1 (15.2). Longitude is east
     * positive, so it is added where Meeus subtracts his west-positive L.
     */
    fun approximateTransit(longitude: Double, siderealTime: Double, rightAscension: Double): Double =
        DoubleUtil.unwindAngle(rightAscension - longitude - siderealTime) / 360.0

    /** Transit time in UT hours, refined once against the interpolated right ascension (15). */
    fun correctedTransit(
        m0: Double, longitude: Double, siderealTime: Double,
        rightAscension: Double, previousRightAscension: Double, nextRightAscension: Double
    ): Double {
        val theta = DoubleUtil.unwindAngle(siderealTime + 360.985647 * m0)
        val alpha = interpolateAngles(rightAscension, previousRightAscension, nextRightAscension, m0)
        val hourAngle = DoubleUtil.closestAngle(theta + longitude - alpha)
        return (m0 - hourAngle / 360.0) * 24.0
    }

    /**
     * Time in UT hours at which the body reaches altitude h0, before or after transit (15.1, 15.2),
     * refined once. NaN when the body never reaches that altitude on this day.
     */
    fun correctedHourAngle(
        m0: Double, h0: Double, latitude: Double, longitude: Double, afterTransit: Boolean,
        siderealTime: Double, rightAscension: Double, previousRightAscension: Double,
        nextRightAscension: Double, declination: Double, previousDeclination: Double,
        nextDeclination: Double
    ): Double {
        val phi = latitude.toRadians()
        val cosH0 = (sin(h0.toRadians()) - sin(phi) * sin(declination.toRadians())) /
                (cos(phi) * cos(declination.toRadians()))
        if (cosH0 < -1.0 || cosH0 > 1.0) return Double.NaN
        val H0 = kotlin.math.acos(cosH0).toDegrees()
        val m = if (afterTransit) m0 + H0 / 360.0 else m0 - H0 / 360.0
        val theta = DoubleUtil.unwindAngle(siderealTime + 360.985647 * m)
        val alpha = interpolateAngles(rightAscension, previousRightAscension, nextRightAscension, m)
        val delta = interpolate(declination, previousDeclination, nextDeclination, m)
        val H = theta + longitude - alpha
        val h = altitudeOfCelestialBody(latitude, delta, H)
        val dm = (h - h0) / (360.0 * cos(delta.toRadians()) * cos(phi) * sin(H.toRadians()))
        return (m + dm) * 24.0
    }

    /** Interpolation from three tabular values at n, where y2 is the middle value (3.3). */
    fun interpolate(y2: Double, y1: Double, y3: Double, n: Double): Double {
        val a = y2 - y1
        val b = y3 - y2
        val c = b - a
        return y2 + n / 2.0 * (a + b + n * c)
    }

    /** As [interpolate], for angles that may wrap past 360 degrees. */
    fun interpolateAngles(y2: Double, y1: Double, y3: Double, n: Double): Double {
        val a = DoubleUtil.unwindAngle(y2 - y1)
        val b = DoubleUtil.unwindAngle(y3 - y2)
        val c = b - a
        return DoubleUtil.unwindAngle(y2 + n / 2.0 * (a + b + n * c))
    }
}
