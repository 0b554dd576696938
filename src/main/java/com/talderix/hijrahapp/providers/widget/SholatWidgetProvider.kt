/*
 * Draws a home-screen widget with today's six prayer times, the Hijri date and the first part of
 * the saved location, and keeps it fresh with one exact alarm per day. onUpdate drives each
 * refresh: it loads the correction offsets into Config, computes a PrayerTimes from the saved
 * coordinates and method, formats the times, colours one prayer, and builds the Hijri date.
 * scheduleNextUpdate then sets an alarm that resends ACTION_APPWIDGET_UPDATE to this provider, so
 * onUpdate runs again. onDisabled cancels that same broadcast when the last widget is removed.
 */
package com.talderix.hijrahapp.providers.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Build
import android.provider.Settings
import android.widget.RemoteViews

import androidx.core.content.edit
import androidx.core.net.toUri
import androidx.preference.PreferenceManager

import com.talderix.hijrahapp.Config
import com.talderix.hijrahapp.HolderActivity
import com.talderix.hijrahapp.MainActivity
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.providers.calendar.HijriCalendarDate
import com.talderix.hijrahapp.providers.qibla.CalculationMethod
import com.talderix.hijrahapp.providers.qibla.Coordinates
import com.talderix.hijrahapp.providers.qibla.FragmentSholat
import com.talderix.hijrahapp.providers.qibla.PrayerTimes
import com.talderix.hijrahapp.providers.qibla.data.DateComponents
import com.talderix.hijrahapp.util.PrayerTimeUtils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.toLocalDateTime

class SholatWidgetProvider : AppWidgetProvider() {

    /**
     * Converts through epoch milliseconds, so any precision below one millisecond is dropped.
     */
    private fun Instant.asDate(): Date {
        return Date(this.toEpochMilliseconds())
    }

