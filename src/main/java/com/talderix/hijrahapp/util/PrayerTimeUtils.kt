/*
 * Helpers around prayer times for the device's stored location and current clock. Stored settings
 * (latitude, longitude, method index, per-prayer offsets) are read from SharedPreferences.
 * getPrayerTimesFromPrefs turns them into a PrayerTimes for today, which getNextPrayerLabel and
 * getSunnahTimes then take as input. loadPrayerOffsets copies offsets into global Config fields
 * rather than returning them. The remaining members compute and store a great-circle distance to a
 * fixed point, and decide whether the Hijri date should advance after Maghrib.
 */
package com.talderix.hijrahapp.util

import android.content.Context
import android.content.SharedPreferences

import androidx.core.content.edit

import com.talderix.hijrahapp.Config
import com.talderix.hijrahapp.providers.qibla.CalculationMethod
import com.talderix.hijrahapp.providers.qibla.Coordinates
import com.talderix.hijrahapp.providers.qibla.PrayerTimes
import com.talderix.hijrahapp.providers.qibla.SunnahTimes
import com.talderix.hijrahapp.providers.qibla.data.CalendarUtil
import com.talderix.hijrahapp.providers.qibla.data.DateComponents

import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.sin

import kotlinx.datetime.Clock
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.atTime
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant

object PrayerTimeUtils {

    /**
     * Returns null when either coordinate is missing, unparseable or exactly 0.0, since the stored
     * default "0" means unset. A point on the equator or prime meridian is therefore also treated
     * as unset.
     */
    fun getPrayerTimesFromPrefs(context: Context, prefs: SharedPreferences): PrayerTimes? {
        val lat = prefs.getString("latitude", "0")?.toDoubleOrNull()
        val lng = prefs.getString("longitude", "0")?.toDoubleOrNull()
        val metode = prefs.getString("metodeshalatsetting", "0")?.toIntOrNull() ?: 0

        return if (lat != null && lng != null && lat != 0.0 && lng != 0.0) {
            val coordinates = Coordinates(lat, lng)
            // The date comes from the current instant, so the result describes the day the call is
            // made.
            val dateComponents = DateComponents.from(Clock.System.now())
            // The method index picks a parameter set. 0, an unparseable value or anything above 7
            // falls to SINGAPORE, while 5 and 6 share KARACHI; for example "3" gives
            // NORTH_AMERICA.
            val params = when (metode) {
                1 -> CalculationMethod.UMM_AL_QURA.parameters
                2 -> CalculationMethod.MUSLIM_WORLD_LEAGUE.parameters
                3 -> CalculationMethod.NORTH_AMERICA.parameters
                4 -> CalculationMethod.EGYPTIAN.parameters
                5, 6 -> CalculationMethod.KARACHI.parameters
                7 -> CalculationMethod.DUBAI.parameters
                else -> CalculationMethod.SINGAPORE.parameters
            }
            // prefs is kept on the result so that getNextPrayerLabel can build tomorrow's
            // PrayerTimes with the same inputs.
            PrayerTimes(coordinates, dateComponents, params, prefs)
        } else {
            null
        }
    }

    fun isJumatToday(): Boolean {
        val calendar = Calendar.getInstance()
        return calendar.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY
    }

    /**
     * Reads koreksishalat0 and 2 through 5, with no key 1. Zuhur gets 1 when unset, while the
     * others get 0.
     */
    fun loadPrayerOffsets(prefs: SharedPreferences) {
        Config.K_SUBUH = prefs.getInt("koreksishalat0", 0)
        Config.K_ZUHUR = prefs.getInt("koreksishalat2", 1)
        Config.K_ASHAR = prefs.getInt("koreksishalat3", 0)
        Config.K_MAGHRIB = prefs.getInt("koreksishalat4", 0)
        Config.K_ISYA = prefs.getInt("koreksishalat5", 0)
    }

