/*
 * Rebuilds the full set of stored prayer alarms from one PrayerTimes value and the user's
 * preferences. setAdzan first clears old notifications and channels, cancels scheduled reminders
 * and empties the alarm database. It then inserts an Adzan alarm for each enabled prayer, an
 * optional Friday alarm, an optional last-third-of-night alarm and any selected pre-prayer
 * reminders. Finally it hands the database's alarm list to AlarmReceiver for scheduling. Times are
 * absolute epoch milliseconds from the given day, and the weekdays travel separately on each
 * Alarm.
 */
package com.talderix.hijrahapp.util

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Build

import com.talderix.hijrahapp.providers.alarm.data.DatabaseHelper
import com.talderix.hijrahapp.providers.alarm.model.Alarm
import com.talderix.hijrahapp.providers.alarm.service.AlarmReceiver
import com.talderix.hijrahapp.providers.qibla.PrayerTimes
import com.talderix.hijrahapp.providers.qibla.SunnahTimes

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlinx.datetime.Instant

/**
 * Converts a kotlinx-datetime Instant to java.util.Date so SimpleDateFormat can format it.
 */
private fun Instant.asDate(): Date = Date(this.toEpochMilliseconds())
/**
 * Utility class untuk mengatur jadwal Adzan dan Pengingat sholat
 */
object AdzanScheduler {
    
    /**
     * Fungsi safe untuk membaca SharedPreferences boolean
     * Mencegah ClassCastException jika data tersimpan sebagai String
     */
    private fun SharedPreferences.safeGetBoolean(key: String, defaultValue: Boolean): Boolean {
        // On a type mismatch the stored value is removed, so later reads return the default
        // instead of throwing again.
        return try {
            this.getBoolean(key, defaultValue)
        } catch (e: ClassCastException) {

            this.edit().remove(key).apply()
            defaultValue
        }
    }
    
