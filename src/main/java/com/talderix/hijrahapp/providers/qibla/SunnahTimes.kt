package com.talderix.hijrahapp.providers.qibla

import com.talderix.hijrahapp.providers.qibla.data.CalendarUtil
import kotlinx.datetime.Instant

/**
 * Night times that follow from a day's prayer times: the night runs from this Maghrib to the
 * next day's Fajr.
 */
class SunnahTimes(prayerTimes: PrayerTimes) {
    /** Halfway through the night. */
    val middleOfTheNight: Instant

    /** Start of the last third of the night. */
    val lastThirdOfTheNight: Instant

    init {
        val tomorrow = PrayerTimes(
            prayerTimes.coordinates,
            CalendarUtil.nextDay(prayerTimes.dateComponents),
            prayerTimes.calculationParameters,
            prayerTimes.prefs
        )
        val night = tomorrow.fajr - prayerTimes.maghrib
        middleOfTheNight = CalendarUtil.roundedMinute(prayerTimes.maghrib + night / 2)
        lastThirdOfTheNight = CalendarUtil.roundedMinute(prayerTimes.maghrib + night * 2 / 3)
    }
}
