package com.talderix.hijrahapp.providers.qibla

import com.talderix.hijrahapp.providers.qibla.internal.ShadowLength

/** List of available Madhabs */
enum class Madhab {
    /** Shafi madhab */
    SHAFI,

    /** Hanafi madhab */
    HANAFI;

    /** Returns shadow length T, which is used in Asr prayer calculation. */
    internal fun getShadowLength() = when (this) {
        // Asr starts at one shadow length for Shafi and two for Hanafi.
        SHAFI -> ShadowLength.SINGLE
        HANAFI -> ShadowLength.DOUBLE
    }
}
