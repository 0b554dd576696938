package com.talderix.hijrahapp.providers.qibla

/** List of available prayers of a day */
enum class Prayer {
    /** Pre-fajr state */
    NONE,

    /** Fajr prayer */
    FAJR,

    /** Sunrise */
    SUNRISE,

    /** Dhuhr prayer */
    DHUHR,

    /** Asr prayer */
    ASR,

    /** Maghrib prayer */
    MAGHRIB,

    /** Isha prayer */
    ISHA
}