    /**
     * Mengatur semua jadwal Adzan berdasarkan PrayTime dan preferensi pengguna
     */
    @SuppressLint("SimpleDateFormat", "SetTextI18n")
    fun setAdzan(
        context: Context,
        isPria: Boolean,
        prayerTimes : PrayerTimes,
        prefs: SharedPreferences
    ) {
        // Used only for label text, in the device time zone; for example, a fajr instant at 04:35
        // local formats as "04:35".
        val spf = SimpleDateFormat("HH:mm", Locale.getDefault())
        spf.timeZone = TimeZone.getDefault()
        deleteAllNotif(context)

        // Existing schedules are cancelled and the table emptied before any insert, so repeated
        // calls replace the alarms rather than stacking duplicates.
        AlarmReceiver.cancelReminderAllAlarm(context)
        val dbHelper = DatabaseHelper.getInstance(context)
        dbHelper.deleteAllAlarm()

        val sunnahTimes = SunnahTimes(prayerTimes)

        val semuaHari = listOf(Alarm.MON, Alarm.TUES, Alarm.WED, Alarm.THURS, Alarm.FRI, Alarm.SAT, Alarm.SUN) // Semua hari

        // Each entry holds the preference key, the prayer instant and the next prayer instant; the
        // next instant is used only in the label. Isya's next is prayerTimes.fajr. mapOf keeps
        // insertion order, so alarms are added Subuh through Isya.
        val prayersWithNext = mapOf(
            "Subuh"   to Triple("alarmcheckeditem0", prayerTimes.fajr, prayerTimes.dhuhr),
            "Dzuhur"  to Triple("alarmcheckeditem2", prayerTimes.dhuhr, prayerTimes.asr),
            "Ashar"   to Triple("alarmcheckeditem3", prayerTimes.asr, prayerTimes.maghrib),
            "Maghrib" to Triple("alarmcheckeditem4", prayerTimes.maghrib, prayerTimes.isha),
            "Isya"    to Triple("alarmcheckeditem5", prayerTimes.isha, prayerTimes.fajr)
        )

        for ((prayerName, data) in prayersWithNext) {
            val (opsiKey, currentPrayer, nextPrayer) = data

            // The on/off flag is read from "alarmN", which defaults to on. The "alarmcheckeditemN"
            // key is read separately as the alarm's opsi Int.
            val isAlarmOn = when (opsiKey) {
                "alarmcheckeditem0" -> prefs.safeGetBoolean("alarm0", true)
                "alarmcheckeditem2" -> prefs.safeGetBoolean("alarm2", true)
                "alarmcheckeditem3" -> prefs.safeGetBoolean("alarm3", true)
                "alarmcheckeditem4" -> prefs.safeGetBoolean("alarm4", true)
                "alarmcheckeditem5" -> prefs.safeGetBoolean("alarm5", true)
                else -> false
            }
            if (isAlarmOn) {
                // For men with the Jum'at alarm on, Friday is left out of Dzuhur so it does not
                // overlap that separate alarm.
                val hariMasuk = if (prayerName == "Dzuhur" && isPria && prefs.safeGetBoolean("alarmjumat", false)) {
                    // Pria: tanpa hari Jumat, karena diganti alarm Jum'at
                    listOf(Alarm.MON, Alarm.TUES, Alarm.WED, Alarm.THURS, Alarm.SAT, Alarm.SUN)
                } else {
                    semuaHari
                }

                // The label reads "Saatnya <prayer> HH:mm>Next: HH:mm", for example "Saatnya
                // Dzuhur 12:01>Next: 15:20". The alarm fires at the current prayer's instant.
                DatabaseHelper.getInstance(context).addAlarm(
                    createAdzanAlarm(
                        prefs,
                        "Saatnya $prayerName ${spf.format(
                            Date(
                                currentPrayer.toEpochMilliseconds()
                            )
                        )}>Next: ${spf.format(Date(nextPrayer.toEpochMilliseconds()))}",
                        currentPrayer.toEpochMilliseconds(),
                        opsiKey,
                        hariMasuk
                    )
                )
            }
        }

        // The Friday alarm reuses dhuhr's time and alarmcheckeditem2's opsi. It is added whenever
        // alarmjumat is on, even if the Dzuhur flag alarm2 is off.
        if (isPria && prefs.safeGetBoolean("alarmjumat", false)) {
            val daysJumat = listOf(Alarm.FRI) // Jumat

            DatabaseHelper.getInstance(context).addAlarm(
                createAdzanAlarm(
                    prefs,
                    "Jum'at ${spf.format(Date(prayerTimes.dhuhr.toEpochMilliseconds()))}>Next: Ashar ${spf.format(Date(
                        prayerTimes.asr.toEpochMilliseconds()))}",
                    prayerTimes.dhuhr.toEpochMilliseconds(),
                    "alarmcheckeditem2",
                    daysJumat
                )
            )
        }

        // Off by default. When on, it repeats daily at SunnahTimes' last third of the night.
        if (prefs.safeGetBoolean("alarm7", false)){
            DatabaseHelper.getInstance(context).addAlarm(
                createAdzanAlarm(
                    prefs,
                    "1/3 Malam ${spf.format(sunnahTimes.lastThirdOfTheNight.asDate())}>Waktu terbaik Tahajud",
                    sunnahTimes.lastThirdOfTheNight.toEpochMilliseconds(),
                    "alarmcheckeditem7",
                    semuaHari
                )
            )
        }

        // Reminders are processed only when the key exists at all; an empty set still adds none.
        val hasReminders = prefs.contains("reminderpray")
        if (hasReminders) {
            // Lead time is stored as a string of milliseconds. The default 600000 equals 10
            // minutes, and an unparseable value falls back to the same.
            val remindertime = prefs.getString("remindertime", "600000")?.toLongOrNull() ?: 600000L

            val activeReminders = prefs.getStringSet("reminderpray", emptySet()) ?: emptySet()

            val reminderMap = mapOf(
                "1" to Pair("Subuh",   prayerTimes.fajr.toEpochMilliseconds()),
                "2" to Pair("Dzuhur",  prayerTimes.dhuhr.toEpochMilliseconds()),
                "3" to Pair("Jumat",   prayerTimes.dhuhr.toEpochMilliseconds()), // khusus Jumat
                "4" to Pair("Ashar",   prayerTimes.asr.toEpochMilliseconds()),
                "5" to Pair("Maghrib", prayerTimes.maghrib.toEpochMilliseconds()),
                "6" to Pair("Isya",    prayerTimes.isha.toEpochMilliseconds())
            )

            for ((key, value) in reminderMap) {
                if (activeReminders.contains(key)) {
                    val (prayerName, prayTime) = value
                    // For example, dhuhr at 12:00 with the default lead gives a reminder at 11:50.
                    val reminderTime = prayTime - remindertime
                    val label = "$prayerName > SEBENTAR LAGI!"

                    val daysJumat = listOf(Alarm.FRI)

                    // Key "3" is the Friday-only reminder at dhuhr; every other key repeats all
                    // week.
                    val hari = if (key == "3") daysJumat else semuaHari

                    // Key "4" produces "alarmcheckeditem3". Because forceOpsi is 2, prefs are
                    // never read for opsi here, so the key only fills the parameter.
                    val alarm = createAlarm(label, reminderTime, "alarmcheckeditem${key.toIntOrNull()?.let { it - 1 } ?: 0}", hari, 2, prefs)
                    DatabaseHelper.getInstance(context).addAlarm(alarm)
                }
            }
        }
        // Because deleteAllAlarm ran earlier in this call, the database list at this point holds
        // the alarms inserted here.
        AlarmReceiver.setReminderAlarms(context, DatabaseHelper.getInstance(context).alarms)



    }
    private fun createAdzanAlarm(
        prefs: SharedPreferences,
        label: String,
        time: Long,
        opsiKey: String,
        hari: List<Int>
    ): Alarm {
        val alarm = Alarm()
        alarm.time = time
        alarm.label = label
        // Falls back to 0 when the key is unset.
        alarm.opsi = prefs.getInt(opsiKey, 0)
        hari.forEach { alarm.setDay(it, true) }
        return alarm
    }

    fun createAlarm(label: String, time: Long, opsiKey: String, hari: List<Int>, forceOpsi: Int? = null,
                    prefs: SharedPreferences): Alarm {
        val alarm = Alarm()
        alarm.time = time
        alarm.label = label
        // forceOpsi, when given, takes precedence over the stored preference.
        alarm.opsi = forceOpsi ?: prefs.getInt(opsiKey, 0)
        hari.forEach { alarm.setDay(it, true) }
        return alarm
    }
    
    @SuppressLint("UnspecifiedImmutableFlag")
    private fun deleteAllNotif(context: Context) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        
        // Cancels the notification with id 1001. On API 26 and up it also deletes channel "hat253"
        // and the 28 channels named "ha253" followed by i from 1 to 7 and j from 0 to 3.
        notificationManager.cancel(1001)
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.deleteNotificationChannel("hat253")
            for (i in 1..7) {
                for (j in 0..3) {
                    @Suppress("ReplaceManualRangeWithIndicesCalls")
                    notificationManager.deleteNotificationChannel("ha253$i$j")
                }
            }
        }
    }
}