    fun getNextPrayerLabel(prayerTimes: PrayerTimes): String {
        val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault()).apply { timeZone = TimeZone.getDefault() }
        val c = Calendar.getInstance()
        val nowMinute = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)

        // Each prayer becomes its minute of the day in the device zone, with seconds dropped, so
        // comparison with now ignores the date. At 12:10 (730), with Dzuhur at 11:55 (715) and
        // Ashar at 15:15 (915), the label is "Ashar 15:15".
        val fajrMin = calendarMinuteOf(prayerTimes.fajr)
        val dhuhrMin = calendarMinuteOf(prayerTimes.dhuhr)
        val asrMin = calendarMinuteOf(prayerTimes.asr)
        val maghribMin = calendarMinuteOf(prayerTimes.maghrib)
        val ishaMin = calendarMinuteOf(prayerTimes.isha)

        // Checked in day order; the first prayer whose minute is at or after now wins, so a prayer
        // in the current minute is still shown. Once the Isya minute has passed, the next is
        // tomorrow's Subuh.
        return when {
            fajrMin >= nowMinute -> "Subuh ${timeFormat.format(prayerTimes.fajr.asDate())}"
            dhuhrMin >= nowMinute -> {
                // On Friday only the label changes to Jum'at; the time shown is still Dhuhr's.
                val jumat = isJumatToday()
                val dhuhrStr = timeFormat.format(prayerTimes.dhuhr.asDate())
                if (jumat) "Jum'at $dhuhrStr" else "Dzuhur $dhuhrStr"
            }
            asrMin >= nowMinute -> "Ashar ${timeFormat.format(prayerTimes.asr.asDate())}"
            maghribMin >= nowMinute -> "Maghrib ${timeFormat.format(prayerTimes.maghrib.asDate())}"
            ishaMin >= nowMinute -> "Isya ${timeFormat.format(prayerTimes.isha.asDate())}"
            else -> "Subuh ${timeFormat.format(PrayerTimes(prayerTimes.coordinates, CalendarUtil.nextDay(prayerTimes.dateComponents), prayerTimes.calculationParameters, prayerTimes.prefs).fajr.asDate())}"
        }
    }

    fun getSunnahTimes(prayerTimes: PrayerTimes): SunnahTimes {
        return SunnahTimes(prayerTimes)
    }

    /**
     * Uses the device default time zone, so 04:30 local gives 4*60+30 = 270.
     */
    fun calendarMinuteOf(instant: Instant): Int {
        val calendar = Calendar.getInstance().apply {
            time = Date(instant.toEpochMilliseconds())
        }
        return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)
    }

    private fun Instant.asDate(): Date = Date(this.toEpochMilliseconds())

    private fun deg2rad(deg: Double): Double = deg * Math.PI / 180.0

    private fun rad2deg(rad: Double): Double = rad * 180.0 / Math.PI

    fun saveDistanceToKaabah(prefs: SharedPreferences, lat1: Double, lon1: Double) {
        val qLat = 21.4225241
        val qLong = 39.8261818
        val theta = lon1 - qLong
        // Spherical law of cosines: dist is the cosine of the central angle between the given
        // point and the fixed qLat/qLong point.
        val dist = sin(deg2rad(lat1)) * sin(deg2rad(qLat)) + cos(deg2rad(lat1)) * cos(deg2rad(qLat)) * cos(deg2rad(theta))
        var finalDist = rad2deg(acos(dist))
        // Converts degrees of arc to kilometres: ×60 nautical miles, ×1.1515 to statute miles,
        // ÷0.62137 to km, about 111.19 km per degree.
        finalDist = finalDist * 60.0 * 1.1515 / 0.62137

        // Rounded to whole kilometres and stored as display-ready text under "jarak".
        val nf = DecimalFormat("0")
        prefs.edit {
            putString("jarak", "Jarak ke Ka'bah ± ${nf.format(finalDist)}KM")
        }
    }

    /**
     * True only when the real current time is before the midnight that ends now's date, and now is
     * later than maghrib. For example, now 19:00 with maghrib 18:05 gives true until 00:00. The
     * midnight is fixed in the system zone, while now and maghrib are compared as plain local
     * date-times.
     */
    fun shouldAdvanceHijri(now: LocalDateTime, maghrib: LocalDateTime): Boolean {
        val tomorrowMidnightInstant = now.date
            .plus(DatePeriod(days = 1))
            .atTime(LocalTime(0, 0, 0))
            .toInstant(kotlinx.datetime.TimeZone.currentSystemDefault())
        
        return Clock.System.now().compareTo(tomorrowMidnightInstant) < 0 && now.compareTo(maghrib) > 0
    }
}
