package com.talderix.hijrahapp.providers.calendar

import android.icu.util.IslamicCalendar
import java.util.Calendar

/**
 * Hijri (Umm al-Qura) date of a Gregorian day. The offset shifts the day by whole days to match
 * the local sighting, e.g. +1 after Maghrib. The Calendar passed in is never changed.
 */
object HijriCalendarDate {

    private val MONTHS = arrayOf(
        "Muharram", "Safar", "Rabiul Awal", "Rabiul Akhir", "Jumadil Awal", "Jumadil Akhir",
        "Rajab", "Sya'ban", "Ramadhan", "Syawal", "Dzulqa'dah", "Dzulhijjah"
    )

    private fun hijri(cal: Calendar, offset: Int): IslamicCalendar {
        val islamic = IslamicCalendar(android.icu.util.TimeZone.getTimeZone(cal.timeZone.id))
        islamic.calculationType = IslamicCalendar.CalculationType.ISLAMIC_UMALQURA
        islamic.timeInMillis = cal.timeInMillis
        islamic.add(IslamicCalendar.DAY_OF_MONTH, offset)
        return islamic
    }

    /** Full date, e.g. "12 Ramadhan 1446". */
    @JvmStatic
    fun getSimpleDate(cal: Calendar, offset: Int): String {
        val h = hijri(cal, offset)
        return "${h.get(IslamicCalendar.DAY_OF_MONTH)} ${MONTHS[h.get(IslamicCalendar.MONTH)]} ${h.get(IslamicCalendar.YEAR)}"
    }

    /** Day of the month as digits, e.g. "12". */
    @JvmStatic
    fun getSimpleDateDay(cal: Calendar, offset: Int): String = hijri(cal, offset).get(IslamicCalendar.DAY_OF_MONTH).toString()

    /** Day of the month, for display. */
    @JvmStatic
    fun getSimpleDateDay2(cal: Calendar, offset: Int): String = getSimpleDateDay(cal, offset)

    /** Month name, e.g. "Ramadhan". */
    @JvmStatic
    fun getSimpleDateMonth2(cal: Calendar, offset: Int): String = MONTHS[hijri(cal, offset).get(IslamicCalendar.MONTH)]

    /** Month number, 1 (Muharram) to 12 (Dzulhijjah). */
    @JvmStatic
    fun getSimpleDateMonth3(cal: Calendar, offset: Int): Int = hijri(cal, offset).get(IslamicCalendar.MONTH) + 1

    /** Hijri year, e.g. 1446. */
    @JvmStatic
    fun getSimpleDateYear(cal: Calendar, offset: Int): Int = hijri(cal, offset).get(IslamicCalendar.YEAR)
}
