package com.talderix.hijrahapp.providers.qibla

import com.talderix.hijrahapp.providers.qibla.model.Rounding

/**
 * Parameters of a prayer time calculation.
 *
 * @param fajrAngle Sun depression below the horizon for Fajr, in degrees
 * @param ishaAngle Sun depression below the horizon for Isha, in degrees
 * @param ishaInterval Minutes after Maghrib for Isha; when above 0 it replaces [ishaAngle]
 * @param madhab Madhab for the Asr shadow length
 * @param methodAdjustments Minutes that the method itself adds to each time
 * @param rounding How each time is rounded to the minute
 */
data class CalculationParameters(
    val fajrAngle: Double,
    val ishaAngle: Double = 0.0,
    val ishaInterval: Int = 0,
    val madhab: Madhab = Madhab.SHAFI,
    val methodAdjustments: PrayerAdjustments = PrayerAdjustments(),
    val rounding: Rounding = Rounding.NEAREST
)
