/*
 * Once per local day, or on every boot broadcast, this receiver rebuilds the day's prayer
 * schedule: it stamps today's date, reads the saved coordinates and calculation method from the
 * default shared preferences, computes today's prayer times, and passes them to AdzanScheduler
 * only when a location is saved. It then calls DailyAlarmScheduler.schedule.
 */
package com.talderix.hijrahapp.providers.alarm.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.content.edit
import androidx.preference.PreferenceManager

import com.talderix.hijrahapp.Config
import com.talderix.hijrahapp.providers.qibla.CalculationMethod
import com.talderix.hijrahapp.providers.qibla.Coordinates
import com.talderix.hijrahapp.providers.qibla.PrayerTimes
import com.talderix.hijrahapp.providers.qibla.data.DateComponents
import com.talderix.hijrahapp.util.AdzanScheduler

import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

class DailyPrayerUpdateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val previousDate = prefs.getString("last_prayer_update_date", null)
        val currentDate = Clock.System.now()
            .toLocalDateTime(TimeZone.currentSystemDefault()).date
            .toString()

        // Work runs at most once per local calendar day, except after a reboot, which clears every
        // alarm. The date string is ISO, for example "2024-01-31".
        if (previousDate == currentDate && intent.action != Intent.ACTION_BOOT_COMPLETED) return

        // The date is saved before any settings are parsed or anything is scheduled.
        prefs.edit { putString("last_prayer_update_date", currentDate) }

        // These settings are stored as strings. A missing value defaults to "0", which gives 0.0
        // and skips AdzanScheduler below. A non-numeric value throws NumberFormatException.
        val latitude = prefs.getString("latitude", "0")!!.toDouble()
        val longitude = prefs.getString("longitude", "0")!!.toDouble()
        val methodIndex = prefs.getString("metodeshalatsetting", "0")!!.toInt()
        // Indexes 5 and 6 both map to KARACHI. Index 0, and any index not listed, such as 8, falls
        // to SINGAPORE.
        val calculationMethod = when (methodIndex) {
            1 -> CalculationMethod.UMM_AL_QURA
            2 -> CalculationMethod.MUSLIM_WORLD_LEAGUE
            3 -> CalculationMethod.NORTH_AMERICA
            4 -> CalculationMethod.EGYPTIAN
            5, 6 -> CalculationMethod.KARACHI
            7 -> CalculationMethod.DUBAI
            else -> CalculationMethod.SINGAPORE
        }

        val coordinate = Coordinates(latitude, longitude)
        val dateComponents = DateComponents.from(Clock.System.now())
        val parameters = calculationMethod.parameters
        val prayerTimes = PrayerTimes(coordinate, dateComponents, parameters, prefs)

        // As on the prayer screen, a coordinate still at 0 means no place is saved yet.
        if (latitude != 0.0 && longitude != 0.0) AdzanScheduler.setAdzan(context, Config.isPria, prayerTimes, prefs)
        // This runs whether or not a location is saved.
        DailyAlarmScheduler.schedule(context)
    }
}
