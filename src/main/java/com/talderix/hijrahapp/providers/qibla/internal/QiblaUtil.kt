/*
 * Finds the compass bearing of the great circle from a given point to Makkah, using the spherical
 * formula for an initial bearing.
 */
package com.talderix.hijrahapp.providers.qibla.internal

import com.talderix.hijrahapp.providers.qibla.Coordinates
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.tan

/**
 * Great-circle bearing towards the Kaaba.
 */
internal object QiblaUtil {
    private const val MAKKAH_LATITUDE = 21.4225241
    private const val MAKKAH_LONGITUDE = 39.8261818

    /** Initial bearing from [coordinates] to Makkah, in degrees clockwise from north (0..360). */
    fun calculateQiblaDirection(coordinates: Coordinates): Double {
        val phi = coordinates.latitude.toRadians()
        val deltaLambda = (MAKKAH_LONGITUDE - coordinates.longitude).toRadians()
        val term1 = sin(deltaLambda)
        val term2 = cos(phi) * tan(MAKKAH_LATITUDE.toRadians())
        val term3 = sin(phi) * cos(deltaLambda)
        // atan2 returns -180..180 degrees; unwinding maps a bearing west of north, such as -60, to
        // 300.
        return DoubleUtil.unwindAngle(atan2(term1, term2 - term3).toDegrees())
    }
}
