package com.talderix.hijrahapp.providers.qibla.data

import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * DateComponents stores the year, month, and day of a given calendar day in the Gregorian
 * calendar. It is used internally as an input to prayer time calculations.
 *
 * @param year The full year
 * @param month The month of the year, numbered January = 1, February = 2, etc.
 * @param day The day of the month
 */
class DateComponents(val year: Int, val month: Int, val day: Int) {
    /**
     * from() reads the date in the device's current time zone, so one instant can give a different
     * day on another device: 23:30 UTC is the next day in UTC+7.
     */
    companion object {
        /**
         * Extract the year/month/day from an [Instant] object.
         */
        fun from(instant: Instant): DateComponents =
            fromLocalDateTime(instant.toLocalDateTime(TimeZone.currentSystemDefault()))

        /**
         * Extract the year/month/day from a [LocalDateTime] object.
         */
        fun fromLocalDateTime(date: LocalDateTime): DateComponents =
            DateComponents(
                year = date.year,
                month = date.monthNumber,
                day = date.dayOfMonth
            )
    }
}
