package com.talderix.hijrahapp.providers.qibla.internal

import kotlin.math.PI
import kotlin.math.floor
import kotlin.math.round

/** Degrees to radians. */
internal fun Double.toRadians(): Double = this * PI / 180.0

/** Radians to degrees. */
internal fun Double.toDegrees(): Double = this * 180.0 / PI

/**
 * Angle helpers shared by the astronomical calculations.
 */
internal object DoubleUtil {
    /** Brings any angle into 0 (inclusive) to 360 (exclusive) degrees, e.g. -10 gives 350. */
    fun unwindAngle(value: Double): Double = value - 360.0 * floor(value / 360.0)

    /** Brings an angle into -180..180 degrees, e.g. 350 gives -10. */
    fun closestAngle(angle: Double): Double =
        if (angle >= -180.0 && angle <= 180.0) angle else angle - 360.0 * round(angle / 360.0)
}
