package com.talderix.hijrahapp.providers.qibla

import com.talderix.hijrahapp.providers.qibla.internal.QiblaUtil

/**
 * Qibla provides Muslims with the Qibla direction. This is the direction of the Kaaba in Mecca,
 * Saudi Arabia, which for most Muslims represents the direction that they should be facing while
 * praying.
 *
 * @param coordinates The local coordinates to find the Qibla direction from.
 */
class Qibla(coordinates: Coordinates) {
    /** The Qibla direction, in degrees. */
    val direction: Double = QiblaUtil.calculateQiblaDirection(coordinates)

    /**
     * MAKKAH is built once with the class, and its values pass the Coordinates range checks.
     */
    companion object {
        /** Makkah (Mecca) coordinates. */
        private val MAKKAH = Coordinates(21.4225241, 39.8261818)
    }
}
