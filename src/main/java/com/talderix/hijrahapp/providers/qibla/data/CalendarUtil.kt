package com.talderix.hijrahapp.providers.qibla.data

import com.talderix.hijrahapp.providers.qibla.model.Rounding
import kotlin.math.roundToLong
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.plus

/**
 * Date and time helpers for the prayer time calculations.
 */
internal object CalendarUtil {

    /** The day after [date], across month and year ends. */
    fun nextDay(date: DateComponents): DateComponents {
        val next = LocalDate(date.year, date.month, date.day).plus(DatePeriod(days = 1))
        return DateComponents(next.year, next.monthNumber, next.dayOfMonth)
    }

    /**
     * The instant [hours] UT hours after 0h UT of [date] (hours may pass 24 or be negative), or
     * null when the hours are not a number, as for a solar event that does not happen.
     */
    fun timeOf(date: DateComponents, hours: Double): Instant? {
        if (hours.isNaN() || hours.isInfinite()) return null
        val midnight = LocalDate(date.year, date.month, date.day).atStartOfDayIn(TimeZone.UTC)
        return midnight + (hours * 3_600_000).roundToLong().milliseconds
    }

    /**
     * Drops the seconds of [instant]: to the nearest minute (30 s rounds up), always up to the
     * next whole minute, or not at all.
     */
    fun roundedMinute(instant: Instant, rounding: Rounding = Rounding.NEAREST): Instant {
        if (rounding == Rounding.NONE) return instant
        val whole = Instant.fromEpochSeconds(Math.floorDiv(instant.epochSeconds, 60L) * 60L)
        val rest = instant - whole
        return when (rounding) {
            Rounding.UP -> if (rest > 0.seconds) whole + 60.seconds else whole
            else -> if (rest >= 30.seconds) whole + 60.seconds else whole
        }
    }
}
