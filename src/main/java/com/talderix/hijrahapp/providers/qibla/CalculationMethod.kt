package com.talderix.hijrahapp.providers.qibla

import com.talderix.hijrahapp.providers.qibla.model.Rounding

/**
 * Standard calculation methods, each with its published angles and adjustments.
 */
enum class CalculationMethod {
    /** Muslim World League: Fajr 18, Isha 17. */
    MUSLIM_WORLD_LEAGUE,

    /** Egyptian General Authority of Survey: Fajr 19.5, Isha 17.5. */
    EGYPTIAN,

    /** University of Islamic Sciences, Karachi: Fajr 18, Isha 18. */
    KARACHI,

    /** Umm al-Qura University, Makkah: Fajr 18.5, Isha 90 minutes after Maghrib. */
    UMM_AL_QURA,

    /** Dubai: Fajr 18.2, Isha 18.2. */
    DUBAI,

    /** ISNA, North America: Fajr 15, Isha 15. */
    NORTH_AMERICA,

    /** Singapore (also used in Indonesia and Malaysia): Fajr 20, Isha 18, rounded up. */
    SINGAPORE;

    /** The parameters of this method. */
    val parameters: CalculationParameters
        get() = when (this) {
            MUSLIM_WORLD_LEAGUE -> CalculationParameters(18.0, 17.0, methodAdjustments = PrayerAdjustments(dhuhr = 1))
            EGYPTIAN -> CalculationParameters(19.5, 17.5, methodAdjustments = PrayerAdjustments(dhuhr = 1))
            KARACHI -> CalculationParameters(18.0, 18.0, methodAdjustments = PrayerAdjustments(dhuhr = 1))
            UMM_AL_QURA -> CalculationParameters(18.5, ishaInterval = 90)
            DUBAI -> CalculationParameters(
                18.2, 18.2,
                methodAdjustments = PrayerAdjustments(sunrise = -3, dhuhr = 3, asr = 3, maghrib = 3)
            )
            NORTH_AMERICA -> CalculationParameters(15.0, 15.0, methodAdjustments = PrayerAdjustments(dhuhr = 1))
            SINGAPORE -> CalculationParameters(
                20.0, 18.0,
                methodAdjustments = PrayerAdjustments(dhuhr = 1), rounding = Rounding.UP
            )
        }
}
