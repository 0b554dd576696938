package com.talderix.hijrahapp.providers.qibla

/**
 * PrayerAdjustments stores the nudge values for each of the prayers/sun calculations.
 *
 * @param fajr Adjustment minutes for Fajr
 * @param sunrise Adjustment minutes for Sunrise
 * @param dhuhr Adjustment minutes for Dhuhr
 * @param asr Adjustment minutes for Asr
 * @param maghrib Adjustment minutes for Maghrib (sunset)
 * @param isha Adjustment minutes for Isha
 */
data class PrayerAdjustments(
    val fajr: Int = 0,
    val sunrise: Int = 0,
    val dhuhr: Int = 0,
    val asr: Int = 0,
    val maghrib: Int = 0,
    val isha: Int = 0
)
