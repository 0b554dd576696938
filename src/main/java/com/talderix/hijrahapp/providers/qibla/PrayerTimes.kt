package com.talderix.hijrahapp.providers.qibla

import android.content.SharedPreferences
import com.talderix.hijrahapp.providers.qibla.data.CalendarUtil
import com.talderix.hijrahapp.providers.qibla.data.DateComponents
import com.talderix.hijrahapp.providers.qibla.internal.SolarTime
import kotlin.time.Duration.Companion.minutes
import kotlinx.datetime.Instant

/**
 * Prayer times of one day at one place.
 *
 * @param coordinates Where the times are valid
 * @param dateComponents The Gregorian day
 * @param calculationParameters The method's angles, adjustments and rounding
 * @param prefs Settings that hold the user's correction minutes per prayer (koreksishalat0 Subuh,
 * koreksishalat2 Dzuhur, default 1, koreksishalat3 Ashar, koreksishalat4 Maghrib, koreksishalat5
 * Isya), added on top of the method's own adjustments
 */
class PrayerTimes(
    val coordinates: Coordinates,
    val dateComponents: DateComponents,
    val calculationParameters: CalculationParameters,
    val prefs: SharedPreferences
) {
    val fajr: Instant
    val sunrise: Instant
    val dhuhr: Instant
    val asr: Instant
    val maghrib: Instant
    val isha: Instant

    init {
        val params = calculationParameters
        val solarTime = SolarTime(dateComponents, coordinates)
        val tomorrow = CalendarUtil.nextDay(dateComponents)
        val tomorrowSolarTime = SolarTime(tomorrow, coordinates)

        // Without a sunrise or sunset (polar day or night) no time of the day can be given.
        val transitTime = requireNotNull(CalendarUtil.timeOf(dateComponents, solarTime.transit)) { "No solar transit" }
        val sunriseTime = requireNotNull(CalendarUtil.timeOf(dateComponents, solarTime.sunrise)) { "No sunrise" }
        val sunsetTime = requireNotNull(CalendarUtil.timeOf(dateComponents, solarTime.sunset)) { "No sunset" }
        val tomorrowSunrise = requireNotNull(CalendarUtil.timeOf(tomorrow, tomorrowSolarTime.sunrise)) { "No sunrise" }
        val asrTime = requireNotNull(
            CalendarUtil.timeOf(dateComponents, solarTime.afternoon(params.madhab.getShadowLength()))
        ) { "No asr" }

        // Where twilight never ends or lasts too long, Fajr is no earlier than half the night
        // before sunrise and Isha no later than half the night after sunset.
        val night = tomorrowSunrise - sunsetTime
        val safeFajr = sunriseTime - night / 2
        var fajrTime = CalendarUtil.timeOf(dateComponents, solarTime.timeForSolarAngle(-params.fajrAngle, false))
        if (fajrTime == null || fajrTime < safeFajr) fajrTime = safeFajr

        val ishaTime = if (params.ishaInterval > 0) {
            sunsetTime + params.ishaInterval.minutes
        } else {
            val safeIsha = sunsetTime + night / 2
            val byAngle = CalendarUtil.timeOf(dateComponents, solarTime.timeForSolarAngle(-params.ishaAngle, true))
            if (byAngle == null || byAngle > safeIsha) safeIsha else byAngle
        }

        val method = params.methodAdjustments
        fun adjusted(time: Instant, methodMinutes: Int, correctionKey: String?, correctionDefault: Int): Instant {
            val correction = if (correctionKey == null) 0 else prefs.getInt(correctionKey, correctionDefault)
            return CalendarUtil.roundedMinute(time + (methodMinutes + correction).minutes, params.rounding)
        }
        fajr = adjusted(fajrTime, method.fajr, "koreksishalat0", 0)
        sunrise = adjusted(sunriseTime, method.sunrise, null, 0)
        dhuhr = adjusted(transitTime, method.dhuhr, "koreksishalat2", 1)
        asr = adjusted(asrTime, method.asr, "koreksishalat3", 0)
        maghrib = adjusted(sunsetTime, method.maghrib, "koreksishalat4", 0)
        isha = adjusted(ishaTime, method.isha, "koreksishalat5", 0)
    }
}