    /**
     * Builds a fresh RemoteViews for each id. When getPrayerTimes returns null, the widget gets
     * only the click target and labels: no times, date or location are set and no alarm is
     * scheduled.
     */
    override fun onUpdate(context: Context, manager: AppWidgetManager, widgetIds: IntArray) {
        for (widgetId in widgetIds) {
            val views = RemoteViews(context.packageName, R.layout.widget_waktu_sholat)
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)

            views.setOnClickPendingIntent(R.id.widgetMainBackground, createPendingIntent(context))

            // Writes the stored corrections into the shared Config fields before the times are
            // computed in the same pass.
            loadCorrectionPrefs(sharedPref)

            setPrayerLabels(context, views)

            getPrayerTimes(sharedPref)?.let { pt ->
                val calendar = Calendar.getInstance()
                val prayers = formatPrayerTimes(pt)

                views.setTextViewText(R.id.fajrTime, prayers["fajr"])
                views.setTextViewText(R.id.shoroukTime, prayers["sunrise"])
                views.setTextViewText(R.id.duhrTime, prayers["dhuhr"])
                views.setTextViewText(R.id.asrTime, prayers["asr"])
                views.setTextViewText(R.id.maghribTime, prayers["maghrib"])
                views.setTextViewText(R.id.ishaaTime, prayers["isha"])

                // Set semua prayer text jadi warna putih dulu
                setAllWhite(views)

                // Highlight prayer terdekat sesuai waktu sekarang
                highlightPrayerByTime(context, views, pt)

                // calendar holds the current moment. The offset may be one higher after the
                // evening check in getHijriOffset, and the result gets an "H" suffix.
                var dateHijri = HijriCalendarDate.getSimpleDate(calendar, getHijriOffset(sharedPref, pt))
                dateHijri += "H"

                val alamatRaw = sharedPref.getString("alamatv2", "unknow") ?: "unknow"
                // Keeps the text before the first comma, trimmed, so "A, B, C" shows as "A". If
                // that piece is empty, as with ", B", the whole raw string is used.
                val alamat = alamatRaw.split(",").map { it.trim() }.getOrNull(0)?.takeIf { it.isNotEmpty() } ?: alamatRaw

                val maxLocationLength = 30
                // Longer names are cut to 27 characters, trimmed at the end, and given a single
                // ellipsis. A 40-character name therefore shows as at most 28 characters.
                val alamatText = if (alamat.length > maxLocationLength) {
                    alamat.take(maxLocationLength - 3).trimEnd() + "…"
                } else {
                    alamat
                }

                views.setTextViewText(R.id.locationText, alamatText)

                views.setTextViewText(R.id.tanggalhijri, dateHijri)

                scheduleNextUpdate(context, pt)
            }

            manager.updateAppWidget(widgetId, views)
        }
    }

    /**
     * Keeps at most one pending refresh alarm. It uses request code 0 and FLAG_UPDATE_CURRENT, and
     * cancels any existing alarm before setting the new one.
     */
    fun scheduleNextUpdate(context: Context, prayerTimes: PrayerTimes) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        // Without exact-alarm permission, the settings screen is opened only the first time,
        // recorded by the "alarm_permission_requested" flag. On that call and every later one, the
        // method returns without setting any alarm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            if (!prefs.getBoolean("alarm_permission_requested", false)) {
                prefs.edit {
                    putBoolean("alarm_permission_requested", true)
                }
                val intentPermission = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).apply {
                    data = "package:${context.packageName}".toUri()
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                context.startActivity(intentPermission)
            }
            return
        }

        val intent = Intent(context, SholatWidgetProvider::class.java).apply {
            action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            // The extra carries every id of this provider that exists now, so one alarm refreshes
            // all placed widgets.
            val ids = AppWidgetManager.getInstance(context)
                .getAppWidgetIds(ComponentName(context, SholatWidgetProvider::class.java))
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
        }

        val pendingIntent = PendingIntent.getBroadcast(
            context,
            0,
            intent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
        )

        alarmManager.cancel(pendingIntent)

        // The next refresh runs 5 minutes after maghrib, when getHijriOffset may move the Hijri
        // date forward by a day; once today's has passed, a day later.
        val calendar = Calendar.getInstance().apply {
            time = Date(prayerTimes.maghrib.toEpochMilliseconds())
            add(Calendar.MINUTE, 5)
            // The later case moves today's maghrib forward by a full day instead of using
            // tomorrow's computed time. For example, with maghrib at 18:02 and the time now 19:00,
            // the alarm is set for 18:07 the next day.
            if (timeInMillis <= System.currentTimeMillis()) add(Calendar.DAY_OF_YEAR, 1)
        }

        // If the system throws SecurityException, the failure is only printed and no alarm stays
        // set, because the old one was already cancelled.
        try {
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                calendar.timeInMillis,
                pendingIntent
            )
        } catch (e: SecurityException) {
            e.printStackTrace()
        }
    }

    /**
     * A tap opens HolderActivity showing FragmentSholat. On Android S and later, the PendingIntent
     * must declare its mutability, so FLAG_IMMUTABLE is added there.
     */
    private fun createPendingIntent(context: Context): PendingIntent {
        val intent = Intent(context, HolderActivity::class.java).apply {
            putExtra(MainActivity.FRAGMENT_DATA, arrayOf(""))
            putExtra(MainActivity.FRAGMENT_CLASS, FragmentSholat::class.java)
            putExtra(MainActivity.FRAGMENT_PROVIDER, "shalat")
        }
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        return PendingIntent.getActivity(context, 0, intent, flags)
    }

    /**
     * Only keys 0, 2, 3, 4 and 5 are read. The dhuhr correction defaults to 1, and the others
     * default to 0.
     */
    private fun loadCorrectionPrefs(sharedPref: SharedPreferences) {
        Config.K_SUBUH   = sharedPref.getInt("koreksishalat0", 0)
        Config.K_ZUHUR = sharedPref.getInt("koreksishalat2", 1)
        Config.K_ASHAR   = sharedPref.getInt("koreksishalat3", 0)
        Config.K_MAGHRIB = sharedPref.getInt("koreksishalat4", 0)
        Config.K_ISYA    = sharedPref.getInt("koreksishalat5", 0)
    }

    private fun getPrayerTimes(sharedPref: SharedPreferences): PrayerTimes? {
        // A value that is not a number skips the times and the location entirely. As on the
        // prayer screen, a coordinate still at its "0" default means no place is saved yet.
        val lat = sharedPref.getString("latitude", "0")?.toDoubleOrNull() ?: return null
        val lng = sharedPref.getString("longitude", "0")?.toDoubleOrNull() ?: return null
        if (lat == 0.0 || lng == 0.0) return null

        // The value must parse as an integer, because toInt throws on anything else. Values 5 and
        // 6 both select Karachi, and 0 or any unlisted number falls through to Singapore.
        val methodPref = sharedPref.getString("metodeshalatsetting", "0")!!
        val method = when (methodPref.toInt()) {
            1 -> CalculationMethod.UMM_AL_QURA
            2 -> CalculationMethod.MUSLIM_WORLD_LEAGUE
            3 -> CalculationMethod.NORTH_AMERICA
            4 -> CalculationMethod.EGYPTIAN
            5, 6 -> CalculationMethod.KARACHI
            7 -> CalculationMethod.DUBAI
            else -> CalculationMethod.SINGAPORE
        }

        val coord = Coordinates(lat, lng)
        val params = method.parameters
        // The date is taken from the current instant, so the times are always for the day the
        // update runs.
        val date = DateComponents.from(Clock.System.now())
        return PrayerTimes(coord, date, params, sharedPref)
    }

    private fun formatPrayerTimes(prayerTimes: PrayerTimes): Map<String, String> {
        // Produces 24-hour times in the device's default time zone. The map keys must match the
        // lookups in onUpdate, because a missing key would set null text.
        val sdf = SimpleDateFormat("HH:mm", Locale.getDefault()).apply {
            timeZone = TimeZone.getDefault()
        }

        val fajr = prayerTimes.fajr.asDate()
        val sunrise = prayerTimes.sunrise.asDate()
        val dhuhr = prayerTimes.dhuhr.asDate()
        val asr = prayerTimes.asr.asDate()
        val maghrib = prayerTimes.maghrib.asDate()
        val isha = prayerTimes.isha.asDate()

        return mapOf(
            "fajr" to sdf.format(fajr),
            "sunrise" to sdf.format(sunrise),
            "dhuhr" to sdf.format(dhuhr),
            "asr" to sdf.format(asr),
            "maghrib" to sdf.format(maghrib),
            "isha" to sdf.format(isha)
        )
    }

    private fun setPrayerLabels(context: Context, views: RemoteViews) {
        views.setTextViewText(R.id.fajr_label, context.getString(R.string.fajr))
        views.setTextViewText(R.id.shorouk_label, context.getString(R.string.shorouk))

        val now = Calendar.getInstance()
        // On Friday in the device calendar, the dhuhr slot is labelled jumuah. The label only
        // changes when onUpdate runs.
        val duhrLabel = if (now.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY)
            context.getString(R.string.jumuah)
        else
            context.getString(R.string.duhr)
        views.setTextViewText(R.id.duhr_label, duhrLabel)

        views.setTextViewText(R.id.asr_label, context.getString(R.string.asr))
        views.setTextViewText(R.id.maghrib_label, context.getString(R.string.maghrib))
        views.setTextViewText(R.id.ishaa_label, context.getString(R.string.ishaa))
    }

    /**
     * All twelve label and time views are reset to white first, so that after
     * highlightPrayerByTime exactly one pair carries the accent colour.
     */
    private fun setAllWhite(views: RemoteViews) {
        val ids = listOf(
            R.id.fajr_label, R.id.fajrTime,
            R.id.shorouk_label, R.id.shoroukTime,
            R.id.duhr_label, R.id.duhrTime,
            R.id.asr_label, R.id.asrTime,
            R.id.maghrib_label, R.id.maghribTime,
            R.id.ishaa_label, R.id.ishaaTime
        )

        // Warna teks di RemoteViews diatur lewat setInt
        for (id in ids) {
            views.setInt(id, "setTextColor", Color.WHITE)
        }
    }

    /**
     * Compares minutes since local midnight and takes the first window that matches. Each prayer
     * stays highlighted until 15 minutes after its time. For example, with fajr at 04:30 (minute
     * 270), the time 04:40 (minute 280) is at or below 285, so fajr is highlighted, while 04:46
     * moves on to sunrise.
     */
    private fun highlightPrayerByTime(context: Context, views: RemoteViews, pt: PrayerTimes) {
        val accentColor = context.getColor(R.color.newaccentColor)
        val nowMin = getMinute(Date())

        val fajrMin = getMinute(pt.fajr.asDate())
        val shoroukMin = getMinute(pt.sunrise.asDate())
        val duhrMin = getMinute(pt.dhuhr.asDate())
        val asrMin = getMinute(pt.asr.asDate())
        val maghribMin = getMinute(pt.maghrib.asDate())

        // Warna teks di RemoteViews diatur lewat setInt
        when {
            nowMin <= fajrMin + 15 -> {
                views.setInt(R.id.fajr_label, "setTextColor", accentColor)
                views.setInt(R.id.fajrTime, "setTextColor", accentColor)
            }
            nowMin <= shoroukMin + 15 -> {
                views.setInt(R.id.shorouk_label, "setTextColor", accentColor)
                views.setInt(R.id.shoroukTime, "setTextColor", accentColor)
            }
            nowMin <= duhrMin + 15 -> {
                views.setInt(R.id.duhr_label, "setTextColor", accentColor)
                views.setInt(R.id.duhrTime, "setTextColor", accentColor)
            }
            nowMin <= asrMin + 15 -> {
                views.setInt(R.id.asr_label, "setTextColor", accentColor)
                views.setInt(R.id.asrTime, "setTextColor", accentColor)
            }
            nowMin <= maghribMin + 15 -> {
                views.setInt(R.id.maghrib_label, "setTextColor", accentColor)
                views.setInt(R.id.maghribTime, "setTextColor", accentColor)
            }
            else -> {
                views.setInt(R.id.ishaa_label, "setTextColor", accentColor)
                views.setInt(R.id.ishaaTime, "setTextColor", accentColor)
            }
        }
    }

    /**
     * Returns a value from 0 to 1439 in the device's default time zone; seconds are ignored.
     */
    private fun getMinute(date: Date): Int {
        val cal = Calendar.getInstance().apply { time = date }
        return cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
    }

    /**
     * The setting "9" means the stored integer "hijridate" is used. Any other value is parsed
     * directly, and a value that does not parse counts as 0. For example, "-1" gives -1, which
     * becomes 0 when shouldAdvanceHijri returns true for the current time and today's maghrib.
     */
    private fun getHijriOffset(sharedPref: SharedPreferences, prayerTimes: PrayerTimes?): Int {
        val hijriSetting = sharedPref.getString("hijridatesetting", "9")
        var offset = if (hijriSetting == "9") {
            sharedPref.getInt("hijridate", 0)
        } else {
            hijriSetting?.toIntOrNull() ?: 0
        }

        prayerTimes?.let {
            val zone = kotlinx.datetime.TimeZone.currentSystemDefault()
            val currentTime = Clock.System.now().toLocalDateTime(zone)
            val maghribTime = it.maghrib.toLocalDateTime(zone)
            if (PrayerTimeUtils.shouldAdvanceHijri(currentTime, maghribTime)) {
                offset += 1
            }
        }
        return offset
    }

    /**
     * The intent has no extras, but PendingIntent matching ignores extras. Because the component,
     * action and request code are the same, this cancels the alarm that scheduleNextUpdate set.
     */
    override fun onDisabled(context: Context) {
        val intent = Intent(context, SholatWidgetProvider::class.java).apply {
            action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
        }
        val pendingIntent = PendingIntent.getBroadcast(
            context, 0, intent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
        )
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(pendingIntent)
    }
}
